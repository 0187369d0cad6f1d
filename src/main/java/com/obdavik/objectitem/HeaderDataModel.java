/*
 * Holds a cat_id, cat_name and group_id entry with six boolean flags, all starting false.
 */
package com.obdavik.objectitem;

public class HeaderDataModel {
    public String cat_id,cat_name,group_id;
    public boolean isChecked1 =false;
    public boolean isChecked2=false;
    public boolean isChecked3=false;
    public boolean isChk1Type=false;
    public boolean isChk2Type=false;
    public boolean isChk3Type=false;
    /**
     * These id and description pairs stay null until assigned, since the constructor sets only the
     * three strings.
     */
    public String chk1TypeId,chk1TypeDesc;
    public String chk2TypeId,chk2TypeDesc;
    public String chk3TypeId,chk3TypeDesc;

    public HeaderDataModel( String cat_id,String cat_name,String group_id) {
        this.cat_id = cat_id;
        this.cat_name = cat_name;
        this.group_id = group_id;
    }
}
