/*
 * Keeps the app's local SQLite data: a single user record with points, the category, subcategory,
 * type and brand catalog with the user's selections, vendors with their locations and offers, link
 * tables between them, and messages. Query methods return Cursors that callers read through the
 * column getter methods near the end. Vendor and location rows carry counts, scores and validtill
 * values derived from Offer rows, so the stats methods must run after offers are inserted, expired
 * or re-flagged, or the list queries filter on stale numbers. onCreate makes only app_user, so
 * create_tables must run before the other tables are used.
 */
package com.obdavik.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Opened lazily: the first getReadableDatabase or getWritableDatabase call creates or opens the
 * file and runs onCreate or onUpgrade against DATABASE_VERSION. Several bulk methods close the
 * database when they finish, and the next getter call reopens it.
 */
public class DBHelper extends SQLiteOpenHelper {

    //database constants
    public static final String DATABASE_NAME = "ofzonedb.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older file,
     * with the stored version passed as oldVersion.
     */
    public static final int DATABASE_VERSION = 6;

    /**
     * setUserData deletes every row before inserting, so the table holds at most one row; the
     * getters read the first row and the point setters update all rows.
     */
    private static final String CREATE_TABLE_APP_USER = "create table if not exists app_user "
            + "(contact_no TEXT, customer_id TEXT, verified INTEGER DEFAULT 0, refcode VARCHAR(4)"
            + ", t_points INTEGER DEFAULT 0, a_points INTEGER DEFAULT 0)";

    /**
     * catupdatedon is restamped on every insertCategory call and is copied into
     * usercategories.senton when a subcategory of this category is checked.
     */
    private static final String CREATE_TABLE_CATEGORY = "create table if not exists categories(catid INTEGER PRIMARY KEY, catname TEXT, groupid INTEGER"
            + ", catupdatedon DATETIME)";

    /**
     * Each subcategory points to one catid; several queries climb from scatid to catid through
     * this table to find categories that have offers or user selections.
     */
    private static final String CREATE_TABLE_SUBCATEGORY = "create table if not exists sub_cat(catid INTEGER, scatid INTEGER PRIMARY KEY"
            + ", scatname TEXT)";

    /**
     * One row per (scatid, typeid) selection. flag 1 means selected and 0 means deselected but not
     * yet dropped; comparing updatedon with senton tells whether the row changed since it was last
     * stamped as sent.
     */
    private static final String CREATE_TABLE_USERCATEGORIES = "create table if not exists usercategories(scatid INTEGER, typeid INTEGER DEFAULT 0"
            + ", flag INTEGER, updatedon DATETIME, senton DATETIME, PRIMARY KEY(scatid, typeid))";

    /**
     * Keyed by (catid, brandid), so the same brandid can appear under several categories;
     * insertBrand replaces the row and stamps updatedon with the current time.
     */
    private static final String CREATE_TABLE_BRAND = "create table if not exists brand(catid INTEGER, brandid INTEGER, brandname TEXT"
            + ", logo TEXT, updatedon DATETIME, PRIMARY KEY(catid, brandid))";

    /**
     * Mirrors usercategories for brands: flag marks selected or deselected, and updatedon against
     * senton marks changes not yet stamped as sent.
     */
    private static final String CREATE_TABLE_BRAND_SELECT = "create table if not exists userbrands(catid INTEGER, brandid INTEGER, updatedon DATETIME"
            + ", senton DATETIME, flag INTEGER, PRIMARY KEY(catid, brandid))";

    /**
     * typeid is declared without a type, so it is not an alias for the rowid; a second insert with
     * the same typeid violates the primary key and the insert call in insertType returns -1
     * instead of replacing the row.
     */
    private static final String CREATE_TABLE_TYPE = "create table if not exists type(typeid PRIMARY KEY, typedesc TEXT, groupid INTEGER)";

    /**
     * Counts, scores and validtill are recomputed from Offer rows by updateVendorStats,
     * updateOfferCountForVendor, updateOfferScoreForVendor and updateValidTill. currentoffer and
     * disttype are set by setCurrentVendor and reset by the Reset methods; newoffer is raised by
     * insertBulkOffer and setNewOffers and cleared by removeNewOffersTag.
     */
    private static final String CREATE_TABLE_VENDOR = "CREATE TABLE if not exists Vendor(vendorid INTEGER PRIMARY KEY, vendorname TEXT, blocked INTEGER DEFAULT 0"
            + ", mainoffercount INTEGER DEFAULT 0, otheroffercount INTEGER DEFAULT 0, loccount INTEGER DEFAULT 0, follow INTEGER DEFAULT 0"
            + ", blockeddate DATE, currentoffer INTEGER DEFAULT 0, readflag INTEGER DEFAULT 0, time DATETIME, disttype INTEGER DEFAULT 0, rating REAL DEFAULT 0"
            + ", validtill DATE, mainscore REAL DEFAULT 0, otherscore REAL DEFAULT 0, newoffer INTEGER DEFAULT 0"
            + ", mrc_type TEXT, logotimestamp DATETIME, "
            + " pictimestamp DATETIME, updatedon DATETIME)";

    /**
     * flag holds 0 for a visible offer, 1 for one hidden because none of its subcategories is
     * selected, and 2 for one turned off; main-type queries want flag 0 while other types accept
     * flag below 2. reqtype 4 marks reward offers and 5 those already reset. Offers sharing a
     * groupid count once in the offer counts.
     */
    private static final String CREATE_TABLE_OFFER = "CREATE TABLE if not exists Offer(offerid INTEGER PRIMARY KEY, offerdesc TEXT, locid INTEGER"
            + ", vendorid INTEGER, groupid INTEGER, flashdate DATE, startdate DATE, validtill DATE, saved INTEGER DEFAULT 0, savedate DATE"
            + ", redeem INTEGER DEFAULT 0, redeemdate DATE, mainoffer INTEGER DEFAULT 0, reqtype INTEGER DEFAULT 0, readflag INTEGER DEFAULT 0"
            + ", discount INTEGER DEFAULT 0, flag INTEGER DEFAULT 0, time DATETIME, score REAL DEFAULT 0"
            + ", FOREIGN KEY (vendorid) REFERENCES Vendor(vendorid)"
            + ")";

    /**
     * mainoffercount, otheroffercount and disttype are recalculated by updateLocationStats and
     * updateOfferCountForLocation; for the main type getLocationOfVendor lists a location only
     * when mainloc is 0.
     */
    private static final String CREATE_TABLE_LOCATION = "CREATE TABLE if not exists Location(locid INTEGER PRIMARY KEY, locname TEXT, latitude REAL"
            + ", longitude REAL, address TEXT, contact VARCHAR(15), vendorid INTEGER, mainoffercount INTEGER DEFAULT 0"
            + ", otheroffercount INTEGER DEFAULT 0, disttype INTEGER, mainloc INTEGER"
            + ", FOREIGN KEY (vendorid) REFERENCES Vendor(vendorid)"
            + ")";

    /**
     * read is 0 for unread and 1 for read; deleteMessage only flips it, so rows stay in the table.
     */
    private static final String CREATE_TABLE_MSG = "CREATE TABLE if not exists MESSAGE (mid INTEGER PRIMARY KEY, msg TEXT, msgdate DATE, read INTEGER)";

    /**
     * Links an offer to its subcategories; deleteExpiredOffers removes these rows by offerid
     * together with the Offer row.
     */
    private static final String CREATE_TABLE_OFFERSCAT = "create table if not exists offer_subcat (offerid INTEGER, scatid INTEGER"
            + ", PRIMARY KEY(offerid, scatid))";

    /**
     * Links an offer to its brands; deleteExpiredOffers removes these rows by offerid as well.
     */
    private static final String CREATE_TABLE_OFFERBRAND = "create table if not exists offer_brand (offerid INTEGER, brandid INTEGER"
            + ", PRIMARY KEY (offerid, brandid))";

    /**
     * Derived list of which categories each location has offers in, rebuilt per location by
     * updateCategoryForLocation and read by the map queries.
     */
    private static final String CREATE_TABLE_LOCATIONCAT = "CREATE TABLE if not exists location_cat(locid INTEGER, catid INTEGER"
            + ", PRIMARY KEY(locid, catid))";

    public static final String TABLE_NAME = "oz_usercategories";
    public static final String COLUMN_1 = "cat_name";
    public static final String COLUMN_2 = "scat_id";
    public static final String COLUMN_3 = "men";
    public static final String COLUMN_4 = "women";
    public static final String COLUMN_5 = "kids";
    /**
     * Kept so onUpgrade can hand it to Global.
     */
    Context context = null;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    //creating the app_user table; the remaining tables are created by create_tables()
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the file is first created; the other tables come from create_tables, and
        // IF NOT EXISTS lets create_tables repeat this statement without error.
        database.execSQL(CREATE_TABLE_APP_USER);
    }

    /**
     * Every statement uses IF NOT EXISTS, so calling this on an existing database leaves tables
     * and data in place and only adds missing tables. After the first call getWritableDatabase
     * returns the helper's cached open database, so the repeated calls share one connection. The
     * return value is 1 whenever it returns; a failing statement throws instead.
     */
    public int create_tables() {
        getWritableDatabase().execSQL(CREATE_TABLE_APP_USER);
        getWritableDatabase().execSQL(CREATE_TABLE_CATEGORY);
        getWritableDatabase().execSQL(CREATE_TABLE_SUBCATEGORY);
        getWritableDatabase().execSQL(CREATE_TABLE_USERCATEGORIES);
        getWritableDatabase().execSQL(CREATE_TABLE_BRAND);
        getWritableDatabase().execSQL(CREATE_TABLE_BRAND_SELECT);
        getWritableDatabase().execSQL(CREATE_TABLE_TYPE);
        getWritableDatabase().execSQL(CREATE_TABLE_VENDOR);
        getWritableDatabase().execSQL(CREATE_TABLE_OFFER);
        getWritableDatabase().execSQL(CREATE_TABLE_LOCATION);
        getWritableDatabase().execSQL(CREATE_TABLE_MSG);
        getWritableDatabase().execSQL(CREATE_TABLE_OFFERSCAT);
        getWritableDatabase().execSQL(CREATE_TABLE_OFFERBRAND);
        getWritableDatabase().execSQL(CREATE_TABLE_LOCATIONCAT);
        return 1;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table is altered here; an install coming from a version below 5 only gets the update
        // flag set through Global, and nothing happens for versions 5 and up.
        if (oldVersion < 5) {
            Global.setIsUpdateVersion(context, true);
        }

    }

    /**
     * Returns customer_id of the first app_user row, or null when the table is empty.
     */
    public String getUserId() {
        String SqlQuery = "SELECT customer_id FROM app_user";
        Cursor c = getReadableDatabase().rawQuery(SqlQuery, null);
        String val = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            val = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        return val;
    }

    /**
     * Same first-row lookup as getUserId, for contact_no; null when no user row exists.
     */
    public String getUserNumber()
    {

        String SqlQuery="SELECT contact_no FROM app_user";
        Cursor c = getReadableDatabase().rawQuery(SqlQuery,null);
        String val =null;
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            val = c.getString(0);
        }
        return val;
    }

    /**
     * Returns 0 when no user row exists; the column is found by name, so the index doesn't depend
     * on the select list.
     */
    public int getTotalPoints()
    {

        String SqlQuery="SELECT t_points FROM app_user";
        Cursor c = getReadableDatabase().rawQuery(SqlQuery,null);
        int val =0;
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            val = c.getInt(c.getColumnIndex("t_points"));
        }
        return val;
    }

    /**
     * Same as getTotalPoints, for the available points; 0 when no user row exists.
     */
    public int getAvailPoints()
    {

        String SqlQuery="SELECT a_points FROM app_user";
        Cursor c = getReadableDatabase().rawQuery(SqlQuery,null);
        int val =0;
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            val = c.getInt(c.getColumnIndex("a_points"));
        }
        return val;
    }



    /**
     * The update has no WHERE clause, so it writes every app_user row; with no row present nothing
     * is stored and getTotalPoints keeps returning 0.
     */
    public void setTotalPoints(int tPoints)
    {
        ContentValues cv = new ContentValues();
        cv.put("t_points", tPoints);
        getWritableDatabase().update("app_user", cv, null, null);
    }


    /**
     * Same whole-table update as setTotalPoints, on a_points.
     */
    public void setAvailPoints(int aPoints)
    {
        ContentValues cv = new ContentValues();
        cv.put("a_points", aPoints);
        getWritableDatabase().update("app_user", cv, null, null);
    }


    /**
     * Returns true when app_user holds at least one row and false when it is empty.
     */
    public boolean CheckUserVerification()
    {

        String SqlQuery="SELECT verified FROM app_user";
        Cursor c = getReadableDatabase().rawQuery(SqlQuery,null);
        boolean result;
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            c.getInt(0);
            result = true;
        }
        else
        {
            result = false;
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Deleting first keeps app_user at one row. The new row gets verified 1 and, since t_points
     * and a_points are not listed, both point columns start at their default of 0.
     */
    public void setUserData(String contactNo,String customerId,String refcode) {

        String SqlQuery="DELETE FROM app_user";
        getWritableDatabase().execSQL(SqlQuery);
        SqlQuery = "insert into app_user (contact_no, customer_id, verified, refcode) values (?, ?, 1, ?)";
        getWritableDatabase().execSQL(SqlQuery, new Object[] {contactNo, customerId, refcode});
    }

    /**
     * Selects all columns so refcode is found by name; returns null when no user row exists.
     */
    public String getRefCode()
    {
        String sqlQuery = "SELECT * FROM app_user";
        Cursor c = getReadableDatabase().rawQuery(sqlQuery,null);
        return (c.moveToFirst() ? c.getString(c.getColumnIndex("refcode")):null);
    }
    //inserting all records in transaction
    public void insertBulkData(String tableName,String nullColumnHack,ArrayList<ContentValues> listOfContentValues) {
        // CONFLICT_IGNORE skips a row whose primary key already exists and keeps the stored row.
        // If any insert throws, the loop stops before setTransactionSuccessful, so endTransaction
        // rolls back every row of the batch. The database is closed afterwards; later calls reopen
        // it through the getters.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : listOfContentValues) {
                db.insertWithOnConflict(tableName,nullColumnHack,cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("insert ERROR",e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    //inserting all records in transaction, flagging the vendor of each inserted offer as having new offers
    public void insertBulkOffer(String tableName,String nullColumnHack,ArrayList<ContentValues> listOfContentValues) {
        // insertWithOnConflict returns -1 for a row skipped by CONFLICT_IGNORE, so only newly
        // stored offers mark their vendor. Example: three offers of vendor 7 where one offerid
        // already exists give two inserts and set newoffer to 1 for vendor 7. Each ContentValues
        // needs a vendorid entry for that update, and a throw rolls back the whole batch as in
        // insertBulkData.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : listOfContentValues) {
                long rowId = db.insertWithOnConflict(tableName,nullColumnHack,cv, SQLiteDatabase.CONFLICT_IGNORE);
                if(rowId >= 0)
                {
                    db.execSQL("update Vendor set newoffer = 1 where vendorid = ?", new Object[] {cv.get("vendorid")});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("offer insert ERROR",e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    //updating all records in transaction
    public void updateBulkData(String tableName ,ArrayList<ContentValues> listOfContentValues,String whereClause) {

        // whereClause is a column name, not a full clause: each row runs UPDATE tableName SET all
        // cv entries WHERE that column = ?, with the bind value taken from the same ContentValues.
        // The value is cast to String, so callers store the key with String.valueOf; another type
        // throws ClassCastException and rolls back the batch. Example: whereClause vendorid with
        // vendorid "12" and mainoffercount 3 sets mainoffercount 3 on vendor 12.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        Log.d("CUSTOM MESSAGE", "transaction begin : " + Global.msdf.format(new Date()));
        try {
            for (ContentValues cv : listOfContentValues) {
                db.updateWithOnConflict(tableName, cv, whereClause + "=?", new String[] {(String)cv.get(whereClause)}, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("update ERROR",e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
            Log.d("CUSTOM MESSAGE", "transaction end : " + Global.msdf.format(new Date()));
        }
    }

    public void updateBulkWithStmt(ArrayList<ContentValues> listOfContentValues) {

        // Compiled once and rebound per row, so the loop doesn't build a new statement for each
        // vendor.
        String sql = "update Vendor set rating = ?, disttype = ?, currentoffer = ? Where vendorid = ?";

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement(sql);

        Log.d("CUSTOM MESSAGE", "transaction begin : " + Global.msdf.format(new Date()));
        try {
            for (ContentValues cv : listOfContentValues) {
                // All four values are bound as text; SQLite's column affinity stores numeric text
                // in the INTEGER and REAL columns as numbers. A missing key makes get return null
                // and toString throw, which rolls back the batch.
                stmt.bindString(1, cv.get("rating").toString());
                stmt.bindString(2, cv.get("disttype").toString());
                stmt.bindString(3, cv.get("currentoffer").toString());
                stmt.bindString(4, cv.get("vendorid").toString());
                stmt.execute();
                // Clearing the bindings leaves no value from this row behind for the next execute.
                stmt.clearBindings();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("update ERROR",e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
            Log.d("CUSTOM MESSAGE", "transaction end : " + Global.msdf.format(new Date()));
        }
    }

    /**
     * disttype is always replaced by Req; currentoffer is raised to 1 only for the main request
     * type and left as it is otherwise. SQLite table names ignore case, so vendor matches Vendor.
     */
    public void setCurrentVendor(String VID, int Req) {
        ContentValues cv = new ContentValues();
        cv.put("disttype", Req);
        if (Req == Global.OFZONEREQUESTTYPE_MAIN) {
            cv.put("currentoffer", 1);
        }
        getWritableDatabase().update("vendor", cv, "vendorid=?",
                new String[] {VID});
    }

    /**
     * The _id alias is the column name Android's CursorAdapter requires. validtill is stored as
     * yyyy-MM-dd text, and such fixed-width dates compare as text in date order, so a vendor valid
     * until today is still listed. Only vendors with currentoffer 1 and main offers are returned,
     * best mainscore first.
     */
    public Cursor getCurrentVendors() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return getReadableDatabase().rawQuery("SELECT vendorid as _id, vendorid, vendorname, blocked, mainoffercount, otheroffercount"
                + ", readflag, time, rating, newoffer FROM Vendor WHERE blocked = 0 AND currentoffer = 1 AND mainoffercount > 0 AND validtill >= ? ORDER BY mainscore DESC", new String[] {sdf.format(new Date())});
    }

    /**
     * Takes vendors with currentoffer 1 or below and lists current ones before previous ones, each
     * group by mainscore.
     */
    public synchronized Cursor getAllVendors() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return getReadableDatabase().rawQuery("SELECT vendorid as _id, vendorid, vendorname, "
                + " blocked, mainoffercount, otheroffercount, readflag, time, rating, newoffer FROM Vendor"
                + " WHERE blocked = 0 AND mainoffercount > 0 AND currentoffer <= 1 AND validtill >= ?"
                + " ORDER BY currentoffer DESC, mainscore DESC", new String[] {sdf.format(new Date())});
    }

    /**
     * Unlike getAllVendors, keeps only vendors with currentoffer 0, so the vendors of
     * getCurrentVendors are left out.
     */
    public synchronized Cursor getPreviousVendors() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return getReadableDatabase().rawQuery("SELECT vendorid as _id, vendorid, vendorname"
                + ", blocked, mainoffercount, otheroffercount, readflag, time, rating, newoffer"
                + " FROM Vendor WHERE blocked = 0 AND mainoffercount > 0 AND currentoffer = 0"
                + " AND validtill >= ? ORDER BY currentoffer DESC, mainscore DESC", new String[] {sdf.format(new Date())});
    }

    /**
     * For non-main request types: vendors whose disttype equals reqType and that have other
     * offers, ordered by otherscore rather than mainscore.
     */
    public synchronized Cursor getVendors(int reqType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return getReadableDatabase().rawQuery("SELECT vendorid as _id, vendorid, vendorname"
                + ", blocked, mainoffercount, otheroffercount, readflag, time, rating, newoffer"
                + " FROM Vendor WHERE blocked = 0 AND otheroffercount > 0 AND validtill >= ? AND disttype = ? ORDER BY otherscore DESC"
                , new String[] {sdf.format(new Date()), String.valueOf(reqType)});
    }

    /**
     * Runs the same query as getVendors.
     */
    public synchronized Cursor getSearchVendors(int reqType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return getReadableDatabase().rawQuery("SELECT vendorid as _id, vendorid, vendorname"
                + ", blocked, mainoffercount, otheroffercount, readflag, time, rating, newoffer"
                + " FROM Vendor WHERE blocked = 0 AND otheroffercount > 0 AND validtill >= ? AND disttype = ? ORDER BY otherscore DESC"
                , new String[] {sdf.format(new Date()), String.valueOf(reqType)});
    }

    /**
     * Builds the comma-separated bind markers for an IN list. Example: 3 gives ?,?,? and 1 gives
     * ?; 0 gives an empty string, which makes IN () and in SQLite matches no row.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Returns the distinct categories at the given locations, narrowed for the main type as
     * described below; GROUP BY catid removes duplicates across locations.
     */
    public synchronized Cursor getCategoryForMapCurrentVendors(ArrayList<String> locList, int req) {
        // Location ids are passed as bind arguments, one per marker from placeholders.
        String[] locArgs = locList.toArray(new String[locList.size()]);
        String locationList = placeholders(locArgs.length);
        String sql;
        // For the main type a category is kept only if the user has a selected subcategory in it
        // that appears in offer_subcat; other types return every category linked to the given
        // locations.
        if (req == Global.OFZONEREQUESTTYPE_MAIN) {
            sql = "select catid from location_cat where locid in (" + locationList + ") and catid" +
                    " in (select catid from sub_cat where scatid in (select scatid from usercategories where flag = 1" +
                    " and scatid in (select scatid from offer_subcat)))" +
                    " group by catid";
        } else {
            sql = "select catid from location_cat where locid in (" + locationList + ") group by catid";
        }
        return getWritableDatabase().rawQuery(sql, locArgs);

    }

    /**
     * Only catids that also exist in categories are returned, so a location_cat link to an unknown
     * category is dropped.
     */
    public synchronized Cursor getCategoryMarkerForLocation(long locId) {
        String sql = "select catid from categories where catid in (select catid from location_cat where" +
                " locid = ? group by catid)";
        return getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(locId)});

    }

    public synchronized Cursor getCategoryById(String catId) {
        String sql = "select catid, catname from categories where catid = ?";
        return getWritableDatabase().rawQuery(sql, new String[] {catId});
    }

    /**
     * The main branch lists the vendor's locations that have main offers and mainloc 0; other
     * request types need other offers and a disttype equal to req.
     */
    public synchronized Cursor getLocationOfVendor(String VID, int req) {
        Cursor c;
        if (req == Global.OFZONEREQUESTTYPE_MAIN) {
            c = getReadableDatabase().rawQuery("SELECT locid, locname, latitude, longitude, address, contact FROM Location WHERE vendorid = ? AND mainoffercount" +
                    " > 0 AND mainloc = 0", new String[] {VID});
        } else {
            c = getReadableDatabase().rawQuery("SELECT locid, locname, latitude, longitude, address, contact FROM Location WHERE vendorid = ? AND otheroffercount" +
                    " > 0 AND disttype = " + req, new String[] {VID});
        }
        return c;
    }

    public synchronized void updateDistanceType(String LocId, int req) {
        // Sets the location's disttype to req; the location id goes through a bind argument.
        getWritableDatabase().execSQL("update Location set disttype = " + req + " where locid = ?", new Object[] {LocId});
    }

    /**
     * Main-type queries pick offers with mainoffer 0, so resetting it here makes the offer appear
     * in the main lists and counts.
     */
    public synchronized void updateOfferData(int Req, String offerid) {
        ContentValues cv = new ContentValues();
        cv.put("reqtype", Req);
        if (Req == Global.OFZONEREQUESTTYPE_MAIN) {
            cv.put("mainoffer", 0);
        }
        getWritableDatabase().update("offer", cv, "offerid = ?", new String[] {offerid});
    }

    /**
     * flag 2 drops the offer from both main (flag = 0) and other (flag < 2) queries, and
     * updateOffersNotInUserCateogries never resets it.
     */
    public synchronized void offerTurnOff(String offerid) {
        ContentValues cv = new ContentValues();
        cv.put("flag", 2);
        getWritableDatabase().update("Offer", cv, "offerid=?", new String[] {offerid});
    }

    /**
     * Returns selected rows changed since they were last stamped as sent. The datetimes are
     * yyyy-MM-dd HH:mm:ss text compared as strings; a NULL updatedon or senton makes the
     * comparison NULL and drops the row.
     */
    public synchronized Cursor getSelectedCategories() {
        String sql = "select scatid, typeid, flag from usercategories where updatedon >=" +
                " senton and flag = 1";
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Returns every deselected row, whenever it changed; deleteUserCategories removes them.
     */
    public synchronized Cursor getDeSelectedCategories() {
        String sql = "select scatid, typeid, flag from usercategories where flag = 0";
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Unlike getSelectedCategories there is no flag filter, so both selected and deselected brands
     * changed since the last stamp are returned, with flag telling which.
     */
    public synchronized Cursor getSelectedBrands() {
        String sql = "select catid, brandid, flag from userbrands where updatedon >= senton";
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Every deselected brand row; deleteUserBrand removes them.
     */
    public synchronized Cursor getDeselectedBrands() {
        String sql = "select catid, brandid, flag from userbrands where flag = 0";
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Climbs from Vendor through Offer, offer_subcat and sub_cat to list each category with at
     * least one offer from a vendor whose disttype is reqType.
     */
    public synchronized Cursor getAvailableCategories(int reqType) {
        String sql = "select catid from sub_cat where scatid in (select scatid from offer_subcat where offerid in" +
                " (select offerid from Offer where vendorid in (select vendorid from vendor where disttype = ?))) group by catid";
        return getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(reqType)});
    }

    /**
     * Each branch uses the same WHERE filters as updateOfferCountForLocation: main wants mainoffer
     * 0, flag 0 and reqtype below 4; other types want reqtype equal to Req and flag below 2. Rows
     * are listed per offer, best score first, while the counts group by groupid.
     */
    public synchronized Cursor getOfferForALocation(long LocId, int Req) {
        Cursor c;
        if (Req == Global.OFZONEREQUESTTYPE_MAIN) {
            c = getReadableDatabase().rawQuery("SELECT offerid as _id, offerid, offerdesc"
                    + ", locid, vendorid, groupid, flashdate, startdate, validtill, saved"
                    + ", savedate, redeem, redeemdate, mainoffer, reqtype, time"
                    + ", discount FROM Offer WHERE locid = ? AND mainoffer = 0 AND flag = 0 AND reqtype < 4"
                    + " ORDER BY score DESC", new String[] {String.valueOf(LocId)});
        } else {
            c = getReadableDatabase().rawQuery("SELECT offerid as _id, offerid, offerdesc"
                    + ", locid, vendorid, groupid, flashdate, startdate, validtill, saved"
                    + ", savedate, redeem, redeemdate, mainoffer, reqtype, time"
                    + ", discount FROM Offer WHERE locid = ? AND reqtype = ? and flag < 2"
                    + " ORDER BY score DESC", new String[] {String.valueOf(LocId), String.valueOf(Req)});
        }
        return c;
    }

    /**
     * No _id alias and no flag or reqtype filter, so hidden, turned-off and reward offers are
     * found too.
     */
    public synchronized Cursor getOfferById(long OfferId) {
        return getReadableDatabase().rawQuery("SELECT offerid, offerdesc, locid, vendorid, groupid, flashdate, startdate, validtill, saved, savedate, "
                        + "redeem, redeemdate, mainoffer, reqtype, time, discount, score "
                        + "FROM Offer WHERE offerid = ?",
                new String[] {String.valueOf(OfferId)}
        );
    }

    /**
     * reqtype 4 marks reward offers not yet reset; ResetRewardOffers moves them to 5.
     */
    public synchronized Cursor getRewardOffer() {
        return getReadableDatabase().rawQuery("select groupid, offerdesc, vendorid, score FROM Offer WHERE " +
                        "reqtype = 4"
                , null);
    }

    /**
     * Moved to 5 rather than deleted, so the offers stay stored but leave getRewardOffer and the
     * main queries, which need reqtype below 4.
     */
    public synchronized void ResetRewardOffers() {
        getWritableDatabase().execSQL("update offer set reqtype = 5 where reqtype = 4");
    }

    /**
     * One row per distinct groupid among the vendor's visible offers.
     */
    public synchronized Cursor getVendorOffers(long vendorId) {
        String sql = "SELECT groupid FROM Offer WHERE vendorid = ? AND flag = 0 GROUP BY groupid";
        return getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(vendorId)});
    }

    /**
     * GROUP BY groupid collapses the group to one row; SQLite fills the non-aggregated columns
     * from one of the group's rows, with no order specified.
     */
    public synchronized Cursor getOfferByGroupId(long groupId) {
        String sql =
    		"SELECT offerdesc, locid, vendorid, groupid, flashdate, startdate, validtill, saved, savedate, "
            + "redeem, redeemdate, mainoffer, reqtype, time, discount, score FROM Offer WHERE groupid = ? group by groupid";
        return getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(groupId)});
    }

    /**
     * mid is the table's integer primary key, so a repeated id makes the insert fail;
     * SQLiteDatabase.insert then returns -1 instead of throwing. msgdate is the current local
     * time.
     */
    public synchronized void insertMessage(String id, String msg) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ContentValues cv = new ContentValues();
        cv.put("mid", id);
        cv.put("msg", msg);
        cv.put("msgdate", sdf.format(new Date()));
        cv.put("read", 0);
        getWritableDatabase().insert("MESSAGE", "mid", cv);
    }

    /**
     * Marks every unread message as read; the rows remain in the table.
     */
    public synchronized void deleteMessage() {
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        getWritableDatabase().update("MESSAGE", cv, "read=?", new String[] {"0"});
    }

    /**
     * The cursor comes back moved to the first row; with no unread message it is past the end, so
     * callers check getCount before reading.
     */
    public synchronized Cursor readMessage() {
        Cursor c = getReadableDatabase().rawQuery("SELECT msg FROM MESSAGE WHERE read = 0", null);
        c.moveToFirst();
        return c;
    }

    /**
     * Removes offers whose validtill is before today and that the user has not saved, with their
     * subcategory and brand links. Each vendor and location involved is then recomputed once for
     * the main type. Example: three expired offers of vendor 4 at locations 10 and 11 give one
     * vendor refresh and two location refreshes. Other-type counts and scores are not recomputed
     * here.
     */
    public synchronized void deleteExpiredOffers() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currDate = sdf.format(new Date());
        long OffId;
        Cursor c = getReadableDatabase().rawQuery("SELECT offerid, "
        		+ "locid, vendorid FROM offer WHERE validtill < ? and saved = 0", new String[] {currDate});
        if (c.getCount() > 0) {
            c.moveToFirst();
            List<String> vendorList = new ArrayList<String>();
            List<String> LocList = new ArrayList<String>();
            do {
                OffId = getOfferID(c);
                getWritableDatabase().delete("offer", "offerid = ?", new String[] {String.valueOf(OffId)});
                getWritableDatabase().delete("offer_subcat", "offerid = ?", new String[] {String.valueOf(OffId)});
                getWritableDatabase().delete("offer_brand", "offerid = ?", new String[] {String.valueOf(OffId)});
                vendorList.add(String.valueOf(getVendorID(c)));
                LocList.add(String.valueOf(getLocationID(c)));
            } while (c.moveToNext());

            // Sets drop repeated ids so each vendor and location is recomputed once, however many
            // of its offers expired.
            Set<String> uniqueVendor = new HashSet<String>(vendorList);
            Set<String> uniqueLoc = new HashSet<String>(LocList);

            for (String item : uniqueVendor) {
                // Count, validtill and score come from the offers left after the deletes; a vendor
                // with no matching offer left gets count 0 and NULL validtill and score, which
                // keeps it out of the vendor lists.
                updateOfferCountForVendor(item, Global.OFZONEREQUESTTYPE_MAIN);
                updateValidTill(item);
                updateOfferScoreForVendor(item, Global.OFZONEREQUESTTYPE_MAIN);
            }
            for (String item : uniqueLoc) {
                updateOfferCountForLocation(item, Global.OFZONEREQUESTTYPE_MAIN);
            }

        }
    }

    /**
     * tableName lets the same call remove an offer's rows from Offer or from either link table.
     */
    public synchronized void deleteOffer(String tableName, String arg) {
        getWritableDatabase().delete(tableName, "offerid = ?", new String[] {arg});
    }

    /**
     * Moves every current vendor back to previous; vendors with currentoffer above 1 keep their
     * value.
     */
    public synchronized void ResetCurrentVendorStatus() {
        getWritableDatabase().execSQL("UPDATE VENDOR SET currentoffer = 0 WHERE currentoffer <= 1");
    }

    /**
     * Vendors with disttype Req go to 0 when currentoffer is 1 or below and to 5 when it is above
     * 1. The two updates touch disjoint rows, so their order doesn't matter.
     */
    public synchronized void ResetVendorStatus(int Req) {
        getWritableDatabase().execSQL("UPDATE VENDOR SET disttype = 0 WHERE currentoffer <= 1 AND disttype = " + Req);
        getWritableDatabase().execSQL("UPDATE VENDOR SET disttype = 5 WHERE currentoffer > 1 AND disttype = " + Req);
    }

    /**
     * At most one row, since vendorid is the primary key.
     */
    public synchronized Cursor getVendorById(long vid) {
        return getReadableDatabase().rawQuery("SELECT vendorid, vendorname, blocked"
                + ", mainoffercount, otheroffercount, readflag, time, rating, follow"
                + ", newoffer, currentoffer, mrc_type FROM Vendor WHERE vendorid = ?"
                , new String[] {String.valueOf(vid)});
    }

    /**
     * Moved to the first row before returning; with an unknown locId the cursor is empty and past
     * the end.
     */
    public synchronized Cursor getAddressAndContant(long LocId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT address, contact FROM Location WHERE locid = ?"
                , new String[] {String.valueOf(LocId)});
        c.moveToFirst();
        return c;
    }

    /**
     * At most one row, since locid is the primary key.
     */
    public synchronized Cursor getLocationsById(long LocId) {
        return getReadableDatabase().rawQuery("SELECT locid, locname, latitude, longitude"
                + ", address, contact, mainoffercount, otheroffercount, mainloc FROM Location WHERE locid = ?"
                , new String[] {String.valueOf(LocId)});
    }

    /**
     * Returns every offer of the group, unlike getOfferByGroupId, which collapses the group to one
     * row.
     */
    public synchronized Cursor getOffersByGroupId(long GroupId) {
        return getReadableDatabase().rawQuery("SELECT offerid,  offerdesc, locid, vendorid, score from offer where groupid = " + GroupId, null);
    }

    /**
     * Newest first by time. The main branch excludes hidden, turned-off and reward offers and rows
     * with mainoffer other than 0; other types need reqtype equal to req and flag below 2.
     */
    public synchronized Cursor getLatestOffer(int vId, int req) {
        Cursor c;
        if (req == Global.OFZONEREQUESTTYPE_MAIN) {
            c = getReadableDatabase().rawQuery("SELECT offerid, offerdesc, locid, vendorid"
                    + ", groupid, flashdate, startdate, validtill, saved, savedate, "
                    + "redeem, redeemdate, mainoffer, reqtype, time, discount, score "
                    + "FROM OFFER WHERE vendorid = ? AND flag=0 and mainoffer = 0 and reqtype < 4"
                    + " ORDER BY time DESC", new String[] {String.valueOf(vId)});
        } else {
            c = getReadableDatabase().rawQuery("SELECT offerid, offerdesc, locid"
                    + ", vendorid, groupid, flashdate, startdate, "
                    + "validtill, saved, savedate, redeem, redeemdate, mainoffer, reqtype"
                    + ", time, discount, score FROM OFFER WHERE vendorid = ? "
                    + "AND flag<2 and reqtype = " + req + " ORDER BY time DESC", new String[] {String.valueOf(vId)});
        }
        return c;
    }

    /**
     * Same filters as getLatestOffer but sorted by score, so the first row is the vendor's
     * best-scored offer.
     */
    public synchronized Cursor getHighestProiorityOffer(long vendorId, int req) {
        Cursor c;
        if (req == Global.OFZONEREQUESTTYPE_MAIN) {
            c = getReadableDatabase().rawQuery("SELECT offerid, offerdesc, locid"
                    + ", vendorid, groupid, flashdate, startdate, validtill, saved, savedate"
                    + ", redeem, redeemdate, mainoffer, reqtype, time, discount, score"
                    + " FROM OFFER WHERE vendorid = " + vendorId + " AND flag=0 and mainoffer = 0 and reqtype < 4"
                    + " ORDER BY score DESC", null);
        } else {
            c = getReadableDatabase().rawQuery("SELECT offerid, offerdesc, locid, vendorid"
                    + ", groupid, flashdate, startdate, validtill, saved, savedate, redeem, redeemdate, mainoffer"
                    + ", reqtype, time, discount, score "
                    + "FROM OFFER WHERE vendorid = " + vendorId + " "
                    + "AND flag<2 and reqtype = " + req + " ORDER BY score DESC", null);
        }
        return c;
    }

    /**
     * Any non-zero blocked value counts as blocked, whatever duration code it holds.
     */
    public synchronized Cursor getBlockedVendors() {
        return getReadableDatabase().rawQuery("SELECT vendorid as _id, vendorid, vendorname"
                + ", blocked, blockeddate FROM " + "Vendor WHERE " + "blocked <> 0", null);
    }

    /**
     * Offers whose readflag is -1; getUnReadOffers also treats these as unread.
     */
    public synchronized Cursor getOffersForAck() {
        String sql = "select offerid from offer where readflag = -1";
        return getReadableDatabase().rawQuery(sql, null);

    }

    /**
     * Blocking also unfollows the vendor and unsaves all its offers, so deleteExpiredOffers will
     * remove them once they expire. blockeddate is stamped on every call, including an unblock
     * with BlockValue 0.
     */
    public synchronized void setBlockUnblock(long id, int BlockValue) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String bdate = sdf.format(new Date());
        ContentValues cv = new ContentValues();
        cv.put("blocked", BlockValue);
        cv.put("blockeddate", bdate);
        cv.put("follow", 0);
        String[] arg = new String[] { String.valueOf(id) };
        getWritableDatabase().update("Vendor", cv, "vendorid=?", arg);
        getWritableDatabase().execSQL("update offer set saved = 0 where vendorid = " + id);
    }

    /**
     * Saved offers survive deleteExpiredOffers, whose query only picks saved = 0.
     */
    public synchronized void saveOffer(long id) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String sdate = sdf.format(new Date());
        ContentValues cv = new ContentValues();
        cv.put("saved", 1);
        cv.put("savedate", sdate);
        getWritableDatabase().update("Offer", cv, "offerid=?", new String[] { String.valueOf(id) });
    }

    /**
     * Adds 2 when the vendor has saved offers and 1 when it is followed: 3 for both, 2 for saved
     * only, 1 for followed only, 0 for neither.
     */
    public synchronized int blockWarning(long id) {
        Cursor oc = getReadableDatabase().rawQuery("select offerid from offer where saved = 1" +
                " and vendorid = " + id, null);
        Cursor vc = getReadableDatabase().rawQuery("select vendorid from vendor where follow = 1" +
                " and vendorid = " + id, null);
        int ocount = oc.getCount();
        int vcount = vc.getCount();
        int retInt;
        if (ocount > 0 && vcount > 0) {
            retInt = 3;
        } else if (ocount > 0) {
            retInt = 2;
        } else if (vcount > 0) {
            retInt = 1;
        } else {
            retInt = 0;
        }
        return retInt;
    }

    /**
     * savedate is stamped on unsave too, so it holds the time of the last change either way.
     */
    public synchronized void unsaveOffer(long id) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String sdate = sdf.format(new Date());
        ContentValues cv = new ContentValues();
        cv.put("saved", 0);
        cv.put("savedate", sdate);
        getWritableDatabase().update("Offer", cv, "offerid=?", new String[] { String.valueOf(id) });
    }

    public synchronized void followVendor(long id) {
        ContentValues cv = new ContentValues();
        cv.put("follow", 1);
        getWritableDatabase().update("Vendor", cv, "vendorid=?", new String[] { String.valueOf(id) });
    }

    public synchronized void unfollowVendor(long id) {
        ContentValues cv = new ContentValues();
        cv.put("follow", 0);
        getWritableDatabase().update("Vendor", cv, "vendorid=?",new String[] { String.valueOf(id) });
    }

    public synchronized void setReadFlag(long vid) {
        String[] args = {String.valueOf(vid)};
        ContentValues cv = new ContentValues();
        cv.put("readflag", 1);
        getWritableDatabase().update("Vendor", cv, "vendorid=?", args);
    }

    public void setTime(String vid) {
        String[] args = {vid};
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ContentValues cv = new ContentValues();
        cv.put("time", sdf.format(new Date()));
        getWritableDatabase().update("Vendor", cv, "vendorid=?", args);
    }

    public synchronized void setOfferReadFlag(long offerid, int flag) {
        String[] args = {String.valueOf(offerid)};
        ContentValues cv = new ContentValues();
        cv.put("readflag", flag);
        getWritableDatabase().update("offer", cv, "offerid=?", args);
    }

    /**
     * offerid is a comma-separated list; each piece is trimmed and bound. Example: "5, 9,12" gives
     * three arguments and IN (?,?,?). An empty string splits into one empty piece, giving IN (?)
     * bound to an empty string, which matches no integer offerid.
     */
    public synchronized void updateOfferReadFlag(String offerid, int flag) {
        String[] ids = offerid.split(",");
        Object[] args = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = ids[i].trim();
        }
        String sql = "update Offer set readflag = " + flag + " where offerid in (" + placeholders(ids.length) + ")";
        getWritableDatabase().execSQL(sql, args);
    }

    /**
     * True when the vendor exists and its blocked value is non-zero.
     */
    public synchronized boolean checkIfVendorIsBlocked(String vid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT vendorid FROM Vendor"
                + " WHERE blocked <> 0 AND vendorid = ?", new String[] {vid});
        return (c.getCount() > 0) ? true : false;
    }

    public synchronized void setLocCount(long vid, int Count) {
        Cursor c = getVendorById(vid);
        c.moveToFirst();
        int LCount = getLocCount(c);
        LCount += Count;
        ContentValues cv = new ContentValues();
        cv.put("loccount", LCount);
        getWritableDatabase().update("Vendor", cv, "vendorid=?", new String[] { String.valueOf(vid) });
    }

    /**
     * Counts distinct groupids, not offers. Example: offers of a vendor in groups 50, 50 and 51
     * give mainoffercount 2. The main branch applies the same filters as the main offer lists;
     * other types count reqtype equal to req with flag below 2 into otheroffercount.
     */
    public synchronized void updateOfferCountForVendor(String vid, int req) {
        ContentValues cv = new ContentValues();
        if (req == Global.OFZONEREQUESTTYPE_MAIN) {
            cv.put("mainoffercount", getReadableDatabase().rawQuery("SELECT groupid FROM Offer WHERE vendorid = ? AND mainoffer = 0"
                            + " and flag = 0 and reqtype < 4"
                            + " GROUP BY groupid", new String[] {vid})
                            .getCount());

        } else {
            cv.put("otheroffercount", getReadableDatabase().rawQuery("SELECT groupid FROM Offer WHERE vendorid = ? AND reqtype = " + req
                            + " and flag < 2 GROUP BY groupid", new String[] {vid})
                            .getCount());
        }
        getWritableDatabase().update("Vendor", cv, "vendorid=?", new String[] { vid });
    }

    /**
     * Deletes the location's links first and then reinserts one row per category of its offers, so
     * categories of removed offers disappear. A category reached through several offers comes back
     * more than once; the primary key with CONFLICT_IGNORE in insertBulkData keeps one row.
     * insertBulkData closes the database when done.
     */
    public synchronized void updateCategoryForLocation(String locid) {
        getWritableDatabase().execSQL("delete from location_cat where locid = ?", new Object[] {locid});
        Cursor cr = getWritableDatabase().rawQuery("select catid from sub_cat where scatid in" +
                " (select scatid from offer_subcat where offerid " +
                "in (select offerid from offer where locid = ?))", new String[] {locid});
        ArrayList<ContentValues> listBulkInsert = new ArrayList<ContentValues>();
        for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("locid", locid);
            cv.put("catid", getCatID(cr));
            listBulkInsert.add(cv);
        }
        cr.close();
        insertBulkData("location_cat", "locid", listBulkInsert);
    }

    /**
     * Same group counting as updateOfferCountForVendor, per location; GROUP BY groupid yields one
     * row per group even though offerid is selected.
     */
    public synchronized void updateOfferCountForLocation(String LocId, int req) {
        ContentValues cv = new ContentValues();
        if (req == Global.OFZONEREQUESTTYPE_MAIN) {
            cv.put("mainoffercount", getReadableDatabase().rawQuery("SELECT offerid FROM Offer WHERE locid" +
                    " = ? AND mainoffer = 0 " +
                    "and reqtype < 4 and flag = 0" +
                    " GROUP BY groupid", new String[] {LocId})
                    .getCount());
        } else {
            cv.put("otheroffercount", getReadableDatabase().rawQuery("SELECT offerid FROM Offer" +
                    " WHERE locid = ? AND reqtype = " + req + "" +
                    " and flag < 2 GROUP BY groupid", new String[] {LocId})
                    .getCount());
        }
        getWritableDatabase().update("Location", cv, "locid=?", new String[] { LocId });
    }

    /**
     * Saved offers with the _id alias for adapters, in no set order.
     */
    public synchronized Cursor getSavedOffers() {
        return getReadableDatabase().rawQuery("select offerid as _id, offerid, offerdesc, locid, vendorid, groupid, flashdate, "
                + "startdate, validtill, saved, savedate, "
                + "redeem, redeemdate, mainoffer, reqtype, time, discount "
                + "From Offer WHERE Saved = 1", null);
    }

    /**
     * Blocked vendors are left out even when follow is 1.
     */
    public synchronized Cursor getFollowedVendors() {
        return getReadableDatabase().rawQuery("SELECT vendorid as _id, vendorid, vendorname, mainoffercount, otheroffercount, loccount, follow "
                + "FROM Vendor WHERE blocked = 0 AND follow = 1", null);
    }

    /**
     * SQLite matches column names without regard to case, so Redeem, RedeemDate and offerId
     * address redeem, redeemdate and offerid.
     */
    public synchronized void setRedeemFlag(String ofrId, int flag) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ContentValues cv = new ContentValues();
        cv.put("Redeem", flag);
        cv.put("RedeemDate", sdf.format(new Date()));
        getWritableDatabase().update("Offer", cv, "offerId=?", new String[] { ofrId });
    }

    /**
     * Most recently redeemed first; the yyyy-MM-dd HH:mm:ss text sorts in time order.
     */
    public synchronized Cursor getRedeemedOffers() {
        return getReadableDatabase().rawQuery("SELECT offerid as _id, offerid, offerdesc, locid, "
                + "vendorid, groupid, flashdate, startdate, "
                + "validtill, saved, savedate, redeem, "
                + "redeemdate, mainoffer, reqtype, time, "
                + "discount From Offer WHERE redeem = 1 ORDER BY redeemdate DESC", null);
    }

    /**
     * Moved to the first row before returning; an empty result leaves it past the end, so callers
     * check getCount.
     */
    public synchronized Cursor getLatestOffer(String vendorId) {
        Cursor c =  getReadableDatabase().rawQuery("SELECT offerid as _id, offerid, offerdesc, locid,"
        		+ " vendorid, groupid, flashdate, startdate,"
        		+ " validtill, saved, savedate, redeem,"
        		+ " redeemdate, mainoffer, reqtype, time, discount FROM offer where vendorid = ?" +
                " and flag = 0 and reqtype < 4 and flag = 0" +
                " Order By time DESC", new String[] {vendorId});
        c.moveToFirst();
        return c;
    }

    /**
     * max() always yields one row, so the branch runs whenever the query succeeds; with no
     * matching offers the value is NULL and validtill becomes NULL, which then fails the validtill
     * >= today test of the vendor lists.
     */
    public synchronized void updateValidTill(String vendorId) {
        Cursor c = getReadableDatabase().rawQuery("select max(validtill) from offer" +
                " where vendorid = ? and flag < 2 and reqtype < 4", new String[] {vendorId});
        if (c.getCount() > 0) {
            c.moveToFirst();
            ContentValues cv = new ContentValues();
            cv.put("validtill", c.getString(0));
            getWritableDatabase().update("vendor", cv, "vendorid=?", new String[] {vendorId});
        }
    }

    /**
     * The subquery runs inside the UPDATE, so the score is set in one statement; with no matching
     * offer max() gives NULL and the score becomes NULL. The main branch, unlike the main counts,
     * doesn't filter on reqtype.
     */
    public synchronized void updateOfferScoreForVendor(String vendorId, int req) {
        String sql;
        Object[] args;
        if (req == Global.OFZONEREQUESTTYPE_MAIN) {
            sql = "update vendor set mainscore = (select max(score) from offer" +
                    " where vendorid = ? and flag = 0" +
                    " and mainoffer = 0) WHERE vendorId = ?";
            args = new Object[] {vendorId, vendorId};
        } else {
            sql = "update vendor set otherscore = (select max(score)" +
                    " from offer where vendorid = ? and" +
                    " flag < 2 and reqtype = ?) WHERE vendorId = ?";
            args = new Object[] {vendorId, String.valueOf(req), vendorId};
        }

        getWritableDatabase().execSQL(sql, args);
    }

    public synchronized void setNewOffers(String vendorId) {
        String sql = "update vendor set newoffer = 1 where vendorId = ?";
        getWritableDatabase().execSQL(sql, new Object[] {vendorId});
    }

    /**
     * Clears the new-offer mark on every vendor at once.
     */
    public void removeNewOffersTag() {
        String sql = "update vendor set newoffer = 0";
        getWritableDatabase().execSQL(sql);
    }

    /**
     * readflag below 1 takes both 0 and the -1 used by getOffersForAck.
     */
    public Cursor getUnReadOffers(String locid) {
        return getReadableDatabase().rawQuery("SELECT offerid, offerdesc, locid, "
                + "vendorid, groupid, flashdate, startdate, "
                + "validtill, saved, savedate, redeem, "
                + "redeemdate, mainoffer, reqtype, time, "
                + "discount From Offer WHERE readflag < 1 " +
                "and locid = ? and flag = 0 and reqtype < 4", new String[] {locid});
    }

    /**
     * All vendor rows and columns; updateOffersNotInUserCateogries walks this cursor to recount
     * each vendor.
     */
    public Cursor getAllVendor() {
        return getReadableDatabase().rawQuery("select * from Vendor"  , null);
    }

    /**
     * All location rows and columns, walked by updateOffersNotInUserCateogries.
     */
    public Cursor getAllLocation() {
        return getReadableDatabase().rawQuery("select * from Location"  , null);
    }

    /**
     * Same test as checkIfVendorIsBlocked, counted over all vendors.
     */
    public int getBlockedCount() {
        Cursor c = getReadableDatabase().rawQuery("select * from Vendor where blocked <> 0", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Counts followed vendors, whether blocked or not.
     */
    public int getFollowCount() {
        return
                getReadableDatabase().rawQuery("select * from Vendor where follow = 1", null).getCount();
    }

    public void setUserPoints(int points)
    {
        // Writes t_points of every app_user row, like setTotalPoints.
        getWritableDatabase().execSQL("UPDATE app_user SET t_points = " + points);
    }



    //getters

    public long getVendorID(Cursor c) {
        // Each getter reads its column by name from the cursor's current row; if the query didn't
        // select that column, getColumnIndex returns -1 and the read throws, so use each getter
        // only with cursors that contain its column.
        return c.getLong(c.getColumnIndex("vendorid"));
    }

    public String getVendorName(Cursor c) {
        return c.getString(c.getColumnIndex("vendorname"));
    }

    public String getStorePic(Cursor c) {
        return c.getString(c.getColumnIndex("storepic"));
    }

    public int getMainOfferCount(Cursor c) {
        return c.getInt(c.getColumnIndex("mainoffercount"));
    }

    public int getOtherOfferCount(Cursor c) {
        return c.getInt(c.getColumnIndex("otheroffercount"));
    }

    public int getFollowFlag(Cursor c) {
        return c.getInt(c.getColumnIndex("follow"));
    }

    public int getLocCount(Cursor c) {
        return c.getInt(c.getColumnIndex("loccount"));
    }

    public int getReadFlag(Cursor c) {
        return c.getInt(c.getColumnIndex("readflag"));
    }

    public float getRating(Cursor c) {
        return c.getFloat(c.getColumnIndex("rating"));
    }

    public int getBlockedFlag(Cursor c) {
        return c.getInt(c.getColumnIndex("blocked"));
    }

    public String getBlockedDate(Cursor c) {
        return c.getString(c.getColumnIndex("blockeddate"));
    }

    public int getNewOffer(Cursor c) {
        return c.getInt(c.getColumnIndex("newoffer"));
    }

    public String getVendorType(Cursor c) {
        return c.getString(c.getColumnIndex("mrc_type"));
    }

    public long getLocationID(Cursor c) {
        return c.getLong(c.getColumnIndex("locid"));
    }

    public String getLocationName(Cursor c) {
        return c.getString(c.getColumnIndex("locname"));
    }

    public double getLatitude(Cursor c) {
        return c.getDouble(c.getColumnIndex("latitude"));
    }

    public double getLongitude(Cursor c) {
        return c.getDouble(c.getColumnIndex("longitude"));
    }

    public String getAddress(Cursor c) {
        return c.getString(c.getColumnIndex("address"));
    }

    public String getContact(Cursor c) {
        return c.getString(c.getColumnIndex("contact"));
    }

    public long getOfferID(Cursor c) {
        // Read with getInt and then widened, so the value is taken as a 32-bit integer.
        return c.getInt(c.getColumnIndex("offerid"));
    }

    public String getOfferDescription(Cursor c) {
        return c.getString(c.getColumnIndex("offerdesc"));
    }

    public String getTime(Cursor c) {
        return c.getString(c.getColumnIndex("time"));
    }

    public int getFlag(Cursor c) {
        return c.getInt(c.getColumnIndex("flag"));
    }

    public int getSavedFlag(Cursor c) {
        return c.getInt(c.getColumnIndex("saved"));
    }

    public long getGroupID(Cursor c) {
        return c.getLong(c.getColumnIndex("groupid"));
    }

    public String getValidDate(Cursor c) {
        return c.getString(c.getColumnIndex("validtill"));
    }

    public int getRedeemFlag(Cursor c) {
        return c.getInt(c.getColumnIndex("redeem"));
    }

    public String getRedeemDate(Cursor c) {
        return c.getString(c.getColumnIndex("redeemdate"));
    }

    public String getStartDate(Cursor c) {
        return c.getString(c.getColumnIndex("startdate"));
    }

    public String getFlashDate(Cursor c) {
        return c.getString(c.getColumnIndex("flashdate"));
    }

    public int getDiscount(Cursor c) {
        return c.getInt(c.getColumnIndex("discount"));
    }

    public float getOfferScore(Cursor c) {
        return c.getFloat(c.getColumnIndex("score"));
    }

    public int getBlockFlag(Cursor c) {
        return c.getInt(c.getColumnIndex("blocked"));
    }

    public String getBlockDate(Cursor c) {
        return c.getString(c.getColumnIndex("blockeddate"));
    }

    public String getScatID(Cursor c) {
        return c.getString(c.getColumnIndex("scatid"));
    }

    /**
     * Maps block codes to labels: 1 gives 1 Week, 2 gives 2 Week, 3 gives 1 Month, and any other
     * value, including 0 for unblocked, gives an empty string.
     */
    public String getDurationOfBlock(int BlockFlag) {
        String blockLength;
        if (BlockFlag == 1) {
            blockLength = "1 Week";
        } else if (BlockFlag == 2) {
            blockLength = "2 Week";
        } else if (BlockFlag == 3) {
            blockLength = "1 Month";
        } else {
            blockLength = "";
        }
        return blockLength;
    }


    public void setLogoTimeStamp(long vid)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The stamp is yyyy-MM-dd HH:mm:ss text; the string comparison in isLogoUpdateNeeded needs
        // updatedon in the same format.
        getWritableDatabase().execSQL("Update Vendor set logotimestamp = '" + sdf.format(new Date()) + "' where vendorid = " + vid);
    }

    public void setPicTimeStamp(long vid)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Same stamp as setLogoTimeStamp, for the store picture, read back by
        // isStorePicUpdateNeeded.
        getWritableDatabase().execSQL("Update Vendor set pictimestamp = '" + sdf.format(new Date()) + "' where vendorid = " + vid);
    }

    public void setImageTimeStamp(long vid, int picType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Global.LOGO selects the logo stamp; any other picType writes the store picture stamp.
        if (picType == Global.LOGO) {
            getWritableDatabase().execSQL("Update Vendor set logotimestamp = '" + sdf.format(new Date()) + "' where vendorid = " + vid);
        } else {
            getWritableDatabase().execSQL("Update Vendor set pictimestamp = '" + sdf.format(new Date()) + "' where vendorid = " + vid);
        }
    }

    /**
     * count(*) always returns exactly one row, so the count it holds tells whether the timestamp
     * is older.
     */
    public boolean isLogoUpdateNeeded(long vid)
    {
        // A NULL logotimestamp or updatedon makes the comparison NULL, so the vendor counts 0 and
        // no update is reported; an unknown vid also gives 0.
        Cursor c = getReadableDatabase().rawQuery("select count(*) from Vendor where logotimestamp < updatedon and vendorid = " + vid, null);
        boolean needed = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return needed;
    }


    public boolean isStorePicUpdateNeeded(long vid)
    {
        // Same count test as isLogoUpdateNeeded, against pictimestamp.
        Cursor c = getReadableDatabase().rawQuery("select count(*) from Vendor where pictimestamp < updatedon and vendorid = " + vid, null);
        boolean needed = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return needed;
    }

    public boolean isImageUpdateNeeded(long vid, int picType) {
        Cursor c;
        // Global.LOGO checks the logo stamp and any other value the store picture stamp, matching
        // setImageTimeStamp.
        if (picType == Global.LOGO) {
           c = getReadableDatabase().rawQuery("select count(*) from Vendor where logotimestamp < updatedon and vendorid = " + vid, null);
        } else {
            c = getReadableDatabase().rawQuery("select count(*) from Vendor where pictimestamp < updatedon and vendorid = " + vid, null);
        }
        boolean needed = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return needed;
    }

    public void insertCategory(String catid, String catname, String groupid) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // INSERT OR REPLACE rewrites any row with the same catid and stamps catupdatedon with the
        // current time.
        String sql = "INSERT OR REPLACE INTO categories (catid, catname, groupid, catupdatedon)"
                + " VALUES (?, ?, ?, ?)";
        getWritableDatabase().execSQL(sql, new Object[] {catid, catname, groupid, sdf.format(new Date())});
    }

    public void insertSubCategory(String catid, String scatid, String scatname) {
        // Replacing by scatid moves a subcategory to the new catid when it arrives under another
        // category.
        String sql = "INSERT OR REPLACE INTO sub_cat (catid, scatid, scatname) VALUES (?, ?, ?)";
        getWritableDatabase().execSQL(sql, new Object[] {catid, scatid, scatname});
    }

    public void insertType(String type_id, String type_desc, String group_id) {
        ContentValues cv = new ContentValues();
        cv.put("typeid", type_id);
        cv.put("typedesc", type_desc);
        cv.put("groupid", group_id);
        // Uses a plain insert, so an existing typeid is not updated; see the type table's key.
        getWritableDatabase().insert("type", "typeid", cv);
    }

    public void insertBrand(String cat_id, String brand_id, String brand_name, String logo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String sql = "INSERT OR REPLACE INTO brand (catid, brandid, brandname, logo, updatedon)"
                + " VALUES (?, ?, ?, ?, ?)";
        // INSERT OR REPLACE keyed by (catid, brandid) refreshes name, logo and updatedon;
        // updatedon later becomes userbrands.senton when the brand is checked.
        getWritableDatabase().execSQL(sql, new Object[] {cat_id, brand_id, brand_name, logo, sdf.format(new Date())});
    }

    /**
     * Checking writes flag 1, keeps an earlier updatedon through COALESCE or else uses now, and
     * sets senton to the parent category's catupdatedon. Unchecking deletes the row if updatedon
     * is later than senton, and otherwise sets flag 0 so getDeSelectedCategories reports it.
     * Example: a fresh check gets updatedon now and senton from an older category stamp, so an
     * uncheck deletes it; after setUserCategoriesSentOn senton is later, so an uncheck leaves flag
     * 0.
     */
    public synchronized void insertUserCategories(String scat_id, String type_id, boolean isChecked) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String sql;
        Object[] args;
        if (isChecked) {
            sql = "INSERT OR REPLACE INTO usercategories (scatid, typeid, flag, updatedon"
                    + ", senton) VALUES";
            sql = new StringBuilder(sql).append("(?, ?, 1,").toString();
            sql = new StringBuilder(sql).append("COALESCE((select updatedon from usercategories where" +
                    " scatid = ? and typeid = ? ), ?),").toString();
            sql = new StringBuilder(sql).append("(select catupdatedon from categories where catid" +
                    " = (select catid from sub_cat where scatid = ?)))").toString();
            // The six arguments follow marker order: scatid and typeid for the row, again for the
            // COALESCE lookup, the current time as fallback, and scatid for the category lookup.
            args = new Object[] {scat_id, type_id, scat_id, type_id, sdf.format(new Date()), scat_id};
        } else {
            Cursor c = getReadableDatabase()
                    .rawQuery("select * from usercategories where scatid = ?"
                            + " and typeid = ? and updatedon > senton", new String[] {scat_id, type_id});
            if (c.getCount() > 0) {
                sql = "DELETE from usercategories where scatid = ? and typeid = ?";
            } else {
                sql = "UPDATE usercategories SET flag = 0 WHERE scatid = ? AND typeid = ?";
            }
            args = new Object[] {scat_id, type_id};
        }
        getWritableDatabase().execSQL(sql, args);
    }

    public synchronized void deleteUserCategories() {
        // Removes every deselected row, which getDeSelectedCategories would otherwise keep
        // returning.
        getWritableDatabase().execSQL("delete from usercategories where flag = 0");
    }

    /**
     * Same scheme as insertUserCategories for brands, with senton taken from brand.updatedon for
     * the same catid and brandid; the long ids are written into the SQL text.
     */
    public synchronized void insertUserBrand(long cat_id, long brand_id, boolean isChecked) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String sql;
        if (isChecked) {
            sql = "INSERT OR REPLACE INTO userbrands (catid, brandid, flag, updatedon, senton)"
                    + " values";
            sql = new StringBuilder(sql).append("(").append(cat_id).append(", ")
                    .append(brand_id).append(", 1,").toString();
            sql = new StringBuilder(sql).append("COALESCE((select updatedon from userbrands where" +
                    " catid = ").append(cat_id).append(" and brandid = ").append(brand_id)
                    .append("), '").append(sdf.format(new Date())).append("'),")
                    .toString();
            sql = new StringBuilder(sql).append("(select updatedon from brand where brandid = ")
                    .append(brand_id).append(" and catid = ").append(cat_id).append("))")
                    .toString();
        } else {
            Cursor c = getReadableDatabase()
                    .rawQuery("select * from userbrands where catid = " + cat_id
                            + " and brandid = " + brand_id + " and updatedon > senton", null);
            // A row changed after its last sent stamp is deleted outright; otherwise flag 0 keeps
            // it so getDeselectedBrands can report it.
            if (c.getCount() > 0) {
                sql = "delete from userbrands where catid = " + cat_id
                        + " and brandid = " + brand_id;
            } else {
                sql = "UPDATE userbrands set flag = 0 where catid = " + cat_id
                        + " and brandid = " + brand_id;
            }
        }
        getWritableDatabase().execSQL(sql);
    }

    public synchronized void deleteUserBrand() {
        // Removes every deselected brand row, which getDeselectedBrands would otherwise keep
        // returning.
        getWritableDatabase().execSQL("delete from userbrands where flag = 0");
    }

    /**
     * Clears vendor, location and offer data with the subcategory and location links; offer_brand,
     * the catalog, the user's selections and app_user are left as they are.
     */
    public synchronized void clearUserData() {
        getWritableDatabase().execSQL("delete from Vendor");
        getWritableDatabase().execSQL("delete from Location");
        getWritableDatabase().execSQL("delete from Offer");
        getWritableDatabase().execSQL("delete from offer_subcat");
        getWritableDatabase().execSQL("delete from location_cat");
    }

    public synchronized Cursor getCategories() {
        String sql = "SELECT catid, catname, groupid from categories";
        return getReadableDatabase().rawQuery(sql, null);
    }


    public synchronized void setUserCategoriesSentOn() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Stamps every row, whatever its flag, with the current time, so getSelectedCategories
        // only returns rows whose updatedon is not earlier than this stamp.
        getWritableDatabase().execSQL("update usercategories set senton = '" + sdf.format(new Date()) + "'");
    }

    public synchronized void setUserBrandSentOn() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Same stamp for every userbrands row, used by getSelectedBrands.
        getWritableDatabase().execSQL("update userbrands set senton = '" + sdf.format(new Date()) + "'");
    }

    public synchronized Cursor getSubCategories(String cid) {
        // Subcategories of one category, in name order.
        return getReadableDatabase().rawQuery("select scatid, scatname from sub_cat" +
                " where catid = ? order by scatname", new String[] {cid});
    }

    public synchronized Cursor getTypeFromCategories(String scat_id) {
        // Types selected for one subcategory, in typeid order.
        return getReadableDatabase().rawQuery
                ("select scatid, typeid from usercategories where" +
                        " flag = 1 and scatid = ? order by typeid", new String[] {scat_id});
    }

    public synchronized Cursor getUserCategories() {
        String sql = "select scatid from usercategories where flag = 1";
        return getReadableDatabase().rawQuery(sql, null);
    }

    public synchronized Cursor getOfferCategories() {
        // Categories that contain at least one selected subcategory, each listed once.
        String sql = "select catid from sub_cat where scatid in (select scatid from usercategories" +
                " where flag = 1) group by catid";
        return getReadableDatabase().rawQuery(sql, null);
    }

    public synchronized Cursor getUserSubCategories() {
        return getReadableDatabase().rawQuery("select scatid, typeid from usercategories" +
                " where flag=1", null);
    }

    public synchronized Cursor getBrands(String cat_id) {
        // The _id alias lets the cursor back an Android CursorAdapter; brands are listed in name
        // order.
        return getReadableDatabase().rawQuery("select brandid as _id, brandid, brandname, catid, logo"
                + " from brand where catid = ? order by brandname", new String[] {cat_id});
    }

    public synchronized Cursor getType(String gid) {
        return getReadableDatabase().rawQuery("select typeid, typedesc from type where groupid = ?", new String[] {gid});
    }


    public synchronized boolean getUserBrand(long cat_id, long brand_id) {
        // True when the brand is currently selected under that category.
        Cursor c = getReadableDatabase().rawQuery("select catid, brandid from userbrands where" +
                " flag = 1 and catid = " + cat_id + " and brandid = " + brand_id, null);
        return (c.getCount() > 0) ? true : false;
    }



    //Series of getters for category

    public String getCatID(Cursor c) {
        // Two getters read catid: this one as text, getCatId as an int.
        return c.getString(c.getColumnIndex("catid"));
    }

    public int getCatId(Cursor c) {
        return c.getInt(c.getColumnIndex("catid"));
    }

    public String getCatName(Cursor c) {
        return c.getString(c.getColumnIndex("catname"));
    }

    public String getGroupId(Cursor c) {
        return c.getString(c.getColumnIndex("groupid"));
    }

    public String getScatId(Cursor c) {
        return c.getString(c.getColumnIndex("scatid"));
    }

    public String getScatName(Cursor c) {
        return c.getString(c.getColumnIndex("scatname"));
    }

    public String getTypeId(Cursor c) {
        return c.getString(c.getColumnIndex("typeid"));
    }

    public String getTypeDesc(Cursor c) {
        return c.getString(c.getColumnIndex("typedesc"));
    }


    public String getBrandId(Cursor c) {
        return c.getString(c.getColumnIndex("brandid"));
    }

    public long getBrandID(Cursor c) {
        return c.getLong(c.getColumnIndex("brandid"));
    }

    public String getBrandName(Cursor c) {
        return c.getString(c.getColumnIndex("brandname"));
    }

    public String getBrandLogo(Cursor c) {
        return c.getString(c.getColumnIndex("logo"));
    }

    /**
     * First hides every offer not turned off (flag 0 or 1 becomes 1), then the second update shows
     * again those linked to a selected subcategory. Example: an offer in subcategories 3 and 8
     * with only 8 selected ends at flag 0; with neither selected it stays 1. Main offer counts for
     * every vendor and location are then recomputed and written through updateBulkData.
     */
    public synchronized void updateOffersNotInUserCateogries() {
        String sql = "update offer set flag = 1 where flag < 2";
        getWritableDatabase().execSQL(sql);
        // Only the offers hidden above are shown again; turned-off offers keep flag 2.
        sql = "update offer set flag = 0 where flag = 1 and offerid in (select offerid from offer_subcat where" +
                " scatid in (select scatid from usercategories where flag = 1))";
        getWritableDatabase().execSQL(sql);
        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
        Cursor vc = getAllVendor();
        for (vc.moveToFirst(); !vc.isAfterLast(); vc.moveToNext()) {
            ContentValues cv = new ContentValues();
            // Same group count as updateOfferCountForVendor for the main type, run once per vendor
            // while the Vendor cursor is walked.
            Cursor c = getReadableDatabase().rawQuery("SELECT groupid FROM Offer WHERE vendorid = " + getVendorID(vc) + " AND mainoffer = 0 and flag = 0 and reqtype < 4" +
                    " GROUP BY groupid", null);
            // The id is stored as text because updateBulkData casts the key value to String.
            cv.put("vendorid", String.valueOf(getVendorID(vc)));
            cv.put("mainoffercount", c.getCount());
            cvList.add(cv);
            c.close();
        }
        updateBulkData("Vendor", cvList,"vendorid");
        cvList = new ArrayList<ContentValues>();
        Cursor lc = getAllLocation();
        for (lc.moveToFirst(); !lc.isAfterLast(); lc.moveToNext()) {
            Cursor c = getReadableDatabase().rawQuery("SELECT offerid FROM Offer WHERE locid = " + getLocationID(lc) + " AND mainoffer = 0 and reqtype < 4 and flag = 0" +
                    " GROUP BY groupid", null);
            ContentValues cv = new ContentValues();
            cv.put("locid", String.valueOf(getLocationID(lc)));
            cv.put("mainoffercount", c.getCount());
            cvList.add(cv);
            c.close();
        }
        updateBulkData("Location", cvList, "locid");
    }


    public synchronized void clearUserCategoriesSelection() {
        String sql = "UPDATE usercategories SET flag = 0 WHERE flag = 1";
        getWritableDatabase().execSQL(sql);
        sql = "UPDATE userbrands set flag = 0 WHERE flag = 1";
        getWritableDatabase().execSQL(sql);
    }

    /**
     * For each location the offer count for requestType is taken, disttype is set to requestType
     * and location_cat is rebuilt; the counts are written in one updateBulkData transaction after
     * the loop. An exception ends the loop early, and only the locations handled so far are
     * written.
     */
    public synchronized void updateLocationStats(Set<String> locationSet, int requestType) {
        ArrayList<ContentValues> listLocationStats = new ArrayList<ContentValues>();
        // This handle is kept only to close the database in the finally block.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            for (String item : locationSet) {
                ContentValues cv = new ContentValues();

                cv.put("locid", item);

                if (requestType == Global.OFZONEREQUESTTYPE_MAIN) {
                    c = getReadableDatabase().rawQuery("SELECT offerid FROM Offer WHERE locid" +
                            " = ? AND mainoffer = 0 and reqtype < 4" +
                            " and flag = 0 GROUP BY groupid", new String[] {item});


                    cv.put("mainoffercount", c.getCount());
                } else {
                    c = getReadableDatabase().rawQuery("SELECT offerid FROM Offer" +
                            " WHERE locid = ? " +
                            "AND reqtype = ? and flag < 2" +
                            " GROUP BY groupid", new String[] {item, String.valueOf(requestType)});

                    cv.put("otheroffercount", c.getCount());
                }
                c.close();

                cv.put("disttype", requestType);
                listLocationStats.add(cv);
                // updateCategoryForLocation writes and closes the database on each pass; the next
                // getReadableDatabase call reopens it.
                updateCategoryForLocation(item);
            }

        } catch (Exception e) {
            // the stats collected so far are still written below
        } finally {
            if (c != null) {
                c.close();
            }
            // Each cursor is closed in the loop; this closes the one left open by an exception.
            db.close();
        }
        updateBulkData("location", listLocationStats, "locid");
    }

    /**
     * Builds one row per vendor with score, group count and validtill for requestType, then writes
     * them all in one updateBulkData transaction. max() always returns a row, so a vendor without
     * matching offers gets a NULL score and validtill. Main uses flag 0 and mainoffer 0; other
     * types use reqtype equal to requestType and flag below 2.
     */
    public synchronized void updateVendorStats(Set<String> vendorSet, int requestType) {
        ArrayList<ContentValues> listVenodrStats = new ArrayList<ContentValues>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            for (String item : vendorSet) {
                ContentValues cv = new ContentValues();
                cv.put("vendorid", item);
                if(requestType == Global.OFZONEREQUESTTYPE_MAIN) {
                    c = getReadableDatabase().rawQuery("select max(score) from offer" +
                            " where vendorid = ? and flag = 0"
                            + " and mainoffer = 0", new String[]{item});
                    if (c.moveToFirst()) {
                        cv.put("mainscore", c.getString(0));
                    }
                    c.close();
                    c = getReadableDatabase().rawQuery("SELECT groupid FROM Offer WHERE vendorid = ? AND mainoffer = 0" +
                            " and flag = 0 and reqtype < 4" +
                            " GROUP BY groupid", new String[] {item});
                    // With no groups the count is 0.
                    cv.put("mainoffercount", c.getCount());
                }
                else
                {
                    c = getReadableDatabase().rawQuery("select max(score) from offer" +
                            " where vendorid = ? and flag < 2 and reqtype = ?", new String[] {item, String.valueOf(requestType)});
                    if (c.moveToFirst()) {
                        cv.put("otherscore", c.getString(0));
                    }
                    c.close();
                    c = getReadableDatabase().rawQuery("SELECT groupid FROM Offer WHERE vendorid = ? AND reqtype = " + requestType
                            + " and flag < 2 GROUP BY groupid", new String[] {item});
                    cv.put("otheroffercount", c.getCount());
                }
                c.close();
                // validtill covers every non-reward offer type (reqtype below 4), not just
                // requestType.
                c = getReadableDatabase().rawQuery("select max(validtill) from offer" +
                        " where vendorid = ? and flag < 2 and reqtype < 4", new String[] {item});
                if (c.moveToFirst()) {
                    cv.put("validtill", c.getString(0));
                }
                c.close();
                listVenodrStats.add(cv);
            }


        } catch (Exception e) {
            // the stats collected so far are still written below
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        updateBulkData("vendor", listVenodrStats,"vendorid");
    }


    /**
     * Runs each string as a complete statement inside one transaction: if any throws, the rest are
     * skipped and the whole batch rolls back, with nothing logged.
     */
    public synchronized void BulkExecuteQuery(ArrayList<String> sqllist) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (String sql : sqllist) {
                db.execSQL(sql);

            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is rolled back in finally
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Filtered requests go to getVendorsOfFilteredCategory; otherwise the main type picks the
     * current or all-vendors list by activityState, and other types use getVendors.
     */
    public Cursor getDataCursor(int requestType, int activityState, boolean isFiltered, int catid) {
        Cursor cur;
        if(isFiltered) {
            cur = getVendorsOfFilteredCategory(String.valueOf(catid), requestType, activityState);
        } else {

            if (requestType == Global.OFZONEREQUESTTYPE_MAIN) {
                if (activityState == Global.OFZONEACTIVITYSTATE_CURRENT) {
                    cur = getCurrentVendors();
                } else {
                    cur = getAllVendors();
                }
            } else {
                cur = getVendors(requestType);
            }
        }
        return cur;
    }

    /**
     * catid 0 means no category filter and returns every given location; otherwise only locations
     * linked to that category are returned. catid is written into the SQL as an int, while the
     * location ids are bound.
     */
    public synchronized Cursor getLocationsOfMapFilteredCategory(ArrayList<String> locList, int catid) {
        Cursor retCursor;
        String sql;

        String[] locArgs = locList.toArray(new String[locList.size()]);
        String locationList = placeholders(locArgs.length);

        if (catid == 0) {
            sql = "select * from location where locid in(" + locationList + ")" +
                    " group by locid";

            retCursor = getWritableDatabase().rawQuery(sql, locArgs);
        } else {

            sql = "select * from location where locid in" +
                    "(select locid from location_cat where" +
                    " locid in (" + locationList + ") and catid = " + catid + ")" +
                    " group by locid";

            retCursor = getWritableDatabase().rawQuery(sql, locArgs);
        }
        return retCursor;
    }

    /**
     * Finds the vendors with a location in the category first, then lists them with the same
     * filters as the unfiltered lists plus a vendorid IN test.
     */
    public synchronized Cursor getVendorsOfFilteredCategory(String catid, int reqType, int activityState) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sql = "select vendorid from location where locid in (select locid from location_cat where" +
        " catid = ?) group by vendorid";
        ArrayList<String> vList = new ArrayList<String>();
        String vendorList;
        Cursor vc = getReadableDatabase().rawQuery(sql, new String[] {catid});
        for (vc.moveToFirst(); !vc.isAfterLast(); vc.moveToNext()) {
            vList.add(String.valueOf(getVendorID(vc)));
        }
        // List.toString gives [3, 8, 15]; stripping the brackets and the space after each comma
        // leaves 3,8,15 for the IN list. No vendors gives an empty string and IN (), which matches
        // nothing in SQLite.
        vendorList = vList.toString().replace("[", "").replace("]", "").replace(", ", ",");

        if (reqType == Global.OFZONEREQUESTTYPE_MAIN) {
            if (activityState == Global.OFZONEACTIVITYSTATE_CURRENT) {
                sql = " SELECT vendorid as _id, vendorid, vendorname, blocked, mainoffercount, otheroffercount,";
                sql = new StringBuilder(sql).append(" readflag, time, rating, newoffer FROM Vendor WHERE blocked = 0 AND currentoffer = 1").toString();
                sql = new StringBuilder(sql).append(" AND mainoffercount > 0 AND validtill >= ? AND vendorid in (").append(vendorList).append(") GROUP BY vendorid ORDER BY mainscore DESC").toString();
            } else if (activityState == Global.OFZONEACTIVITYSTATE_ALL) {
                sql = " SELECT vendorid as _id, vendorid, vendorname, blocked, mainoffercount, otheroffercount,";
                sql = new StringBuilder(sql).append(" readflag, time, rating, newoffer FROM Vendor WHERE blocked = 0 AND mainoffercount > 0 AND currentoffer <= 1 AND validtill >= ?").toString();
                sql = new StringBuilder(sql).append(" and vendorid in (").append(vendorList).append(") GROUP BY vendorid ").append(" ORDER BY currentoffer DESC, mainscore DESC").toString();
            }
        } else {
            sql = " SELECT vendorid as _id, vendorid, vendorname, blocked, mainoffercount, otheroffercount,";
            sql = new StringBuilder(sql).append(" readflag, time, rating, newoffer FROM Vendor WHERE blocked = 0 AND disttype = ").append(reqType).toString();
            sql = new StringBuilder(sql).append(" AND otheroffercount > 0 AND validtill >= ? AND vendorid in (").append(vendorList).append(") GROUP BY vendorid ORDER BY mainscore DESC").toString();
        }


        // Each of the three built queries has one ? for validtill, bound to today's yyyy-MM-dd
        // date.
        return getReadableDatabase().rawQuery(sql, new String[] {sdf.format(new Date())});
    }
}
