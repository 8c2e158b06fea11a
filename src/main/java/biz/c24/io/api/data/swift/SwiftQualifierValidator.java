package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationSeverityEnum;

import java.util.Arrays;

/**
 * Checks the qualifiers found on every occurrence of one option field in a sequence: each
 * qualifier must be listed, must be allowed on the option letter it appears with, must not repeat
 * unless marked repetitive, and must satisfy the mandatory/optional/"Or" grouping rules. The four
 * arrays are parallel, indexed by qualifier position.
 */
public class SwiftQualifierValidator extends DefaultValidationRule
{
    private String elementName;

    private char[][] optionArr;

    private String[] qualifierArr;

    private boolean[] repetitiveArr;

    private QualifierUsageEnum[] usageArr;
 
    /**
     * Global constructor. Has no validation criteria set.
     */
    public SwiftQualifierValidator()
    {
        setName("SWIFT Qualifier Validator");
        setSeverity(ValidationSeverityEnum.ERROR);
    }

    /**
     * Parameterised constructor.
     * 
     * @param elementName
     *            Name of the element within the message structure signifies
     *            Swift option.
     * @param qualifierArr
     *            Valid qualifiers.
     * @param optionArr
     *            Valid options.
     * @param repetitiveArr
     *            Validation whether qualifiers are repetitive or not.
     * @param usageArr
     *            Usage value.
     */
    public SwiftQualifierValidator(String elementName, String[] qualifierArr, 
        char[][] optionArr, boolean[] repetitiveArr, QualifierUsageEnum[] usageArr)
    {
        if(elementName == null)
        {
        	throw new NullPointerException();
        }

        // The arrays are parallel, so a length mismatch would cause index errors in validate; only
        // qualifierArr is dereferenced first, so a null array surfaces as a NullPointerException
        // here.
        if (qualifierArr.length != optionArr.length 
            || qualifierArr.length != repetitiveArr.length
            || qualifierArr.length != usageArr.length)
        {
            throw new IllegalArgumentException(
                "All arrays must be the same length");
        }
        this.elementName = elementName;
        // The arrays are stored by reference, so later changes by the caller affect this rule;
        // getOptions alone hands out a copy.
        this.optionArr = optionArr;
        this.qualifierArr = qualifierArr;
        this.repetitiveArr = repetitiveArr;
        this.usageArr = usageArr;
    }

    /**
     * Returns the name of the element this is implemented on
     * @return the name of the element this is implemented on
     */
    public String getElementName()
    {
    	return this.elementName;
    }
    
    /**
     * Returns the number of qualifiers this implementation checks
     * @return the number of qualifiers this implementation checks
     */
    public int getQualifierCount()
    {
    	return this.qualifierArr.length;
    }
    
    /**
     * Get the qualifier at position "index"
     * @param index the position of the qualifier to get
     * @return the qualifier
     */
    public String getQualifier(int index)
    {
    	return this.qualifierArr[index];
    }
    
    /**
     * Get the array of chars that are allowed when this qualifier is in effect
     * @param index the index of the qualifier to get the options for
     * @return the array of allowed characters.
     */
    public char[] getOptions(int index)
    {
        // Returns a copy so callers cannot alter the option letters this rule checks against.
        char[] arr = new char[this.optionArr[index].length];
        
        System.arraycopy(this.optionArr[index], 0, arr, 0, arr.length);
        return arr;
    }
    
    /**
     * Return if the qualifier at index "index" is repetitive or not.
     * @param index the index of the qualifier
     * @return whether the qualifier is repetitive or not
     */
    public boolean isRepetitive(int index)
    {
    	return this.repetitiveArr[index];
    }
    
    /**
     * Returns the how the qualifier is meant to be used. (Mandatory, optional or "Or"
     * @param index the index of the qualifier to get the usage for
     * @return the QualifierUsageEnum for this qualifier
     */
    public QualifierUsageEnum getUsage(int index)
    {
    	return this.usageArr[index];
    }
    
	@Override
	public boolean validate(Object object, DataComponent component,
			ComplexDataObject context, ValidationManager manager)
			throws ValidationException
	{
        // When the rule's predicates do not hold, the object passes without any checks.
        if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context)))
        {
            return true;
        }

        boolean valid = true;

		// One counter per qualifier position, counting every occurrence across all field
		// instances, used after the scan for the repetition and "Or" rules.
		int[] counts = new int[qualifierArr.length];
        Arrays.fill(counts, 0);

        // The object is assumed to be the sequence holding the option field; any other type throws
        // ClassCastException.
        ComplexDataObject seq = (ComplexDataObject) object;
        
        //Get parent seq and count of fields with this tag
		int elementCount = seq.getElementCount(elementName);

        if (elementCount == 0)
        {
            //Option field is missing from this sequence, so no qualifiers
            //to check
            return true;
        }

        Element element = seq.getElementDecl(elementName);

        // The field type names the child element that carries the qualifier text inside each
        // option object.
        String qualifierName = ((SwiftFieldDataType)element.getType())
            .getQualifierFieldName();
        
        //For each option object in the sequence
        for (int i = 0; i < elementCount; i++)
        {
            ComplexDataObject fieldObject 
                = (ComplexDataObject)seq.getElement(elementName, i);

            int elementDeclCount = fieldObject.getElementDeclCount();

            //For each element in the option object
            for (int j = 0; j < elementDeclCount; j++)
            {
                // The first character of the option element's name is taken as the option letter,
                // so an element named "A..." matches option 'A'.
                String optionName = fieldObject.getElementDecl(j).getName();

                int optionCount = fieldObject.getElementCount(optionName);

                //For each instance of this particular element
                for (int k = 0; k < optionCount; k++)
                {
                    ComplexDataObject optionObject 
                        = (ComplexDataObject)fieldObject
                            .getElement(optionName, k);

                    if (optionObject == null)
                    {
                        continue;
                    }
            
                    //If this option has a qualifier
                    String qualifierStr 
                        = (String)optionObject.getElement(qualifierName);

                    // Options without a qualifier are skipped and add nothing to any count.
                    if (qualifierStr != null)
                    {
                        //Determine if its a valid qualifier
                        boolean allowedQualifier = false;
                    
                        // The loop does not stop on a match, so a qualifier listed twice in
                        // qualifierArr is counted in both positions.
                        for (int l = 0; l < qualifierArr.length; l++)
                        {
                            if (qualifierArr[l].equals(qualifierStr))
                            {
                                allowedQualifier = true;

                                counts[l]++;
                            
                                //Valid qualifier, now check which options can
                                //have this qualifer
                                boolean found = false;
                            
                                char[] option = optionArr[l];
                            
                                // Option letters are compared case-sensitively against the element
                                // name's first character.
                                for (int m = 0; (m < option.length) && !found; m++)
                                {
                                    if (option[m] == optionName.charAt(0))
                                    {
                                        found = true;
                                    }
                                }

                                if (!found)
                                {
                                    //This qualifier cannot be combined with
                                    //this option
                                    manager.fireValidationEvent(
                                        new ValidationEvent(
                                        optionObject,
                                        optionObject.getDefiningDecl(),
                                        fieldObject, 
                                        ValidationResultEnum.FAILED_RULE_ERROR,
                                        new EventMessage("Qualifier '")
        									.with(qualifierArr[l])
                                            .with("' is not allowed on option '")
                                            .with(optionName).with("'. ")
                                            .with(optionsToStringBuffer(option)),
                                        "T89"));

                                    valid = false;
                                }
                            }
                        }
                    
                        // One event per unknown qualifier occurrence, raised on the field object
                        // rather than the option.
                        if (!allowedQualifier)
                        {
                            manager.fireValidationEvent(
                                new ValidationEvent(fieldObject,
                                    fieldObject.getDefiningDecl(),
                                    seq, 
                                    ValidationResultEnum.FAILED_RULE_ERROR,
                                    new EventMessage("Qualifier '")
                                        .with(qualifierStr)
                                        .with("' is not allowed on this field. Allowed Qualifiers: ")
                                        .with(Utils.arrayToStringBuffer(qualifierArr)),
                                    "T89"));
                        
                            valid = false;
                        }
                    }
                }
            
            }
        }
    
        //Now go through and check all the counts to ensure they comply with
        //the described repetitive rules.
        int orCount = 0;
    
        //Marks the start of a group of "Or" separated qualifiers
        int orStart = -1;
    
        boolean orMandatory = false;
    
        // Each group is evaluated when the next non-OR entry starts; the final group is handled
        // after the loop.
        for (int i = 0; i < qualifierArr.length; i++)
        {
            if ((counts[i] > 1) && !repetitiveArr[i])
            {
                manager.fireValidationEvent(
                    new ValidationEvent(object, component, context,
                    ValidationResultEnum.FAILED_RULE_ERROR,
                    new EventMessage()
                        .with(elementName)
                        .with(" - Qualifier '").with(qualifierArr[i])
                        .with("' is non-repetitive but occurs ")
                        .with(counts[i]).with(" times"), "T89"));
            
                valid = false;
            }
        
            // Math.min caps each qualifier at one, so orCount counts distinct qualifiers present,
            // not occurrences; a repeated single qualifier never triggers "mutually exclusive".
            if (usageArr[i] == QualifierUsageEnum.OR)
            {
                //This is an "Or" qualifier
                orCount += Math.min(1, counts[i]);
            }
            else
            {
                //Finished with all the fields in the previous "Or" group
                if (orStart != -1)
                {
                    // Entries before the first non-OR entry have orStart == -1 and are never
                    // checked as a group.
                    if (orCount > 1)
                    {
                        //Two or more mutally exclusive fields found
                        manager.fireValidationEvent(
                            new ValidationEvent(object, component, context,
                            ValidationResultEnum.FAILED_RULE_ERROR,
                            new EventMessage().with(elementName)
                                .with(" - Mutually exclusive ")
                                .with(getQualifiersStringBuffer(orStart,
                                    (i-1), "and"))
                                .with(" found"), "T13"));
                            
                        valid = false;
                    }
                    else if ((orCount == 0) && orMandatory)
                    {
                        //None of the mandatory "Or" fields are present
                        manager.fireValidationEvent(
                            new ValidationEvent(object, component, context,
                            ValidationResultEnum.FAILED_RULE_ERROR,
                            new EventMessage().with(elementName)
                                .with(" - Mandatory ")
                                .with(getQualifiersStringBuffer(orStart, (i-1),
                                    "or"))
                                .with(" not found"), "T13"));
                                
                        valid = false;
                    }
                }
            
                orStart = i;
                // The opening entry of the group counts toward exclusivity just like its OR
                // members.
                orCount = Math.min(1, counts[i]);
                orMandatory = (usageArr[i] == QualifierUsageEnum.MANDATORY);
            }
        }
    
        // Closes the last group, which ends at the final qualifier index.
        if (orStart != -1)
        {
            if (orCount > 1)
            {
                //Two or more mutally exclusive fields found
                manager.fireValidationEvent(
                    new ValidationEvent(object, component, context,
                    ValidationResultEnum.FAILED_RULE_ERROR,
                    new EventMessage().with(elementName)
                        .with(" - Mutually exclusive ")
                        .with(getQualifiersStringBuffer(orStart,
                            (qualifierArr.length-1), "and"))
                        .with(" found"), "T13"));
                            
                valid = false;
            }
            else if ((orCount == 0) && orMandatory)
            {
                //None of the mandatory "Or" fields are present
                manager.fireValidationEvent(
                    new ValidationEvent(object, component, context,
                    ValidationResultEnum.FAILED_RULE_ERROR,
                    new EventMessage().with(elementName)
                        .with(" - Mandatory ")
                        .with(getQualifiersStringBuffer(orStart,
                            qualifierArr.length-1, "or"))
                        .with(" not found"), "T13"));
                            
                valid = false;
            }
        }
    
        return valid;
	}

    /**
     * Builds a list such as "qualifiers 'A', 'B' and 'C' " for indices from..to inclusive; a
     * single index gives "qualifier 'A' ".
     */
    private StringBuffer getQualifiersStringBuffer(int from, int to, 
        String booleanStr)
    {
        StringBuffer sb = new StringBuffer((from == to) ? "qualifier " : "qualifiers ");
    
        for (int i = from; i <= to; i++)
        {
            if (i > from)
            {
                if (i == to)
                {
                    sb.append(" ").append(booleanStr).append(" ");
                }
                else
                {
                    sb.append(", ");
                }
            }
            
            sb.append("'" + qualifierArr[i] + "'");
        }
        
        sb.append(" ");
        return sb;
    }

    /**
     * Lists the allowed option letters separated by commas, using singular wording when there is
     * only one.
     */
    private StringBuffer optionsToStringBuffer(char[] options)
    {
        StringBuffer buffer = new StringBuffer();

        if (options.length == 1)
        {
            buffer.append("Allowed option for this Qualifier is: ");
        }
        else
        {
            buffer.append("Allowed options for this Qualifier are: ");
        }

        for (int i = 0; i < options.length; i++)
        {
            if (i != 0)
            {
                buffer.append(", ");
            }

            buffer.append(options[i]);
        }

        return buffer;
    }
}
