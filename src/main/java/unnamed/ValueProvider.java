package unnamed;

/**
 * Gives one int value.
 */
public interface ValueProvider {
    int getValue();
}
