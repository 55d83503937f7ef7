/*
 * A one-method contract that turns one untyped object into another.
 */
package unnamed;

public interface ValueMapper {

    Object apply(Object input);
}
