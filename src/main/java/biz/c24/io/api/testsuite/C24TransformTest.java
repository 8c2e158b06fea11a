/*
 * Tests a Transform end to end. Each input file is parsed with the source of its input element's
 * model, and the parsed objects are passed to transform. The first occurrence of each output is
 * written through its model's sink and compared as text with an expected file. The three
 * convenience overloads wrap single file names into arrays and delegate to the array-and-array
 * version. Input and expected files are both resolved relative to the test class's package
 * directory.
 */
package biz.c24.io.api.testsuite;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.transform.Transform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.log4j.Level;

/**
 * 
 * Base class for transform tests
 *
 */
public class C24TransformTest extends C24Test {

    private Transform transform;

    public C24TransformTest(Transform transform) {
        this.transform = transform;
        // The transform's log is turned off so only the test logger prints during the run.
        transform.getLog().setLevel(Level.OFF);
    }

    /**
     * Asserts the result of a one-input, multiple-output transform
     */
    protected void assertTransform(String inputFileName, String[] expectedOutputFileNames) {
        assertTransform(new String[] {inputFileName}, expectedOutputFileNames);
    }

    /**
     * Asserts the result of a multiple-input, one-output transform
     */
    protected void assertTransform(String inputFileNames[], String expectedOutputFileName) {
        assertTransform(inputFileNames, new String[] {expectedOutputFileName});
    }

    /**
     * Asserts the result of a one-input, one-output transform
     */
    protected void assertTransform(String inputFileName, String expectedOutputFileName) {
        assertTransform(new String[] {inputFileName}, new String[] {expectedOutputFileName});
    }

    /**
     * Asserts the result of a multiple-input, multiple-output transform
     */
    protected void assertTransform(String inputFileNames[], String expectedOutputFileNames[]) {
        writeDebug("Verifying transformation " + transform.getName());

        writeDebug("Initializing input(s)");
        Object[] inputObjects = new Object[inputFileNames.length];

        int transformInputCount = transform.getInputCount();

        // The count is checked before parsing, so inputFileNames[i] in the loop below stays in
        // range.
        assertEquals("The number of input doesn't match with the expected one. "
                + transformInputCount + " instead of " + inputFileNames.length,
                transformInputCount, inputFileNames.length);

        // Setup the inputs
        Object[][] inputArray = new Object[transformInputCount][];
        for (int i = 0; i < transformInputCount; i++) {
            Element rootElement = transform.getInput(i);
            Source source = rootElement.getModel().source();
            // Each input gets a one-element array, meaning a single occurrence per input. The null
            // expected failure makes any parse error fail the test.
            inputArray[i] = new Object[] {executeParsing(source, rootElement, inputFileNames[i],
                    null)};
        }

        // Execute the transformation
        Object[][] outputObjects = null;
        try {
            // outputObjects[i] holds the occurrences of output i; the first one is compared.
            outputObjects = transform.transform(inputArray);
        }
        catch (ValidationException validationException) {
            // Ignored; a missing output is reported by the null check below
        }
        // A ValidationException leaves outputObjects null, so this assertion is where it surfaces.
        assertNotNull("Output of the transformation is null", outputObjects);

        assertEquals("The number of output doesn't match with the expected one. "
                + outputObjects.length + " instead of " + expectedOutputFileNames.length,
                expectedOutputFileNames.length, outputObjects.length);

        // Verify the outputs
        writeDebug("Verifying output(s)");
        for (int i = 0; i < outputObjects.length; i++) {
            Element element = transform.getOutput(i);
            // Each output uses the sink of its own element's model and writes into an in-memory
            // StringWriter instead of a file.
            Sink sink = element.getModel().sink();
            StringWriter stringWriter = new StringWriter();
            sink.setWriter(stringWriter);
            try {
                sink.writeObject((ComplexDataObject) outputObjects[i][0]);
                String outputMessage = stringWriter.getBuffer().toString();

                // readFile appends the platform line separator after every line. A file "a\nb"
                // with no final newline still becomes "a" + ls + "b" + ls, so the sink output must
                // end with the separator to match.
                String expectedOutputMessage = readFile(expectedOutputFileNames[i]);
                assertEquals("The output of the transformation doesn't match with the expected one\n",
                        expectedOutputMessage, outputMessage);
                writeDebug("Output #" + i + " matches with the expected one");
            }
            catch (IOException exception) {
                // An IOException from writing or from reading the expected file fails the test.
                assertFalse("Unexpected exception: " + exception.getMessage(), true);
            }
        }
        writeDebug("Verification of " + transform.getName() + " successful");
        writeDebug("");
    }

    private String readFile(String filename) throws IOException {
        InputStream inputStream = getInputStreamFromFile(filename);
        // Without an explicit charset the reader decodes with the platform default encoding.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String ls = System.getProperty("line.separator");
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }
        return stringBuilder.toString();
    }

}
