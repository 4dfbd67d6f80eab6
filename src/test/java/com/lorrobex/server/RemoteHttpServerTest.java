/*
 * Runs the auto-connect HTTP server in-process by binding HttpServerService, and sends real
 * form-encoded POSTs to it from client threads. Credential and card requests block on the server
 * until a notification's screen is opened and the tag presented. request starts the POST in the
 * background, notified waits for the notification and returns its intent, and present opens
 * RemoteLabelConnectionActivity bound to the same binder, presents the tag and decodes the answer.
 * The device token from DeviceIdentity goes with every request, and labels are stored in LabelDao
 * under the tag's hex UID.
 */
package com.lorrobex.server;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.IBinder;
import android.util.Base64;

import com.lorrobex.TestSupport;
import com.lorrobex.autoconnect.DeviceIdentity;
import com.lorrobex.autoconnect.RemoteLabelConnectionActivity;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.label.Label;
import com.lorrobex.services.HttpServerService;
import com.lorrobex.tag.PasswordStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The auto-connect server, bound as the main screen binds it, answering HTTP requests on 127.0.0.1:10001. */
@RunWith(RobolectricTestRunner.class)
public class RemoteHttpServerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Intent bind = new Intent(app, HttpServerService.class);
	private final byte[] uid = TestSupport.uid(89);
	private HttpServerService service;
	private IBinder binder;
	private String token;
	private Tag tag;

	@Before
	public void setUp() throws Exception {
		service = Robolectric.buildService(HttpServerService.class).create().get();
		// The binder from onBind is kept so present can hand the same one to the activity's
		// bindService.
		binder = service.onBind(bind);
		token = DeviceIdentity.getUniqueHash(app);
		tag = TestSupport.pairedTag(uid, "remote pairing key");
		TestSupport.updatedLabels();
	}

	@After
	public void tearDown() {
		service.onUnbind(bind);
	}

	@Test
	public void aliveAnswersOnlyTheDeviceToken() throws Exception {
		// Only the token from DeviceIdentity gets 202 and alive true; any other token gets 400 and
		// false.
		assertEquals("202 true", aliveOf(post("/alive", "token=" + token)));
		assertEquals("400 false", aliveOf(post("/alive", "token=0123abcd")));
	}

	@Test
	public void labelsListsTheStoredNamesOfTheType() throws Exception {
		store("mail", Label.LabelType.PASS, 0);
		store("visa", Label.LabelType.CARD, 1);
		store("bank", Label.LabelType.PASS, 2);

		// Only the two PASS labels come back, in the order of their positions 0 and 2; the CARD
		// label at 1 is left out.
		String[] answer = post("/labels", "token=" + token + "&labelType=PASS");
		assertEquals("202", answer[0]);
		JSONArray labels = new JSONObject(answer[1]).getJSONArray("labels");
		assertEquals(2, labels.length());
		assertEquals("mail", labels.getJSONObject(0).getString("name"));
		assertEquals("bank", labels.getJSONObject(1).getString("name"));
		// A wrong token gets 400 from this endpoint too.
		assertEquals("400", post("/labels", "token=0123abcd&labelType=PASS")[0]);
	}

	@Test
	public void credentialsAnswerWithTheEntryReadWhenTheTagIsPresented() throws Exception {
		PasswordStore store = TestSupport.session(tag);
		store.writePassword(0, "mail", "login", "password");
		store("mail", Label.LabelType.PASS, 0);

		// The entry's login and password come back joined by "|||".
		assertEquals("login|||password", requestAndPresent("/credentials", "mail"));
	}

	@Test
	public void cardsAnswerWithTheCardReadWhenTheTagIsPresented() throws Exception {
		PasswordStore store = TestSupport.session(tag);
		store.writeCreditCard(0, "visa", "JOHN DOE", "4111111111111111", "12", "30", "123");
		store("visa", Label.LabelType.CARD, 0);

		// Card fields come back joined by "|||", with month and year given as "12/30".
		assertEquals("JOHN DOE|||4111111111111111|||12/30|||123", requestAndPresent("/cards", "visa"));
	}

	@Test
	public void credentialRequestTimesOutWithoutTag() throws Exception {
		TestSupport.session(tag).writePassword(0, "mail", "login", "password");
		store("mail", Label.LabelType.PASS, 0);
		assertEquals("login|||password", requestAndPresent("/credentials", "mail"));

		// The first request was answered normally; this one names a label that is not stored and
		// is never served by presenting the tag.
		String[] answer = post("/credentials", "token=" + token + "&label=nope");   // waits the code's 20 s

		// After the timeout, the answer is 400 without a data field and the request notification
		// is gone.
		assertEquals("400", answer[0]);
		assertFalse(new JSONObject(answer[1]).has("data"));
		assertNull(notifications().getNotification(service.NOTIFICATION_REQUEST_ID));
	}

	@Test
	public void aCredentialGivenAsAnEarlierRequestTimedOutIsNotTheNextOnes() throws Exception {
		TestSupport.session(tag).writePassword(0, "mail", "login", "password");
		store("mail", Label.LabelType.PASS, 0);
		// A credential handed to the service before any request is waiting must not be given to
		// the request that follows.
		service.provideCredential(Base64.encodeToString("late|||entry".getBytes(), Base64.DEFAULT));

		assertEquals("login|||password", requestAndPresent("/credentials", "mail"));
	}

	@Test
	public void concurrentCredentialRequestsAreAnsweredInTurn() throws Exception {
		PasswordStore store = TestSupport.session(tag);
		store.writePassword(0, "mail", "login", "password");
		store.writePassword(1, "bank", "me", "secret");
		store("mail", Label.LabelType.PASS, 0);
		store("bank", Label.LabelType.PASS, 1);

		Future<String[]> mail = request("/credentials", "mail");
		Intent openMail = notified();
		Future<String[]> bank = request("/credentials", "bank");
		Thread.sleep(500);   // the second request waits until the first one is answered
		// The notification still names the first label, so the second request has not replaced it.
		assertEquals("mail", notified().getStringExtra("label"));
		// Presenting for the first request answers it; only then does the second notification
		// appear and get answered.
		assertEquals("login|||password", present(openMail, mail));
		assertEquals("me|||secret", present(notified(), bank));
	}

	/** Sends the request, opens the notification's screen, presents the tag; returns the decoded answer. */
	private String requestAndPresent(String path, String label) throws Exception {
		Future<String[]> answer = request(path, label);
		Intent open = notified();
		assertEquals(label, open.getStringExtra("label"));
		String entry = present(open, answer);
		// The notification is removed once the answer is given.
		assertNull(notifications().getNotification(service.NOTIFICATION_REQUEST_ID));
		return entry;
	}

	private Future<String[]> request(final String path, String label) {
		// Each POST runs on its own single-thread executor, because the server holds the
		// connection open until the tag is presented on the test thread; shutdown lets the thread
		// end after its one task.
		ExecutorService client = Executors.newSingleThreadExecutor();
		final String form = "token=" + token + "&label=" + label;
		Future<String[]> answer = client.submit(new Callable<String[]>() {
			@Override
			public String[] call() throws Exception {
				return post(path, form);
			}
		});
		client.shutdown();
		return answer;
	}

	/** The screen that the credential request notification opens, once the server thread posted it. */
	private Intent notified() throws Exception {
		Notification notification = null;
		// Polls every 50 ms for up to 400 tries, about 20 s, since the server thread posts the
		// notification on its own; if none appears, reading contentIntent throws and fails the
		// test.
		for (int i = 0; i < 400 && notification == null; i++) {
			Thread.sleep(50);
			notification = notifications().getNotification(service.NOTIFICATION_REQUEST_ID);
		}
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private String present(Intent open, Future<String[]> answer) throws Exception {
		// The activity's bindService to HttpServerService is answered with the binder from setUp,
		// so it talks to the same server instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpServerService.class), binder);
		ActivityController<RemoteLabelConnectionActivity> screen =
				Robolectric.buildActivity(RemoteLabelConnectionActivity.class, open).setup();
		TestSupport.present(screen, tag);

		// The answer must arrive within 10 s of presenting; its data field is Base64 and is
		// decoded to the plain entry.
		String[] result = answer.get(10, TimeUnit.SECONDS);
		assertEquals("202", result[0]);
		return new String(Base64.decode(new JSONObject(result[1]).getString("data"), Base64.DEFAULT));
	}

	private void store(String name, Label.LabelType type, int position) throws Exception {
		new LabelDao(app).insertLabel(new Label(PairingKey.toHex(uid), position, name, "V2", type.name()));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String aliveOf(String[] answer) throws Exception {
		return answer[0] + " " + new JSONObject(answer[1]).getString("alive");
	}

	/** A form-encoded POST to the server; returns the status code and the body. */
	private static String[] post(String path, String form) throws Exception {
		// Connection: close keeps each request on a fresh socket.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:10001" + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Connection", "close");
		connection.getOutputStream().write(form.getBytes("UTF-8"));
		int code = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the body is read
		// from the error stream for those.
		InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		// Scanning with the \A delimiter returns the whole body as one token.
		return new String[]{Integer.toString(code), new Scanner(body, "UTF-8").useDelimiter("\\A").next()};
	}
}
