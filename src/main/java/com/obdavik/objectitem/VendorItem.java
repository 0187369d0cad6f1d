/*
 * Holds plain public fields, a long vId, strings, ints and a float rating, with no behavior.
 */
package com.obdavik.objectitem;

public class VendorItem {

    public long vId;
    public String vName;
    public int disc;
    public String ofrDesc;
    public int newOfferFlag;
    public int ofrCount;
    public float rating;
    public int readFlag;

}
