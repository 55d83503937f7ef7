/*
 * Abstract base class that passes a fragment and message straight to FragmentStateException.
 */
package unnamed

import androidx.fragment.app.Fragment

abstract class AbstractFragmentStateException(
    fragment: Fragment,
    message: String?
) : FragmentStateException(fragment, message)
