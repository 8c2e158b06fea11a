package biz.c24.io.api.data;

import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>
 * This manager class can be used to set up simple data type content validation
 * using the {@link biz.c24.io.api.data.DomainConstraint} validation rule.
 * </p>
 * 
 */
public final class DomainConstraintManager extends Observable
{
  
  /**
   * <p>
   * A singleton instance.
   * </p>
   */
  private static final DomainConstraintManager INSTANCE = new DomainConstraintManager();
  
  /**
   * <p>
   * The simple data type coupled validators.
   * </p>
   */
  private Map map;
  
  /**
   * <p>
   * Whether or not to let the rule pass (with an information message) if no
   * supported identifier is found.
   * </p>
   */
  public boolean passWithNoIdentifier = true;
  
  /**
   * <p>
   * Whether or not to let the rule pass (with an information message) if no
   * matching validator is found.
   * </p>
   */
  public boolean passWithNoValidator = true;
  
  /**
   * Prevent external instantiation.
   */
  private DomainConstraintManager()
  {
  }
  
  /**
   * <p>
   * Get the singleton instance.
   * </p>
   * 
   * @return A {@link DomainConstraintManager}.
   */
  public static DomainConstraintManager getInstance()
  {
    // One instance is created when the class loads; its registrations and flags are shared by
    // every DomainConstraint.
    return INSTANCE;
  }
  
  /**
   * <p>
   * Register a validator with an identifier. The validator will be used for
   * validation when an instance of that identifier is returned by a domain
   * constraint.
   * </p>
   * 
   * @param identifier
   *          The identifier for this validator. Must not be <code>null</code>.
   * @param validator
   *          The {@link biz.c24.io.api.data.Validator} to use for this
   *          identifier. Must not be <code>null</code>.
   * @throws NullPointerException
   *           if either of the parameters are <code>null</code>.
   */
  public void register(String identifier, Validator validator)
  {
    // Nulls are rejected before anything is stored, so the map never holds a null key or value.
    if (identifier == null || validator == null)
    {
      throw new NullPointerException();
    }
    if (map == null)
    {
      // A TreeMap keeps identifiers in ascending String order, which fixes the positions used by
      // getValidator(int) and getIdentifier(int). For example, with "b" then "a" registered, index
      // 0 is "a".
      map = new TreeMap();
    }
    // Registering an identifier again replaces its earlier validator.
    map.put(identifier, validator);
    // Observers are notified after every register, unregister and clear, even when nothing was
    // removed.
    setChanged();
    notifyObservers();
  }
  
  /**
   * <p>
   * Unregister an identifier for a simple data type from the
   * {@link DomainConstraintManager}, removing it from any further validation.
   * Does nothing if there is no registered identifier with the specified
   * identifier.
   * </p>
   * 
   * @param identifier
   *          The identifier to remove. Must not be <code>null</code>
   * @throws NullPointerException
   *           if the identifier parameter are <code>null</code>.
   */
  public void unregister(String identifier)
  {
    if (identifier == null)
    {
      throw new NullPointerException();
    }
    if (map != null)
    {
      map.remove(identifier);
      if (map.isEmpty())
      {
        // The map is dropped once empty, so a null map is the only empty state isEmpty has to
        // check.
        map = null;
      }
    }
    setChanged();
    notifyObservers();
  }
  
  /**
   * <p>
   * Remove all validators.
   * </p>
   */
  public void clear()
  {
    map = null;
    setChanged();
    notifyObservers();
  }
  
  /**
   * <p>
   * Reveal whether a validator with the specified identifier is registered.
   * </p>
   * 
   * @param identifier
   *          The validator identifier to check.
   * @return <code>true</code> if a validator is registered with the specified
   *         identifier, <code>false</code> otherwise.
   */
  public boolean isRegistered(String identifier)
  {
    if (isEmpty())
    {
      return false;
    }
    // A null identifier reaches TreeMap.containsKey, which throws NullPointerException under
    // natural ordering.
    return map.containsKey(identifier);
  }
  
  /**
   * <p>
   * Reveal whether validators are registered.
   * </p>
   * 
   * @return <code>true</code> if no validators are registered,
   *         <code>false</code> otherwise.
   */
  public boolean isEmpty()
  {
    return map == null;
  }
  
  /**
   * <p>
   * Get the validator with the specified identifier.
   * </p>
   * 
   * @param identifier
   *          The validator identifier for which a validator is requested.
   * @return The {@link biz.c24.io.api.data.Validator} registered with the
   *         specified identifier, or <code>null</code> if no validator was
   *         registered with the specified identifier.
   */
  public Validator validator(String identifier)
  {
    if (isEmpty())
    {
      return null;
    }
    return (Validator)map.get(identifier);
  }
  
  /**
   * <p>
   * Get the number of registered identifiers.
   * </p>
   * 
   * @return A <code>int</code> indicating the total number of identified
   *         validators registered.
   */
  public int getValidatorCount()
  {
    if (map == null)
    {
      return 0;
    }
    return map.size();
  }
  
  /**
   * <p>
   * Get the identified validator with the specified index.
   * </p>
   * 
   * @param index
   *          The position of the validator to get (0-based index).
   * @return The {@link biz.c24.io.api.data.Validator} at the specified
   *         position in the internal set of identified validators.
   * @throws IndexOutOfBoundsException
   *           if <code>index &lt; 0 || index &gt;= size()</code>.
   */
  public Validator getValidator(int index)
  {
    // Walks the entries in identifier order, so each lookup costs up to the number of registered
    // validators. With nothing registered, null is returned rather than an exception; a negative
    // index runs past every entry and throws.
    if (map != null)
    {
      int row = 0;
      Set entrySet = map.entrySet();
      for (Iterator it = entrySet.iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry) it.next();
        if (row == index)
        {
          return (Validator)entry.getValue();
        }
        row++;
      }
      throw new IndexOutOfBoundsException("Index " + index + " is invalid");
    }
    return null;
  }
  
  /**
   * <p>
   * Get the identifier with the specified index.
   * </p>
   * 
   * @param index
   *          The position of the identifier to get (0-based index).
   * @return The identifier at the specified position in the internal set of
   *         identifiers.
   * @throws IndexOutOfBoundsException
   *           if <code>index &lt; 0 || index &gt;= size()</code>.
   */
  public String getIdentifier(int index)
  {
    // Uses the same order as getValidator(int), so getIdentifier(i) names the validator returned
    // by getValidator(i).
    if (map != null)
    {
      int row = 0;
      Set entrySet = map.entrySet();
      for (Iterator it = entrySet.iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry)it.next();
        if (row == index)
        {
          return (String)entry.getKey();
        }
        row++;
      }
      throw new IndexOutOfBoundsException("Index " + index + " is invalid");
    }
    return null;
  }
  
}
