package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Enumeration implementation that takes the list of SWIFT BIC values
 * from a file.
 */
public class ISO9362BICValidator implements Enumeration {

	private static final Logger LOG = Utils.DEFAULT_LOG;
	/**
	 * Accepts 8 or 11 characters; the loader always cuts 11, so only 11-character codes are
	 * stored.
	 */
	private static final RegExpEvaluator BIC_CODE_PATTERN = Utils.regex("[A-Z]{6}[0-9A-Z]{2}([0-9A-Z]{3})?");
	private static final RegExpEvaluator SUB_TYPES_PATTERN = Utils.regex("[A-Z]{4}");
	/**
	 * Both arrays fill in parallel: a record whose code fails its pattern is skipped whole, so
	 * each code's subtype sits at the same index.
	 */
	private static String[] bicCodes;
	private static String[] subTypes;

	public static void init() {
		File resource = null;
		InputStreamReader fr = null;
		try {
			// The first property that is set wins, in the order shown.
			String bicCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.ISO9362BICCodeFileName", null);
			if (bicCodeFile == null) {
				bicCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.BICCodeFileName", null);
			}
			if (bicCodeFile == null) {
				bicCodeFile = Utils.stringSystemProperty("io.swift.biccode.filename", null);
			}
			if (bicCodeFile != null) {
				File existenceTest = new File(bicCodeFile);
				// A path that is not an existing file is looked up on the system class path
				// instead.
				if (!existenceTest.exists()) {
					// Try to get from class path instead
					ClassLoader classLoader = ClassLoader.getSystemClassLoader();
					// A missing resource gives a null stream; the constructor then throws, and the
					// catch leaves an empty list.
					fr = new InputStreamReader(classLoader.getResourceAsStream(bicCodeFile));
				} else {
					resource = new File(bicCodeFile);
					fr = new FileReader(resource);
				}

				List bicCodesList = new ArrayList(80000);
				List subTypesList = new ArrayList(80000);
				// Each record is read as one 856-character block; the code starts at offset 3 and
				// the subtype at 224.
				char cbuf[] = new char[856];
				int nextPos = 856;
				int length = 0;
				int read;
				while ((read = readFully(fr, cbuf, length, nextPos)) != -1) {
					// Records are read in blocks of 856 characters. If the first
					// block does not end with a newline, the tail of the buffer is
					// kept and the read sizes are adjusted for CR/LF or LF line
					// endings.

					if (length + read >= 229 && cbuf[0] == 'F' && cbuf[1] == 'I') { // The
						// fastest
						// check
						// for
						// we
						// are
						// a top
						// level
						// institution
						// name
						// pattern

						String bicCode = new String(cbuf, 3, 11);
						String subType = new String(cbuf, 224, 4);
						if (BIC_CODE_PATTERN.matches(bicCode)) {
							bicCodesList.add(bicCode);
							// kept at the code's index; a subtype failing its pattern is kept blank
							subTypesList.add(SUB_TYPES_PATTERN.matches(subType) ? subType : "");
						}
					}
					// The first block fixes the line-ending alignment: a newline at 855 keeps
					// 856-character reads.
					if (nextPos == 856) {
						if (cbuf[855] == '\n') { // End of line byte is in
							// place
							length = 0;
							nextPos = 856;
						} else if (cbuf[848] == '\r') { // line is CR/LF
							// seperated

							// Keep the last 6 characters of the current buffer
							length = 6;
							// Copies the characters at 850..855 to the buffer start; the next read
							// then fills 844 characters from offset 6, ending at 850.
							System.arraycopy(cbuf, 844 + length, cbuf, 0, length);
							nextPos = 844; // Continue filling from position 6
						} else {
							// Keep the last 8 characters of the current buffer
							length = 8;
							// Copies the characters at 848..855 to the buffer start; the next read
							// then fills 840 characters from offset 8, ending at 848.
							System.arraycopy(cbuf, 840 + length, cbuf, 0, length);
							nextPos = 840; // Continue filling from position 8
						}
					} else if (nextPos == 844) {
						length = 0;
						nextPos = 850;
					} else if (nextPos == 840) {
						length = 0;
						nextPos = 848;
					}
				}
				bicCodes = (String[]) bicCodesList.toArray(new String[bicCodesList.size()]);
				subTypes = (String[]) subTypesList.toArray(new String[subTypesList.size()]);
			} else {
				if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN)) {
					LOG.warn("No System property set for BIC filename, use -Dbiz.c24.io.api.data.ISO9362BICCodeFileName=<filename>");
				}
				// On a missing property subTypes is not set, so it stays null unless an earlier
				// load set it.
				bicCodes = new String[0];
			}
		} catch (Exception e) {
			if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)) {
				// resource is null for a class-path load, so the message names no file.
				LOG.error("BIC file " + resource + " can not be read", e);
			}
			// Any read error leaves an empty code list; subTypes may be left half built or null.
			bicCodes = new String[0];
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Reads until len characters are in buf or the input ends; -1 when nothing was left to read.
	 */
	public static int readFully(InputStreamReader in, char[] buf, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(buf, off + total, len - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	/**
	 * Scans from the end, so a duplicated code takes the last match; its subtypes entry must exist
	 * at that index.
	 */
	public static boolean isBank(String bicCode) {
		String[] bics = getBICValues();
		for (int i = bics.length; i-- > 0;) {
			if (bics[i].equals(bicCode)) {
				return subTypes[i].equalsIgnoreCase("BANK");
			}
		}
		return false;
	}


	/**
	 * Loads lazily once; an empty result from a failed load is kept and not retried.
	 */
	public static String[] getBICValues() {
		if (bicCodes == null) {
			init();
		}
		return bicCodes;
	}

	/**
	 * Returns the index of a particular value.
	 * 
	 * @param value
	 *            Value to find index for
	 * @return index, or -1 if not found
	 */
	public int getIndex(String value) {
		String[] bics = getBICValues();
		for (int i = 0; i < bics.length; i++) {
			if (bics[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Return a string description of the rule
	 * 
	 * @return Name of the rule - SWIFT BIC validator
	 */
	public String getName() {
		return "SWIFT BIC validator";
	}

	/**
	 * The error code events created by this rule will have - in this case null
	 * 
	 * @return null
	 */
	public String getErrorCode() {
		return null;
	}

	/**
	 * Return an associated annotation with this ValidationRule. In this case it
	 * does not return one, so null.
	 * 
	 * @return null
	 */
	public Annotation getAnnotation() {
		return null;
	}

	/**
	 * Return a string representation of an annotation for an item in the list.
	 * Intended to provide extra information for users to help understand the
	 * item - in this case does not do this - hence an empty string.
	 * 
	 * @param index
	 *            the index for the element to get extra information about
	 * @return Empty string
	 */
	public String getName(int index) {
		return "";
	}

	/**
	 * Return an annotation for the value at the specified index
	 * 
	 * @param index
	 *            the index for the value of interest
	 * @return null
	 */
	public Annotation getAnnotation(int index) {
		return null;
	}

	/**
	 * Returns the number of items in the list - in this case, the number of BIC
	 * codes loaded.
	 * 
	 * @return number of BIC codes loaded
	 */
	public int getCount() {
		return getBICValues().length;
	}

	/**
	 * Get the designated value from the set
	 * 
	 * @param index
	 *            of the value
	 * @return the value
	 */
	public String getValue(int index) {
		// Throws ArrayIndexOutOfBoundsException when index is not below getCount().
		return getBICValues()[index];
	}

	/**
	 * Validates the value as a SWIFT BIC code.
	 * 
	 * @param object
	 *            The data being validated
	 * @param component
	 *            The atom that is being validated
	 * @param context
	 *            The complex data object that contains the data being validated
	 * @param manager
	 *            The validation manager that controls the logging of errors etc
	 * @param throwEvent
	 *            whether a validation event is fired when validation fails
	 * @return true if the value is valid
	 * @exception ValidationException
	 *                If validation cannot be performed
	 * @see biz.c24.io.api.data.ValidationRule
	 * @see biz.c24.io.api.data.ComplexDataObject
	 * @see biz.c24.io.api.data.Validator
	 */
	public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager,
			boolean throwEvent) throws ValidationException {
		// With no codes loaded, validation falls back to SimpleValidator and throwEvent is not
		// applied.
		if (getCount() == 0) {
			return SimpleValidator.getInstance().validate(object, component, context, manager);
		}
		String str = Utils.formatObjectContent(component, object);
		if (validateString(str)) {
			return true;
		}
		// With throwEvent false a failure returns false without telling the manager.
		if(throwEvent) {
			manager.fireValidationEvent( new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The value '").with(str).with("' is not a valid SWIFT BIC")));
		}
		return false;
	}

	/**
	 * Validates the value as a SWIFT BIC code, firing a validation event on
	 * failure.
	 * 
	 * @param object
	 *            The data being validated
	 * @param component
	 *            The atom that is being validated
	 * @param context
	 *            The complex data object that contains the data being validated
	 * @param manager
	 *            The validation manager that controls the logging of errors etc
	 * @return true if the value is valid
	 * @exception ValidationException
	 *                If validation cannot be performed
	 * @see biz.c24.io.api.data.ValidationRule
	 * @see biz.c24.io.api.data.ComplexDataObject
	 * @see biz.c24.io.api.data.Validator
	 */
	public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
			throws ValidationException {
		return validate(object, component, context, manager, true);
	}

	/**
	 * Each lookup is a linear scan of all loaded codes.
	 */
	boolean validateString(String bicCode) {
		if (bicCode != null) {
			/*
			 * An 8 character code matches any loaded code it prefixes; an 11
			 * character code must match a loaded code exactly.
			 */
			if (bicCode.length() == 8) {
				int count = getCount();
				for (int i = 0; i < count; i++) {
					if (getValue(i).startsWith(bicCode)) {
						return true;
					}
				}
				return false;

			} else if (bicCode.length() == 11) {
				int count = getCount();
				for (int i = 0; i < count; i++) {
					if (getValue(i).equals(bicCode)) {
						return true;
					}
				}
				return false;

			} else {
				return false;
			}

		} else {
			return true; // null values are accepted
		}
	}

}
