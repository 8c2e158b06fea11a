package biz.c24.io.api.data.sepa;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ISO3166CountryValidator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationSeverityEnum;

import java.math.BigInteger;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IdentifierOfCreditorValidator extends DefaultValidationRule
{
	private static final Logger LOG = Utils.DEFAULT_LOG;	
	/**
	 * Letters map to two-digit values A=10 through Z=35 for the modulo 97 check; the two arrays
	 * must stay the same length and in order.
	 */
	private static final char[] letters = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
	private static final String[] numbers = {"10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31","32","33","34","35"};
	private static final Hashtable table = new Hashtable();
	private static final ISO3166CountryValidator COUNTRY_VALIDATOR;
	static
	{
		for(int i=0; i<letters.length; i++) table.put(new Character(letters[i]), numbers[i]);
		COUNTRY_VALIDATOR = new ISO3166CountryValidator();
	}
	
	public IdentifierOfCreditorValidator()
	{
		setName("Identifier of Creditor Validator");
		setSeverity(ValidationSeverityEnum.ERROR);
	}
	
	/**
	 * Uses "AT02: " as the rule prefix on every event message.
	 */
	public boolean validate(final Object object, final DataComponent component, final ComplexDataObject context,	final ValidationManager manager) throws ValidationException
	{
		return validate(object, component, context, "AT02: ", manager);
	}

	public boolean validate(final Object object, final DataComponent component, final ComplexDataObject context, final String rule, final ValidationManager manager) throws ValidationException
	{
		// When the manager's predicates do not apply to this value, the rule is skipped and the
		// value counts as valid.
		if(!manager.checkPredicates(this, getContextForPredicateChecking(object, context)))
			return true;
		if(object instanceof String)
		{
			String value = (String)object;
			//ensure that the value is a country code, two check digits, a 3 character business code and up to 28 alphanumerics
			if(!Utils.matches(value, "[A-Za-z]{2}[0-9]{2}[A-Za-z0-9]{3}[A-Za-z0-9]{1,28}"))
			{
				manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage().with(rule).with("The value must match pattern 2!a2!n3!a28a, i.e. country code followed by two check digits, followed by 3 charcter Creditor Business Code and up to a maximum of 28 alphabetic characters")));
				return false;
			}
			String countryCode = value.substring(0,2);
			// A failed lookup is retried in upper case, the case of the code list, so a lower-case
			// country code is found too.
			if(!COUNTRY_VALIDATOR.validateString(countryCode) && !COUNTRY_VALIDATOR.validateString(countryCode.toUpperCase()))
			{
				// An empty code list means no list was loaded; the code is then accepted and the
				// checksum is never run.
				if (COUNTRY_VALIDATOR.getCount() > 0)
				{
					manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage().with(rule).with("The first two characters of the value do not constitute a valid country code")));
					return false;
				}
				else
				{
					if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN))
					{
						LOG.warn("No System property set for country code filename, use -Dbiz.c24.io.api.data.ISO3166CountryCodeFileName=<filename>");
					}
				}
			}
			else
			{				
				String controlDigit = value.substring(2, 4);
				// Skips the country code, check digits and the three-character business code,
				// which takes no part in the checksum.
				String str = value.substring(7).replaceAll("[^\\p{Alnum}]", "");
				// Country code and "00" go last so the check digits can be derived, e.g. business
				// part "X" with "DE" gives "33" + "1314" + "00" = "33131400".
				str = str +value.substring(0,2) + "00";
				//procedure to generate integer to use for modulo 97 check
				//create char array with characters of CrBizCd and the Country Code
				//remove any character that is not a digit or letter
				char[] arrayStr = str.toCharArray();
				StringBuffer strBuffer = new StringBuffer();
				for (int i = 0 ; i < arrayStr.length ; i++)
				{
					if(Character.isDigit(arrayStr[i]))
						strBuffer.append(arrayStr[i]);
					else if(Character.isLetter(arrayStr[i]))
						strBuffer.append(table.get(new Character(Character.toUpperCase(arrayStr[i]))));
				}
				//Create a BigInteger with the final value, remainder when divided by 97 then subtracted from 98 must equal the control digit
				BigInteger d1 = new BigInteger(strBuffer.toString());
				BigInteger d2 = new BigInteger("97");
				// The remainder is at most 96, so the double holds it exactly and the equality
				// test below is exact.
				double remainder = (d1.remainder(d2)).doubleValue();
				// Expected check digits run from 2 to 98; a remainder of 0 gives 98, which two
				// digits can still hold.
				double result = 98 - remainder;
				// The pattern ensures these two characters are digits, so parsing cannot fail.
				double controlNumD = Double.parseDouble(controlDigit);
				if(result == controlNumD)
					return true;
				else
				{
					manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage().with(rule).with("The numeric value derived from the supplied Identifier of Creditor fails modulo 97 checksum test")));
					return false;
				}
			}				
		}
		else
		{
			manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage().with(rule).with("The supplied value must be a String")));
			return false;
		}
		// no country code list is available, so the value is accepted
		return true;
	}
}
