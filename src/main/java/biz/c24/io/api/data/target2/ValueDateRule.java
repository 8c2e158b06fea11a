/*
 * Passes only when the value date at a fixed XPath inside the validated message falls on the
 * current day, comparing year, month and day of month and firing the same error for a missing date
 * or any mismatch.
 */
package biz.c24.io.api.data.target2;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.saxon.SaxonXPath;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ValueDateRule extends DefaultValidationRule
{
	@Override
	public boolean validate(Object objectToValidate, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException
	{
		try
		{
			SaxonXPath path = new SaxonXPath("/Block4/Field32aDatesAndAmounts/A/DateYYMMDD");
			// The path is evaluated from the object being validated, which must be a
			// ComplexDataObject; a null result is reported as a rule failure.
			Date valueDate = (Date) path.getObject((ComplexDataObject) objectToValidate);
			if (valueDate == null)
			{
				manager.fireValidationEvent(new ValidationEvent(objectToValidate, component, context,
				        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("Value Date must be today's date")));
				return false;
			}

            Calendar c = Calendar.getInstance();

            c.setTime(valueDate);
            // Both years have 1900 subtracted, so the offset cancels and only equality matters; a
            // value date of today at any time of day passes.
            int valueDateYear = c.get(Calendar.YEAR)-1900;
            int valueDateMonth = c.get(Calendar.MONTH);
            int valueDateDay = c.get(Calendar.DATE);
            
            // A fresh Calendar holds the current moment; both calendars use the default time zone,
            // so the day boundary follows the JVM setting.
            c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR)-1900;
            int currentMonth = c.get(Calendar.MONTH);
            int currentDay = c.get(Calendar.DATE);
            
            if (valueDateYear != currentYear)
            {
				manager.fireValidationEvent(new ValidationEvent(objectToValidate, component, context,
				        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("Value Date must be today's date")));
				return false;
            }
            if (valueDateMonth != currentMonth)
            {
				manager.fireValidationEvent(new ValidationEvent(objectToValidate, component, context,
				        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("Value Date must be today's date")));
				return false;
            }

            if (valueDateDay!=currentDay){
				manager.fireValidationEvent(new ValidationEvent(objectToValidate, component, context,
				        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("Value Date must be today's date")));
				return false;
            }
            return true;

		}
		catch (IOXPathException e)
        {
            // An XPath failure is logged through the context's logger and then falls through to
            // return true, so the rule passes when the path cannot be evaluated; context must be
            // non-null here.
            Logger log = context.getLog();

            if(log.isEnabledFor(Level.ERROR))
            {
                log.error("Error:"+e.getMessage());
            }
		}
		return true;
	}
}
