package biz.c24.io.api.data;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.ValidationResultEnum;

import java.util.List;

import org.apache.log4j.Level;

/**
 * A generic class to check that values are valid by evaluating an XPath query 
 * to obtain a value to be checked.
 * 
 * To use, simply create an instance of this class, setting an XPath as a 
 * Predicate and a Validator to check that value
 */
public class ContextualValidationRule extends DefaultValidationRule
{
	private XPathStatement query;
	private Validator validator;
	
	public ContextualValidationRule(XPathStatement query, Validator validator)
	{
		if(query == null || validator == null)
			throw new NullPointerException();
		
		this.query = query;
		this.validator = validator;
	}
	
	/**
	 * Checks the predicates, then does the following: given a Predicate e.g. 
	 * /dataobject/member and a Validator i.e. simpleType check that the 
	 * members of /dataobject all pass the Validation
	 * If the query or the validator is not set, the SimpleValidator is called 
	 * to do the validation.
	 */
	public boolean validate(Object data, DataComponent component, ComplexDataObject parent, ValidationManager manager) throws ValidationException
	{
		// The level check skips building the message string when debug logging is off.
		if(manager.getLog().isEnabledFor(Level.DEBUG))
		{
			manager.getLog().debug(getName() + ": Evaluating contextual validator");
		}
		
		// When the predicates do not apply to this context the rule counts as passed and the XPath
		// is never evaluated.
		if(!manager.checkPredicates(this, getContextForPredicateChecking(data, parent)))
			return true;
		
		try
		{
			// The constructor rejects nulls, but setQuery and setValidator can clear either field
			// later, so each missing part falls back to SimpleValidator instead of failing.
			if(query == null)
			{
				if(manager.getLog().isEnabledFor(Level.WARN))
				{
					manager.getLog().warn(new LogEntry(getName() + ": XPath query not set - deferring validation to biz.c24.io.api.data.SimpleValidator", parent));
				}
				return SimpleValidator.getInstance().validate(data, component, parent, manager);
			}
			
			if(validator == null)
			{
				if(manager.getLog().isEnabledFor(Level.WARN))
				{
					manager.getLog().warn(new LogEntry(getName() + ": Validator not set - deferring validation to biz.c24.io.api.data.SimpleValidator", parent));
				}
				return SimpleValidator.getInstance().validate(data, component, parent, manager);
			}
			
			boolean result = true;
			
			// The data is cast to ComplexDataObject. A ClassCastException here, or any failure in
			// the XPath, is caught below. A query matching nothing leaves result true.
			List l = manager.getCachedXPath(query).getList((ComplexDataObject)data);
			int size = l.size();
			for(int i = 0; i < size; i++)
			{
				IOContext ioc = (IOContext)l.get(i);
				// The non-short-circuit &= runs the validator on every match even after a failure,
				// so each bad member raises its own events.
				result &= validator.validate(ioc.getInstance(), ioc.getComponent(), ioc.getParent(), manager);
			}
			return result;
		}
		catch (ValidationException ve)
		{
			throw ve;
		}
		catch (Exception e1)
		{
			// Any other exception becomes a FAILED validation event and a false result rather than
			// propagating to the caller.
			manager.fireValidationEvent(new ValidationEvent(data, component, parent, ValidationResultEnum.FAILED, e1));
			return false;
		}
	}
	
	/**
	 * @return Returns the query.
	 */
	public XPathStatement getQuery()
	{
		return query;
	}

	/**
	 * @param query The query to set.
	 */
	public void setQuery(XPathStatement query)
	{
		this.query = query;
	}
	
	/**
	 * @return Returns the validator.
	 */
	public Validator getValidator()
	{
		return validator;
	}
	/**
	 * @param validator The validator to set.
	 */
	public void setValidator(Validator validator)
	{
		this.validator = validator;
	}
	
	public String toString()
	{
		return ((query == null) ? "[no query]" : query.toString()) + ":" + ((validator == null) ? "[no validator]" : validator.toString());
	}

}
