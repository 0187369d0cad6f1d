/*
 * Carries one map location record of twelve strings, which can be built from a string array, left
 * empty, or sent through an Android Parcel and rebuilt by CREATOR. Parcel writing and reading use
 * the same field order, so the two must change together.
 */
package com.obdavik.objectitem;

import android.os.Parcel;
import android.os.Parcelable;

public class MapData implements Parcelable
{

    public String Position;
    public String MarkerID;
    public String VendorID;
    public String VendorName;
    public String ImageCode;
    public String LocationID;
    public String LocationName;
    public String Address;
    public String Contact;

    public String Latitude;
    public String Longitude;
    public String Rating;

    /**
     * Leaves every field null.
     */
    public MapData() {

    }

    /**
     * Maps array positions to fields in a fixed order, for example d[9] to Latitude and d[11] to
     * Rating; the array needs at least twelve elements or an ArrayIndexOutOfBoundsException is
     * thrown, and later elements are ignored.
     */
    public MapData(String[] d) {

        this.Position = d[0];
        this.MarkerID = d[1];
        this.VendorID = d[2];
        this.VendorName = d[3];
        this.ImageCode = d[4];
        this.LocationID = d[5];
        this.LocationName = d[6];
        this.Address = d[7];
        this.Contact = d[8];
        this.Latitude = d[9];
        this.Longitude = d[10];
        this.Rating = d[11];
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; any reordering on one side swaps
     * values between fields.
     */
    public MapData(Parcel in) {
        this.Position      = in.readString();
        this.MarkerID      = in.readString();
        this.VendorID      = in.readString();
        this.VendorName    = in.readString();
        this.ImageCode     = in.readString();
        this.LocationID    = in.readString();
        this.LocationName  = in.readString();
        this.Address = in.readString();
        this.Contact         = in.readString();
        this.Latitude    = in.readString();
        this.Longitude = in.readString();
        this.Rating = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Position);
        dest.writeString(MarkerID);
        dest.writeString(VendorID);
        dest.writeString(VendorName);
        dest.writeString(ImageCode);
        dest.writeString(LocationID);
        dest.writeString(LocationName);
        dest.writeString(Address);
        dest.writeString(Contact);
        dest.writeString(Latitude);
        dest.writeString(Longitude);
        dest.writeString(Rating);

    }

    public static final Creator<MapData> CREATOR = new Creator<MapData>() {
        public MapData createFromParcel(Parcel in) {
            return new MapData(in);
        }

        public MapData[] newArray(int size) {
            return new MapData[size];
        }
    };

}
