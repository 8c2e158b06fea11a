package biz.c24.io.api.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XercesRegExpEvaluatorTest {

    @Test
    public void schemaPatternsMatchTheWholeValue() throws Exception {
        // A SCHEMA pattern taken from the manager's cache comes back as the Xerces evaluator.
        // Matching is anchored to the whole value, so "GBPX" fails even though it begins with a
        // match.
        RegExpEvaluator e = new ValidationManager().getCachedRegExpEvaluator(PatternTypeEnum.SCHEMA, "[A-Z]{3}|\\d{2}");
        assertTrue(e instanceof XercesRegExpEvaluator);
        assertTrue(e.matches("GBP"));
        assertTrue(e.matches("12"));
        assertFalse(e.matches("GBPX"));
        assertFalse(e.matches("x12"));
        // schema syntax: name character classes, and ^ and $ as plain characters
        assertTrue(new XercesRegExpEvaluator("\\i\\c*").matches("xs:name-1"));
        assertTrue(new XercesRegExpEvaluator("^a$").matches("^a$"));
        assertFalse(new XercesRegExpEvaluator("^a$").matches("a"));
    }

    @Test
    public void splitAndReplaceUseLeftmostLongestMatches() {
        // "[,;]+" matches a whole run of separators. Split drops the empty piece after the
        // trailing ";;", which gives three parts, not four.
        XercesRegExpEvaluator e = new XercesRegExpEvaluator("[,;]+");
        assertArrayEquals(new String[] {"a", "b", "c"}, e.split("a,;b,c;;"));
        assertArrayEquals(new String[] {"abc"}, e.split("abc"));
        assertEquals("a-b-c-", e.replace("a,;b,c;;", "-", false));
        // With true, only the first match is replaced.
        assertEquals("a-b,c;;", e.replace("a,;b,c;;", "-", true));
        // Empty matches of "a*" are replaced too: one before "b", the "aa", one before "c" and one
        // at the end, giving "-b--c-".
        assertEquals("-b--c-", new XercesRegExpEvaluator("a*").replace("baac", "-", false));
    }

    @Test
    public void badSyntaxIsRejectedAndNoPatternMatchesAll() {
        XercesRegExpEvaluator e = new XercesRegExpEvaluator("a+");
        try {
            // A failed setRegex keeps the previous pattern.
            e.setRegex("(ab");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("a+", e.getRegex());
        // A null pattern matches any value, and split returns the input whole.
        e.setRegex(null);
        assertTrue(e.matches("anything"));
        assertArrayEquals(new String[] {"x,y"}, e.split("x,y"));
        assertSame(null, e.getRegex());
    }
}
