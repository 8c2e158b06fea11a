/*
 * Checks how qualifiers are used across every occurrence of one SWIFT field within a sequence, and
 * restricts subfield values inside those qualifiers, collecting findings in sets instead of
 * failing at once. The checks read swiftFieldName, sequence, swiftFieldCount and the qualifier
 * arrays; initialize leaves the arrays empty, so each check does nothing until they are set. A run
 * clears the sets with clearErrors and calls the validate methods;
 * qualifierCardinalityErrorMessage then builds one text from the three cardinality sets. Subfield
 * findings stay in errorSubfieldRestrictions as the messages passed in.
 */
package biz.c24.io.api.data;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SwiftFieldValidationRule extends DefaultValidationRule {

	protected String swiftFieldName;
    protected ComplexDataObject sequence;
    /**
     * Number of occurrences of swiftFieldName in sequence that the checks read, starting at index
     * 0; each occurrence is cast to ComplexDataObject.
     */
    protected int swiftFieldCount;
    
    protected Set<String> errorsNonRepetitiveQualifiers;
    protected String[] nonRepetitiveQualifiers;
    
    /**
     * Holds the group arrays themselves. HashSet compares arrays by identity, so a group is stored
     * once, and later contains checks must use the same array object.
     */
    protected Set<String[]> errorsMandatoryQualifiers;
    protected String[][] mandatoryQualifiers;
    
    protected Set<String[]> errorsMutuallyExlusiveQualifiers;
    protected String[][] mutuallyExclusiveQualifiers;
    
    protected StringBuffer errorQualifierCardinality;
    
    protected Set<String> errorSubfieldRestrictions;
 
	public SwiftFieldValidationRule() {
    	initialize();
    }
    
    protected void initialize() {
    	swiftFieldName = "";
    	sequence = null;
    	swiftFieldCount = 0;
        
        errorsNonRepetitiveQualifiers = new HashSet<String>();
        nonRepetitiveQualifiers = new String[] {};
        
        errorsMandatoryQualifiers = new HashSet<String[]>();
        mandatoryQualifiers = new String[][] {};
        
        errorsMutuallyExlusiveQualifiers = new HashSet<String[]>();
        mutuallyExclusiveQualifiers = new String[][] {};
        
        errorQualifierCardinality = new StringBuffer();
        
        errorSubfieldRestrictions = new HashSet<String>();
    }
    
    /**
     * The sets only grow during checks, so skipping this between runs carries earlier findings
     * into the next message.
     */
    protected void clearErrors() {
    	errorsNonRepetitiveQualifiers.clear();
    	errorsMandatoryQualifiers.clear();
    	errorsMutuallyExlusiveQualifiers.clear();
    	errorSubfieldRestrictions.clear();
    	errorQualifierCardinality.delete(0, errorQualifierCardinality.length());
	}
    
    /**
     * Sums a qualifier's count over all occurrences: one instance in each of two occurrences gives
     * 2, which is flagged.
     */
    protected void validateNonRepetitiveQualifiers() {
    	 
        for (int i = 0; i < nonRepetitiveQualifiers.length; i++) {
            int count = 0;
            for (int j = 0; j < swiftFieldCount; j++) {
            	count += ((ComplexDataObject) sequence.getElement(swiftFieldName, j)).getElementCount(nonRepetitiveQualifiers[i]);
            }
            if (count > 1) {
                errorsNonRepetitiveQualifiers.add(nonRepetitiveQualifiers[i]);
            }
        }
    }
    
    protected void validateMandatoryQualifiers() {
        
        // Each inner array is a group of alternatives. For group {A, B} with A absent and B
        // present once, the count is 1 and the group passes; only a total of zero flags it.
        for (int i = 0; i < mandatoryQualifiers.length; i++) {
            int count = 0;
            for (int j = 0; j < mandatoryQualifiers[i].length; j++) {
            	for (int k = 0; k < swiftFieldCount; k++) {
            		count += ((ComplexDataObject) sequence.getElement(swiftFieldName, k)).getElementCount(mandatoryQualifiers[i][j]);
                }
            }
            if (count == 0) {
            	errorsMandatoryQualifiers.add(mandatoryQualifiers[i]);
            }
        }
    }
    
    
    protected void validateMutuallyExclusiveQualifiers() {
        
        for (int i = 0; i < mutuallyExclusiveQualifiers.length; i++) {
            // Records the first group member seen present; the same member appearing in several
            // occurrences is allowed.
            String found = "";
            for (int j = 0; j < mutuallyExclusiveQualifiers[i].length; j++) {
                for (int k = 0; k < swiftFieldCount; k++) {
                    if (((ComplexDataObject) sequence.getElement(swiftFieldName, k)).getElementCount(mutuallyExclusiveQualifiers[i][j]) > 0) {
                        if (found.equals("") || found.equals(mutuallyExclusiveQualifiers[i][j])) {
                            found = mutuallyExclusiveQualifiers[i][j];
                        }
                        else {
                        	// A second, different member being present flags the group. This break
                        	// leaves the occurrence loop and the check below leaves the member
                        	// loop, so each group is added at most once. Example: for {A, B}, A in
                        	// occurrence 0 and B in occurrence 1 flags the group.
                        	errorsMutuallyExlusiveQualifiers.add(mutuallyExclusiveQualifiers[i]);
                        	break;
                        }
                    }
                }
                if (errorsMutuallyExlusiveQualifiers.contains(mutuallyExclusiveQualifiers[i])) break;
            }
        }
    }
    
    protected void qualifierCardinalityErrorMessage () {
		if (!(errorsNonRepetitiveQualifiers.size() == 0 &&
			  errorsMandatoryQualifiers.size() == 0 &&
			  errorsMutuallyExlusiveQualifiers.size() == 0)) {
			// Replaces the buffer, so the text holds only this run's findings, in the order
			// non-repeating, mandatory, mutually exclusive.
			errorQualifierCardinality = new StringBuffer(swiftFieldName + " - Failed Qualifier Cardinality Check (Code T89): ");
			if (errorsNonRepetitiveQualifiers.size() != 0) nonRepetitiveQualifiersErrorMessage();
			if (errorsMandatoryQualifiers.size() != 0) mandatoryQualifiersErrorMessage();
			if (errorsMutuallyExlusiveQualifiers.size() != 0) mutuallyExclusiveQualifiersErrorMessage();
		}
	}
    
    /**
     * Called only with a non-empty set: errors A and B give "Non-Repeating Qualifiers: (A B). ",
     * in HashSet iteration order.
     */
    protected void nonRepetitiveQualifiersErrorMessage() {
		StringBuffer errorMessage = new StringBuffer();
		Iterator it = errorsNonRepetitiveQualifiers.iterator();
		while (it.hasNext()) {
			String current = (String) it.next();
			if (errorMessage.toString().equals("")) {
				errorMessage.append("Non-Repeating Qualifiers: (").append(current);
			}
			else {
				errorMessage.append(" ").append(current);
			}
		}
		errorMessage.append("). ");
		errorQualifierCardinality.append(errorMessage);
	}
    
    /**
     * Groups {A, B} and {C} give "One of these Qualifiers is mandatory: (A B) and also one of
     * these: (C). ".
     */
    protected void mandatoryQualifiersErrorMessage() {
		StringBuffer errorMessage = new StringBuffer();
		Iterator it = errorsMandatoryQualifiers.iterator();
		while (it.hasNext()) {
			String[] current = (String[]) it.next();
			if (errorMessage.toString().equals("")) {
				errorMessage.append("One of these Qualifiers is mandatory: ");
			}
			else {
				errorMessage.append(" and also one of these: ");
			}
			errorMessage.append("(");
			for (int k = 0; k < current.length; k++) {
				if (k != 0) errorMessage.append(" ");
				errorMessage.append(current[k]);
			}
			errorMessage.append(")");
		}
		errorMessage.append(". ");
		errorQualifierCardinality.append(errorMessage);
	}
    
    protected void mutuallyExclusiveQualifiersErrorMessage() {
		StringBuffer errorMessage = new StringBuffer();
		Iterator it = errorsMutuallyExlusiveQualifiers.iterator();
		while (it.hasNext()) {
			String[] current = (String[]) it.next();
			if (errorMessage.toString().equals("")) {
				errorMessage.append("These Qualifiers are mutually exclusive: ");
			}
			else {
				errorMessage.append(" and also these: ");
			}
			errorMessage.append("(");
			for (int k = 0; k < current.length; k++) {
				if (k != 0) errorMessage.append(" ");
				errorMessage.append(current[k]);
			}
			errorMessage.append(")");
		}
		errorMessage.append(". ");
		errorQualifierCardinality.append(errorMessage);
	}
    
    protected void validateSubfieldRestriction(ComplexDataObject swiftField, String[] options, String[] qualifiers, boolean DSS, List<String> DssEnumeration, String subfield, List<String> subfieldEnumeration, String errorMessage) {
		// A lone * stands for every element that swiftField declares.
		if (qualifiers.length == 1 && qualifiers[0].equals("*")) {
			qualifiers = new String[swiftField.getElementDeclCount()];
			for(int q = 0; q < swiftField.getElementDeclCount(); q++) {
				qualifiers[q] = swiftField.getElementDecl(q).getName();
			}
		}
		// Computed before the loops because options is overwritten with the first qualifier's
		// option names, and each later qualifier must be expanded again from its own declarations.
		boolean anyOption = options.length == 1 && options[0].equals("*");
		for(int q = 0; q < qualifiers.length; q++) {
			for(int z = 0; z < swiftField.getElementCount(qualifiers[q]); z++) {
				ComplexDataObject qualifier = (ComplexDataObject) swiftField.getElement(qualifiers[q], z);
				if (anyOption) {
				    options = new String[qualifier.getElementDeclCount()];
				    for(int o = 0; o < qualifier.getElementDeclCount(); o++) {
				        options[o] = qualifier.getElementDecl(o).getName();
				    }
				}
				for(int o = 0; o < options.length; o++) {
					if (qualifier.containsElementDecl(options[o])) {
						for(int i = 0; i < qualifier.getElementCount(options[o]); i++) {
							ComplexDataObject option = (ComplexDataObject) qualifier.getElement(options[o], i);
							// Without DSS, an option is flagged when it has no DataSourceScheme
							// value and its subfield value is outside subfieldEnumeration. With
							// DSS, only options whose DataSourceScheme value is in DssEnumeration
							// are checked against subfieldEnumeration.
							if (!DSS) {
							    if ((!option.containsElementDecl("DataSourceScheme") || option.getElementCount("DataSourceScheme") == 0) && 
							         option.containsElementDecl(subfield) && 
							         !subfieldEnumeration.contains(option.getElement(subfield))) {

								     // The set keeps one copy of each message, however many
								     // options fail.
								     errorSubfieldRestrictions.add(errorMessage);
							    }                           
								
							}
							else {
								if (option.containsElementDecl("DataSourceScheme") &&
									option.getElementCount("DataSourceScheme") > 0 &&
									DssEnumeration.contains(option.getElement("DataSourceScheme")) &&
									option.containsElementDecl(subfield) && 
									!subfieldEnumeration.contains(option.getElement(subfield))) {
									
									errorSubfieldRestrictions.add(errorMessage);				
								}
							}
						}
							
					}
				}
			
		    }
	    }
    }
}
