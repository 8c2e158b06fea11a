package biz.c24.io.api.transform;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.awt.IllegalComponentStateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * A declarative element transform.
 *
 */
public abstract class Transform extends Map {

    /** Whether inputs are validated before the transform runs. */
    private boolean validateInputs;

    /** Whether outputs are validated after the transform runs. */
    private boolean validateOutputs;

    /** Inputs that must have an entry in the inputs array. */
    private boolean[] requiredInputs;

    /** Outputs that must have an entry in the outputs array. */
    private boolean[] requiredOutputs;

    /** Versions of the input elements that this transform is expecting from up above */
    private String[][] possibleInputElementDecls;

    /** Name by which in element is exposed up tree. */
    private String[][] possibleOutputElementDecls;

    /** Types that any inputs are expected to be instances of. */
    private DataType[] inputTypes;

    /** Types that any outputs must be instances of. */
    private DataType[] outputTypes;

    /** Elements that this transform is expecting from elsewhere in activation. */
    private Element[] inputElements;

    /** Elements to be exposed to the rest of activation model. */
    private Element[] outputElements;

    /** Validation Manager. */
    ValidationManager vm;

    /**
     * Create a transform.
     * 
     * @param inputTypes  The input types for this transform.
     * @param outputTypes The output types for this transform.
     */
    public Transform(DataType[] inputTypes, DataType[] outputTypes) {
        super();

        this.inputTypes = inputTypes;
        this.outputTypes = outputTypes;

        // Without explicit elements, each input is represented by its type's null-defining element
        // declaration.
        inputElements = new Element[inputTypes.length];
        for (int i = 0; i < inputTypes.length; i++) {
            inputElements[i] = inputTypes[i].getNullDefiningElementDecl();
        }

        outputElements = new Element[outputTypes.length];
        for (int i = 0; i < outputTypes.length; i++) {
            outputElements[i] = outputTypes[i].getNullDefiningElementDecl();
        }


        //By default no possible input Element passthroughs
        possibleInputElementDecls = new String[inputTypes.length][0];
        //By default no possible passthrough Elements allowed
        possibleOutputElementDecls = new String[outputTypes.length][0];

        //By default no required inputs
        requiredInputs = new boolean[inputTypes.length];
        //By default no required outputs
        requiredOutputs = new boolean[outputTypes.length];
    }

    /**
     * Create a transform.
     * 
     * @param inputTypes  The input types for this transform.
     * @param outputTypes The output types for this transform.
     * @param inputElements The input elements for this transform.
     * @param outputElements The output elements for this transform.
     * 
     * @throws IllegalArgumentException if inputElements or outputElements do not match the
     *   declared types in inputTypes and outputTypes respectively.
     */
    protected Transform(DataType[] inputTypes, DataType[] outputTypes, Element[] inputElements, Element[] outputElements) {
        super();

        // The element arrays must line up with the types one-for-one, in both count and order.
        if (inputTypes.length != inputElements.length) {
            throw new IllegalArgumentException("Incorrect number of inputs found: expected " + inputTypes.length + " received " + inputElements.length);
        }
        for (int i = 0; i < inputTypes.length; i++) {
            // The element's type must equal the declared type. A subtype of it fails this check.
            if (!inputElements[i].getType().equals(inputTypes[i])) {
                throw new IllegalArgumentException("Invalid input " + i + ": expected " + inputTypes[i].getName() + ", received " + inputElements[i].getType().getName());
            }
        }

        if (outputTypes.length != outputElements.length) {
            throw new IllegalArgumentException("Incorrect number of outputs found: expected " + outputTypes.length + " received " + outputElements.length);
        }
        for (int i = 0; i < outputTypes.length; i++) {
            if (!outputElements[i].getType().equals(outputTypes[i])) {
                throw new IllegalArgumentException("Invalid output " + i + ": expected " + outputTypes[i].getName() + ", received " + outputElements[i].getType().getName());
            }
        }

        // The arrays are kept, not copied, so setInput and setOutput write into the caller's
        // arrays.
        this.inputTypes = inputTypes;
        this.outputTypes = outputTypes;

        this.inputElements = inputElements;
        this.outputElements = outputElements;

        //By default no possible input Element passthroughs
        possibleInputElementDecls = new String[inputTypes.length][0];
        //By default no possible passthrough Elements allowed
        possibleOutputElementDecls = new String[outputTypes.length][0];

        //By default no required inputs
        requiredInputs = new boolean[inputTypes.length];
        //By default no required outputs
        requiredOutputs = new boolean[outputTypes.length];
    }

    /**
     * Return true if the inputs to this transform must be validated.
     * @return boolean
     */
    public boolean isValidateInputs() {
        return this.validateInputs;
    }

    /**
     * Set whether the inputs to this transform must be validated.
     * @param validate true if the inputs to this transform must be validated.
     */
    public void setValidateInputs(boolean validate) {
        this.validateInputs = validate;
    }

    /**
     * Return true if the outputs to this transform must be validated.
     * 
     * @return boolean
     */
    public boolean isValidateOutputs() {
        return this.validateOutputs;
    }

    /**
     * Set whether the outputs to this transform must be validated.
     *
     * @param validate true if the outputs to this transform must be validated.
     */
    public void setValidateOutputs(boolean validate) {
        this.validateOutputs = validate;
    }

    /**
     * Act as a mapping between one set of objects and anther.
     * An Object array must be passed for each object in the diagram to be processed. Returns
     * the transformed object array.
     * @param inputs An Object array
     * @return Object[]
     * @throws ValidationException The transform did not complete, and encountered validation failures
     * that prevented its completion. Any further information can be gained using e.g. the <caught>ValidationException</caught>'s
     * <caught>getLastResult(), which returns a ValidationResult containing a List of {@link biz.c24.io.api.data.ValidationWarning}s.</caught>
     */
    public abstract Object[][] transform(Object[][] inputs) throws ValidationException;

    /**
     * Act as a mapping between one set of objects and anther.
     * An object array must be passed for each object in the diagram to be processed. Returns the transformed object array.
     * <em>This method is only supported where only objects of type {@link ComplexDataObject} are involved.</em>
     * @param input A ComplexDataObject array
     * @return A ComplexDataObject array
     * @throws ValidationException The transform did not complete, and encountered validation failures
     * that prevented its completion. Any further information can be gained using e.g. the <caught>ValidationException</caught>'s
     * <caught>getLastResult(), which returns a ValidationResult containing a List of {@link biz.c24.io.api.data.ValidationWarning}s.</caught>
     * @deprecated Use transform(Object[][]) instead
     */
    public ComplexDataObject[][] transform(ComplexDataObject[][] input) throws ValidationException {
        // Thanks to array covariance, the same array is passed on. A subclass storing a
        // non-ComplexDataObject into inputs would get an ArrayStoreException.
        Object[][] resultTemp = transform((Object[][])input);
        ComplexDataObject[][] result = new ComplexDataObject[resultTemp.length][];
        for (int i = 0; i < resultTemp.length; i++) {
            result[i] = new ComplexDataObject[resultTemp[i].length];
            for (int j = 0; j < resultTemp[i].length; j++) {
                // Every returned entry must be a ComplexDataObject, or this overload fails with
                // IllegalArgumentException and points the caller to transform(Object[][]).
                if (!(resultTemp[i][j] instanceof ComplexDataObject)) {
                    throw new IllegalArgumentException(
                        "Transform " + getClass().getName() +
                        " returned an object of class " + resultTemp[i][j].getClass().getName() +
                        " but this can not be returned via a call to deprecated method "+Transform.class.getName()+".transform("+ComplexDataObject.class.getName()+"[][])," +
                        " use "+Transform.class.getName()+".transform(Object[][]) instead"
                    );
                }
                result[i][j] = (ComplexDataObject)resultTemp[i][j];
            }
        }
        return result;
    }

    /**
     * Act as a mapping between one set of objects and anther.
     * An object must be passed for each object in the diagram to be processed. Returns the
     * transformed object.
     * This method should only be used in cases where the listed inputs and outputs will not have
     * cardinality of 0 or greater than 1, otherwise loss of data could occur. For example in the case where
     * an output cardinality is 0..* only one object will be outputted.
     *
     * @param input A ComplexDataObject
     * @return                        A ComplexDataObject
     * @throws ValidationException The transform did not complete, and encountered validation failures
     * that prevented its completion. Any further information can be gained using e.g. the <caught>ValidationException</caught>'s
     * <caught>getLastResult(), which returns a ValidationResult containing a List of {@link biz.c24.io.api.data.ValidationWarning}s.</caught>
     */
    public ComplexDataObject[] transform(ComplexDataObject[] input) throws ValidationException {
        ComplexDataObject[][] output = (ComplexDataObject[][])null;
        if (input == null) {
            // The cast selects the ComplexDataObject[][] overload, so a null input is passed on as
            // null and the subclass decides what null means.
            output = transform((ComplexDataObject[][])null);
        } else {
            // Each single input becomes a one-entry slot. For example, {a, b} becomes {{a}, {b}}.
            ComplexDataObject[][] arr = new ComplexDataObject[input.length][1];
            for (int i=0; i<input.length; i++) {
                arr[i][0] = input[i];
            }
            output = transform(arr);
        }
        if (output == null) { 
        	return null;
        }
        // Only the first object of each output slot is kept. For example, {{x, y}, {z}} returns
        // {x, z} and y is lost.
        ComplexDataObject[] arr = new ComplexDataObject[output.length];
        for (int i=0; i<output.length; i++) {
            arr[i] = output[i][0];
        }
        return arr;
    }

    /**
     * Return the a parameter of the transform.
     * 
     * @param index index of the parameter to return.
     * @return the element representing the parameter in the activation model.
     */
    public Element getInput(int index) {
        // index must be from 0 to getInputCount() - 1, or ArrayIndexOutOfBoundsException is
        // thrown. The same range applies to the other indexed accessors.
        return inputElements[index];
    }

    /**
     * Set a parameter of the transform.
     * 
     * @param index index of the parameter to set.
     * @param inputElement the element representing the parameter in the activation model.
     */
    public void setInput(int index, Element inputElement) {
        this.inputElements[index] = inputElement;
    }

    /**
     * Return the number of parameters to the transform. 
     * @return int
     */
    public int getInputCount() {
        return this.inputElements.length;
    }

    /**
     * Return the a return value of the transform.
     * 
     * @param index index of the return value to return.
     * @return the element representing the return value in the activation model.
     */
    public Element getOutput(int index) {
        return outputElements[index];
    }

    /**
     * Set a return value of the transform.
     * 
     * @param index index of the return value to set.
     * @param outputElement the element representing the return value in the activation model.
     */
    public void setOutput(int index, Element outputElement) {
        this.outputElements[index] = outputElement;
    }

    /**
     * Return the number of return values to the transform. 
     * @return int
     */
    public int getOutputCount() {
        return this.outputElements.length;
    }

    /**
     * Return true if the input with <caught>index</caught> must be present during transform execution. 
     * @param index index of the input to query.
     * @return boolean
     */
    public boolean isInputRequired(int index) {
        return this.requiredInputs[index];
    }

    /**
     * Set whether the input with <caught>index</caught> must be present during transform execution. 
     * @param index index of the input to set.
     * @param required whether the input with <caught>index</caught> must be present during transform execution. 
     */
    public void setInputRequired(int index, boolean required) {
        this.requiredInputs[index] = required;
    }

    /**
     * Return true if the output with <caught>index</caught> must be present during transform execution. 
     * @param index index of the output to query.
     * @return boolean
     */
    public boolean isOutputRequired(int index) {
        return this.requiredOutputs[index];
    }

    /**
     * Set whether the output with <caught>index</caught> must be present during transform execution. 
     * @param index index of the output to set.
     * @param required whether the output with <caught>index</caught> must be present during transform execution. 
     */
    public void setOutputRequired(int index, boolean required) {
        this.requiredOutputs[index] = required;
    }

    /**
     * Get whether list of input Elements which may be passed through.
     * @param index index of the input to query.
     * @return string array of Element paths which may be passed through. A null or empty entry
     * means pass any Element who's name matches this Transforms input Element name.
     */
    public String[] getPossibleInputElementDecls(int index) {
        return this.possibleInputElementDecls[index];
    }

    /**
     * Set whether list of input Elements which may be passed through.
     *
     * @param fieldId the initial field id
     * @param arr the string array of Element names which may be passed through. A null or empty entry
     * means pass any Element who's name matches this Transforms input Element name.
     */
    public void setPossibleInputElementDecls(int fieldId, String[] arr) {
        // The array is stored as given. Null or empty means any element whose name matches the
        // input's element name.
        this.possibleInputElementDecls[fieldId] = arr;
    }

    /**
     * Get whether list of output Elements which may be passed through.
     *
     * @param index the initial field id
     * @return string array of Element paths which may be passed through, null or empty means
     * any Element
     */
    public String[] getPossibleOutputElementDecls(int index) {
        return possibleOutputElementDecls[index];
    }

    /**
     * Set whether list of output Elements which may be passed through.
     *
     * @param fieldId the initial field id
     * @param arr the string array of Element names which may be passed through. A null or empty entry
     * means pass any Element who's name matches this Transforms output Element name.
     */
    public void setPossibleOutputElementDecls(int fieldId, String[] arr) {
        this.possibleOutputElementDecls[fieldId] = arr;
    }

    /**
     * Return the validation manager.
     * @return ValidationManager
     */
    public ValidationManager getValidationManager() {
        // The manager is created on first use and then reused for every later input validation.
        if (this.vm == null) {
            this.vm = new ValidationManager();
        }
        return this.vm;
    }

    /**
     * Check that all required inputs are present.
     *
     * @param inputs the list of inputs present.
     * @throws ValidationException
     */
    protected void checkRequiredInputs(Object[][] inputs) throws ValidationException {
        checkRequiredInputs(inputs, requiredInputs, inputTypes);
    }

    /**
     * Check that all required inputs are present.
     *
     * @param inputs        the list of inputs present.
     * @param requiredInputs
     * @param inputTypes    @throws ValidationException
     */
    protected void checkRequiredInputs(Object[][] inputs, boolean[] requiredInputs, DataType[] inputTypes) throws ValidationException {
        // The inputs must match the required flags and the types in count. A count mismatch
        // against the flags is reported as absent data, and a mismatch against the types as an
        // illegal argument.
        if (inputs.length != requiredInputs.length) {
            throw new AbsentDataException("Incorrect number of inputs found: expected " + requiredInputs.length + " received " + inputs.length);
        }

        if (inputs.length != inputTypes.length) {
            throw new IllegalArgumentException("Incorrect number of inputs found: expected " + inputTypes.length + " received " + inputs.length);
        }

        // Presence is checked for all inputs before any type check. A missing required input is
        // therefore reported even when another input has the wrong class.
        for (int i = 0; i < inputs.length; i++) {
            if ( requiredInputs[i]) {
                Object[] input = inputs[i];
                // A required input counts as absent when its slot is null, empty, or holds any
                // null entry.
                if (input == null || input.length == 0) {
                    throw new AbsentDataException("Input " + i + " is required but not present");
                }
                for (int j=0; j < input.length; j++) {
                    if (input[j] == null) {
                        // Only entries after the first get an index suffix. For example, input 2
                        // entry 3 reports "Input 2{3} is required but not present", and entry 0
                        // reports "Input 2".
                        throw new AbsentDataException("Input " + i + ((j>0)?"{"+j+"}":"") + " is required but not present");
                    }
                }
            }
        }

        for (int i = 0; i < inputs.length; i++) {
            Object[] input = inputs[i];
            if (input != null) {
                for (int j=0; j<input.length; j++) {
                    // Every non-null entry of every non-null slot must be an instance of the type's
                    // valid object class, whether the input is required or not.
                    if (input[j] != null && !inputTypes[i].getValidObjectClass().isInstance(input[j])) {
                        throw new IllegalArgumentException("Invalid input " + i + ((j>0)?" ["+j+"]":"") + ": expected " + inputTypes[i].getClass().getName() + ", received " + input[j].getClass().getName());
                    }

                    // Only complex objects are validated, only when validateInputs is set, and
                    // only after the class check passed. The first failing entry ends the check
                    // with a ValidationException.
                    if (isValidateInputs() && input[j] instanceof ComplexDataObject) {
                        getValidationManager().validateByException((ComplexDataObject)input[j]);
                    }
                }
            }
        }
    }

    /**
     * Check that all required outputs are present.
     *
     * @param outputs the list of outputs present.
     * @throws ValidationException
     */
    protected void checkRequiredOutputs(Object[][] outputs) throws ValidationException {
        checkRequiredOutputs(outputs, requiredOutputs, outputTypes);
    }

    /**
     * Check that all required outputs are present.
     *
     * @param outputs        the list of outputs present.
     * @param requiredOutputs
     * @param outputTypes    @throws ValidationException
     */
    protected void checkRequiredOutputs(Object[][] outputs, boolean[] requiredOutputs, DataType[] outputTypes) throws ValidationException {
        // Same rules as checkRequiredInputs, applied to the outputs the transform produced.
        if (outputs.length != requiredOutputs.length) {
            throw new AbsentDataException("Incorrect number of outputs found: expected " + requiredOutputs.length + " received " + outputs.length);
        }

        if (outputs.length != outputTypes.length) {
            throw new IllegalArgumentException("Incorrect number of outputs found: expected " + outputTypes.length + " received " + outputs.length);
        }

        for (int i = 0; i < outputs.length; i++) {
            if ( requiredOutputs[i]) {
                Object[] output = outputs[i];
                if (output == null || output.length == 0) {
                    throw new AbsentDataException("Output " + i + " is required but not present");
                }
                for (int j=0; j < output.length; j++) {
                    if (output[j] == null) {
                        throw new AbsentDataException("Output " + i + ((j>0)?"{"+j+"}":"") + " is required but not present");
                    }
                }
            }
        }

        for (int i = 0; i < outputs.length; i++) {
            Object[] output = outputs[i];
            if (output != null) {
                // The loop stops at the first null entry, so entries after a null in the same slot
                // are not type-checked or validated.
                for (int j=0; j<output.length && output[j] != null; j++) {
                    if (!outputTypes[i].getValidObjectClass().isInstance(output[j])) {
                        // The mismatch is logged before the exception is thrown.
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("CHECK OUTPUTS", "Return type does not match the output type: expected "
                                + outputTypes[i].getClass().getName() + ", received " + output[j].getClass().getName()));
                        }
                        throw new IllegalArgumentException("Invalid output " + i + ((j>0)?" ["+j+"]":"") + ": expected " + outputTypes[i].getClass().getName() + ", received " + output[j].getClass().getName());
                    }

                    if (isValidateOutputs() && output[j] instanceof ComplexDataObject) {
                        // Output validation uses a new ValidationManager each time, not the one
                        // returned by getValidationManager.
                        new ValidationManager().validateByException((biz.c24.io.api.data.ComplexDataObject)output[j]);
                    }
                }
            }
        }
    }

    /**
     * Return an element from within e described by the path parameter.
     * @param e the root element.
     * @param path an element path.
     * @return the <caught>Element</caught> located at <caught>path</caught> within <caught>e</caught>. If no such <caught>Element</caught> exists then returns null.
     */
    protected Element resolveElement(Element e, String path)
    {
        // An empty path is the end of the recursion: the element reached so far is returned.
        if (path.length() == 0) {
            return e;
        }

        // Seperate each element name in path, and handle nested derived types

        int index = path.indexOf('/');
        String name = index == -1 ? path : path.substring(0, index);
        String remainder = index == -1 ? "" : path.substring(index + 1);

        ComplexDataType t = null;
        // A first segment in brackets names a derived type of e's type, and the segment after it
        // is the element name. For example, "(Sub)/item/name" looks up "item" in derived type Sub
        // and then resolves "name" inside it.
        if (Utils.startsWith(name, '(') && Utils.endsWith(name, ')')) {
            t = (ComplexDataType)e.getType().getDerivedType(name.substring(1, name.length() - 1));
            index = remainder.indexOf('/');
            name = index == -1 ? remainder : remainder.substring(0, index);
            remainder = index == -1 ? "" : remainder.substring(index + 1);
        } else {
            // The element's type must be complex whenever the path still has segments, or this
            // cast throws ClassCastException.
            t = (ComplexDataType)e.getType();
        }

        // If this is a 'virtual' ElementRef - [idx] suffix
        if (Utils.endsWith(name, ']') && name.indexOf('[') != -1) {                
            // An index suffix is dropped because all occurrences share one declaration. For
            // example, "item[2]" resolves the same as "item".
            name = name.substring(0, name.lastIndexOf('['));
        }

        return resolveElement(t.getElementDecl(name), remainder);
    }

    // Helper methods ==========================================================

    /**
     * Checf whether a given <caught>biz.c24.io.api.data.DataObject</caught> is a valid object for
     * the supplied <caught>biz.c24.io.api.data.DataType</caught>.
     * @param t the <caught>biz.c24.io.api.data.DataType</caught> to use to check validity.
     * @param value the <caught>biz.c24.io.api.data.DataObject</caught> to check.
     * @return true if <caught>value</caught> is a valid object of <caught>t</caught>.
     */
    private boolean validObject(DataType t, Object value) {

        // A null value is accepted for any type.
        if (value == null) {
            // A null value is accepted for any type, so callers pass it on to valueObject, which
            // returns null.
            return true;
        }

        if (t.isValidObjectClass(value.getClass())) {
            return true;
        }

        // Any Number is accepted for a numeric type, even of another class. valueObject then
        // promotes it, so both methods must keep this rule in step.
        if (Number.class.isAssignableFrom(t.getValidObjectClass()) && value instanceof Number) {
            return true;
        }

        return false;
    }

    /**
     * Get an input value as an object that is valid for the supplied data type.
     * This method will automatically <em>promote</em> {@link java.lang.Number}s to the valid
     * class if required.
     * @param t the {@link DataType} to set the input value against.
     * @param value the input value.
     * @return an output value that is valid for the supplied {@link biz.c24.io.api.data.DataType}.
     */
    private Object valueObject(DataType t, Object value) {

        if (value == null) {
            return null;
        }

        if (t.isValidObjectClass(value.getClass())) {
            // A complex object that already has a parent is deep-cloned, so the copy, not the
            // parented object, is placed under the new ancestor.
            if (value instanceof ComplexDataObject && ((ComplexDataObject)value).getParent() != null) {
                try {
                    value = ((ComplexDataObject)value).cloneDeep();
                } catch (CloneNotSupportedException e) {
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, t.getName()) + " - unable to deep clone value - turn on 'Generate Deep Clone Methods' in your deployment profile");
                    }
                    // When deep clone is not generated, null is returned, and callers then add or
                    // set null as the value.
                    return null;
                }
            }
            return value;
        }

        // The Number is converted to the declared number class. For example, an Integer given for
        // a type whose valid class is Long comes back as a Long.
        if (Number.class.isAssignableFrom(t.getValidObjectClass()) && value instanceof Number) {
            return newNumber(t.getValidObjectClass(), (Number)value);
        }

        // Only values that validObject rejects reach this line, except for the mixed-content
        // caller. Such values are returned unchanged.
        return value;
    }

    /**
     * Check for a given <caught>biz.c24.io.api.data.DataObject</caught> as the first element
     * if the supplied <caught>value</caught> is a Java array or {@link java.util.List}.
     * @param value an <caught>biz.c24.io.api.data.DataObject</caught>, or {@link java.util.List}
     * or Java array containing one as its first <caught>biz.c24.io.api.data.DataObject</caught>.
     * @return <caught>value</caught> if it is an instance of {@link biz.c24.io.api.data.ComplexDataObject},
     * the first value of <caught>value</caught> if it is a {@link java.util.List} or array, or null.
     */
    protected ComplexDataObject complexValue(Object value) {
        if (value instanceof biz.c24.io.api.data.ComplexDataObject) {
            return (biz.c24.io.api.data.ComplexDataObject)value;
        } else if (value instanceof java.util.List && ((java.util.List)value).size() > 0 && ((java.util.List)value).get(0) instanceof biz.c24.io.api.data.ComplexDataObject) {
            return (biz.c24.io.api.data.ComplexDataObject)((java.util.List)value).get(0);
        } else if (value instanceof Object[] && ((Object[])value).length > 0 && ((Object[])value)[0] instanceof biz.c24.io.api.data.ComplexDataObject) {                
            return (biz.c24.io.api.data.ComplexDataObject)((Object[])value)[0];
        }

        return null;
    }

    /**
     * Merges the supplied <caught>value</caught> into the <caught>original</caught> array of {@link biz.c24.io.api.data.DataObject}s.
     * <p>A scalar <caught>value</caught> is treated as a single-member array. A null or empty <caught>value</caught>
     * gives an empty array.</p>
     * <p>If <caught>complex</caught> is true and the members of <caught>original</caught> can take the values
     * (or their content) of <caught>value</caught>, those values are set on each member in turn, growing the
     * array where <caught>value</caught> has more members. Otherwise, if <caught>value</caught> holds
     * {@link biz.c24.io.api.data.ComplexDataObject}s, clones of them are returned.</p>
     * <p>If <caught>complex</caught> is false and <caught>value</caught> holds simple objects, they are returned
     * as an array.</p>
     * @param original an array of <caught>biz.c24.io.api.data.DataObject</caught>s to modify the values of.
     * @param value one or many <caught>biz.c24.io.api.data.DataObject</caught>s to set the values of.
     * @param complex false if members of the supplied <caught>original</caught> array do not have content
     * to use when setting <caught>value</caught>.
     * @return modified <caught>original</caught> array if <caught>value</caught> is suitable, or a
     * copy modified using the contents of <caught>value</caught> or a modified copy of <caught>value
     * </caught>.
     */
    protected Object[] arrayValue(Object[] original, Object value, boolean complex) {

        // A null or empty value clears the target by returning an empty array rather than
        // original.
        if (value == null) {
            return new Object[0];
        } else {

            Object[] valueArr = null;

            // Firstg handle the value we are setting - if it is already an Array then set
            // that as the value array. If it's a List, create an Array from that. If it's
            // a Scalar, wrap it in an array.
            if (value instanceof Object[]) {
                valueArr = (Object[])value;
            } else if (value instanceof List) {
                valueArr = ((List)value).toArray();
            } else {
                valueArr = new Object[]{value};
            }

            if (valueArr.length == 0) {
                return new Object[0];
            }

            if (complex) {

                // We are mixing complex and scalar parents, so instead check to see if the structure's match
                if (original.length > 0 && original[0] instanceof ComplexDataObject) {

                    // This path applies when both sides are complex objects whose content types
                    // have valid classes of the same name. Content and attributes are copied onto
                    // the existing members of original, so the objects the caller already holds
                    // are changed in place.
                    if (valueArr[0] instanceof ComplexDataObject
                        && ((ComplexDataObject)original[0]).getType().getContentType() != null
                        && ((ComplexDataObject)valueArr[0]).getType().getContentType() != null
                        && ((ComplexDataObject)original[0]).getType().getContentType().getValidObjectClass().getName().equals(((ComplexDataObject)valueArr[0]).getType().getContentType().getValidObjectClass().getName()))
                    {
                        Object[] arr = original;
                        if (original.length < valueArr.length) {
                            // Arrays.copyOf keeps the runtime type of original, and the new tail
                            // slots start as null until filled below. For example, original length
                            // 2 and value length 3 give arr length 3, with arr[2] newly created.
                            arr = Arrays.copyOf(original, valueArr.length);
                        }

                        for (int i=0; i<valueArr.length; i++) {
                            ComplexDataObject valueObj = (ComplexDataObject)valueArr[i];
                            if (i<original.length && i<valueArr.length) {
                                ((ComplexDataObject)arr[i]).setContent(valueObj.getContent());
                            } else if (i<valueArr.length) {
                                // Extra members are created from the declaration that defines
                                // original[0], so they share its element name and type.
                                arr[i] = ((ComplexDataObject)original[0]).getDefiningElementDecl().createObject();
                                ((ComplexDataObject)arr[i]).setContent(valueObj.getContent());
                            }
                            // Every attribute declared on the value's type is copied by name onto
                            // the target member.
                            for (int k=0; k < valueObj.getAttrDeclCount(); k++) {
                                String attrName = valueObj.getAttrDecl(k).getName();
                                ((ComplexDataObject)arr[i]).setAttr(attrName, valueObj.getAttr(attrName));
                            }
                        }
                        return arr;
                    } else if (((ComplexDataObject)original[0]).isContentAllowed()
                        && (validObject(((ComplexDataObject)original[0]).getType().getContentType(), value)
                                || validObject(((ComplexDataObject)original[0]).getType().getContentType(), valueArr)
                                || ((ComplexDataObject)original[0]).getType().getContentType().getValidObjectClass().getName().equals(valueArr[0].getClass().getName())))
                    {
                        // This path applies when the original members allow content and the value,
                        // the value array, or its first member's class matches their content type.
                        // Each value becomes the content of one member.
                        Object[] arr = original;
                        if (original.length != valueArr.length) {
                            // The copy is as long as the longer side. For example, original 3 and
                            // value 1 give length 3, where only arr[0] gets new content and arr[1]
                            // and arr[2] keep the members of original.
                            arr = Arrays.copyOf(original, Math.max(original.length, valueArr.length), ComplexDataObject[].class);
                        }

                        // Members are paired by index. Positions past the end of original get new
                        // objects from original[0]'s declaration.
                        for (int i=0; i<original.length || i<valueArr.length; i++) {
                            if (i<original.length && i<valueArr.length) {
                                ((ComplexDataObject)arr[i]).setContent(valueArr[i]);
                            } else if (i<valueArr.length) {
                                arr[i] = ((ComplexDataObject)original[0]).getDefiningElementDecl().createObject();
                                ((ComplexDataObject)arr[i]).setContent(valueArr[i]);
                            }
                        }

                        return arr;
                    }
                }
                
                // This branch is reached when original gave no usable members. The complex values
                // are returned as clones, so the objects passed in are never put into the result
                // themselves.
                if (valueArr.length > 0 && valueArr[0] instanceof ComplexDataObject) {

                    // Must be doing a create
                    Object[] arr = new Object[valueArr.length];
                    for (int i=0; i<valueArr.length; i++) {
                        Object obj = null;
                        try {
                            obj = ((ComplexDataObject)valueArr[i]).cloneDeep();
                        } catch (CloneNotSupportedException ex) {
                            // A shallow clone is the fallback when the value type has no deep
                            // clone.
                            obj = ((ComplexDataObject)valueArr[i]).clone();
                        }
                        arr[i] = obj;
                    }
                    return arr;
                }
            } else if (!complex) {
                // Simple values are returned as the value array itself. When value was an
                // Object[], the caller gets that same array back.
                if (valueArr.length > 0 && !(valueArr[0] instanceof ComplexDataObject)) {
                    return valueArr;
                }
            }
        }
        // Any other combination leaves original unchanged. This covers complex mode with simple
        // values that fit no content type, and simple mode with complex values.
        return original;
    }

    /**
     * Initialise an element or sequence of elements within a parent <caught>biz.c24.io.api.data.ComplexDataObject</caught>.
     * @param ancestorParam Object array array of ComplexDataObjects which act as the roots for the supplied xpth.
     * @param parentName an xpath to an element that the supplied <caught>name</caught> is to be set in to.
     * @param childName the xpath of the element to add to <caught>ancestor</caught>.
     * @param child an object (or set of objects) to use when setting the value of the element.
     * @param instantiate if set to true then any elements which do not have a value passed will be
     * initialised as empty elements in the resulting ComplexDataObject.
     */
    protected void initElement(Object[] ancestorParam, String parentName, String childName, Object child, boolean instantiate) {
        initElement(ancestorParam, parentName, childName, child, instantiate, false);
    }

    /**
     * Initialise an element or sequence of elements within a parent <caught>biz.c24.io.api.data.ComplexDataObject</caught>.
     * @param ancestors either an <caught>ComplexDataObject</caught> or roots for the supplied xpth.
     * @param childName the xpath of the element to add to <caught>ancestor</caught>.
     * @param child an object (or set of objects) to use when setting the value of the element.
     * @param instantiate if set to true then any elements which do not have a value passed will be
     * initialised as empty elements in the resulting ComplexDataObject.
     */
    protected void initElement(Object ancestors, String childName, Object child, boolean instantiate) {
        initElement(ancestors, childName, child, instantiate, false);
    }

    /**
     * Initialise an element or sequence of elements within a parent <caught>biz.c24.io.api.data.ComplexDataObject</caught>.
     * @param ancestorParam an Object[] array which contains ComplexDataObject which act as the roots for the supplied xpth.
     * @param parentName an xpath to an element that the supplied <caught>name</caught> is to be set in to.
     * @param childName the xpath of the element to add to <caught>ancestor</caught>.
     * @param child an object (or set of objects) to use when setting the value of the element.
     * @param instantiate if set to true then any elements which do not have a value passed will be
     * initialised as empty elements in the resulting ComplexDataObject.
     * @param simple true to parse <caught>childName</caught> with the fast path parser.
     */
    protected void initElement(Object[] ancestorParam, String parentName, String childName, Object child, boolean instantiate, boolean simple) {
        // The call is skipped when there are no roots. Unless instantiate is set, it is also
        // skipped when child is null, an empty List or an empty array. With instantiate set, a
        // null child creates empty elements.
        if (!(ancestorParam == null || (!instantiate && (child == null ||
                ((child instanceof List) && ((List)child).size() == 0) ||
                ((child instanceof Object[]) && ((Object[])child).length == 0))))) {

            Object ancestors = null;
            if (parentName != null) {
                // With parentName, the ancestors are what that path resolves to from the roots.
                // Without it, the roots themselves are the ancestors.
                ancestors = resolve(ancestorParam, parentName, true);
            } else {
                ancestors = Arrays.asList(ancestorParam);
            }

            initElement(ancestors, childName, child, instantiate, simple);
        }
    }


    /**
     * Same skip rules as the array overload. ancestors may be a Collection, an Object[] or a
     * single ComplexDataObject, and any other type is ignored.
     */
    protected void initElement(Object ancestors, String childName, Object child, boolean instantiate, boolean simple) {
        if (!(ancestors == null || (!instantiate && (child == null ||
                ((child instanceof List) && ((java.util.List)child).size() == 0) ||
                ((child instanceof Object[]) && ((Object[])child).length == 0))))) {

            // The path parser splits childName into a mixed-content index, substitution,
            // derivation and plain name. Only the plain name is used from here on.
            Map.PathParser pp = new Map.PathParser(childName);
            if (simple) {
                pp.nextNodeTypeFast();
            } else {
                pp.nextNodeType();
            }
            int mixedIndex = pp.getMixedIndex();
            String substitutionName = pp.getSubstitutionName();
            String substitutionUri = pp.getSubstitutionUri();
            String derivationName = pp.getDerivationName();
            String derivationUri = pp.getDerivationUri();
            childName = pp.getName();

            if (ancestors instanceof Collection) {
                
                Collection ancestorsCollection = (Collection)ancestors;
                Iterator it=ancestorsCollection.iterator(); 
                while (it.hasNext()) {
                    Object ancestor = it.next();
                    // child is replaced by what initElementImpl returns, which is the same values
                    // with an array turned into a List. Every ancestor in the collection receives
                    // the full child set, not one member each.
                    child = initElementImpl(childName, child, mixedIndex, derivationName, derivationUri, substitutionName, substitutionUri, (ComplexDataObject)ancestor);
                }
            } else if (ancestors instanceof Object[]) {
                Object[] objArr = (Object[])ancestors;
                for (int i=0; i < objArr.length; i++) {
                    child = initElementImpl(childName, child, mixedIndex, derivationName, derivationUri, substitutionName, substitutionUri, (ComplexDataObject)objArr[i]);                    
                }
            } else if (ancestors instanceof ComplexDataObject) {
                // A single ancestor needs no converted child back, so the return value is ignored.
                initElementImpl(childName, child, mixedIndex, derivationName, derivationUri, substitutionName, substitutionUri, (ComplexDataObject)ancestors);
            }
        }
    }

    /**
     * Adds child under childName to one ancestor and returns child, with an array turned into a
     * List. An array or List adds one element per non-null entry, a single value adds one element,
     * and null adds an empty element.
     */
    private Object initElementImpl(String childName, Object in, int mixedIndex, String derivationName, String derivationUri, String substitutionName, String substitutionUri, ComplexDataObject ancestor) {
        Element e = null;
        Object child = in;
        // A mixedIndex of -1 means a plain child. Any other index writes text into mixed content,
        // and no element declaration is looked up, so e stays null on that path.
        boolean isMixedContent = mixedIndex > -1;
        if (!isMixedContent) {
            e = ancestor.getElementDecl(childName);
            // A substitution replaces the declaration used for type checks, new objects and
            // setDefiningElementDecl. Values are still added under the plain childName.
            if (substitutionName != null) {
                e = e.getSubstitution(substitutionName, substitutionUri);
            }
        }

        if (child instanceof Object[]) {
            child = java.util.Arrays.asList((Object[])child);
        }

        if (child instanceof List) {

            DataType type = (isMixedContent) ? null : e.getType();

            java.util.ListIterator it2 = ((java.util.List)child).listIterator();
            while (it2.hasNext()) {
                Object obj = it2.next();

                if (obj == null) {
                    continue;
                }

                // Nested arrays and lists are flattened one level, and null entries and empty
                // nested lists are skipped. For example, child {a, null, {b, c}, {}} adds a, b and
                // c in that order.
                if (obj instanceof Object[]) {
                    obj = java.util.Arrays.asList((Object[])obj);
                }

                if (obj instanceof List && ((java.util.List)obj).isEmpty()) {
                    continue;
                }

                int size = (obj instanceof List) ? ((java.util.List)obj).size() : 1;

                for (int i=0; i<size; i++)
                {
                    Object targetObject = (obj instanceof List) ? ((java.util.List)obj).get(i): obj;

                    // Set value and its Content if it's a DataObject (existing codebase uses both).
                    boolean sourceContent = !isMixedContent && type instanceof ComplexDataType && ((ComplexDataType)type).getContentType() != null;
                    boolean targetContent = !isMixedContent && targetObject instanceof ComplexDataObject && ((ComplexDataObject)targetObject).isContentAllowed() && ((ComplexDataObject)targetObject).getContent() != null;

                    // Each entry is tried in a fixed order. First comes mixed content. Then the
                    // entry itself is tried as the element's type, then a complex entry's content
                    // as that type, then the entry as the content of a new element, then a complex
                    // entry's content as the content of a new element. The first match wins, so a
                    // value that fits the type directly is never wrapped. An entry matching
                    // nothing is skipped with a warning, and the rest are still processed.
                    if (isMixedContent) {
                        // valueObject hands back a non-string value unchanged here, because it is
                        // not checked against the string type first. toString() of that value is
                        // what becomes the mixed content.
                        Object value = valueObject(GenericStringDataType.getInstance(), targetObject);
                        if (value != null) {
                            ancestor.setMixedContent(value.toString(), mixedIndex);
                            if (getLog().isEnabledFor(Level.DEBUG)) {
                                getLog().debug(createLogEntry("SET-MIXED", NULL_OBJECT, ancestor, childName, value));
                            }
                        }
                    } else if (validObject(type, targetObject)) {
                        Object value = valueObject(type, targetObject);
                        if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                            ((ComplexDataObject)value).setDefiningElementDecl(e);
                        }

                        // A max cardinality of -1 means unbounded. When the ancestor already holds
                        // the maximum, the value is still added and only a WARN entry is logged,
                        // so cardinality never causes a value to be rejected here. The same holds
                        // for each cardinality check below and in the other initElementImpl.
                        if (e.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= e.getMaxCardinality()) {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.WARN)) {
                                getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                            }
                        } else {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.DEBUG)) {
                                getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                            }
                        }
                    } else if (targetContent && validObject(type, ((ComplexDataObject)targetObject).getContent())) {
                        Object value = valueObject(type, ((ComplexDataObject)targetObject).getContent());
                        if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                            ((ComplexDataObject)value).setDefiningElementDecl(e);
                        }

                        if (e.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= e.getMaxCardinality()) {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.WARN)) {
                                getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                            }
                        } else {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.DEBUG)) {
                                getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                            }
                        }
                    } else if (sourceContent && validObject(((ComplexDataType)type).getContentType(), targetObject)) {
                        // The new wrapper is created with the derivation parsed from the path, so
                        // it is an instance of that derived type when one was given.
                        ComplexDataObject value = (ComplexDataObject)e.createObject(derivationName, derivationUri);
                        value.setContent(valueObject(((ComplexDataType)type).getContentType(), targetObject));
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else if (targetContent && sourceContent && validObject(((ComplexDataType)type).getContentType(), ((ComplexDataObject)targetObject).getContent())) {
                        ComplexDataObject value = (ComplexDataObject)e.createObject(derivationName, derivationUri);
                        value.setContent(valueObject(((ComplexDataType)type).getContentType(), (((ComplexDataObject)targetObject).getContent())));
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else {
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                        }
                    }
                }
            }
        } else if (child != null) {

            // Set value and its Content if it's a DataObject (existing codebase uses both).
            if (isMixedContent) {
                Object value = valueObject(GenericStringDataType.getInstance(), child);
                if (value != null) {
                    ancestor.setMixedContent(value.toString(), mixedIndex);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET-MIXED", NULL_OBJECT, ancestor, childName, value));
                    }
                }
            } else {
                DataType type = e.getType();
                boolean sourceContent = type instanceof ComplexDataType && ((ComplexDataType)type).getContentType() != null;
                boolean targetContent = child instanceof ComplexDataObject && ((ComplexDataObject)child).isContentAllowed() && ((ComplexDataObject)child).getContent() != null;

                if (validObject(type, child)) {
                    Object value = valueObject(type, child);
                    if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                        ((ComplexDataObject)value).setDefiningElementDecl(e);
                    }

                    if (e.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= e.getMaxCardinality()) {
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                        }
                    } else {
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                        }
                    }
                } else if (targetContent && validObject(type, ((ComplexDataObject)child).getContent())) {
                    Object value = valueObject(type, ((ComplexDataObject)child).getContent());
                    if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                        ((ComplexDataObject)value).setDefiningElementDecl(e);
                    }

                    if (e.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= e.getMaxCardinality()) {
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                        }
                    } else {
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                        }
                    }
                } else if (sourceContent && validObject(((ComplexDataType)type).getContentType(), child)) {
                    ComplexDataObject value = (ComplexDataObject)e.createObject(derivationName, derivationUri);
                    value.setContent(valueObject(((ComplexDataType)type).getContentType(), child));
                    ancestor.addElement(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                    }
                } else if (targetContent && sourceContent && validObject(((ComplexDataType)type).getContentType(), (((ComplexDataObject)child).getContent()))) {
                    ComplexDataObject value = (ComplexDataObject)e.createObject(derivationName, derivationUri);
                    value.setContent(valueObject(((ComplexDataType)type).getContentType(), (((ComplexDataObject)child).getContent())));
                    ancestor.addElement(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                    }
                } else {
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                    }
                }
            }
        } else {
            // This branch is reached only when child is null, which the public initElement callers
            // allow only when instantiate is true. An empty element is created and added, and the
            // event is logged at WARN.
            Object value = e.createObject(derivationName, derivationUri);
            ancestor.addElement(childName, value);
            if (getLog().isEnabledFor(Level.WARN)) {
                getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child));
            }
        }
        return child;
    }

    /**
     * Initialise an attribute within a parent <caught>biz.c24.io.api.data.ComplexDataObject</caught>.
     * @param ancestorParam the object array array of parent to <caught>ancestor</caught>.
     * @param parentName an xpath to an element that the supplied <caught>name</caught> is to be set in to.
     * @param childName the name of the attribute to add to <caught>ancestor</caught>.
     * @param child an object (or set of objects) to use when setting the value of the attribute.
     * @param instantiate if set to true then any elements which do not have a value passed will be
     * initialised as empty elements in the resulting <caught>ComplexDataObject</caught>.
     */
    protected void initAttribute(Object[] ancestorParam, String parentName, String childName, Object child, boolean instantiate) {
        // Same skip rules as initElement.
        if (!(ancestorParam == null || (!instantiate && (child == null ||
                ((child instanceof List) && ((List)child).size() == 0) ||
                ((child instanceof Object[]) && ((Object[])child).length == 0)))))
        {
            // Remove leading @ (attributes only)
            if (Utils.startsWith(childName, '@')) {
                // A leading @ is accepted and dropped, so "@id" and "id" set the same attribute.
                childName = childName.substring(1);
            }

            Object ancestors = null;
            if (parentName != null) {
                ancestors = resolve(ancestorParam, parentName, true);
            } else {
                ancestors = Arrays.asList(ancestorParam);
            }

            if (ancestors instanceof Collection) {
                for(Iterator it=((Collection)ancestors).iterator(); it.hasNext(); ) {
                    Object ancestor = it.next();
                    // As with elements, every ancestor receives the whole child set, and the last
                    // valid entry wins on each.
                    child = initAttributeImpl(childName, child, (ComplexDataObject)ancestor);
                }
            } else if (ancestors instanceof Object[]) {
                Object[] objArr = (Object[])ancestors;
                for (int i=0; i < objArr.length; i++) {
                    child = initAttributeImpl(childName, child, (ComplexDataObject)objArr[i]);                    
                }
            } else if (ancestors instanceof ComplexDataObject) {
                initAttributeImpl(childName, child, (ComplexDataObject)ancestors);
            }
        }
    }

    /**
     * Sets attribute childName on one ancestor and returns child, with an array turned into a
     * List. A null child sets a fresh object created from the attribute declaration.
     */
    private Object initAttributeImpl(String childName, Object in, ComplexDataObject ancestor) {
        Attribute attribute = ancestor.getAttrDecl(childName);

        Object child=in;
        if (child instanceof Object[]) {
            child = java.util.Arrays.asList((Object[])child);
        }

        // Set value.
        if (child instanceof List) {

            DataType type = attribute.getType();

            java.util.ListIterator it2 = ((java.util.List)child).listIterator();
            while (it2.hasNext()) {
                Object targetObject = it2.next();

                if (targetObject == null) {
                    continue;
                }

                // Get value if it's a DataObject (existing codebase uses both).
                boolean targetContent = targetObject instanceof ComplexDataObject && ((ComplexDataObject)targetObject).isContentAllowed() && ((ComplexDataObject)targetObject).getContent() != null;

                // An attribute holds one value, so each valid list entry overwrites the previous
                // one and the last valid entry wins. For example, {x, y} leaves the attribute set
                // to y and logs a warning for y. Unlike elements, nested arrays are not flattened
                // here.
                if (validObject(type, targetObject)) {
                    Object value = valueObject(type, targetObject);
                    // isAttrPresent only selects the log level. setAttr replaces any existing
                    // value in both branches.
                    if (!ancestor.isAttrPresent(childName)) {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                        }
                    }
                } else if (targetContent && validObject(type, ((ComplexDataObject)targetObject).getContent())) {
                    Object value = valueObject(type, ((ComplexDataObject)targetObject).getContent());
                    if (!ancestor.isAttrPresent(childName)) {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                        }
                    }
                } else {
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                    }
                }
            }
        } else if (child != null) {

            // Get value if it's a DataObject (existing codebase uses both).
            boolean targetContent = child instanceof ComplexDataObject && ((ComplexDataObject)child).isContentAllowed() && ((ComplexDataObject)child).getContent() != null;

            DataType type = attribute.getType();

            // Set value.
            if (validObject(type, child)) {
                Object value = valueObject(type, child);
                if (!ancestor.isAttrPresent(childName)) {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                    }
                } else {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                    }
                }
            } else if (targetContent && validObject(type, ((ComplexDataObject)child).getContent())) {
                Object value = valueObject(type, ((ComplexDataObject)child).getContent());
                if (!ancestor.isAttrPresent(childName)) {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                    }
                } else {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                    }
                }
            } else {
                if (getLog().isEnabledFor(Level.WARN)) {
                    getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                }
            }
        } else {
            // Set value.
            Object value = attribute.createObject();
            ancestor.setAttr(childName, value);
            if (getLog().isEnabledFor(Level.DEBUG)) {
                getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
            }
        }
        return child;
    }

    /**
     * Create default data objects for outputs based on Transform output model.
     * Outputs are not guaranteed to be usable.
     * @param inArr the array of <caught>biz.c24.io.api.data.DataObject</caught>s to process (ignored
     * by default, subclasses may use these values)
     * @return an array of <caught>biz.c24.io.api.data.DataObject</caught>s to start mapping into.
     */
    protected Object[][] init(Object[][] inArr) {
        Object[][] outArr = new Object[getOutputCount()][];
        for (int i=0; i<outArr.length; i++) {
            // One slot per output, each holding a single fresh object created from the output
            // element with the type's name and its model's target namespace. inArr is not read
            // here.
            outArr[i] = new Object[] {getOutput(i).createObject(outputTypes[i].getName(), outputTypes[i].getModel().getTargetNamespace()) };
        }
        return outArr;
    }

    /**
     * Create default data objects for outputs based on the supplied input and output types. Outputs
     * are not guaranteed to be usable.
     * @param inType an array of <caught>biz.c24.io.api.data.DataType</caught>s defining the inputs.
     * @param outType an array of <caught>biz.c24.io.api.data.DataType</caught>s defining the desired
     * outputs.
     * @return an array of <caught>biz.c24.io.api.data.DataObject</caught>s to start mapping into.
     */
    protected Object[][] init(DataType[] inType, DataType[] outType) {
        Object[][] outArr = new Object[outType.length][];
        for (int i=0; i<outArr.length; i++) {
            // Same shape as init(Object[][]), but built from the given types' null-defining
            // declarations rather than this transform's outputs.
            outArr[i] = new Object[] {outType[i].getNullDefiningElementDecl().createObject(outType[i].getName(), outType[i].getModel().getTargetNamespace()) };
        }
        return outArr;
    }

    //==========================================================================================================
    // Define stop function.
    //==========================================================================================================

    private boolean stopFirstError = true;

    /**
     * Is in first error mode.
     * @return boolean
     */
    public boolean isStopFirstError() {
        return stopFirstError;
    }

    /**
     * Set whether to stop at the first error.
     * @param value boolean
     */
    public void setStopFirstError(boolean value) {
        stopFirstError = value;
    }

    /**
     * Stops the transform by throwing an exception carrying the supplied message.
     * @param message the error message
     */
    public void printErrorMessage(String message) {
        // This never returns. It always ends the transform with an unchecked
        // IllegalComponentStateException carrying the message.
        throw new IllegalComponentStateException("The StopFunction has an error message: " + message);
    }

    /**
     * Get a list of the errors.
     * @return ArrayList
     */
    public ArrayList<Object> getErrors() {
        ArrayList<Object> errors = new ArrayList<>();
        return getErrors(errors);
    }

    /**
     * Recursively get all the errors.
     * @param errors the list of errors.
     * @return ArrayList
     */
    private ArrayList<Object> getErrors(ArrayList<Object> errors) {

        // Only this transform's maps are scanned. With no maps the list is returned unchanged.
        Set maps = getMaps();

        if (maps == null) {
            return errors;
        }

        for (Iterator it = maps.iterator(); it.hasNext();) {
            Object map = it.next();

            // StopFilters add their error only when they hold a message. Nested transforms add
            // theirs recursively into the same list, and other map kinds are ignored.
            if (map instanceof StopFilter) {
                StopFilter sf = (StopFilter)map;
                if (sf.hasErrorMessage()) {
                    errors.add(sf.getError());
                }
            } else if (map instanceof Transform) {
                Transform t = (Transform)map;
                t.getErrors(errors);
            }
        }

        return errors;
    }

    /**
     * Get the count of the errors.
     * @return int
     */
    public int getErrorsCount() {
        // The error list is rebuilt on every call.
        return getErrors().size();
    }

    /**
     * Get the name.
     * @return string
     */
    public String getName() {
        // The result is Class.toString(), so it starts with "class " followed by the fully
        // qualified class name.
        return getClass().toString();
    }

    /**
     * A key made of a method name and an xpath.
     */
    protected class DoubleKey {

        /**
         * Method name
         */
        public String method;

        /**
         * xpath
         */
        public String xpath;

        /**
         * Default constructor.
         * @param method string
         * @param xpath string
         */
        public DoubleKey(String method, String xpath) {
            this.method = method;
            this.xpath = xpath;
        }

        /**
         * Get the method.
         * @return string
         */
        public String getMethod() {
            return method;
        }

        /**
         * Get the xpath.
         * @return string
         */
        public String getXpath() {
            return xpath;
        }

        /**
         * Equals.
         *
         * @param obj Object
         * @return boolean
         */
        public boolean equals(Object obj) {
            if (obj instanceof DoubleKey) {
                DoubleKey dk = (DoubleKey)obj;
                // Two keys are equal only when both the method and the xpath are equal.
                return (dk.getMethod().equals(method) && dk.getXpath().equals(xpath));
            } else {
                return false;
            }
        }
    }

    /**
     * Initialise an element or sequence of elements within the supplied ancestors.
     */
    protected void initElement(Object ancestors, String childName, Object child) {

        // This overload has no instantiate flag, so a null or empty child always does nothing.
        if (ancestors == null || child == null
            || (child instanceof java.util.List) && ((java.util.List)child).size() == 0
            || (child instanceof Object[]) && ((Object[])child).length == 0) {
            return;
        }

        // childName is used as the declaration name as is. No substitution, derivation,
        // mixed-content index or bracketed path is parsed here.
        if (ancestors instanceof ComplexDataObject) {
            initElementImpl((ComplexDataObject)ancestors, childName, child);
        } else if (ancestors instanceof Object[]) {
            Object[] objArr = (Object[])ancestors;
            for (int i=0; i < objArr.length; i++) {
                child = initElementImpl((ComplexDataObject)objArr[i], childName, child);
            }
        } else if (ancestors instanceof Collection) {
            Collection ancestorsCollection = (Collection)ancestors;
            for(Object next:ancestorsCollection){
                child = initElementImpl((ComplexDataObject)next, childName, child);
            }
        }
    }

    private Object initElementImpl(ComplexDataObject ancestor, String childName, Object in) {

        Element element = ancestor.getElementDecl(childName);

        Object child=in;
        if (child instanceof Object[]) {
            child = java.util.Arrays.asList((Object[])child);
        }

        if (child instanceof List) {

            DataType type = element.getType();

            java.util.ListIterator it2 = ((java.util.List)child).listIterator();
            while (it2.hasNext()) {
                Object obj = it2.next();

                if (obj == null) {
                    continue;
                }

                if (obj instanceof Object[]) {
                    obj = java.util.Arrays.asList((Object[])obj);
                }

                if (obj instanceof List && ((java.util.List)obj).isEmpty()) {
                    continue;
                }

                int size = (obj instanceof List) ? ((java.util.List)obj).size() : 1;

                for (int i=0; i<size; i++)
                {
                    Object targetObject = (obj instanceof List) ? ((java.util.List)obj).get(i): obj;

                    // Get value if it's a DataObject (existing codebase uses both).
                    boolean sourceContent = type instanceof ComplexDataType && ((ComplexDataType)type).getContentType() != null;
                    boolean targetContent = targetObject instanceof ComplexDataObject && ((ComplexDataObject)targetObject).isContentAllowed() && ((ComplexDataObject)targetObject).getContent() != null;

                    // Set value.
                    if (validObject(type, targetObject)) {
                        Object value = valueObject(type, targetObject);
                        if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                            ((ComplexDataObject)value).setDefiningElementDecl(element);
                        }

                        if (element.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= element.getMaxCardinality()) {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.WARN)) {
                                getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                            }
                        } else {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.DEBUG)) {
                                getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                            }
                        }
                    } else if (targetContent && validObject(type, ((ComplexDataObject)targetObject).getContent())) {
                        Object value = valueObject(type, ((ComplexDataObject)targetObject).getContent());
                        if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                            ((ComplexDataObject)value).setDefiningElementDecl(element);
                        }

                        if (element.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= element.getMaxCardinality()) {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.WARN)) {
                                getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                            }
                        } else {
                            ancestor.addElement(childName, value);
                            if (getLog().isEnabledFor(Level.DEBUG)) {
                                getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                            }
                        }
                    } else if (sourceContent && validObject(((ComplexDataType)type).getContentType(), targetObject)) {
                        // New wrappers use the declaration's own type, since no derivation is
                        // parsed in this overload.
                        ComplexDataObject value = (ComplexDataObject)element.createObject();
                        value.setContent(valueObject(((ComplexDataType)type).getContentType(), targetObject));
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else if (targetContent && sourceContent && validObject(((ComplexDataType)type).getContentType(), ((ComplexDataObject)targetObject).getContent())) {
                        ComplexDataObject value = (ComplexDataObject)element.createObject();
                        value.setContent(valueObject(((ComplexDataType)type).getContentType(), (((ComplexDataObject)targetObject).getContent())));
                        ancestor.addElement(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else {
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                        }
                    }
                }
            }
        } else if (child != null) {

            DataType type = element.getType();

            // Get value if it's a DataObject (existing codebase uses both).
            boolean sourceContent = type instanceof ComplexDataType && ((ComplexDataType)type).getContentType() != null;
            boolean targetContent = child instanceof ComplexDataObject && ((ComplexDataObject)child).isContentAllowed() && ((ComplexDataObject)child).getContent() != null;

            // Set value.
            if (validObject(type, child)) {
                Object value = valueObject(type, child);
                if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                    ((ComplexDataObject)value).setDefiningElementDecl(element);
                }

                if (element.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= element.getMaxCardinality()) {
                    ancestor.addElement(childName, value);
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                    }
                } else {
                    ancestor.addElement(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                    }
                }
            } else if (targetContent && validObject(type, ((ComplexDataObject)child).getContent())) {
                Object value = valueObject(type, ((ComplexDataObject)child).getContent());
                if (value instanceof ComplexDataObject && type instanceof ComplexDataType) {
                    ((ComplexDataObject)value).setDefiningElementDecl(element);
                }

                if (element.getMaxCardinality() != -1 && ancestor.getElementCount(childName) >= element.getMaxCardinality()) {
                    ancestor.addElement(childName, value);
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                    }
                } else {
                    ancestor.addElement(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                    }
                }
            } else if (sourceContent && validObject(((ComplexDataType)type).getContentType(), child)) {
                ComplexDataObject value = (ComplexDataObject)element.createObject();
                value.setContent(valueObject(((ComplexDataType)type).getContentType(), child));
                ancestor.addElement(childName, value);
                if (getLog().isEnabledFor(Level.DEBUG)) {
                    getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                }
            } else if (targetContent && sourceContent && validObject(((ComplexDataType)type).getContentType(), (((ComplexDataObject)child).getContent()))) {
                ComplexDataObject value = (ComplexDataObject)element.createObject();
                value.setContent(valueObject(((ComplexDataType)type).getContentType(), (((ComplexDataObject)child).getContent())));
                ancestor.addElement(childName, value);
                if (getLog().isEnabledFor(Level.DEBUG)) {
                    getLog().debug(createLogEntry("SET-CONTENT", NULL_OBJECT, ancestor, childName, value));
                }
            } else {
                if (getLog().isEnabledFor(Level.WARN)) {
                    getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                }
            }
        } else {
            Object value = element.createObject();
            ancestor.addElement(childName, value);
            if (getLog().isEnabledFor(Level.WARN)) {
                getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child));
            }
        }
        return child;
    }

    /**
     * Same skip rules as the three-argument initElement. A leading @ is dropped before lookup.
     */
    protected void initAttribute(Object ancestors, String childName, Object child) {
        if (ancestors == null || child == null
            || (child instanceof java.util.List) && ((java.util.List)child).size() == 0
            || (child instanceof Object[]) && ((Object[])child).length == 0)
        {
            return;
        }

        if (Utils.startsWith(childName, '@')) {
            childName = childName.substring(1);
        }

        if (ancestors instanceof Collection) {
            Collection ancestorsCollection = (Collection)ancestors;
            for(Object next:ancestorsCollection){
                child = initAttributeImpl((ComplexDataObject)next, childName, child);
            }
        } else if (ancestors instanceof Object[]) {
            Object[] objArr = (Object[])ancestors;
            for (int i=0; i < objArr.length; i++) {
                child = initAttributeImpl((ComplexDataObject)objArr[i], childName, child);
            }
        } else if (ancestors instanceof ComplexDataObject) {
            initAttributeImpl((ComplexDataObject)ancestors, childName, child);
        }
    }

    private Object initAttributeImpl(ComplexDataObject ancestor, String childName, Object in) {

        Attribute attribute = ancestor.getAttrDecl(childName);

        Object child=in ;
        if (child instanceof Object[]) {
            child = java.util.Arrays.asList((Object[])child);
        }

        // Set value.
        if (child instanceof List) {

            DataType type = attribute.getType();

            java.util.ListIterator it2 = ((java.util.List)child).listIterator();
            while (it2.hasNext()) {
                Object targetObject = it2.next();

                if (targetObject == null) {
                    continue;
                }

                // Get value if it's a DataObject (existing codebase uses both).
                boolean targetContent = targetObject instanceof ComplexDataObject && ((ComplexDataObject)targetObject).isContentAllowed() && ((ComplexDataObject)targetObject).getContent() != null;

                if (validObject(type, targetObject)) {
                    Object value = valueObject(type, targetObject);
                    if (!ancestor.isAttrPresent(childName)) {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                        }
                    }
                } else if (targetContent && validObject(type, ((ComplexDataObject)targetObject).getContent())) {
                    Object value = valueObject(type, ((ComplexDataObject)targetObject).getContent());
                    if (!ancestor.isAttrPresent(childName)) {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.DEBUG)) {
                            getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                        }
                    } else {
                        ancestor.setAttr(childName, value);
                        if (getLog().isEnabledFor(Level.WARN)) {
                            getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                        }
                    }
                } else {
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                    }
                }
            }
        } else if (child != null) {

            // Get value if it's a DataObject (existing codebase uses both).
            boolean targetContent = child instanceof ComplexDataObject && ((ComplexDataObject)child).isContentAllowed() && ((ComplexDataObject)child).getContent() != null;

            DataType type = attribute.getType();

            // Set value.
            if (validObject(type, child)) {
                Object value = valueObject(type, child);
                if (!ancestor.isAttrPresent(childName)) {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                    }
                } else {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                    }
                }
            } else if (targetContent && validObject(type, ((ComplexDataObject)child).getContent())) {
                Object value = valueObject(type, ((ComplexDataObject)child).getContent());
                if (!ancestor.isAttrPresent(childName)) {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.DEBUG)) {
                        getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
                    }
                } else {
                    ancestor.setAttr(childName, value);
                    if (getLog().isEnabledFor(Level.WARN)) {
                        getLog().warn(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value) + " - maximum cardinality exceeded, value may be overwritten");
                    }
                }
            } else {
                if (getLog().isEnabledFor(Level.WARN)) {
                    getLog().warn(createLogEntry("SET", NULL_OBJECT, childName, child) + " - invalid type of object");
                }
            }
        } else {
            // Set value.
            Object value = attribute.createObject();
            ancestor.setAttr(childName, value);
            if (getLog().isEnabledFor(Level.DEBUG)) {
                getLog().debug(createLogEntry("SET", NULL_OBJECT, ancestor, childName, value));
            }
        }
        return child;
    }
}
