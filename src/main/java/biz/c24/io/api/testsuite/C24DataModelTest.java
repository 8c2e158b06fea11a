package biz.c24.io.api.testsuite;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationListener;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.presentation.Source;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base class for data model tests
 *
 */
public class C24DataModelTest extends C24Test {

    /**
     * Stays null when the root element cannot be derived; the constructor then returns early and
     * source is never set, so any assert method in such a test fails instead of parsing.
     */
    private Element rootElement;
    private Source source;

    /**
     * Returns an instance of C24DataModelTest for a specific model and source
     * 
     * @param rootElementName
     *            name of the root element of the data model (format
     *            <dodname>.rootelementname)
     * @param source
     *            source used to parse the messages
     */
    public C24DataModelTest(String rootElementName, Source source) {
        try {
            rootElement = Utils.deriveElement(rootElementName, classLoader);
        } catch (IllegalArgumentException e) {
            writeDebug("If you want to run this test, please Build the dod that contains "
                    + rootElementName + " first: " + e.getMessage());
            // Returning here keeps the test class constructible when the data model is not built,
            // so the failure surfaces only when an assert method runs.
            return;
        }
        setSource(source);
    }

    protected void setSource(Source source) {
        this.source = source;
    }

    /**
     * Asserts that a file parses without errors and is valid
     * 
     * @param filename
     *            name of the file to parse and validate
     */
    protected void assertValid(String filename) {
        writeDebug("Verifying valid message: " + filename);
        // Passing null as the expected failure means any parse IOException fails the test inside
        // executeParsing.
        ComplexDataObject complexDataObject = executeParsing(filename, null);
        writeDebug("No expected validation failures for " + filename);
        // Every failure reported by the validation manager counts, so a valid file must produce
        // none at all.
        List<ValidationEvent> failures = executeValidation(complexDataObject);
        // Verify number of failures
        checkFailureCount(failures, 0);
        writeDebug("Verification of " + filename + " successful");
        writeDebug("");
    }

    /**
     * Asserts that a given file does not parse (not well-formed)
     * 
     * @param filename
     *            name of the file to parse
     * @param expectedException
     *            placeholder for the expected parse failure
     */
    protected void assertParseError(String filename, String expectedException) {
        // A parse that succeeds returns a non-null object, which fails the assertion below.
        ComplexDataObject complexDataObject = executeParsing(filename, expectedException);
        assertNull("Parse of " + filename + " was expected to fail", complexDataObject);
        writeDebug("Verification of invalid " + filename + " successful. Expected parse failure found");
        writeDebug("");
    }

    /**
     * Asserts that a given file parses without errors but that one or more
     * validation failures are thrown
     * 
     * @param filename
     *            name of the file to parse
     * @param expectedLocation
     *            placeholder for the expected validation failure(s) location
     * @param expectedMessage
     *            placeholder for the expected validation failure(s) message
     */
    protected void assertInvalid(String filename, String expectedLocation, String expectedMessage) {
        // Wraps the single location and message into one-element arrays, so exactly one validation
        // failure is expected.
        assertInvalid(filename, new String[] {expectedLocation}, new String[] {expectedMessage});
    }

    /**
     * Asserts that a given file parses without errors but that one or more
     * validation failures are thrown.
     * 
     * @param filename
     *            name of the file to parse
     * @param expectedLocations
     *            placeholder for the different expected validation failure(s)
     *            location
     * @param expectedMessages
     *            placeholder for the different expected validation failure(s)
     *            message
     */
    protected void assertInvalid(String filename, String[] expectedLocations, String[] expectedMessages) {
        writeDebug("Verifying invalid message: " + filename);
        // Mismatched array lengths are not rejected here; checkFailures indexes both arrays by
        // failure position, so a shorter messages array ends in an ArrayIndexOutOfBoundsException.
        if (expectedLocations.length != expectedMessages.length) {
        }
        ComplexDataObject complexDataObject = executeParsing(filename, null);
        List<ValidationEvent> failures = executeValidation(complexDataObject);
        // Verify failure count and also if all the expected failures match the
        // failures thrown
        checkFailureCount(failures, expectedLocations.length);
        // Failures are matched by position, so the expected arrays must list them in the order the
        // validation manager reports them.
        checkFailures(failures, expectedLocations, expectedMessages);
        writeDebug("Verification of " + filename + " successful. Expected failure(s) found");
        writeDebug("");
    }

    private ComplexDataObject executeParsing(String filename, String expectedParseFailure) {
        return executeParsing(source, rootElement, filename, expectedParseFailure);
    }

    private List<ValidationEvent> executeValidation(ComplexDataObject complexDataObject) {
        writeDebug("Initializing validation...");
        List<ValidationEvent> failures = new ArrayList<ValidationEvent>();
        ValidationManager validationManager = createValidationManager(failures);
        writeDebug("Validating...");
        validationManager.validateByEvents(complexDataObject);
        return failures;
    }

    /**
     * The listener appends into the caller's list, which is how executeValidation collects the
     * failures; passed events are dropped.
     */
    private ValidationManager createValidationManager(final List failures) {
        ValidationManager validationManager = new ValidationManager();
        validationManager.addValidationListener(new ValidationListener() {

            @Override
            public void validationPassed(ValidationEvent ve) {
            }

            @Override
            public void validationFailed(ValidationEvent ve) {
                failures.add(ve);
            }

        });
        return validationManager;
    }

    private void checkFailureCount(List failures, int expectedFailureCount) {
        assertEquals("Failure count (" + failures.size() + ") doesn't match with the expected one ("
                + expectedFailureCount + ")", expectedFailureCount, failures.size());
        writeDebug("Failure count matches with the expected one");
    }

    private void checkFailures(List<ValidationEvent> failures, String[] expectedLocations, String[] expectedMessages) {
        int failureCount = failures.size();
        for (int i = 0; i < failureCount; i++) {
            String expectedLocation = expectedLocations[i];
            String expectedMessage = expectedMessages[i];
            writeDebug("Verifying expected failure " + expectedMessage + " in " + expectedLocation);
            ValidationEvent failure = failures.get(i);
            // Newlines, tabs and carriage returns are stripped and double quotes become single
            // quotes, so expected locations and messages must be written in that form.
            String location = escape(failure.getLocation());
            String message = null;
            try {
                // Encodes to UTF-8 and decodes with the platform default charset, so on a
                // non-UTF-8 platform non-ASCII characters in the message may not match the
                // expected text.
                message = new String(escape(failure.getMessage()).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                assertEquals("Charset not recognised", Boolean.valueOf(false));
            }
            assertEquals("Location doesn't match with the expected one. \"" + location
                    + "\", expected: \"" + expectedLocation, expectedLocation, location);
            assertEquals("Message doesn't match with the expected one. \"" + message
                    + "\", expected: \"" + expectedMessage, expectedMessage, message);
            writeDebug("Location and Message match");
        }
    }

}
