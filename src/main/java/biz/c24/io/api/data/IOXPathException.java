package biz.c24.io.api.data;

/**
 * Exception representing an unexpected exception from the underlying XPath implementation.
 */
public class IOXPathException extends Exception {

    /**
     * Attaches the cause reflectively, so the constructor still works where initCause is missing;
     * any failure leaves the exception without a cause.
     */
    public IOXPathException(String msg, Throwable e) {
        super(msg);
        try {
            this.getClass().getMethod("initCause", new Class[]{Throwable.class}).invoke(this, new Object[]{e});
        } catch (Exception _e) {
            //Do nothing...
        }
    }

}
