package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Element;

/**
 * Default implementation of the <code>ParseListener</code> interface.
 */ 
class DefaultParseListener implements ParseListener
{
    /**
     * One counter is shared by all instances, so suffixes stay distinct within the JVM. The int
     * wraps to negative values after Integer.MAX_VALUE.
     */
    private static int errNum = 0;

    /**
     * Do nothing.
     */
    public final void onStartBatch(Element element) throws ParserException{}

    /**
     * Do nothing.
     */
    public final void onEndBatch(Element element) throws ParserException{}

    /**
     * Return parsed object.
     */
    public final Object onBatchEntryParsed(Object object) throws ParserException
    {
        return object;
    }

    /**
     * Rethrow failure.
     */
    public final void onBatchEntryFailed(Object object, ParserException failure) throws ParserException
    {
        // The failure propagates to the caller instead of being recorded.
        throw failure;
    }

    /**
     * Generate failed name.
     */
    public final String generateFailedName(String original)
    {
        StringBuffer result = new StringBuffer(original);

        int num;
        // generate unique error numbers
        synchronized(getClass())
        {
            num = errNum++;
        }
        
        // For example, "Order" with the counter at 3 yields "Order-error3".
        result.append('-').append("error").append(num);
        return result.toString();
    }
    
    /**
     * Do not support batched elements.
     */
    public final boolean isAdditionalBatch(Element element)
    {
        return false;
    }
}
