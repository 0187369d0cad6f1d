/*
 * Verifies a user's phone number and then loads starting data into the local database. Opening the
 * screen, or pressing resend, asks the web service to send a code. When the reply is SUBMITTED, a
 * timer checks the SMS inbox once a second for up to a minute and submits the code it finds; the
 * user can also type the code and submit it. Every server call runs in AsyncCallWS, whose
 * doInBackground returns a status word that onPostExecute turns into the next call: verify,
 * categories and subcategories, types, brand, startup message, and finally saving the user and
 * opening StartupActivity. Fields such as verificationCode, CustomerId, userRefCode and the
 * message texts are shared by the UI thread, the timer thread and the background task, and later
 * steps read what earlier ones stored.
 */
package com.obdavik;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.XMLParser;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.WebService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserVerification extends Activity {
    /**
     * Reused by each XML-reading step in AsyncCallWS; every step builds a new parser and document
     * before reading.
     */
    Document doc ;
    XMLParser parser;
    String SqlQuery = "";
    /**
     * Replaced each time displayWaitDialog runs, and txtMessageMain, txtMessageSec and txtTime are
     * rebound to the newest dialog, so they are only usable after that first call in onCreate.
     */
    Dialog dialog;
    TextView txtMessageMain,txtMessageSec,txtTime,txt;
    CountDownTimer cdt;
    Typeface roboto_light;
    /**
     * verificationCode is set either from the typed text or by readMessage from an SMS body; pid
     * is the SMS row id that deleteMessage removes; userRefCode keeps the reply of
     * checkUserContactNew for setUserData.
     */
    String contact_no = "",verificationCode,pid,contactNo,refCode,userRefCode;
    /**
     * AckFlag holds the raw reply of the last send or verify call; Title, HeadMsg and BodyMsg are
     * filled by getStartupMessage and forwarded to StartupActivity.
     */
    String AckFlag = "0",xml_holder = "",Title = "",HeadMsg = "",BodyMsg = "";
    DBHelper helper,dbHelper;
    SQLiteDatabase database;
    /**
     * Milliseconds since runTimer started, raised by 1000 on each tick.
     */
    long elapsedTime = 0;
    Button btnResend;
    /**
     * Set from the verify reply and saved with the user data once the whole setup chain succeeds.
     */
    String CustomerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_verification);


        roboto_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        helper = new DBHelper(this);
        // The contact number and referral code come from the launching intent; both go to
        // checkUserContactNew, and contactNo is sent again with the verify request.
        contactNo = getIntent().getStringExtra("CONTACT");
        refCode = getIntent().getStringExtra("REFCODE");

        // The dialog is built before any request so that VerifyCode, displayText and onPostExecute
        // find dialog and its message fields set.
        displayWaitDialog();
        txt = (TextView)findViewById(R.id.txtVerificationCode);
        txt.setTypeface(roboto_light);

        btnResend = (Button)findViewById(R.id.btnResendCode);
        btnResend.setTypeface(roboto_light);
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resend builds a new wait dialog and repeats the send request; a SUBMITTED reply
                // starts a new timer from zero.
                displayWaitDialog();
                AsyncCallWS task = new AsyncCallWS();
                task.execute("checkUserContactNew");
            }
        });

        // The first send request starts as soon as the screen is created, without any user action.
        AsyncCallWS task = new AsyncCallWS();
        task.execute("checkUserContactNew");

        Button btn = (Button)findViewById(R.id.cmdSubmit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed code replaces any code taken from an SMS; VerifyCode then checks its
                // length.
                verificationCode = txt.getText().toString();
                VerifyCode();
            }
        });
    }

    /**
     * Builds a full-screen wait dialog and points the three message fields at it, so later text
     * updates go to this dialog.
     */
    public void displayWaitDialog(){
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.waitdialog_verification);
        dialog.setTitle("ofzone");
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        txtMessageMain = (TextView)dialog.findViewById(R.id.txtMessageMain);
        txtMessageMain.setTypeface(roboto_light);
        txtMessageSec = (TextView)dialog.findViewById(R.id.txtMessageSec);
        txtMessageSec.setTypeface(roboto_light);
        txtTime = (TextView)dialog.findViewById(R.id.txtTime);
        txtTime.setTypeface(roboto_light);
        txtMessageMain.setText("Please wait while we send a verification code to your mobile");
        txtMessageSec.setText("It will take a minute or two.");
        dialog.show();
    }

    // Polls the SMS inbox every second for the code, giving up after a minute
    public void runTimer(){
        // Reset here so that each resend gets a full minute of polling.
        elapsedTime = 0;
        final Timer myTimer = new Timer();
        // The task runs on the Timer's own thread, first at once (delay 0) and then every 1000 ms;
        // all view changes go through displayText.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // The count is raised before the checks, so the first tick shows 00 : 01.
                elapsedTime = elapsedTime + 1000;

                if(readMessage()){
                    myTimer.cancel();
                    displayText("OK");
                }
                // The 60th tick, at elapsedTime 60000, ends the wait and shows manual entry.
                if(elapsedTime >= 60*1000){
                    myTimer.cancel();
                    displayText("CANCEL");
                }
                // Example: elapsedTime 75000 gives 1 minute minus 0 whole hours as 01, and 75
                // seconds minus 60 as 15, so the text reads "Time - 01 : 15".
                String mm = String.format(Locale.US,"%02d",
                        TimeUnit.MILLISECONDS.toMinutes(elapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime)));
                String ss = String.format(Locale.US,"%02d",
                        TimeUnit.MILLISECONDS.toSeconds(elapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime)));
                String text = "Time - " + mm + " : " + ss;

                displayText(text);
            }
        }, 0, 1000);
    }

    /**
     * Moves timer results onto the UI thread; OK and CANCEL are control words, and any other text
     * is shown as the elapsed time.
     */
    private void displayText(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(text.equals("CANCEL")){
                    txtTime.setText("");
                    // On timeout the dialog closes, and the manual-entry label and resend button
                    // are made visible.
                    dialog.dismiss();
                    TextView txt = (TextView)findViewById(R.id.txtVLbl);
                    txt.setVisibility(View.VISIBLE);
                    btnResend.setVisibility(View.VISIBLE);
                }
                else if(text.equals("OK")){
                    txtTime.setText("");
                    // OK means readMessage has already stored the SMS body in verificationCode, so
                    // it can be submitted as is.
                    VerifyCode();
                }
                else{
                    txtTime.setText(text);
                }
            }
        });
    }

    /**
     * Runs on the timer thread; it returns true and sets verificationCode and pid when at least
     * one unread matching message exists, and false otherwise.
     */
    public boolean readMessage(){
        boolean flag = false;
        Uri message = Uri.parse("content://sms/inbox");
        ContentResolver cr = this.getContentResolver();

        // Only unread inbox messages whose sender address contains OFZONE are read. The newest
        // row's whole body is taken as the code, so the body must be just the code to pass the
        // 6-character check.
        Cursor c= cr.query(message, new String[] { "_id", "thread_id", "address", "person", "date", "body", "read" }, "address LIKE ? AND read = 0", new String[] { "%OFZONE%" }, "date DESC");

        // Only the first row is read, which is the newest because of the date DESC order.
        if (c.getCount() > 0) {
            c.moveToFirst();
            verificationCode = c.getString(c.getColumnIndexOrThrow("body"));
            pid = c.getString(c.getColumnIndex("_id"));
            flag = true;
        }
        c.close();

        return flag;
    }

    /**
     * Removes the SMS row whose id readMessage stored; any exception is caught and ignored, so a
     * failed delete does not stop the setup chain.
     */
    public void deleteMessage(){
        try{
            String delMessage = "content://sms/" + pid;
            this.getContentResolver().delete(Uri.parse(delMessage), null, null);
        }
        catch(Exception e){

        }
    }

    public void VerifyCode(){
        // The dialog may have been dismissed by a timeout or an earlier failure, so it is rebuilt
        // before its fields are used.
        if(!dialog.isShowing()) displayWaitDialog();
        txtTime.setText("");
        // Copies the code into the entry field so that a code read from SMS is visible to the
        // user.
        txt.setText(verificationCode);
        // Only the trimmed length is checked: " 123456 " passes, but the untrimmed value is what
        // gets sent.
        if(verificationCode.trim().length() == 6) {

            if (Global.isNetworkAvailable(this)) {
                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                txtMessageMain.setText("Please wait while we verifiy your code");
                AsyncCallWS task = new AsyncCallWS();
                // Sends the code and the device id from TelephonyManager, which the request names
                // IMEI.
                task.execute("verifyUserContactNew", verificationCode, telephonyManager.getDeviceId());

            }
            else{
                Toast.makeText(getApplicationContext(), "Internet not available. please connect to Internet", Toast.LENGTH_SHORT).show();
            }

        }
        else{
            Toast.makeText(getApplicationContext(),
                    "Please check the code you have entered",
                    Toast.LENGTH_SHORT).show();
            dialog.dismiss();

        }
    }

    /**
     * Tables are created first because the getcategory step inserts into them; the SMS is removed
     * only after the code is accepted.
     */
    public void afterVerification(String result){
        helper.create_tables();
        getCategories();
        deleteMessage();
    }

    public void getCategories(){
        txtMessageMain.setText("Please wait while data is being configured...");
        AsyncCallWS task = new AsyncCallWS();
        task.execute("getcategory");
    }

    public void getMessage(){
        txtMessageMain.setText("Getting started...");
        AsyncCallWS task = new AsyncCallWS();
        task.execute("getStartupMessage");
    }

    /**
     * Passes the startup message texts filled by getStartupMessage on to StartupActivity.
     */
    public void showWelcomeMessage(){
        Intent i = new Intent(this,StartupActivity.class);
        i.putExtra("HeadMsg", HeadMsg);
        i.putExtra("BodyMsg", BodyMsg);
        i.putExtra("Title", Title);

        // Finishing before the new screen starts keeps this screen off the back stack.
        finish();
        startActivity(i);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the window to a 32-bit RGBA pixel format once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onDestroy(){
        if (helper!=null){
            helper.close();
        }
        super.onDestroy();
    }

    /**
     * Shows the text in the header layout and slides it in through Global.slideToBottom.
     */
    public void showHeaderMsg(String Msg){
        TextView msgText = (TextView)findViewById(R.id.MsgText);
        msgText.setTypeface(roboto_light);
        msgText.setText(Msg);
        View v = findViewById(R.id.msgLayout);
        Global.slideToBottom(v, View.VISIBLE, 0);
    }

    public void hideHeaderMsg(){
        View mv = findViewById(R.id.msgLayout);
        // Slides the header up by its own height and hides it, but only when it is visible.
        if( mv.getVisibility() == View.VISIBLE ) {
            Global.slideToTop(mv, View.GONE, -mv.getHeight());
        }
    }

    /**
     * Each instance runs the one request named in params[0]; for verifyUserContactNew, params[1]
     * is the code and params[2] the device id.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, String> {

        /**
         * Name/value pairs for the current request, rebuilt for each call.
         */
        ArrayList<DataObject> param;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String returnVal = "";
            if (params[0].equals("checkUserContactNew")) {

                param = new ArrayList<>();
                param.add(new DataObject("phone", contactNo));
                param.add(new DataObject("refcode", refCode));
                AckFlag = WebService.invokeOzService(param, "checkUserContactNew");

                // NONE passes through unchanged; any other reply is taken as the user's reference
                // code and reported as SUBMITTED.
                if (AckFlag.equals("NONE")) {
                    returnVal = AckFlag;
                } else {
                    returnVal = "SUBMITTED";
                    userRefCode = AckFlag;
                }

            } else if (params[0].equals("verifyUserContactNew")) {

                param = new ArrayList<>();
                param.add(new DataObject("phone", contactNo));
                param.add(new DataObject("vCode", params[1]));
                param.add(new DataObject("IMEI", params[2]));
                AckFlag = WebService.invokeOzService(param, "verifyUserContactNew");
                // NONE passes through, "1" means a rejected code, and any other reply is taken as
                // the customer id; for example a reply of 4521 sets CustomerId to 4521 and returns
                // VERIFIED.
                if (AckFlag.equals("NONE")) {
                    returnVal = AckFlag;
                } else if (AckFlag.equals("1")) {

                    returnVal = "NOTVERIFIED";
                } else {
                    CustomerId = AckFlag;
                    returnVal = "VERIFIED";
                }

            } else if (params[0].equals("getcategory")) {

                // A failure while loading categories or subcategories reports FAILED.
                try {
                    xml_holder = WebService.invokeOzService(null, "getCategory");
                    parser = new XMLParser();
                    doc = parser.getDomElement(xml_holder);

                    // Each oz_category element gives one category row made of cat_id, cat_name and
                    // type_group_id.
                    NodeList nl = doc.getElementsByTagName("oz_category");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);

                        String catid = parser.getValue(e, "cat_id");
                        String catname = parser.getValue(e, "cat_name");
                        String groupid = parser.getValue(e, "type_group_id");

                        helper.insertCategory(catid, catname, groupid);
                    }
                } catch (Exception e) {
                    // Returning here skips the subcategory request when the categories fail; the
                    // finally block still clears the buffer.
                    return "FAILED";
                } finally {
                    xml_holder = "";
                }

                // CATCREATED is reported only when both the category and the subcategory loads
                // succeed.
                try {
                    xml_holder = WebService.invokeOzService(null, "getSubCategory");
                    parser = new XMLParser();
                    doc = parser.getDomElement(xml_holder);

                    NodeList nl = doc.getElementsByTagName("oz_subcat");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);

                        String catid = parser.getValue(e, "cat_id");
                        String scatid = parser.getValue(e, "scat_id");
                        String scatname = parser.getValue(e, "scat_name");

                        helper.insertSubCategory(catid, scatid, scatname);
                    }
                    returnVal = "CATCREATED";
                } catch (Exception e) {
                    returnVal = "FAILED";
                } finally {
                    xml_holder = "";
                }

            } else if(params[0].equals("getStartupMessage")) {
                try {
                    xml_holder = WebService.invokeOzService(null, "getStartupMessage");

                    parser = new XMLParser();
                    doc = parser.getDomElement(xml_holder);

                    NodeList nl = doc.getElementsByTagName("Message");

                    // Only the first Message element is used; with none, the result stays empty
                    // and the chain stops.
                    if (nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);

                        Title = parser.getValue(e, "Title");
                        HeadMsg = parser.getValue(e, "HeadMsg");
                        BodyMsg = parser.getValue(e, "BodyMsg");

                        returnVal = "MSGREC";
                    }
                } catch (Exception e) {
                    // A failed request or parse reports NONE, so onPostExecute closes the dialog
                    // without showing a toast.
                    return "NONE";
                } finally {
                    xml_holder = "";
                }
            } else if(params[0].equals("getCatType")){

                // A failed request or parse reports FAILED.
                try {
                    xml_holder = WebService.invokeOzService(null,
                            "getCatType");

                    parser = new XMLParser();
                    doc = parser.getDomElement(xml_holder);

                    NodeList nl = doc.getElementsByTagName("oz_type");

                    // An empty type list leaves the result empty, so the chain stops at this step.
                    if (nl.getLength() > 0) {
                        for (int i = 0; i < nl.getLength(); i++) {

                            Element e = (Element) nl.item(i);

                            String type_id =  parser.getValue(e, "type_id");
                            String type_desc =  parser.getValue(e, "type_desc");
                            String group_id = parser.getValue(e, "group_id");

                            helper.insertType(type_id,type_desc,group_id);

                        }
                        returnVal = "TYPEREC";
                    }
                } catch (Exception e) {
                    returnVal = "FAILED";
                }

            } else if(params[0].equals("getBrand")){
                // No request is made here; this branch reports BRANDREC, so the chain moves
                // straight on to the startup message.
                try {
                    returnVal = "BRANDREC";
                }
                catch(Exception e){
                    e.printStackTrace();
                    Log.d("JSON", e.getMessage());
                    returnVal = "BFAILED";
                }
            }
            return returnVal;
        }

        /**
         * Each status starts the next step of the chain. The empty string and NONE close the wait
         * dialog, so the user can try again.
         */
        @Override
        protected void onPostExecute(String result) {

            // SUBMITTED starts polling the SMS inbox for the code.
            if (result.equals("SUBMITTED")){
                runTimer();
            }
            else if(result.equals("VERIFIED")){
                afterVerification(result);
            }
            else if(result.equals("NOTVERIFIED")){
                // A wrong code closes the dialog; the timer has already stopped, so the user can
                // type the code and submit again.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "Invalid Code",
                        Toast.LENGTH_SHORT).show();
            }
            else if(result.equals("CATCREATED")){
                // The chain runs CATCREATED to getCatType, TYPEREC to getBrand, BRANDREC to
                // getStartupMessage, and MSGREC to saving and leaving.
                AsyncCallWS task = new AsyncCallWS();
                task.execute("getCatType");
            }
            else if(result.equals("MSGREC")){
                dialog.dismiss();
                // The user is saved only at the end of the chain, with CustomerId from
                // verification and userRefCode from the send step.
                helper.setUserData(contactNo,CustomerId,userRefCode);
                showWelcomeMessage();
            }
            else if(result.equals("TYPEREC")){
                AsyncCallWS task = new AsyncCallWS();
                task.execute("getBrand");
            }
            else if(result.equals("BRANDREC")){
                getMessage();
            }
            else if(result.equals("FAILED")){
                // FAILED comes from either the category or the type step, so both show the same
                // category error.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "Error in category",
                        Toast.LENGTH_SHORT).show();
            }
            else if(result.equals("BFAILED")){
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "Error in brand",
                        Toast.LENGTH_SHORT).show();
            }
            else {
                dialog.dismiss();
            }


        }
    }
}
