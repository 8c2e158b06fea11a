/*
 * Shared scaffolding for the parsing and transform tests. The constructor records the class
 * loader, turns the test class's package into a resource directory, and silences the library's
 * default log. It also sets up the shared "C24TestLogger" console logger the first time it is
 * used. executeParsing loads a resource through initParsing and getInputStreamFromFile, hands it
 * to the given Source and reads an object for the root element. Any IOException is checked against
 * an expected failure text after escape() and after removing all spaces.
 */
package biz.c24.io.api.testsuite;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * 
 * Base class for all the tests
 *
 */
public abstract class C24Test extends TestCase {

    protected ClassLoader classLoader;
    private String baseDir;
    private static Logger log;

    public C24Test() {
        classLoader = getClass().getClassLoader();
        // Class loader resource names always use '/' as separator
        baseDir = getClass().getPackage().getName().replaceAll("\\.", "/");
        Utils.DEFAULT_LOG.setLevel(Level.OFF);
        log = Logger.getLogger("C24TestLogger");
        // The logger is static and looked up by name, so a null level means it has not been
        // configured yet; this adds the console appender once rather than once per test instance,
        // which would print every line twice.
        if (log.getLevel() == null) {
            log.addAppender(new ConsoleAppender(new SimpleLayout()));
            log.setLevel(Level.DEBUG);
        }
    }

    protected void initParsing(Source source, String filename) {
        writeDebug("Initializing parsing for " + filename);
        // Setup the source
        InputStream inputStream = getInputStreamFromFile(filename);
        source.setInputStream(inputStream);
    }

    /**
     * Returns the input stream for a given file
     */
    protected InputStream getInputStreamFromFile(String filename) {
        // getClass() is the concrete subclass, so files resolve beside that subclass's package;
        // for example "a.xml" in package x.y becomes "x/y/a.xml".
        String sourceFile = new StringBuilder(baseDir).append('/').append(filename)
                .toString();
        // ClassLoader.getResourceAsStream returns null when the resource does not exist.
        return classLoader.getResourceAsStream(sourceFile);
    }

    protected ComplexDataObject executeParsing(Source source, Element rootElement,
            String filename, String expectedParseFailure) {
        // Init the parsing procedure
        initParsing(source, filename);
        writeDebug("Parsing " + rootElement);
        if (expectedParseFailure == null) {
            writeDebug("No expected parse failures");
        }
        else {
            writeDebug("Expecting parse failure: \"" + expectedParseFailure + "\"");
        }
        // Let's run the parsing with logs disabled to be sure that it doesn't
        // write anything on the screen
        rootElement.getLog().setLevel(Level.OFF);
        ComplexDataObject cdo = null;
        try {
            cdo = source.readObject(rootElement);
            writeDebug("File " + filename + " successfully parsed");
        }
        catch (IOException ioe) {
            // Let's verify the parsing failure
            String exceptionMessage = escape(ioe.getMessage());
            // Escaping drops newlines, tabs and carriage returns and turns double quotes into
            // single quotes, so expected texts must use single quotes. Stripping spaces means "Bad
            // value" also matches "Badvalue".
            if (expectedParseFailure != null) {
                try {
                    assertEquals("Parse failure doesn't match with the expected one", //$NON-NLS-1$
                            Utils.replaceAll(expectedParseFailure, " ", ""), //$NON-NLS-1$ //$NON-NLS-2$
                            new String(Utils.replaceAll(exceptionMessage, " ", "") //$NON-NLS-1$ //$NON-NLS-2$
                                    .getBytes("UTF-8"))); //$NON-NLS-1$
                }
                catch (UnsupportedEncodingException e) {
                    assertTrue("Unexpected parse failure: " + exceptionMessage, false); //$NON-NLS-1$
                }
                writeDebug("Parse failure matches with the expected one");
                // Null tells the caller that the expected parse failure occurred.
                return null;
            }
            // Any IOException without an expected failure fails the test, so cdo is returned only
            // after readObject succeeded.
            assertTrue("Unexpected parse failure: " + exceptionMessage, false); //$NON-NLS-1$
        }
        return cdo;
    }

    protected void writeDebug(String message) {
        log.debug(message);
    }

    /**
     * Example: a\n"b" becomes a'b'.
     */
    public static String escape(String str) {
        return str.replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r", "")
                .replaceAll("\"", "'");
    }

}
