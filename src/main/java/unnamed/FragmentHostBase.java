package unnamed;

/**
 * Marks a host of fragments; it declares no members.
 */
public interface FragmentHostBase {
}
