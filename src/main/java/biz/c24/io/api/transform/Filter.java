package biz.c24.io.api.transform;

import biz.c24.io.api.data.ValidationException;

/**
 * A filter that returns a truth value (Boolean). 
 */
public abstract class Filter extends Map {

  /**
   * The filter function. Subclasses should implements this function to
   * control which path in the transform is followed.
   * 
   * @param value the data value retrieved from <code>from</code>.
   * @param args the target values, in the order they're defined in
   * <code>to</code>. This is not present if <code>to</code> is empty.
   * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
   * @throws ValidationException if the filter fails. This allows implementations to
   * throw an exception reporting the nature or details of the failure.
   */
  public abstract Object filter(Object value, Object[] args) throws ValidationException;

}
