/*
 * Declares no members of its own; it only extends FragmentHostBase.
 */
package unnamed;

public interface FragmentHostCallbacks extends FragmentHostBase {
}
