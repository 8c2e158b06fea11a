/*
 * Checks that a SWIFT logical terminal address names a known BIC, using BIC codes loaded once from
 * a fixed-width directory file into a shared static array. init takes the file path from the first
 * of four system properties that is set, reads the file block by block, and keeps the 11-character
 * codes from records that start with "FI" and match the BIC pattern. getBICValues loads the array
 * on first use, and every enumeration method and validate reads through it. validate strips the
 * terminal code character and passes the rest to validateString, which accepts exact matches,
 * 8-character prefix matches and test-and-training forms.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ISO9362BICValidator;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.SimpleValidator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LTAddressValidator extends DefaultValidationRule implements
		Enumeration {
	private final static Logger LOG = Utils.DEFAULT_LOG;
	private final static RegExpEvaluator BIC_CODE_PATTERN = Utils.regex("[A-Z]{6}[0-9A-Z]{2}([0-9A-Z]{3})?");

	/**
	 * Null until the first load; after that it holds the loaded codes, or an empty array if no
	 * file was named or reading failed, which makes validate defer to SimpleValidator.
	 */
	private static String[] bicCodes;

	public LTAddressValidator() {

	}

	public static void init() {
		File resource = null;
		FileReader fr = null;
		try {
			// The properties are tried in this order, and the first non-null one wins.
			String bicCodeFile = Utils.stringSystemProperty(
					"biz.c24.io.api.data.ISO9362BICCodeFileName", null);
			if (bicCodeFile == null) {
				bicCodeFile = Utils.stringSystemProperty(
						"biz.c24.io.api.data.swift.BICCodeFileName", null);
			}
			if (bicCodeFile == null) {
				bicCodeFile = Utils.stringSystemProperty(
						"io.swift.biccode.filename", null);
			}
			if (bicCodeFile == null) {
				bicCodeFile = Utils.stringSystemProperty(
						"biz.c24.io.api.data.swift.DirectoryFile", null);
			}
			if (bicCodeFile != null) {
				resource = new File(bicCodeFile);
				List bicCodesList = new ArrayList(80000);
				char cbuf[] = new char[856];
				fr = new FileReader(resource);
				int readLength = cbuf.length;
				int readOffset = 0;
				// Each read fills the block unless the file ends, so the records stay aligned.
				int read;
				while ((read = ISO9362BICValidator.readFully(fr, cbuf, readOffset, readLength)) != -1) {
					// A record is kept only if it has at least 14 characters, so that positions 3
					// to 13 can hold the code; records not starting with "FI" are skipped.
					if (readOffset + read >= 14
							&& cbuf[0 + 0] == 'F' && cbuf[0 + 1] == 'I') {
						String bicCode = new String(cbuf, 3, 11);
						if (BIC_CODE_PATTERN.matches(bicCode) == true)
							bicCodesList.add(bicCode);
					}
					// Fixed-width records: realign the buffer according to the line ending found
					if (readLength == 856) {
						if (cbuf[855] == '\n') {
							readLength = 856;
							readOffset = 0;
						} else if (cbuf[848] == '\r') {
							readLength = 844;
							readOffset = 6;
							System.arraycopy(cbuf, readLength + readOffset,
									cbuf, 0, readOffset);
						} else {
							readLength = 840;
							readOffset = 8;
							System.arraycopy(cbuf, readLength + readOffset,
									cbuf, 0, readOffset);
						}
					} else if (readLength == 844) {
						readLength = 850;
						readOffset = 0;
					} else if (readLength == 840) {
						readLength = 848;
						readOffset = 0;
					}
				}
				// Returning here skips the empty-array fallback at the end of the method.
				bicCodes = (String[]) bicCodesList.toArray(new String[bicCodesList.size()]);
				return;
			} else {
				if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN)) {
					LOG.warn("No System property set for BIC filename, use -Dbiz.c24.io.api.data.ISO9362BICCodeFileName=<filename>");
				}
			}
		} catch (Exception e) {
			if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)) {
				LOG.error("BIC file " + resource + " can not be read", e);
			}
		} finally {
			try {
				if (fr != null)
					fr.close();
			} catch (IOException e1) {
			}
		}
		// Ensure that there is something for validation to be performed 
		// against if loading failed for some reason
		bicCodes = new String[0];
	}


	/**
	 * Loads on the first call; a failed load leaves an empty array rather than null, so later
	 * calls don't retry.
	 */
	public static String[] getBICValues() {
		if (bicCodes == null) {
			init();
		}
		return bicCodes;
	}

	public Annotation getAnnotation() {
		return null;
	}

	/**
	 * Linear search over the loaded codes; returns -1 when the code is absent.
	 */
	public int getIndex(String bicCode) {
		for (int i = 0; i < getCount(); i++) {
			if (bicCode.equals(getValue(i))) {
				return i;
			}
		}
		return -1;
	}

	public int getCount() {
		return getBICValues().length;
	}

	public String getValue(int index) {
		return getBICValues()[index];
	}

	public String getName(int index) {
		return "";
	}

	public Annotation getAnnotation(int index) {
		return null;
	}

	public boolean validate(Object object, DataComponent component,
			ComplexDataObject context, ValidationManager manager)
			throws ValidationException {
		if (this.getCount() == 0) {
			return SimpleValidator.getInstance().validate(object, component,
					context, manager);
		}
		// An LT address has a terminal code at index 8, so 'ABCDEFGHXCCC' becomes the 11-character
		// 'ABCDEFGHCCC', and a 9-character 'ABCDEFGHX' becomes 'ABCDEFGH'.
		String str = removeLogicalTerminalCodeFromBic(Utils.formatObjectContent(component, object));
		if (validateString(str)) {
			return true;
		}
		manager.fireValidationEvent(new ValidationEvent(object, component,
				context,
				ValidationResultEnum.FAILED_RULE_ERROR,
				new EventMessage()
				.with("The value '")
				.with(str)
				.with("' is not a valid SWIFT BIC")));
		return false; 
	}

  /**
   * Null passes. For an 8-character code, any loaded code starting with it matches; for 11
   * characters the match must be exact. When the eighth character is '0', both sides are compared
   * with that position forced to '0', so 'ABCDEFG0' accepts a loaded 'ABCDEFG1XXX'. Any other
   * length fails.
   */
  boolean validateString(String bicCode) {
		/*
		 * BIC Codes of length 8 or length 11 are possibly valid,
		 * any other length is invalid
		 */
		if (bicCode != null) {
			if (bicCode.length() == 8) {
				for (int i = 0, count = getCount(); i < count; i++) {
					if (getValue(i).startsWith(bicCode)
				  	  || bicCode.charAt(7) == '0' && getTestAndTrainigBIC(getValue(i)).startsWith(getTestAndTrainigBIC(bicCode))) {
						return true;
				  }
			  }
			} else if (bicCode.length() == 11) {
				for (int i = 0, count = getCount(); i < count; i++) {
					if (getValue(i).equals(bicCode)
					  || bicCode.charAt(7) == '0' && getTestAndTrainigBIC(getValue(i)).equals(getTestAndTrainigBIC(bicCode))) {
						return true;
					}
				}
			} else {
				return false;
			}
		} else {
			return true;
		}
		return false;
  }

	/**
	 * Returns the code with index 7 replaced by '0'; the input needs at least 8 characters.
	 */
	public String getTestAndTrainigBIC(String bic) {
		StringBuffer buffer = new StringBuffer(bic);
		buffer.deleteCharAt(7);
		buffer.insert(7, '0');
		return buffer.toString();
  }

	/**
	 * Null input, or input of 8 or fewer characters, comes back unchanged.
	 */
	public String removeLogicalTerminalCodeFromBic(String bic) {
		if (bic == null || bic.length() <= 8) {
			return bic;
		}
		StringBuffer buffer = new StringBuffer(bic);
		buffer.deleteCharAt(8);
		return buffer.toString();
  }

	public String getName() {
		return "LT Address Validator";
	}

}
