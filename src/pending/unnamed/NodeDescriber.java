/*
 * Describes by having the inherited node write into a fresh StringBuilder with argument 5, and
 * returns what write returns.
 */
package unnamed;

public final class NodeDescriber extends BaseDescriber {

    public NodeDescriber(DescriptorContext descriptorContext) {
        super(descriptorContext);
    }

    @Override
    public String describe() throws DescribeException, SerializeException {
        StringBuilder sb = new StringBuilder();
        return getNode().write(sb, 5);
    }
}
