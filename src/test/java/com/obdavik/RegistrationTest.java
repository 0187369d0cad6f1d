package com.obdavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obdavik.library.DBHelper;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private static final String PHONE = "9876543210";
	private static final String OTHER_PHONE = "9123456789";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Fills the registration form and submits it; returns the screen. */
	private Activity submitForm(String phone, String refCode) throws Exception {
		// launch() yields the registration form here because no verified user is stored yet; after
		// registration the same call returns MainActivity, as the welcome test shows.
		Activity form = AppHost.launch();
		((TextView) form.findViewById(R.id.txtContactNo)).setText(phone);
		((TextView) form.findViewById(R.id.txtRefCode)).setText(refCode);
		form.findViewById(R.id.cmdSubmit).performClick();
		return form;
	}

	/** Registers through the form, with the code typed, up to the welcome screen. */
	private Activity registerTypingCode(String code) throws Exception {
		submitForm(PHONE, "");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity verification = AppHost.next();
		// The test waits until the server has recorded an SMS for the phone, so a null code can be
		// replaced by the real one on the next line.
		AppHost.waitFor(() -> server.lastSms(PHONE) != null);
		((TextView) verification.findViewById(R.id.txtVerificationCode)).setText(code == null ? server.lastSms(PHONE) : code);
		verification.findViewById(R.id.cmdSubmit).performClick();
		return verification;
	}

	@Test
	public void formConfirmOpensVerificationWithPhoneAndReference() throws Exception {
		submitForm(PHONE, "OZ1234");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(PHONE, ((TextView) confirm.findViewById(R.id.txtPhoneNumber)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the queued work, so the activity started by the confirm button is recorded
		// before it is read.
		AppHost.idle(0);
		Intent verification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserVerification.class.getName(), verification.getComponent().getClassName());
		assertEquals(PHONE, verification.getStringExtra("CONTACT"));
		assertEquals("OZ1234", verification.getStringExtra("REFCODE"));
	}

	@Test
	public void formRejectsWrongPhoneLengthShortReferenceAndNoNetwork() throws Exception {
		// A five-digit number is refused. A three-letter reference code is refused too, while
		// "abcd" gets past that check and is stopped only by the missing network.
		submitForm("98765", "");
		assertEquals("Please check the entered phone number", ShadowToast.getTextOfLatestToast());
		submitForm(PHONE, "abc");
		assertEquals("Invalid reference code", ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		submitForm(PHONE, "abcd");
		assertEquals("Internet not available. please connect to Internet", ShadowToast.getTextOfLatestToast());
		// None of the three refusals reaches the confirm dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void codeFromSmsInboxVerifiesAndStoresSetup() throws Exception {
		// another phone than the other tests', whose verification screens still poll the inbox;
		// an earlier code, read long ago, is not taken
		ContentValues old = new ContentValues();
		// The old row is inserted before the form is submitted.
		old.put("address", "OFZONE");
		old.put("body", "111111");
		old.put("read", 1);
		old.put("date", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), old);
		submitForm(OTHER_PHONE, "");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UserVerification verification = (UserVerification) AppHost.next();
		AppHost.waitFor(() -> server.lastSms(OTHER_PHONE) != null);
		// no SMS in the minute: Resend, and the inbox is polled for a new minute
		verification.elapsedTime = 59000;
		AppHost.waitFor(() -> verification.btnResend.getVisibility() == View.VISIBLE);
		verification.btnResend.performClick();
		// After Resend, the timer restarts and shows "Time - 00…", which shows that a new polling
		// minute has begun before the real SMS arrives.
		AppHost.waitFor(() -> verification.txtTime.getText().toString().startsWith("Time - 00"));
		ContentValues sms = new ContentValues();
		// The new row carries no read value, unlike the old one, and its body is the code the
		// server last sent to this phone.
		sms.put("address", "OFZONE");
		sms.put("body", server.lastSms(OTHER_PHONE));
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

		// Verification leads to StartupActivity, with the user row and the category, sub-category
		// and type tables already filled.
		assertEquals(StartupActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
		Cursor user = helper.getReadableDatabase().rawQuery("SELECT contact_no, customer_id, refcode, verified FROM app_user", null);
		assertTrue(user.moveToFirst());
		assertEquals(OTHER_PHONE, user.getString(0));
		// The customer id and reference code come from the server's reply, not from the form,
		// where the reference was left empty.
		assertEquals("1001", user.getString(1));
		assertEquals("OZ6789", user.getString(2));
		assertEquals(1, user.getInt(3));
		assertTrue(count(helper, "categories") > 0);
		assertTrue(count(helper, "sub_cat") > 0);
		assertTrue(count(helper, "type") > 0);
		// the code's SMS is deleted once it has been used
		assertFalse(RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms/inbox"),
				null, "read = 0", null, null).moveToFirst());
	}

	@Test
	public void welcomeShowsStartupMessageThenMainScreenAndNextLaunchGoesStraightThere() throws Exception {
		// With a null code, the code the server actually sent is typed in.
		registerTypingCode(null);
		AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity welcome = AppHost.next();
		String screen = AppHost.screen(welcome);
		assertTrue(screen, screen.contains("Offers around you, as they happen"));
		// The welcome dialog's OK opens MainActivity, and a fresh launch afterwards skips
		// registration.
		welcome.findViewById(R.id.btnOkStartupDialog).performClick();
		assertEquals(MainActivity.class, AppHost.next().getClass());
		assertEquals(MainActivity.class, AppHost.launch().getClass());
	}

	@Test
	public void wrongCodeSaysInvalidCodeAndStoresNoUser() throws Exception {
		// Chooses a code that cannot match the one sent: if the server sent "000000", the test
		// types "111111", and otherwise it types "000000".
		registerTypingCode("000000".equals(server.lastSms(PHONE)) ? "111111" : "000000");
		AppHost.waitFor(() -> "Invalid Code".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code leaves no verified user behind.
		assertFalse(new DBHelper(RuntimeEnvironment.getApplication()).CheckUserVerification());
	}

	@Test
	public void webServiceAnswersNoneWhenTheServerIsDown() {
		server.stop();
		ArrayList<DataObject> param = new ArrayList<DataObject>();
		param.add(new DataObject("phone", PHONE));
		// With nothing listening, invokeOzService returns "NONE" instead of throwing, so callers
		// have to test for that string.
		assertEquals("NONE", WebService.invokeOzService(param, "checkUserContactNew"));
	}

	/**
	 * The table name is joined straight into the SQL; the callers pass only fixed names.
	 */
	private static int count(DBHelper helper, String table) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		return c.getInt(0);
	}
}
