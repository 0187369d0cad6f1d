/*
 * Carries one offer record of fourteen strings between Android components via Parcel, with CREATOR
 * rebuilding instances on the receiving side. The parcel order, not the declaration order, defines
 * the layout: Current travels after Score.
 */
package com.obdavik.objectitem;

import android.os.Parcel;
import android.os.Parcelable;

public class Offer implements Parcelable {

    public String OfferID,OfferDesc,ValidTill;
    public String LocationID,Current, VendorID,GroupID;
    public String StartDate,FlashDate,Discount;
    public String Score,ReqType,ScatID,BrandID;

    /**
     * Leaves every field null, so a parceled default Offer writes fourteen null strings.
     */
    public Offer() {

    }

    /**
     * Reads in the order writeToParcel writes, which differs from the field declarations; for
     * example Current is eleventh here even though it is declared right after LocationID.
     */
    public Offer(Parcel in) {
        this.OfferID           = in.readString();
        this.OfferDesc         = in.readString();
        this.ValidTill         = in.readString();
        this.LocationID        = in.readString();
        this.VendorID          = in.readString();
        this.GroupID               = in.readString();
        this.StartDate         = in.readString();
        this.FlashDate     = in.readString();
        this.Discount        = in.readString();
        this.Score        = in.readString();
        this.Current        = in.readString();
        this.ReqType          = in.readString();
        this.ScatID         = in.readString();
        this.BrandID = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(OfferID);
        dest.writeString(OfferDesc);
        dest.writeString(ValidTill);
        dest.writeString(LocationID);
        dest.writeString(VendorID);
        dest.writeString(GroupID);
        dest.writeString(StartDate);
        dest.writeString(FlashDate);
        dest.writeString(Discount);
        dest.writeString(Score);
        dest.writeString(Current);
        dest.writeString(ReqType);
        dest.writeString(ScatID);
        dest.writeString(BrandID);
    }

    public static final Creator<Offer> CREATOR = new Creator<Offer>() {
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        // Returns an array of nulls of the requested size for Parcelable array unmarshalling.
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

}
