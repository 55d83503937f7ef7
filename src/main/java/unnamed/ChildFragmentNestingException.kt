package unnamed

import androidx.fragment.app.Fragment

/** An exception when a child fragment was nested within the View of a parent fragment incorrectly. */
public class ChildFragmentNestingException(
    fragment: Fragment,
    public val expectedParentFragment: Fragment,
    public val containerId: Int
) : FragmentStateException(
    fragment,
    "Attempting to nest fragment $fragment within the view of parent fragment $expectedParentFragment " +
        "via container with ID $containerId without using parent's childFragmentManager"
)
