/*
 * Stores an int fixed at construction and returns it as the provided value.
 */
package unnamed;

public abstract class IntValueBase implements ValueProvider {
   public final int value;

   public IntValueBase(final int value) {
      this.value = value;
   }

   @Override
   public final int getValue() {
      return this.value;
   }
}
