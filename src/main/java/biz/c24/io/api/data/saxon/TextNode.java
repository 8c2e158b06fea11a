package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Wrapper around a piece of text (value, i.e. the content of an element).
 */
public class TextNode extends LeafNode {

    TextNode(String value, ElementNode parent, int relativePosition) {
        this.value = value;
        this.parent = parent;
        this.relativePosition = relativePosition;
    }

    /**
     * Return the kind of node.
     *
     * @return {@link net.sf.saxon.type.Type#TEXT}
     */
    public int getNodeKind() {
        return Type.TEXT;
    }

    /**
     * {@inheritDoc}
     */
    public AtomicSequence atomize() throws XPathException {
        // Text content always atomizes as untyped, regardless of the parent field's type.
        return new UntypedAtomicValue(value);
    }

    int getNodeKindRank() {
        // Rank 3 places text nodes among the other node kinds when ordering nodes that share a
        // position.
        return 3;
    }

}
