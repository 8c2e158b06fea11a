package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.MappedEnumeration;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * a data type representing a SWIFT field
 */
public class SwiftFieldDataType extends ComplexDataType {

	/**
	 * Property name for suppressing SWIFT warnings
	 */
	public static final String IO_SWIFT_SUPRESSWARNINGS = "io.swift.supresswarnings";
	
	/**
	 * Holds a restriction in index form: the int arrays point at positions instead of holding
	 * values. The arrays are kept as given and are not copied.
	 */
	public class QualifiedRestrictionMap implements Serializable {
		private final String qualifier;
		private final DataComponent[] options;
		private final boolean dssPresent;
		private final int[] dssRestrictionMap;
		private final String subfieldName;
		final int[] restrictionMap;
		public QualifiedRestrictionMap(String qualifier, DataComponent[] options, boolean dssPresent, int[] dssRestrictionMap, String subfieldName, int[] restrictionMap) {
			super();
			this.qualifier = qualifier;
			this.options = options;
			this.dssPresent = dssPresent;
			this.dssRestrictionMap = dssRestrictionMap;
			this.subfieldName = subfieldName;
			this.restrictionMap = restrictionMap;
		}
		public String getQualifier() {
			return qualifier;
		}
		public DataComponent[] getOptions() {
			return options;
		}
		public boolean isDSSPresent() {
			return dssPresent;
		}
		public int[] getDSSRestrictionMap() {
			return dssRestrictionMap;
		}
		public String getSubfieldName() {
			return subfieldName;
		}
		public int[] getRestrictionMap() {
			return restrictionMap;
		}
		public String toString() {
			StringBuffer sb = new StringBuffer(qualifier).append(" (");
			for (int i = 0; i < options.length; i++) {
				if (i > 0) sb.append(",");
				sb.append(options[i]);
			}
			sb.append(")");
			sb.append(" - ").append(subfieldName);
			return sb.toString();
		}
	}
	/**
	 * Holds the allowed string values of one subfield for a qualifier and set of options, with an
	 * optional data source scheme condition.
	 */
	public class QualifiedRestriction implements Serializable {
		private final String qualifier;
		private final DataComponent[] options;
		private final boolean dssPresent;
		private final String[] dssRestrictions;
		private final String subfieldName;
		final String[] restrictions;
		public QualifiedRestriction(String qualifier, DataComponent[] options, boolean dssPresent, String[] dssRestrictions, String subfieldName, String[] restrictions) {
			super();
			this.qualifier = qualifier;
			this.options = options;
			this.dssPresent = dssPresent;
			this.dssRestrictions = dssRestrictions;
			// Sorting happens in place on the caller's array, and binarySearch against these
			// values in validation and lookup depends on this order, so the array must not be
			// reordered or changed after construction.
			if (dssRestrictions != null) Arrays.sort(dssRestrictions);
			this.subfieldName = subfieldName;
			this.restrictions = restrictions;
			// Restrictions are sorted so that validateProperties can test a subfield value with
			// Arrays.binarySearch; an unsorted array would make valid values fail.
			if (restrictions != null) Arrays.sort(this.restrictions);
		}
		public String getQualifier() {
			return qualifier;
		}
		public DataComponent[] getOptions() {
			return options;
		}
		public boolean isDSSPresent() {
			return dssPresent;
		}
		public String[] getDSSRestrictions() {
			return dssRestrictions;
		}
		public String getSubfieldName() {
			return subfieldName;
		}
		public String[] getRestrictions() {
			return restrictions;
		}
		public String toString() {
			StringBuffer sb = new StringBuffer(qualifier).append(" (");
			for (int i = 0; i < options.length; i++) {
				if (i > 0) sb.append(",");
				sb.append(options[i]);
			}
			sb.append(")");
			sb.append(" - ").append(subfieldName);
			return sb.toString();
		}
	}

	/**
	 * A raw list of QualifiedRestrictionMap entries; getQualifiedRestrictionMap casts each entry
	 * back when it is read.
	 */
	private final List qualifiedRestrictionMaps = new ArrayList();
	private final List<QualifiedRestriction> qualifiedRestrictions = new ArrayList<QualifiedRestriction>();
	private String qualifierFieldName;
	private String dataSourceSchemeFieldName;
	private String tag;
	private boolean generic;
	/**
	 * get the name of the field in the options which holds the data source scheme or null
	 */
	public String getDataSourceSchemeFieldName() {
		return dataSourceSchemeFieldName;
	}
	/**
	 * set the name of the field in the options which holds the data source scheme, may be null
	 */
	public void setDataSourceSchemeFieldName(String dataSourceSchemeFieldName) {
		this.dataSourceSchemeFieldName = dataSourceSchemeFieldName;
	}
	/**
	 * get the name of the field in the options which holds the qualifier
	 */
	public String getQualifierFieldName() {
		return qualifierFieldName;
	}
	/**
	 * set the name of the field in the options which holds the qualifier
	 */
	public void setQualifierFieldName(String qualifierFieldName) {
		this.qualifierFieldName = qualifierFieldName;
	}
	/**
	 * get the SWIFT field tag
	 */
	public String getTag() {
		return tag;
	}
	/**
	 * set the SWIFT field tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
	/**
	 * is the field generic
	 */
	public boolean isGeneric() {
		return generic;
	}
	/**
	 * set whether the field is generic
	 */
	public void setGeneric(boolean generic) {
		this.generic = generic;
	}
	/**
	 * add a qualifier restriction map
	 * @param qualifier the qualifier (**** for any)
	 * @param options the options the restriction applies to
	 * @param dssPresent is the data source scheme field present
	 * @param dssRestrictionMap data source scheme restrictions
	 * @param subfieldName name of the subfield
	 * @param restrictionMap restriction map
	 */
	public void addQualifiedRestrictionMap(String qualifier, DataComponent[] options, boolean dssPresent, int[] dssRestrictionMap, String subfieldName, int[] restrictionMap) {
		qualifiedRestrictionMaps.add(new QualifiedRestrictionMap(qualifier, options, dssPresent, dssRestrictionMap, subfieldName, restrictionMap));
	}

	/**
	 * add a qualifier restriction
	 * @param qualifier the qualifier (**** for any)
	 * @param options the options the restriction applies to
	 * @param dssPresent is the data source scheme field present
	 * @param dssRestrictions data source scheme restrictions
	 * @param subfieldName name of the subfield
	 * @param restrictions allowed values of the subfield
	 */
	public void addQualifiedRestrictions(String qualifier, DataComponent[] options, boolean dssPresent, String[] dssRestrictions, String subfieldName, String[] restrictions) {
		qualifiedRestrictions.add(new QualifiedRestriction(qualifier, options, dssPresent, dssRestrictions, subfieldName, restrictions));
	}

	/**
	 * remove a qualifier restriction map
	 * @param index index of the qualifier restriction map
	 */
	public void removeQualifiedRestrictionMap(int index) {
		qualifiedRestrictionMaps.remove(index);
	}

	/**
	 * remove a qualifier restriction
	 * @param index index of the qualifier restriction
	 */
	public void removeQualifiedRestriction(int index) {
		qualifiedRestrictions.remove(index);
	}

	/**
	 * get the number of qualifier restriction maps
	 */
	public int getQualifiedRestrictionMapCount() {
		return qualifiedRestrictionMaps.size();
	}

	/**
	 * get the number of qualifier restrictions
	 */
	public int getQualifiedRestrictionsCount() {
		return qualifiedRestrictions.size();
	}

	/**
	 * get a qualifier restriction map
	 * @param index index of the qualifier restriction map
	 */
	public QualifiedRestrictionMap getQualifiedRestrictionMap(int index) {
		return (QualifiedRestrictionMap) qualifiedRestrictionMaps.get(index);
	}

	/**
	 * get a qualifier restriction
	 * @param index index of the qualifier restriction
	 */
	public QualifiedRestriction getQualifiedRestriction(int index) {
		return qualifiedRestrictions.get(index);
	}
	
	/**
	 * Extracts the allowed qualifiers for a specified subfield type within a specified field
	 * 
	 * @param swiftField
	 * @param simpleDataType
	 * @return an Enumeration, or null if the subfield type has no enumeration
	 */
	@SuppressWarnings("unchecked")
	static public Enumeration getAllowedQualifiers(ComplexDataObject swiftField, SimpleDataType simpleDataType) {
		try {
			//Find the qualifier validator for this field in the parent's type
			if (!(swiftField.getType() instanceof SwiftFieldDataType)) throw new IllegalArgumentException("Supplied field's type is not SWIFT");
			SwiftQualifierValidator validator = null;
			// The qualifier validator is looked up on the parent's type and must name this field;
			// if none matches, the full enumeration is returned unchanged.
			for (int i = 0; i < swiftField.getParent().getType().getValidatorCount(); i++) {
				if (swiftField.getParent().getType().getValidator(i) instanceof SwiftQualifierValidator) {
					validator = (SwiftQualifierValidator)swiftField.getParent().getType().getValidator(i);
					if (validator.getElementName().equals(swiftField.getName())) break;
					else validator = null;
				}
			}
			Enumeration enumeration = simpleDataType.getEnumeration();
			if (enumeration == null) return null;
			if (validator == null) return enumeration;
			int qualifierRestrictionCount = validator.getQualifierCount();
			int[] newMapping = new int[qualifierRestrictionCount];
			for (int i = 0; i < qualifierRestrictionCount; i++) {
				String qualifier = validator.getQualifier(i);
				// With duplicate values the last index wins; an unmatched qualifier keeps index 0
				// of the enumeration.
				for (int k = 0; k < enumeration.getCount(); k++) {
					if (enumeration.getValue(k).toString().equals(qualifier)) {
						newMapping[i] = k;
					}
				}
			}
			return new MappedEnumeration(enumeration, newMapping);
		}
		catch (Exception e) {
			return simpleDataType.getEnumeration();
		}
	}

	/**
	 * For a given field, determines which, if any, qualified restrictions apply and creates an enumeration for that subfield
	 * based on these, if any.
	 * 
	 * @param swiftField
	 * @param subfieldType
	 * @return an Enumeration of the allowed values; the subfield type's own enumeration if there are no specific restrictions,
	 * or null if the subfield type has no enumeration
	 */
	@SuppressWarnings("unchecked")
	static public Enumeration getSpecificRestrictions(ComplexDataObject swiftField, SimpleDataType subfieldType) {
		// Unlike getAllowedQualifiers, a non-SWIFT field here is reported to the caller as an
		// exception.
		if (!(swiftField.getType() instanceof SwiftFieldDataType)) throw new IllegalArgumentException("Supplied field's type is not SWIFT");
		SwiftFieldDataType t = (SwiftFieldDataType)swiftField.getType();
		if (subfieldType.getEnumeration() == null) return null;//no enumeration needed
		final int elementDeclCount = swiftField.getElementDeclCount();
	    for (int i = 0; i < elementDeclCount; i++) {
	    	Element optionElement = swiftField.getElementDecl(i);
	        if (swiftField.getElementCount(optionElement.getName()) > 0) {
	            Object obj = swiftField.getElement(optionElement.getName());
	            if (obj instanceof ComplexDataObject) {
	            	ComplexDataObject swiftOption = (ComplexDataObject) obj;
	            	// Declarations are checked before reading because an option may lack a
	            	// qualifier or scheme element; a missing one is treated as null.
	            	Element qualifierElement = swiftOption.containsElementDecl(t.getQualifierFieldName())?swiftOption.getElementDecl(t.getQualifierFieldName()):null; 
	            	Object qualifierObj = qualifierElement != null && swiftOption.getElementCount(t.getQualifierFieldName()) > 0 ? swiftOption.getElement(t.getQualifierFieldName()) : null;
	            	Element dssElement = swiftOption.containsElementDecl(t.getDataSourceSchemeFieldName())?swiftOption.getElementDecl(t.getDataSourceSchemeFieldName()):null; 
	            	Object dssObj = dssElement != null && swiftOption.getElementCount(t.getDataSourceSchemeFieldName()) > 0 ? swiftOption.getElement(t.getDataSourceSchemeFieldName()) : null;

	            	// Only string qualifier and scheme values are considered; any other content
	            	// leaves the subfield's own enumeration in place.
	            	if (qualifierObj instanceof String && (dssObj instanceof String || dssObj == null)) {
	            		String qualifier = (String) qualifierObj;
	            		String dss = (String) dssObj;
	            		int qualifiedRestrictionMapCount = t.getQualifiedRestrictionsCount();
		            	for (int j = 0; j < qualifiedRestrictionMapCount; j++) {
		            		QualifiedRestriction qr = t.getQualifiedRestriction(j);
		            		// The first restriction that matches on qualifier, option and data
		            		// source scheme wins, so the order in which restrictions are added
		            		// sets their priority.
		            		boolean match = qr.getQualifier().equals("****") ? true : qr.getQualifier().equals(qualifier);
		            		// The restriction must name this subfield, by its type or by its element,
		            		// as validateProperties finds it.
		            		match = match && (qr.getSubfieldName().equals(subfieldType.getName()) || swiftOption.containsElementDecl(qr.getSubfieldName()) && swiftOption.getElementDecl(qr.getSubfieldName()).getType() == subfieldType);
		            		if (match) {
		            			match = false;
		            			DataComponent[] dataComponents = qr.getOptions();
		            			for (int k = 0; k < dataComponents.length; k++) {
									if (dataComponents[k].getName().equals(optionElement.getName())) match = true; 
								}
		            			if (match) {
		            				match = false;
		            				if (dss == null) {
		            					// With no scheme value, only restrictions that do not need
		            					// a scheme can match.
		            					match = !qr.isDSSPresent();
		            				}
		            				else {
			            				String[] dssRestrictions = qr.getDSSRestrictions();
			            				// A scheme value matches only if the restriction needs a
			            				// scheme and, when it lists allowed schemes, is one of them,
			            				// as validateProperties applies it.
			            				if (qr.isDSSPresent()) {
			            					match = dssRestrictions == null || Arrays.binarySearch(dssRestrictions, dss) >= 0;
			            				}
		            				}
		            				if (match) {
			            				DefaultEnumeration enumeration = new DefaultEnumeration();	            			
			            				for(String restriction : qr.getRestrictions()) {
			            					enumeration.addEntry(restriction, restriction, null);
			            				}		            				
			            				return enumeration;
		            				}
		            			}
		            		}
		            	}
	            	}
	            }
	        }
	    }
	    // Reached when no option, qualifier or scheme matches a restriction, so the subfield keeps
	    // its full set of allowed values.
	    return subfieldType.getEnumeration();		
	}
	
	/**
	 * True when some restriction names this subfield and lists its parent option; the names are
	 * compared, not the objects.
	 */
	boolean containsQualifierRestrictionFor(ComplexDataObject subfield) {
		int qualifiedRestrictionsCount = getQualifiedRestrictionsCount();
		for (int i = 0; i < qualifiedRestrictionsCount; i++) {
			QualifiedRestriction qr = getQualifiedRestriction(i);
			if (qr.getSubfieldName().equals(subfield.getName())) {
				DataComponent[] options = qr.getOptions();
				for (int j = 0; j < options.length; j++) {
					if (options[j].getName().equals(subfield.getParent().getName())) return true;
				}
			}
		}
		return false;
	}

	boolean containsQualifierRestrictionMapFor(ComplexDataObject subfield) {
		int qualifiedRestrictionMapCount = getQualifiedRestrictionMapCount();
		for (int i = 0; i < qualifiedRestrictionMapCount; i++) {
			QualifiedRestrictionMap qrm = getQualifiedRestrictionMap(i);
			if (qrm.getSubfieldName().equals(subfield.getName())) {
				DataComponent[] options = qrm.getOptions();
				for (int j = 0; j < options.length; j++) {
					if (options[j].getName().equals(subfield.getParent().getName())) return true;
				}
			}
		}
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean validateProperties(Object object, DataComponent comp, ComplexDataObject context, ValidationManager manager) throws ValidationException {
		boolean valid = super.validateProperties(object, comp, context, manager);
		ComplexDataObject complexObject = (ComplexDataObject) object;
        // Qualified restrictions are checked only when rule validation is switched on; the base
        // property validation always runs first.
        if (manager.getConstraints().validateRules) {
        	int qualifiedRestrictionCount = getQualifiedRestrictionsCount();
        	for (int i = 0; i < qualifiedRestrictionCount; i++) {
        		Set qualifiersTested = new HashSet();
        		QualifiedRestriction qr = getQualifiedRestriction(i);
				DataComponent[] options = qr.getOptions();
				for (int j = 0; j < options.length; j++) {
					String optionName = options[j].getName();
					if (complexObject.getElementCount(optionName) >= 1) {
						ComplexDataObject optionObject = (ComplexDataObject) complexObject.getElement(optionName);
						if (optionObject != null) {
							String qualifier = (String) optionObject.getElement(getQualifierFieldName());
							if (qualifier != null) {
								// A qualifier of "****" matches any qualifier value; otherwise the
								// match is exact and case-sensitive.
								boolean match = qr.getQualifier().equals("****") ? true : qr.getQualifier().equals(qualifier);
								// Each restriction checks a given qualifier once, even when
								// several of its options are present, so one bad value raises at
								// most one event per restriction.
								if (match && !qualifiersTested.contains(qualifier)) {
									qualifiersTested.add(qualifier);
									// We have a matching qualifier... 
            						// Good to test that the DSS restrictions are adhered to
            						if (qr.isDSSPresent()) {
            							// A data source scheme counts as present only when it is
            							// declared, has at least one occurrence and formats to a
            							// non-empty string.
            							match = optionObject.containsElementDecl(getDataSourceSchemeFieldName()) && optionObject.getElementCount(getDataSourceSchemeFieldName()) > 0 && optionObject.getElement(getDataSourceSchemeFieldName()).toString() != null && optionObject.getElement(getDataSourceSchemeFieldName()).toString().length() != 0;
            							
            							// When the restriction needs a data source scheme and this
            							// option has none, the restriction does not apply to this
            							// option; it is skipped, not failed.
            							if (!match) continue;//skip this option if it has no DSS data
            							if (qr.getDSSRestrictions() != null) {
            								// The scheme value is formatted the same way as the
            								// subfield value below, so both are compared to the
            								// sorted restriction arrays in the same text form.
            								match = Arrays.binarySearch(qr.getDSSRestrictions(), Utils.formatObjectContent(optionObject.getElementDecl(getDataSourceSchemeFieldName()), optionObject.getElement(getDataSourceSchemeFieldName()), false)) >= 0;
            							}
            						} else {
            							// A restriction without a data source scheme applies only
            							// when the option has no scheme value, so restrictions
            							// with and without a scheme never overlap on one option.
            							match = !optionObject.containsElementDecl(getDataSourceSchemeFieldName()) || optionObject.getElementCount(getDataSourceSchemeFieldName()) < 1 || optionObject.getElement(getDataSourceSchemeFieldName()).toString() == null || optionObject.getElement(getDataSourceSchemeFieldName()).toString().length() == 0;
            						}
            						if (match) {
            							Element subfield = null;
            							final int elementDeclCount = optionObject.getElementDeclCount();
            							// The subfield is found first by the name of its type and
            							// only then by element name, so an element whose type name
            							// matches wins over a same-named element.
            							for (int k = 0; k < elementDeclCount && subfield == null; k++) {
            							    if (optionObject.getElementDecl(k).getType().getName().equals(qr.getSubfieldName())) {
            							    	subfield = optionObject.getElementDecl(k);
            							    }
            							}
            							if (subfield == null && optionObject.containsElementDecl(qr.getSubfieldName())) {
            								subfield = optionObject.getElementDecl(qr.getSubfieldName());
            							}
            							if (subfield != null) {
            								String value = Utils.formatObjectContent(subfield, optionObject.getElement(subfield.getName()), false);
        									// An optional subfield with no children is not
        									// checked, so an absent optional value never fails; a
        									// mandatory one is checked even when empty.
        									if (optionObject.getChildCount(subfield) != 0 || !subfield.isOptional()) {
        										// The rule statistics record every check, pass or
        										// fail; the branch is taken only when increment
        										// returns false.
        										if (!manager.getStatistics().getRules().increment(Arrays.binarySearch(qr.getRestrictions(), value) >= 0)) {
        											valid = false;
			                                        // While parsing, the first failure ends validation
			                                        // at once and no event is fired.
			                                        if (this.duringParsing) {
		                                              return valid;
			                                        }

			                                        EventMessage eventMessage = new EventMessage();
			                                        eventMessage.with("The value does not match an element in its SWIFT qualified restriction map. When qualifier is ")
			                                                .with(qr.getQualifier()).with(" , the allowed values of field '").with(subfield.getName())
			                                                .with("' are: ").with(Arrays.toString(qr.getRestrictions()));

			                                        manager.fireValidationEvent(new ValidationEvent(object, comp, context, ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, eventMessage,
				                                           "K" + ((SwiftFieldDataType) comp.getType()).getTag()));        											
        										}
        									}
            							}
            						}
            					}
			        		}
		        		}
		        	}
				}
        	}
        }
        return valid;
	}
}
