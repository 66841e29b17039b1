/*
 * Robolectric tests for the ch.cynotro.util helpers: AES in CryptUtil, the Log class with its
 * text, TextView mirror, toasts and dumps of files, preferences, JSON, intents and screen, and
 * also AppUtil and CustomDateFormat. Log keeps its text in the static Log.content with the newest
 * entry first, and several tests read it. The @Before method therefore clears that text and
 * detaches any view before each test. Tests that post work to the main thread run Robolectric's
 * paused main looper with idle() before they check the result.
 */
package ch.cynotro.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void emptyLog() {
		// Log.content is static and would otherwise carry entries from the previous test, and a
		// view set there would keep receiving updates.
		Log.content = "";
		Log.setLogView(null);
	}

	@Test
	public void cryptUtilRoundTripsAndGivesNullOnFailure() {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
		String text = "Grüezi, coins! A text longer than one block of sixteen bytes.";
		String base64 = CryptUtil.encryptAesBase64(text.getBytes(StandardCharsets.UTF_8), key, iv);
		assertTrue(base64.matches("[A-Za-z0-9+/]+=*"));
		int clearLength = text.getBytes(StandardCharsets.UTF_8).length;
		// The assertion expects block padding that always adds 1 to 16 bytes: the 62-byte UTF-8
		// text (the ü takes two bytes) gives 64 cipher bytes, and a 64-byte text would give 80.
		assertEquals((clearLength / 16 + 1) * 16, java.util.Base64.getDecoder().decode(base64).length);
		assertEquals(text, CryptUtil.decryptAesBase64(base64, key, iv));

		// Failures come back as null rather than as exceptions, and each failure is logged with
		// the method and exception name.
		assertNull(CryptUtil.decryptAesBase64(base64, "another key 1234".getBytes(StandardCharsets.UTF_8), iv));
		// A 5-byte key is not a valid AES key length, which gives the InvalidKeyException checked
		// below.
		assertNull(CryptUtil.encryptAesBase64(new byte[] { 1 }, new byte[5], iv));
		assertTrue(Log.content.contains("CryptUtil.encryptAesBase64: InvalidKeyException"));
	}

	@Test
	public void logViewShowsNewestFirstTrimmedAtALineBreak() {
		TextView view = new TextView(app);
		org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(view);
		Log.setLogView(view);
		Log.i("T", "oldest");
		String line = "x".repeat(90);
		for (int i = 0; i < 30; i++)
			Log.d("T", line + i);
		Log.e("T", "newest");
		// Robolectric's main looper is paused, so queued work, such as the view update, runs only
		// here.
		shadowOf(Looper.getMainLooper()).idle();

		String shown = view.getText().toString();
		assertEquals(Log.content, shown);
		// cut at the last line break before 2500 characters: a whole line less would be too short
		assertTrue(shown.length() <= 2500 && shown.length() > 2500 - line.length() - 16);
		// Newest first: each line is a 12-character time, a colon and the message, so "newest"
		// leads and the 29th debug line follows it.
		assertTrue(shown.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}:newest\n[^\n]*:" + line + "29\n(?s).*"));
		// With n lines kept, the last one shown carries number 31 - n, e.g. 8 when 23 lines fit.
		// The "oldest" info line is cut off.
		assertTrue(shown.endsWith(line + (30 - (shown.split("\n").length - 1))));
	}

	@Test
	public void toastGoesThroughTheHandlerOrIsOnlyLogged() {
		Log.toast(app, new Handler(Looper.getMainLooper()), "shown");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("shown", ShadowToast.getTextOfLatestToast());
		// Without a handler nothing is posted, so the toast count stays at one and only a log
		// entry is written.
		Log.toast(app, null, "not shown");
		assertEquals(1, ShadowToast.shownToastCount());
		// The newest entry leads the log, so the pattern is anchored at its start.
		assertTrue(Log.content.matches("[\\d:.]{12}:toast: cannot toast, message=not shown\n(?s).*"));
	}

	@Test
	public void dumpsFolderPreferencesJsonIntentAndScreen() throws Exception {
		File folder = new File(app.getCacheDir(), "dump");
		folder.mkdirs();
		new File(folder, "a.txt").createNewFile();
		Log.logFile(folder);
		Log.logFile(new File(folder, "missing"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("max_count", 200).commit();
		Log.logPreferences(PreferenceManager.getDefaultSharedPreferences(app));
		Log.logJsonReader(new JsonReader(new StringReader("{\"coins\":[1,2],\"ok\":true}")));
		Log.logIntent(new Intent());
		Log.logIntent(new Intent().putExtra("cmc_id", 1027));
		Log.logScreen(app);

		String log = Log.content;
		assertTrue(log.contains("logFile: " + folder + " is a directory"));
		assertTrue(log.contains("#0: " + new File(folder, "a.txt") + " is a file, size=0"));
		assertTrue(log.contains("missing doesn't exist"));
		assertTrue(log.contains("logPreferences: max_count=200 (class java.lang.Integer)"));
		assertTrue(log.contains("logJsonReader: BEGIN_OBJECT"));
		assertTrue(log.contains("logJsonReader: name=coins"));
		assertTrue(log.contains("logJsonReader: BEGIN_ARRAY"));
		assertTrue(log.contains("logIntent: cmc_id=1027"));
		// The screen dump writes its lines under the Log.logDisplay prefix.
		assertTrue(log.contains("Log.logDisplay: values_folder=values"));
		assertTrue(log.contains("Log.logDisplay: metrics.widthPixels="));
	}

	@Test
	public void appUtilReadsTheVersionAndRunsOnTheUiThread() {
		assertEquals("1.0", AppUtil.getVersion(app));
		AtomicReference<Thread> ranOn = new AtomicReference<>();
		AppUtil.runOnUiThread(() -> ranOn.set(Thread.currentThread()));
		// The loop idles the main looper until the runnable has run, with a 10-second deadline so
		// the test cannot hang.
		long end = System.currentTimeMillis() + 10000;
		while (ranOn.get() == null && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idle();
		assertSame(Looper.getMainLooper().getThread(), ranOn.get());
	}

	@Test
	public void customDateFormatSaysTodayYesterdayOrTheDate() throws Exception {
		CustomDateFormat format = new CustomDateFormat();
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
		Date now = new Date();
		// Exactly 24 hours back, so the date falls on the previous calendar day.
		Date yesterday = new Date(now.getTime() - 24 * 60 * 60 * 1000);
		assertEquals("today " + time.format(now), format.format(now));
		assertEquals("yesterday " + time.format(yesterday), format.format(yesterday));
		// A date older than yesterday falls back to the full date and time pattern.
		Date old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2013-05-01 08:00:00");
		assertEquals("2013-05-01 08:00:00", format.format(old));
	}
}
