package unnamed;

/**
 * Holds named attributes; a null value removes the name.
 */
public interface AttributeHolder {
    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    void clearAttributes();
}
