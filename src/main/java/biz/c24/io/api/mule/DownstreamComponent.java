package biz.c24.io.api.mule;

import biz.c24.io.api.data.ComplexDataObject;

/** Allows parsed objects to be passed on elsewhere in the flow.
 */
public interface DownstreamComponent {

    /** Method to process each object as it is parsed.
     * 
     * @param object the complex data object
     */
    void process(ComplexDataObject object);

}
