/*
 * Holds the SDO type handler and type utilities for each spec version in two private maps, filled
 * once by the static initializer with a single version 1 entry each. The getters look an object up
 * by version number and return null for any version not registered.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.SdoTypeHandler;
import biz.c24.io.api.data.SdoTypeHandlerV1;
import biz.c24.io.api.presentation.sdo.SdoTypeUtils;
import biz.c24.io.api.presentation.sdo.SdoTypeUtilsV1;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains references to the SDO spec implementation objects
 */
public class SdoSpecRegistry
{
    private static Map<Integer, SdoTypeHandler> typeHandlers;
    private static Map<Integer, SdoTypeUtils> typeUtils;
    
    static
    {
        typeHandlers = new HashMap<Integer, SdoTypeHandler>();
        typeHandlers.put(1, new SdoTypeHandlerV1());

        typeUtils = new HashMap<Integer, SdoTypeUtils>();
        typeUtils.put(1, new SdoTypeUtilsV1());
    }
    
    public static SdoTypeHandler getTypeHandler(int version)
    {
        // The int is boxed to an Integer key, so getTypeHandler(1) returns the V1 handler and
        // getTypeHandler(2) returns null.
        return typeHandlers.get(version);
    }
    
    public static SdoTypeUtils getTypeUtils(int version)
    {
        return typeUtils.get(version);
    }
}
