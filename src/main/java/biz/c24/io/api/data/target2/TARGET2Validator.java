/*
 * Validates a BIC against a TARGET2 directory read from a fixed-width text file named by a system
 * property. init reads the file line by line, parseLine turns each matching line into a
 * Target2Directory, and the results go into one static list shared by every instance. The
 * Enumeration methods expose that list by index, and getCount reloads it whenever it is empty.
 * validate looks the BIC up after dropping its ninth character, then rejects entries that are
 * outside their dates, fail the participation pattern or are marked deleted; with nothing loaded
 * it falls back to SimpleValidator.
 */
package biz.c24.io.api.data.target2;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.SimpleValidator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TARGET2Validator extends DefaultValidationRule implements Enumeration
{
	private static final Logger LOG = Utils.DEFAULT_LOG;
	/**
	 * Fixed-width record of twelve groups totalling 231 characters; parseLine reads groups 1 and 8
	 * to 11 and ignores the rest, and because it uses find() the record may sit inside a longer
	 * line.
	 */
	private final static String PATTERN = "(\\w{11})(\\w{11})(\\w{11})(.{105})(.{35})(.{15})(Y|N)(A|M|D|U)(\\d{8})(\\d{8})(0[1-9])(\\s{23})";
	private final static String PARTICIPIATION_TYPE_PATTERN = "0[1|5|6|7|8]";
    private static final String TYPE_OF_CHANGE_DELETED = "D";
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static Pattern pattern = Pattern.compile(PATTERN);
	/**
	 * Raw list of Target2Directory entries filled by init and shared by every instance; getEntries
	 * returns this same list.
	 */
	private static ArrayList entries = new ArrayList();

	/**
	 * Appends to entries rather than replacing them, and getCount calls it only while the list is
	 * empty. When the property is unset a warning is logged, opening the file then fails, and the
	 * outer catch logs it, leaving the list empty.
	 */
	public static synchronized void init()
	{
		String target2File = null;
		DataInputStream in = null;
		try
		{
			target2File = Utils.stringSystemProperty("biz.c24.io.api.data.target2.DirectoryFileName", null);
			if (target2File == null) {
				if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN)) {
					LOG.warn("No System property set for TARGET2 directory filename, use -Dbiz.c24.io.api.data.target2.DirectoryFileName=<filename>");
				}
			}
			// Open the file
			FileInputStream fstream = new FileInputStream(target2File);

			// Get the object of DataInputStream
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;

			// Read File Line By Line
			while ((strLine = br.readLine()) != null)
			{
				// An unparseable line is logged and skipped; loading continues with the next line.
				try
				{
					entries.add(parseLine(strLine));
				}
				catch (RuntimeException e)
				{
					// A runtime failure ends the read loop; the outer catch logs the file as
					// unreadable, and entries parsed before it stay in the list.
					throw e;
				}
				catch (Exception e)
				{
					if (LOG.isEnabledFor(Level.ERROR)) {
						LOG.error("TARGET2 directory file " + target2File + " has a line that can not be read: " + strLine);
					}
				}
			}
		}
		catch (Exception e)
		{// Catch exception if any
            if (LOG.isEnabledFor(Level.ERROR)) {
            	LOG.error("TARGET2 directory file " +target2File+" can not be read");
            }
		}
		finally{
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// Nothing we can do to recover here
			}
		}

	}

	/**
	 * Throws for a line that does not match the pattern, and a ParseException from either date
	 * also propagates; init logs both and moves on to the next line.
	 */
	public static Target2Directory parseLine(String line) throws Exception
	{
		Matcher matcher = pattern.matcher(line);
		if (matcher.find())
		{
			Target2Directory entry = new Target2Directory();
			entry.setBIC(matcher.group(1).trim());
			entry.setTypeOfChange(matcher.group(8).trim());
			entry.setValidFrom(dateFormat.parse(matcher.group(9).trim()));
			entry.setValidTill(dateFormat.parse(matcher.group(10).trim()));
			entry.setParticipationType(matcher.group(11).trim());
			return entry;
		}
		else
			throw new Exception("Error: Cannot parse line: " + line);
	}

	@Override
	public Annotation getAnnotation()
	{
		return null;
	}

	/**
	 * Linear search returning the first entry whose BIC equals s, or -1; s must not be null.
	 */
	public int getIndex(String s)
	{
		for (int i = 0; i < getCount(); i++)
		{
			if (s.equals(this.getValue(i)))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Under the class lock an empty list triggers init on every call, so an unreadable file is
	 * retried and logged again each time the count is asked for.
	 */
	public int getCount()
	{
		synchronized (TARGET2Validator.class)
		{
			if(entries.size() == 0){
				init();
			}
			return entries.size();
		}
	}

	public String getValue(int i)
	{
		if (entries == null)
		{
			init();
		}

		return ((Target2Directory) entries.get(i)).getBIC();
	}

	public Target2Directory get(int i)
	{
		if (entries == null)
		{
			init();
		}

		return (Target2Directory) entries.get(i);
	}

	public String getName(int i)
	{
		return null;
	}

	public Annotation getAnnotation(int i)
	{
		return null;
	}

	@Override
	public boolean validate(Object objectToValidate, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException
	{
/* We must make sure that allow to work if reading the directory file fails */
		if(getCount()==0){
			// With no directory loaded the value gets only the checks SimpleValidator applies, so
			// a missing file does not make every BIC fail.
			return SimpleValidator.getInstance().validate(objectToValidate, component, context, manager);
		}
		String s = Utils.formatObjectContent(component, objectToValidate);
		// Drops the ninth character, if present, before lookup; for an 11-character BIC the
		// result has ten.
		s = removeLogicalTerminalCodeFromBic(s);
		if (!validateString(s))
		{
			manager.fireValidationEvent(new ValidationEvent(objectToValidate,
			        component, context, ValidationResultEnum.FAILED_RULE_ERROR,
			        new EventMessage(
			                "BIC code not found in the TARGET2 Directory")));
			return false;

		}
		Target2Directory objInDirectory = get(getIndex(s));
		if (!validateDates(objInDirectory.getValidFrom(), objInDirectory.getValidTill()))
		{
			manager.fireValidationEvent(new ValidationEvent(objectToValidate,
			        component, context, ValidationResultEnum.FAILED_RULE_ERROR,
			        new EventMessage(
			                "BIC code not date valid in the TARGET2 Directory")));
			return false;

		}
		if (!validateParticipiationType(objInDirectory.getParticipationType()))
		{
			manager.fireValidationEvent(new ValidationEvent(objectToValidate,
			        component, context, ValidationResultEnum.FAILED_RULE_ERROR,
			        new EventMessage(
			                        "BIC code does not have a status of \"01\", \"05\", \"06\", \"07\", or \"08\"")));
			return false;

		}

        // Checked last, so a deleted record that also fails its dates or participation type is
        // reported with the earlier message instead.
        if (TYPE_OF_CHANGE_DELETED.equals(objInDirectory.getTypeOfChange()))
        {
            manager.fireValidationEvent(
                    new ValidationEvent(
                            objectToValidate, 
                            component,
                            context,
                            ValidationResultEnum.FAILED_RULE_ERROR,
                            new EventMessage("BIC code record has a status of Deleted")));
            return false;
        }

		return true;
	}

	private boolean validateParticipiationType(String participationType)
	{
		// matches() needs the whole value to fit the two-character pattern, so '05' passes while
		// '02' or '005' fails.
		return participationType.matches(PARTICIPIATION_TYPE_PATTERN);
	}

	private boolean validateDates(Date validFrom, Date validTill)
	{
		Date toDay = new Date();
		// Both bounds are exclusive against the current instant; with dates parsed as midnight, a
		// record passes from just after the start of validFrom until the end of the day before
		// validTill.
		return toDay.after(validFrom) && toDay.before(validTill);
	}

	private boolean validateString(String s)
	{
		for (int i = 0; i < getCount(); i++)
		{
			if (s.equals(this.getValue(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Anything longer than eight characters loses the character at index 8: 'ABCDEFGHXYZ' becomes
	 * 'ABCDEFGHYZ', while an eight-character code comes back unchanged.
	 */
	public String removeLogicalTerminalCodeFromBic(String bic)
	{
		StringBuffer buffer = new StringBuffer(bic);
		if (buffer.length() > 8) {
			buffer.deleteCharAt(8);
		}
		return buffer.toString();
	}

	@Override
	public String getName() {
		return "Target2 Parser";
	}
	
	public ArrayList getEntries(){
		return entries;
	}
}
