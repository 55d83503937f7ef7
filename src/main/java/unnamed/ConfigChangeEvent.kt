/*
 * Carries a multi-window flag and an optional configuration, which stays null unless the second
 * constructor supplied it.
 */
package unnamed

import android.content.res.Configuration

class ConfigChangeEvent(val inMultiWindow: Boolean) {
    var newConfig: Configuration? = null

    constructor(inMultiWindow: Boolean, newConfig: Configuration) : this(inMultiWindow) {
        this.newConfig = newConfig
    }
}
