/*
 * Runs a configured Transform on the validated object and fails when its Boolean output equals the
 * trigger flag. The setters fill in the transform, error message and trigger before validate runs.
 * validate then checks the manager's predicates, runs the transform and reports each failure to
 * the ValidationManager as a ValidationEvent.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.transform.Transform;

import org.apache.log4j.Level;

public class TransformValidationRule extends DefaultValidationRule {
	
	public String error;
	public boolean result;
	public Transform transform;
	/**
	 * Output value that fails the rule: with the default false, a transform returning false fails
	 * and one returning true passes.
	 */
	public boolean trigger;
	
	public TransformValidationRule(){
		result = false;
		trigger = false;
	}
	
	/**
	 * Leaves trigger as it is; after clear, a validate call that reaches the transform step
	 * reports a missing transform.
	 */
	public void clear ()
	{
		error = null;
		result = false;
		transform = null;
	}
	
	public void setErrorMessage (String aErrorMessage)
	{
		error = aErrorMessage;
	}
	
	public void setTransform (Transform aTransform){
		this.transform = aTransform;
	}
	
	public void setTrigger(boolean trigger){
		this.trigger = trigger;
	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.DefaultValidationRule#validate(java.lang.Object, biz.c24.io.api.data.DataComponent, biz.c24.io.api.data.ComplexDataObject, biz.c24.io.api.data.ValidationManager)
	 */
	public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException {
		if (manager.getLog().isEnabledFor(Level.DEBUG))
			manager.getLog().debug(getName() + ": Evaluating Transform rule");
		
		// When the predicates do not hold for this object, the rule does not apply and counts as
		// passed.
		if(!manager.checkPredicates(this,this.getContextForPredicateChecking(object, context)))
			return true;				
		
		// The default is stored in the field, so it stays for later calls until setErrorMessage
		// replaces it.
		if(error==null)
			error = "The transform validation rule "+this.getName()+" returned false. (Default message)";
		
		try { 
			// cdo only names the object in the debug log; a non-complex object borrows its
			// context, and with neither the check goes to SimpleValidator.
			ComplexDataObject cdo = object instanceof ComplexDataObject ? (ComplexDataObject)object : context;

		    if (cdo == null) {
				if (manager.getLog().isEnabledFor(Level.WARN))
					manager.getLog().warn(new LogEntry(getName()+": No context found - deferring validation to biz.c24.io.api.data.SimpleValidator", context));

				return SimpleValidator.getInstance().validate(object, component, context, manager);
			}

			if(transform==null){
				if (manager.getLog().isEnabledFor(Level.WARN))
					manager.getLog().warn(new LogEntry(getName()+": No transformation defined." ));
				manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_MISSING_TRANSFORM, new EventMessage().with(ValidationResultEnum.FAILED_MISSING_TRANSFORM)));
				return false;
			}
			// The object goes in as the single input at [0][0], and only output [0][0] is read.
			Object[][] result = transform.transform(new Object[][] {{object}});
			// Any non-Boolean output, including null, fails the rule as an invalid transform.
			if (!(result[0][0] instanceof Boolean)) {
				manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_INVALID_TRANSFORM));
				return false;
			}
			boolean value = (Boolean)result[0][0];
			
			// If the transformation evaluated the trigger, the rule failed. 
			if (value != this.trigger)
				return true;
			
		    if (manager.getLog().isEnabledFor(Level.DEBUG))
				manager.getLog().debug(getName()+": Transform rule fired on object '"+cdo.getName()+"'");

			// The event carries the error text set on the rule, or the default built above.
			manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage().with(this.error)));
			return false;
		} catch (ValidationException ve) {
			// In exception mode the events this rule fires itself (a missing transform, the rule's
			// own error) are thrown here too; they pass on as they are, and only a failing
			// transform is reported as an invalid transformation.
			if (ve.getObject() == object && ve.getComponent() == component
					&& (ve.getValidationResult() == ValidationResultEnum.FAILED_MISSING_TRANSFORM || ve.getValidationResult() == ValidationResultEnum.FAILED_RULE_ERROR))
				throw ve;
			manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_INVALID_TRANSFORM));
			return false;
		}
		
	}
}
