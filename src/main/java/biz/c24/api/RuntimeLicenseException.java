package biz.c24.api;

/**
 * <p>Functionally identical to <code>LicenseException</code>,
 * but is used to more visibly indicate that the exception
 * happened at runtime, rather than during code compilation
 * or format generation.
 */
public class RuntimeLicenseException extends RuntimeException  {
   
   /**
    * Only the message is carried over; the original exception is not attached as the cause.
    */
   public RuntimeLicenseException(LicenseException exc) {
      super(exc.getMessage());
   }
}
