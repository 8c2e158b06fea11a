package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WhiteSpaceAndPadTest {

    @Test
    public void padIsAddedOnFormatAndRemovedOnParse() throws Exception {
        GenericStringDataType right = new GenericStringDataType();
        right.setPad("0");
        // RIGHT justification puts the pad on the left: "42" padded to 5 becomes "00042". Parsing
        // strips it again.
        right.setPadJustification(PadJustificationEnum.RIGHT);
        right.setPadAmount(5);
        assertEquals("00042", right.formatObject("42", false));
        assertEquals("42", right.parseObject("00042", false));

        GenericStringDataType left = new GenericStringDataType();
        left.setPad(" ");
        // LEFT justification pads on the right: "ab" becomes "ab   ".
        left.setPadJustification(PadJustificationEnum.LEFT);
        left.setPadAmount(5);
        assertEquals("ab   ", left.formatObject("ab", false));
        assertEquals("ab", left.parseObject("ab   ", false));
    }

    @Test
    public void whiteSpaceIsPreservedReplacedOrCollapsed() throws Exception {
        GenericStringDataType type = new GenericStringDataType();
        String text = " a\t\tb\r\nc ";
        assertSame(WhiteSpaceEnum.PRESERVE, type.getWhiteSpace());
        assertEquals(text, type.parseObject(text, false));
        type.setWhiteSpace(WhiteSpaceEnum.REPLACE);
        // REPLACE turns each tab, CR and LF into one space without merging runs or trimming.
        assertEquals(" a  b  c ", type.parseObject(text, false));
        type.setWhiteSpace(WhiteSpaceEnum.COLLAPSE);
        // COLLAPSE also merges runs into one space and trims both ends.
        assertEquals("a b c", type.parseObject(text, false));
    }
}
