/*
 * Validates SWIFT party field option J content as a validation rule. validate works out the field
 * number and the message-standard year of the object being checked, picks the matching PartyField
 * from a static table, joins the object's narrative lines with CRLF and hands that text to the
 * PartyField. A PartyField accepts the text if any of its Formats matches and, where the text
 * starts with the ABIC codeword, the BIC is also found in the known BIC list. A Format walks the
 * text codeword by codeword, checks each value against its CodeWordPair's regex, and finally
 * checks that every mandatory codeword was seen. The tables are built once at class load and only
 * read afterwards; failure details collect in one StringBuffer that becomes the message of a
 * single fired ValidationEvent.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ISO9362BICValidator;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationSeverityEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * SWIFT MT 'J' Party Fields (53J, 56J, 57J, 58J, 81J, 82J, 83J, 84J, 85J, 86J, 87J, 88J, 89J, 91J, 96J) validation class.
 *
 */
public class SwiftPartyFieldJValidator extends DefaultValidationRule
{

	/**
	 * Sets the rule's display name and makes every failure reported by this rule an error.
	 */
	public SwiftPartyFieldJValidator()
	{
		setName("SWIFT Party Field J Validator");
		setSeverity(ValidationSeverityEnum.ERROR);
	}

	/**
	 * Returns true when the rule doesn't apply or the data passes; each failure path fires exactly
	 * one FAILED_RULE_ERROR event and returns false.
	 */
	public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager validationManager) throws ValidationException {
		// When the predicates don't select this rule, the object counts as passing and no event is
		// fired.
		if (!validationManager.checkPredicates(this, getContextForPredicateChecking(object, context))) return true; //trivially true
				
		// Collects messages from every Format tried, so the final event explains why each one was
		// rejected.
		StringBuffer errorTrace = new StringBuffer();
    
		if (object instanceof ComplexDataObject){
			
			ComplexDataObject cdo = (ComplexDataObject)object;
			String className = cdo.getClass().getName();
			String packageName = cdo.getClass().getPackage().getName();
			String namespace = component.getModel().getTargetNamespace();			
			// The namespace prefix decides which naming scheme the model uses: the class-name
			// scheme in the if branch below, or the element-declaration scheme in the else branch.
			boolean isNonSDK = namespace.startsWith("http://www.c24.biz/IO");		
			
			// Stays 0 when the namespace has no run of four digits; every table entry starts at
			// 2002 or later, so findPartyField then returns null and the object is rejected as not
			// a J field.
			int year = 0;
			
			// Takes the first run of four digits in the namespace, so a namespace containing 2013
			// selects the 2013-onwards table entries.
			java.util.regex.Matcher m = yearPattern.matcher(namespace);
			if (m.find()) {
				java.util.regex.MatchResult result = m.toMatchResult();
				year = Integer.parseInt(namespace.substring(result.start(), result.end()));				
			}
					
			
			int field;
			String quantifier540xElementName = "Narrative540x";
			String element40xName			 = "Narrative40x";
			
			if( isNonSDK )
			{
				// The class name is the package name, a dot, then the simple name, so this reads
				// the sixth and seventh characters of the simple name as the field number;
				// parseInt throws NumberFormatException if they aren't digits.
				field =  Integer.parseInt( className.substring(packageName.length() + 6,packageName.length() + 8) );
			} else {
				String fieldOptionName = cdo.getDefiningElementDecl().getName();
				
				// Drops the first and last characters of the element name, so a name such as X58J
				// yields 58.
				field =  Integer.parseInt( fieldOptionName.substring(1,fieldOptionName.length()-1) );
				// Element names for this scheme's container of narrative lines and for its
				// repeated line element.
				quantifier540xElementName = "PartyIdentification";
				element40xName = "Line";
			}
			
			// Null when the field number has no entry valid in the parsed year, for example 81
			// with a year before 2013.
			PartyField partyField = findPartyField(field,year);
			
				
		
			if (partyField != null) { 
				if (cdo.getElement(quantifier540xElementName)!=null){
				
					StringBuffer data = new StringBuffer();			
					// Assumes the container element is a ComplexDataObject; any other type raises
					// ClassCastException.
					int totalNar540x = ((ComplexDataObject)cdo.getElement(quantifier540xElementName)).getTotalElementCount();
					for (int i = 0; i < totalNar540x ; i++) { 
						// Each line gets a trailing CRLF. Format.matches strips these before the
						// regex checks, and PartyField.validate uses the first one to cut out the
						// BIC.
						data.append(((ComplexDataObject)cdo.getElement(quantifier540xElementName)).getElement(element40xName, i ).toString() + "\r\n");				
					} 						
					
					// A pass returns true without firing any event.
					if (partyField.validate(data.toString(), errorTrace)) {										
						return true;					
					}
					else {									
						errorTrace.append("The field is INVALID - see preceding messages\\n\""); 
						validationManager.fireValidationEvent(new ValidationEvent(object, component, context,biz.c24.io.api.ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(errorTrace.toString())));								
						return false;
					}
				} else {
					// Reached when the object has no element under the container name chosen above
					// for its scheme.
					errorTrace.append("Party Field J object has wrong structure - does not contain an element of type Narrative540x\n");
					validationManager.fireValidationEvent(new ValidationEvent(object, component, context,biz.c24.io.api.ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(errorTrace.toString())));								
					return false;
				}
			}
			else {
				errorTrace.append("\"Object is not one of the allowable SWIFT 'J' Party Fields - 53, 56, 57, 58, 82, 83, 84, 85, 86, 87, 88\\n\"");
				validationManager.fireValidationEvent(new ValidationEvent(object, component, context,biz.c24.io.api.ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(errorTrace.toString())));								
				return false;
			}
		}
		else {
			errorTrace.append("\"Object is not an instance of biz.c24.io.api.data.ComplexDataObject\\n\"");
			validationManager.fireValidationEvent(new ValidationEvent(object, component, context,biz.c24.io.api.ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(errorTrace.toString())));								
			return false;
		}		
		
	}
	
	
 
	/**
	 * Used only by validate to find the year; matcher() makes a fresh Matcher on each call.
	 */
	Pattern yearPattern = Pattern.compile("[0-9]{4}");
 

	/**
	 * Each codeword is exactly six characters including both slashes, which lets Format.matches
	 * read codewords as fixed 6-character slices. ABIC accepts UKWN or 6 letters plus 2
	 * alphanumerics with an optional 3-character suffix, so 8 or 11 characters.
	 */
	private static final CodeWordPair ABIC = new CodeWordPair("/ABIC/", "(UKWN)|[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?");
	/**
	 * Allows 1 to 34 characters; the parentheses, CR and LF inside the brackets are literal
	 * members of the class. A slash never reaches this pattern, because Format.matches ends each
	 * value at the next slash.
	 */
	private static final CodeWordPair NAME = new CodeWordPair("/NAME/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,34}");
	private static final CodeWordPair ACCT = new CodeWordPair("/ACCT/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,34}");
	private static final CodeWordPair ADD1 = new CodeWordPair("/ADD1/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
	private static final CodeWordPair ADD2 = new CodeWordPair("/ADD2/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
	private static final CodeWordPair CITY = new CodeWordPair("/CITY/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
	/**
	 * USFW needs exactly 9 digits; USCH and GBSC below need exactly 6.
	 */
	private static final CodeWordPair USFW = new CodeWordPair("/USFW/", "[0-9]{9}");
	private static final CodeWordPair USCH = new CodeWordPair("/USCH/", "[0-9]{6}");
	private static final CodeWordPair GBSC = new CodeWordPair("/GBSC/", "[0-9]{6}");
	private static final CodeWordPair CLRC = new CodeWordPair("/CLRC/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
	private static final CodeWordPair NETS = new CodeWordPair("/NETS/", "");
	private static final CodeWordPair SSIS = new CodeWordPair("/SSIS/", "");
	/**
	 * LEIC needs 20 characters: 18 uppercase alphanumerics followed by 2 digits.
	 */
	private static final CodeWordPair LEIC = new CodeWordPair("/LEIC/", "[A-Z0-9]{18}[0-9]{2}");

	//collection of CodeWords
	private static final List CODEWORDPAIR_LIST= Arrays.asList(new CodeWordPair[]{ABIC,NAME,ACCT,ADD1,ADD2,CITY,USFW,USCH,GBSC,CLRC,NETS,SSIS,LEIC});

	//collection of Formats
	private static final Format FORMAT1 = new Format(new FormatComponent[] { new FormatComponent(ABIC,true),
																		   new FormatComponent(NAME,true),
																		   new FormatComponent(ACCT,false),
																		   new FormatComponent(ADD1,false),
																		   new FormatComponent(ADD2,false),
																		   new FormatComponent(CITY,false),
																		   new FormatComponent(USFW,false),
																		   new FormatComponent(USCH,false),
																		   new FormatComponent(GBSC,false),
																		   new FormatComponent(CLRC,false) }, "Format1");
	/**
	 * NETS is the only codeword this Format knows, so any other codeword in the text makes it
	 * fail; FORMAT3 does the same for SSIS.
	 */
	private static final Format FORMAT2 = new Format(new FormatComponent[] { new FormatComponent(NETS,true)}, "Format2");

	private static final Format FORMAT3 = new Format(new FormatComponent[] { new FormatComponent(SSIS,true)}, "Format3");
	
	/**
	 * Like FORMAT1 except that ABIC is optional, leaving NAME as the only mandatory codeword.
	 */
	private static final Format FORMAT4 = new Format(new FormatComponent[] { new FormatComponent(ABIC,false),
																		   new FormatComponent(NAME,true),
																		   new FormatComponent(ACCT,false),
																		   new FormatComponent(ADD1,false),
																		   new FormatComponent(ADD2,false),
																		   new FormatComponent(CITY,false),
																		   new FormatComponent(USFW,false),
																		   new FormatComponent(USCH,false),
																		   new FormatComponent(GBSC,false),
																		   new FormatComponent(CLRC,false) }, "Format4");
	
	/**
	 * FORMAT4 plus an optional LEIC; it reports itself under the same name, Format4, in the trace.
	 */
	private static final Format FORMAT4_1 = new Format(new FormatComponent[] { new FormatComponent(ABIC,false),
		   new FormatComponent(NAME,true),
		   new FormatComponent(ACCT,false),
		   new FormatComponent(ADD1,false),
		   new FormatComponent(ADD2,false),
		   new FormatComponent(CITY,false),
		   new FormatComponent(USFW,false),
		   new FormatComponent(USCH,false),
		   new FormatComponent(GBSC,false),
		   new FormatComponent(CLRC,false),
		   new FormatComponent(LEIC,false) }, "Format4");
	
	/**
	 * Listing order has no effect because Format.matches doesn't check codeword order. ABIC and
	 * NAME are mandatory, CLRC and LEIC are optional, and every other codeword, such as ACCT or
	 * USFW, is refused.
	 */
	private static final Format FORMAT5 = new Format(new FormatComponent[] { new FormatComponent(ABIC,true),
		   new FormatComponent(CLRC,false),
		   new FormatComponent(LEIC,false),
		   new FormatComponent(NAME,true)
		    }, "Format5");
	/**
	 * FORMAT1 plus an optional LEIC.
	 */
	private static final Format FORMAT6 = new Format(new FormatComponent[] { new FormatComponent(ABIC,true),
																		   new FormatComponent(NAME,true),
																		   new FormatComponent(ACCT,false),
																		   new FormatComponent(ADD1,false),
																		   new FormatComponent(ADD2,false),
																		   new FormatComponent(CITY,false),
																		   new FormatComponent(USFW,false),
																		   new FormatComponent(USCH,false),
																		   new FormatComponent(GBSC,false),
																		   new FormatComponent(CLRC,false),
																		   new FormatComponent(LEIC,false) }, "Format6");
	
	/**
	 * Each entry is valid for its field number from its start year to its end year inclusive, and
	 * Integer.MAX_VALUE leaves the range open. Fields split in two have ranges that meet at
	 * 2012/2013 without overlap, so at most one entry fits a given number and year.
	 */
	private static final PartyField FIELD53J = new PartyField((53), 2002, Integer.MAX_VALUE, new Format[] { FORMAT1,FORMAT2,FORMAT3 });
	private static final PartyField FIELD56J = new PartyField((56), 2002, Integer.MAX_VALUE, new Format[] { FORMAT1,FORMAT2,FORMAT3 });
	private static final PartyField FIELD57J = new PartyField((57), 2002, Integer.MAX_VALUE, new Format[] { FORMAT1,FORMAT2,FORMAT3 });
	/**
	 * In 2012 field 58 uses FORMAT1; from 2013 the next entry switches it to FORMAT6, which also
	 * allows LEIC.
	 */
	private static final PartyField FIELD58J = new PartyField( (58),2002, 2012, new Format[] { FORMAT1 });
	private static final PartyField FIELD58J_2013_ON = new PartyField((58), 2013, Integer.MAX_VALUE, new Format[] { FORMAT6 });
	private static final PartyField FIELD81J = new PartyField((81), 2013, Integer.MAX_VALUE, new Format[] {FORMAT5 } );
	private static final PartyField FIELD82J = new PartyField( (82), 2002, 2012, new Format[] { FORMAT1 });
	private static final PartyField FIELD82J_2013_ON = new PartyField((82), 2013, Integer.MAX_VALUE, new Format[] { FORMAT6 });
	private static final PartyField FIELD83J = new PartyField( (83), 2002, 2012, new Format[] { FORMAT4 });
	private static final PartyField FIELD83J_2013_ON = new PartyField((83), 2013, Integer.MAX_VALUE, new Format[] {FORMAT4_1 });
	private static final PartyField FIELD84J = new PartyField( (84), 2002, 2012, new Format[] { FORMAT1 });
	private static final PartyField FIELD84J_2013_ON = new PartyField((84), 2013, Integer.MAX_VALUE, new Format[] { FORMAT6 });
	private static final PartyField FIELD85J = new PartyField( (85), 2002, 2012, new Format[] { FORMAT1 });
	private static final PartyField FIELD85J_2013_ON = new PartyField((85), 2013, Integer.MAX_VALUE, new Format[] { FORMAT6 });
	private static final PartyField FIELD86J = new PartyField( (86), 2002, Integer.MAX_VALUE, new Format[] { FORMAT1, FORMAT2, FORMAT3 });
	private static final PartyField FIELD87J = new PartyField( (87), 2002, 2012, new Format[] { FORMAT1 });
	private static final PartyField FIELD87J_2013_ON = new PartyField((87), 2013, Integer.MAX_VALUE, new Format[] { FORMAT6 });
	private static final PartyField FIELD88J = new PartyField( (88), 2002, 2012, new Format[] { FORMAT1 });
	private static final PartyField FIELD88J_2013_ON = new PartyField((88), 2013, Integer.MAX_VALUE, new Format[] { FORMAT6 });
	private static final PartyField FIELD89J = new PartyField((89), 2013, Integer.MAX_VALUE, new Format[] {FORMAT5 } );
	private static final PartyField FIELD91J = new PartyField((91), 2013, Integer.MAX_VALUE, new Format[] {FORMAT5 } );
	private static final PartyField FIELD96J = new PartyField((96), 2013, Integer.MAX_VALUE, new Format[] {FORMAT5 } );
	
	
	/**
	 * Search order would only matter if two entries for one field overlapped in years, and none of
	 * the listed pairs do.
	 */
	private static final List PARTY_FIELDS_LIST = Arrays.asList(new PartyField[]{	FIELD53J, FIELD56J, FIELD57J, FIELD58J, FIELD58J_2013_ON, FIELD82J,FIELD82J_2013_ON, FIELD81J,FIELD83J, FIELD83J_2013_ON,
																						FIELD84J, FIELD84J_2013_ON, FIELD85J,FIELD85J_2013_ON, FIELD86J, FIELD87J,FIELD87J_2013_ON, FIELD88J , FIELD88J_2013_ON,FIELD89J,FIELD91J,FIELD96J });

	//static utility method - searches for a CodeWordPair with the argument codeWord, or returns null 
	private static CodeWordPair findCodeWordPair(String codeWord) {
		// Linear search on the exact six-character text. It returns the shared static instance,
		// which Format.find then compares by identity.
		Iterator it = CODEWORDPAIR_LIST.iterator();

		while (it.hasNext()) {
			CodeWordPair cwp = (CodeWordPair) it.next();

			if (cwp.getCodeWord().equals(codeWord)) {
				return cwp;
			}
		}
		return null;
	}	

	//static utility method - searches for a PartyField with the argument fieldNumber valid in the given year, or returns null 
	private static PartyField findPartyField(int fieldNumber,int year) { 
		// Returns the first entry whose number matches and whose inclusive year range contains
		// year.
		Iterator it = PARTY_FIELDS_LIST.iterator();

		while (it.hasNext()) {
			PartyField pf = (PartyField) it.next();

			if (pf.getFieldNumber() == fieldNumber) { 
				if (year >= pf.getValidStartYear() && year <= pf.getValidEndYear()) {
					return pf;
				}
			}
		}
		return null;
	}


	//class to hold a CodeWord - Regex validation Expression pair
	private static class CodeWordPair {

		private String codeWord;
		private RegExpEvaluator regex;

		private CodeWordPair(String codeWord, String format) {
			this.codeWord = codeWord;
			this.regex = Utils.regex(format);			
		}

		private String getCodeWord() {
			return codeWord;
		}

		private String getRegex() {
			return regex.getRegex();			
		}

		//returns 'true' if argument String matches this regex pattern
		//and false otherwise
		private boolean validate(String dataComponentValue) {			
			// A null evaluator accepts only a zero-length value.
			if (regex != null) {
				return regex.matches(dataComponentValue);
			} else {
				return dataComponentValue.length() == 0;
			}			
		}

		public String toString() {
			return codeWord;
		}
	}

	//class to wrap a list of CodeWordPairs and apply them sequentially to a
	//data String
	private static class Format {

		private List componentList;
		private String name;

		private Format(FormatComponent[] formatComponents, String name) {
			componentList = Arrays.asList(formatComponents);
			this.name = name;
		}

		private String getName() {
			return this.name;
		}
		
		private FormatComponent find(CodeWordPair cwp) {
			Iterator it = componentList.iterator();

			while (it.hasNext()) {
				FormatComponent fc = (FormatComponent) it.next();

				// The identity comparison works because only the static CodeWordPair instances
				// exist and findCodeWordPair returns those same objects. Null means the codeword
				// isn't part of this Format.
				if (fc.getCodeWordPair() == cwp) {
					return fc;
				}
			}
			return null;
		}

		//returns a 'sub-list' containing those FormatComponents that this Formats declares as mandatory
		private List findMandatory() {
			// Built fresh on each call, so matches can remove entries from it without touching
			// componentList.
			List mandatoryList = new ArrayList();
			Iterator it = componentList.iterator();

			while (it.hasNext()) {
				FormatComponent cwp = (FormatComponent) it.next();
				if (cwp.isMandatory()) {
					mandatoryList.add(cwp);
				}
			}
			return mandatoryList;
		}

		//the 'engine' at the heart of this Format-based approach
		private boolean matches(String data, StringBuffer trace) {
			boolean result = false;

			List foundList = new ArrayList();

			int offset = 0;

			// Each pass consumes one codeword and its value. The loop leaves through a break on
			// the first failure or, once all text is consumed, after the mandatory check. Codeword
			// order isn't checked, and a repeated codeword is accepted again.
			while (true) {

				//continue as long as there is data left
				if (offset < data.length()) {

					//have to have at least six characters left in the String to parse a '/'-delimited codeword
					if (offset + 6 <= data.length()) {

						// Example: for "/ABIC/ABCDEFGH\r\n/NAME/X\r\n" the first slice at offset 0
						// is "/ABIC/".
						String candidateCodeWord = data.substring(offset, offset + 6);

						CodeWordPair cwp = findCodeWordPair(candidateCodeWord);

						if (cwp != null) {
							FormatComponent fc = find(cwp);

							if (fc != null) {
								// Continuing the example, offset moves to 6 and the next slash is
								// at 16. The value "ABCDEFGH\r\n" becomes "ABCDEFGH" once the CRLF
								// is removed and matches the ABIC pattern; offset then jumps to 16
								// for "/NAME/". A slash inside a value ends it early, and what
								// follows is read as a codeword.
								offset += 6;
								
								//the data component has to terminate either at the next '/' or at the end of the String
								int end = data.indexOf("/",offset) != -1 ? data.indexOf("/",offset) : data.length();

								//before validating with any RegEx pattern, remove all the CarriageReturnLineFeeds
								String candidateData = Utils.replaceAll(data.substring(offset,end),"\r\n","");
								
								//using the CodeWordPair from the FormatComponent in the List, validate the dataComponent
								if (cwp.validate(candidateData)) {
									// Recorded for the mandatory check; offset now sits on the
									// next slash or at the end of the text.
									foundList.add(fc);
									offset=end;
								} else {
									trace.append(candidateData + " doesn't match required pattern " + cwp.getRegex() + "\n");
									break;
								}
							} else {
								trace.append("A valid codeword (" + cwp.getCodeWord() + ") was found, but is not valid for this format (" + this.getName() + ")\n");
								break;
							}
						} else {
							trace.append(candidateCodeWord + " is not a valid codeword\n");
							break;
						}
					} else {
						// Happens when a slash starts fewer than six trailing characters, such as
						// a final "/AB\r\n".
						trace.append("After parsing as many codewords as possible, there is still data left over: " + data.substring(offset) + "\n");
						break;
					}
				} else {
					//check that all the mandatory Fields were actually present
					List mandatoryKeyWords = findMandatory();

					// Every Format defined here has at least one mandatory codeword, so empty text
					// always fails this check. containsAll relies on FormatComponent's identity
					// equality, and removeAll leaves only the missing components, which print as
					// their codewords.
					if (!foundList.containsAll(mandatoryKeyWords)) {
						mandatoryKeyWords.removeAll(foundList);
						trace.append("Mandatory codeword(s) " + mandatoryKeyWords + " for this format was not found in the data\n");
						break;
					} else {
						result = true;
						break;
					}
				}
			}
			return result;
		}

	}

	//class to disambiguate the 'mandatory' attribute of Format
	private static class FormatComponent {

		private CodeWordPair codeWordPair;
		private boolean mandatory;

		private FormatComponent(CodeWordPair codeWordPair, boolean mandatory) {
			this.codeWordPair = codeWordPair;
			this.mandatory = mandatory;
		}

		private CodeWordPair getCodeWordPair() {
			return codeWordPair;
		}

		private boolean isMandatory() {
			return mandatory;
		}

		public String toString() {
			return codeWordPair.toString();
		}
	}

	//class to do validation
	private static class PartyField {

		private int fieldNumber;
		private List allowableFormats;
		private int validStartYear;
		private int validEndYear;

		private PartyField(int fieldNumber, int validStartYear, int validEndYear, Format[] allowableFormatArray) {
			this.fieldNumber = fieldNumber;
			allowableFormats = Arrays.asList(allowableFormatArray);
			this.validStartYear = validStartYear;
			this.validEndYear = validEndYear;
		}

		private int getFieldNumber() {
			return fieldNumber;
		}

		public int getValidStartYear() {
			return this.validStartYear;
		}
		
		public int getValidEndYear() {
			return this.validEndYear;
		}

		//returns 'true' if the whole Party Field Data is valid
		//(ie at least one of the Formats matches the data)
		private boolean validate(String data, StringBuffer trace) {
			// Formats are tried in array order, and the first one that matches and passes the BIC
			// check wins. Messages from earlier formats stay in trace even when a later one
			// succeeds.
			boolean result = false;
			Iterator it = allowableFormats.iterator();
			// Fetched once per call; an empty list turns off the BIC lookup below.
			List bics = Arrays.asList(ISO9362BICValidator.getBICValues());
			while (it.hasNext()) {
				Format f = (Format) it.next();
				/*
				 *  If a Format matches, the ABIC code is additionally checked against the
				 *  known BIC values - if it passes then return true, otherwise try the next Format
				 */ 
				if (f.matches(data, trace)) {
					// This is the text between the first six characters and the next '/' or the
					// first CRLF, meaning the value of the leading codeword. It is computed for
					// every matching format, even when the data does not start with "/ABIC/".
					String bicCode = data.substring(6, data.indexOf("\r\n")).replaceFirst("/.*", "");
					// Rejects only when the text starts with /ABIC/, contains no UKWN anywhere,
					// the BIC list isn't empty, and neither the code nor the code with XXX
					// appended is listed. An 8-character code therefore passes if its XXX form is
					// known. The single & operators evaluate every operand, and a rejection moves
					// on to the next Format instead of ending the search.
					if (data.startsWith("/ABIC/")&!data.contains("UKWN")&(bics.size() > 0 & !bics.contains(bicCode)&!bics.contains(bicCode+"XXX"))) {					
						trace.append("Data '" + bicCode + "' matches the correct format but is not a valid BIC. \n");
					} else {
						result = true;
						break;
					}
				} else {
					trace.append("Data does not match " + f.getName() + "\n");
				}
			}
			// Added only after every format has failed; it closes the trace that validate puts
			// into the event.
			if (!result) {
				trace.append("Party Field J data does not match any of the allowable formats\n");
				
			}
			return result;
		}
	}
}
