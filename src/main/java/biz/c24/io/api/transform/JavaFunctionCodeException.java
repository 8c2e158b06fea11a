package biz.c24.io.api.transform;

/**
 * An exception indicating that a Java function was not laid out as
 * expected.
 **/

public class JavaFunctionCodeException extends RuntimeException{
  /**
   * No argument constructor.
   **/
  public JavaFunctionCodeException(){
    super();
  }
  
  /**
   * Constructor taking a message.
   *
   * @param msg the message.
   **/

  public JavaFunctionCodeException(String msg){
    super(msg);
  }

  /**
   * Constructor taking a message and a throwable.
   *
   * @param msg the message.
   * @param t the throwable.
   **/

  public JavaFunctionCodeException(String msg, Throwable t){
    // Keeps t as the cause, so its stack trace is printed after this exception's own.
    super(msg,t);
  }

  /**
   * Constructor taking a throwable.
   *
   * @param t the throwable.
   **/

  public JavaFunctionCodeException(Throwable t){
    // RuntimeException takes t.toString() as the message when t is not null.
    super(t);
  }
}
