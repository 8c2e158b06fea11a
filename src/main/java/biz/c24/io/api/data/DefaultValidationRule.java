package biz.c24.io.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of ValidationRule for use with an inline validation rule.
 * 
 */

public class DefaultValidationRule implements ValidationRule
    {
    private String name;
    private Annotation annotation;
    private ValidationSeverityEnum severity;
    private String errorCode;
    private String predicateCode;
    private List dependentPredicateCodes;
    
    public String getName()
        {
        return name;
        }
    
    public Annotation getAnnotation()
        {
        return annotation;
        }
    
    /**
     * An unset severity reads as ERROR.
     */
    public ValidationSeverityEnum getSeverity()
        {
        if ( severity == null )
            {
            return ValidationSeverityEnum.ERROR;
            }
        return severity;
        }
    
    public String getErrorCode()
        {
        return errorCode;
        }
    
    public void setName( String name )
        {
        this.name = name;
        }
    
    public void setAnnotation( Annotation annotation )
        {
        this.annotation = annotation;
        }
    
    public void setSeverity( ValidationSeverityEnum severity )
        {
        this.severity = severity;
        }
    
    public void setErrorCode( String errorCode )
        {
        this.errorCode = errorCode;
        }
    
    public String getPredicateCode()
        {
        return predicateCode;
        }
    
    public void setPredicateCode( String predicateCode )
        {
        this.predicateCode = predicateCode;
        }
    
    public int getDependentPredicateCodeCount()
        {
        if ( dependentPredicateCodes == null )
            {
            return 0;
            }
        return dependentPredicateCodes.size();
        }
    
    public String getDependentPredicateCode( int index )
        {
        if ( dependentPredicateCodes == null )
            {
            throw new IndexOutOfBoundsException();
            }
        return (String) dependentPredicateCodes.get( index );
        }
    
    /**
     * Null codes are ignored. The list is created on the first add.
     */
    public void addDependentPredicateCode( String code )
        {
        if ( code == null )
            {
            return;
            }
        if ( dependentPredicateCodes == null )
            {
            dependentPredicateCodes = new ArrayList();
            }
        dependentPredicateCodes.add( code );      
        }
    
    /**
     * Removes the first equal code. An emptied list is set back to null, which the count and index
     * methods treat as no codes.
     */
    public void removeDependentPredicateCode( String code )
        {
        if ( dependentPredicateCodes == null )
            {
            return;
            }
        dependentPredicateCodes.remove( code );
        if ( dependentPredicateCodes.size() == 0 )
            {
            dependentPredicateCodes = null;
            }
        }
    
    /**
     * Validate this rule by firing a simulated predicate event.
     */
    public boolean validate( Object object, DataComponent component, ComplexDataObject context, ValidationManager manager ) throws ValidationException
        {
        // We apply all validation rules to the root node.
        // Unless we've been provided with the parent context...
        if ( !manager.checkPredicates( this, getContextForPredicateChecking( object, context )))
            {
            return true;
            }

        // Both paths return true; the result of checkPredicates does not change the return value.
        return true;
        }
    
    @Override
    public String toString()
        {
        // Returns null while no name has been set.
        return getName();
        }
    
    /**
     * Get the context in which the predicate should be checked.
     * @param object The object to be vadated
     * @param context A context in which the object is to be validated 
     * @return The context in which the predicate should be checked
     */
    protected ComplexDataObject getContextForPredicateChecking( Object object, ComplexDataObject context )
        {
        // A supplied context is used as it is. Without one, a root ComplexDataObject being
        // validated becomes its own context. Otherwise the result is null.
        ComplexDataObject tempContext = context;
        // We apply all validation rules to the root node.
         // Unless we've been provided with the parent context...
        if ( tempContext == null )
            {
            if ( object instanceof ComplexDataObject && ((ComplexDataObject)object).isRoot())
                {
                tempContext = (ComplexDataObject) object;
                }
            }
        return tempContext;
        }
    }
