/*
 * Declares a location type whose only declared member is toString.
 */
package biz.c24.io.api.data.exolab.castor.types;

interface Location
{
    public String toString();
}
