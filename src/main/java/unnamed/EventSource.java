package unnamed;

/**
 * Marks an object that sends a SourceEvent; it declares no members.
 */
public interface EventSource {
}
