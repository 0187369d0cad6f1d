/*
 * Holds one entry of cat_id, scat_id and scat_name strings plus three boolean flags, isChecked1 to
 * isChecked3, all starting false.
 */
package com.obdavik.objectitem;

public class ChildDataModel {

    public String cat_id,scat_id,scat_name;
    public boolean isChecked1 =false;
    public boolean isChecked2=false;
    public boolean isChecked3=false;

    public ChildDataModel( String cat_id,String scat_id,String scat_name) {
        this.cat_id = cat_id;
        this.scat_id = scat_id;
        this.scat_name = scat_name;
    }

}
