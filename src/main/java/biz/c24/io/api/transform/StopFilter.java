package biz.c24.io.api.transform;

import biz.c24.io.api.data.ValidationException;

/**
 * A filter that returns a truth value (Boolean) or an error message,
 * if an error occurs. 
 */
public abstract class StopFilter extends Map {

  /**
   * Any error message that the {@link #stop(Object, Object[])} function has raised. 
   **/

  protected Object errorMessage;

  /**
   * Returns whether the {@link #stop(Object, Object[])} function has
   * raised an error message.
   **/

  public boolean hasErrorMessage() {
    // A null message counts as no error, so setError with a null message clears an earlier error.
    return (errorMessage != null);
  }

  /**
   * Returns any error message that the {@link #stop(Object, Object[])} function has
   * raised.
   **/

  public Object getError(){
    return errorMessage;
  }

  /**
   * Stores the given error message and uses the name parameter to
   * log some information about its origination.
   * 
   */

  public void setError(String name, Object message){
    // Only setError in this class writes the message, so it persists between stop calls until
    // replaced.
    errorMessage=message;
    // Logged on every call, even when message is null.
    getLog().error(name+" returns the following error message: "+message);
  }


  /**
   * The filter function. Subclasses should implement this to return
   * Boolean.TRUE,Boolean.FALSE or an error message.
   **/

  public abstract Object stop(final Object value, final Object []args) throws ValidationException;
}
