/*
 * Abstract unchecked exception that carries the Fragment it concerns along with a message.
 */
package unnamed

import androidx.fragment.app.Fragment

abstract class FragmentStateException(
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)
