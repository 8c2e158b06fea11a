package biz.c24.io.api.transform;

/**
 * Thrown at runtime to indicate that there is no data to process.
 */
public class AbsentDataException extends RuntimeException{

    /**
     * Constructor taking a message to display on throw.
     * @param message the message, may be null.
     */
    public AbsentDataException(final String message){
        // The message is passed unchanged to RuntimeException, so getMessage returns it, null
        // included.
        super(message);
    }
}
