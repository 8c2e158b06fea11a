package biz.c24.io.api.data;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import org.apache.log4j.Level;

/**
 * A validation rule which determines a validator to use for an object's content.
 * 
 */
public class DomainConstraint extends DefaultValidationRule
{
  
  /**
   * <p>
   * A single instruction describing how to extract an identifier indicating the
   * type of validation required.
   * </p>
   */
  private XPathStatement selector;

  /**
   * <p>
   * A string identifier that can be used to determine whether it is valid to
   * use a particular simple data type to represent the value.
   * </p>
   */
  private String identifier;

  /**
   * Construct a new domain constraint.
   */
  public DomainConstraint()
  {
  }
  
  /**
   * Get the XPath selector.
   * 
   * @return the XPath selector.
   */
  public XPathStatement getSelector()
  {
    return selector;
  }
  
  /**
   * Set the XPath selector.
   * 
   * @param selector the XPath selector to be set.
   */
  public void setSelector(XPathStatement selector)
  {
    this.selector = selector;
  }
  
  /**
   * Get the identifier.
   * 
   * @return the identifier.
   */
  public String getIdentifier()
  {
    return identifier;
  }
  
  /**
   * Set the identifier.
   * 
   * @param identifier the identifier to be set.
   */
  public void setIdentifier(String identifier)
  {
    this.identifier = identifier;
  }
  
  /**
   * Picks a validator by identifier and hands it the object. The identifier comes from the
   * selector XPath, evaluated on the nearest complex object, or else from the fixed identifier.
   * Returns true whenever the rule does not apply: the predicates fail or the content formats to
   * null.
   */
  public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException
  {
    if (manager.getLog().isEnabledFor(Level.DEBUG))
    {
      manager.getLog().debug(getName() + ": Evaluating domain constraint");
    }
    if (manager.checkPredicates(this, getContextForPredicateChecking(object, context)))
    {
      String content = Utils.formatObjectContent(component, object);
      if (content != null)
      {
        // The XPath runs against the object itself when it is complex, otherwise against its
        // parent context.
        ComplexDataObject cdo = object instanceof ComplexDataObject ? (ComplexDataObject)object : context;
        if (cdo == null)
        {
          if (manager.getLog().isEnabledFor(Level.WARN))
          {
            manager.getLog().warn(new LogEntry(getName() + ": No context found - deferring validation to biz.c24.io.api.data.SimpleValidator", context));
          }
          // With nothing to evaluate the selector on, only the generic simple-type checks are
          // applied.
          return SimpleValidator.getInstance().validate(object, component, context, manager);
        }
        try
        {
          String identifer = null;
          if (selector != null)
          {
            // The selector result takes priority; an empty result falls back to the fixed
            // identifier below.
            identifer = manager.getCachedXPath(selector).getString(cdo);
          }
          if (Utils.empty(identifer))
          {
            identifer = identifier;
          }
          if (Utils.empty(identifer))
          {
            if (manager.getLog().isEnabledFor(Level.WARN))
            {
              manager.getLog().info(new LogEntry(getName() + ": No identifier found for domain constraint XPath selector '" + selector + "'", context));
            }
            // Both manager flags default to true, so a missing identifier or validator passes
            // unless configured otherwise.
            if (DomainConstraintManager.getInstance().passWithNoIdentifier)
            {
              return true;
            }
            manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage().with(getName()).with(": No identifier found for domain constraint XPath selector '").with(selector.getXPath()).with("'")));
            return false;
          }
          Validator v = DomainConstraintManager.getInstance().validator(identifer);
          if (v == null)
          {
            if (manager.getLog().isEnabledFor(Level.WARN))
            {
              manager.getLog().info(new LogEntry(getName() + ": No validator registered for identifier '" + identifer + "'" + (Utils.equals(identifer, identifier) ? "" : " returned from domain constraint XPath selector '" + selector + "'"), context));
            }
            if (DomainConstraintManager.getInstance().passWithNoValidator)
            {
              return true;
            }
            EventMessage eventMessage = new EventMessage();
            eventMessage.with(getName()).with(": No validator registered for identifier '").with(identifer).with("'");
            // The two identifiers differ only when the value came from the selector, so only then
            // is the selector named in the message.
            if (!Utils.equals(identifer, identifier))
            {
              eventMessage.with(" returned from domain constraint XPath selector '").with(selector).with("'");
            }
            manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, eventMessage));
            return false;
          }
          // Once a validator is found, its result alone decides the outcome.
          return v.validate(object, component, context, manager);
        }
        catch (IOXPathException e)
        {
          // An invalid selector fails the rule with FAILED_INVALID_XPATH instead of falling back
          // to the fixed identifier.
          manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_INVALID_XPATH, new EventMessage().with(getName()).with(": Domain constraint XPath selector '").with(selector.getXPath()).with("' is invalid: ").with(e.getMessage())));
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Get the string for this domain constraint.
   * 
   * @return the string for this domain constraint.
   */
  public String toString()
  {
    return getName();
  }
  
}
