/*
 * Calls NetworkUtil's blocking GET, POST and bitmap download, and NetUtil's asynchronous download
 * and connection check, against stub HTTP servers that Stubs starts once per JVM. When a step
 * needs a different reply, it swaps the coinsfeed handler with Screens.answer and restores it in a
 * finally block, so a failed assertion cannot leave the altered handler in place for later steps
 * or tests.
 */
package ch.cynotro.coins;

import static ch.cynotro.coins.Screens.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import ch.cynotro.util.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Stubs;

/** NetworkUtil and NetUtil against the coinsfeed stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetUtilTest {

	/**
	 * Ends in "?" so each call appends only its query.
	 */
	private static final String FEED = "http://coinsfeed.example/coins.php?";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startStubs() throws Exception {
		// Calls after the first leave the running servers alone.
		Stubs.startOnce();
	}

	@Test
	public void networkUtilGetsPostsAndLoadsBitmaps() throws Exception {
		String json = NetworkUtil.getStringWithHttpURLConnection(FEED + "token=litecoin");
		assertEquals("https://litecoin.org", WebResources.fromJson(json).get("websites").get(0));
		// For an unknown token the stub answers with an error status, which HttpURLConnection
		// reports as FileNotFoundException when the body is read.
		assertThrows(FileNotFoundException.class,
				() -> NetworkUtil.getStringWithHttpURLConnection(FEED + "token=no-such-coin"));

		// The echo handler replies with the request method and body. The assertion therefore
		// proves both that a POST was sent and that the form body arrived unchanged.
		answer(Stubs.COINSFEED, exchange -> Stubs.send(exchange, 200, "text/plain", exchange.getRequestMethod() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			assertEquals("POST coins=1&symbol=BTC", NetworkUtil.postStringWithHttpURLConnection(FEED + "token=x", "coins=1&symbol=BTC"));
		} finally {
			restoreStubs();
		}

		File file = new File(app.getCacheDir(), "icon.png");
		// a download that breaks off leaves no file behind, so the next call fetches it whole
		answer(Stubs.COINSFEED, exchange -> {
			// A length of 0 makes HttpServer send a chunked body of open length. Throwing after
			// 100 bytes cuts the download off midway.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[100]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		try {
			assertThrows(IOException.class, () -> NetworkUtil.getBitmapFromUrl(app, FEED + "cmcid=2&itype=i", file));
		} finally {
			restoreStubs();
		}
		// The broken download must leave no partial file, or the next call could read it as a
		// cached image.
		assertFalse(file.exists());
		Bitmap icon = NetworkUtil.getBitmapFromUrl(app, FEED + "cmcid=2&itype=i", file);
		assertEquals(32, icon.getWidth());
		// the one-argument form names the cache file after the URL's last segment
		Bitmap chart = NetworkUtil.getBitmapFromUrl(app, FEED + "cmcid=2&itype=c");
		assertEquals(120, chart.getWidth());
		assertTrue(new File(app.getCacheDir(), "coins.php?cmcid=2&itype=c").exists());
	}

	@Test
	public void netUtilDownloadsAndAnswersOnTheCallersThread() {
		// CopyOnWriteArrayList lets the listener add from whatever thread it is called on while
		// waitFor reads on the test thread.
		List<String> events = new CopyOnWriteArrayList<>();
		NetUtil.OnFileLoadedListener listener = new NetUtil.OnFileLoadedListener() {
			@Override
			public void onFileLoaded(String url, String path) {
				events.add("loaded " + path);
			}

			@Override
			public void onLoadError(String url, Exception e) {
				events.add("error");
			}
		};
		// The folder "new folder" does not exist yet, so the download must create the parent
		// directory itself.
		File chart = new File(app.getCacheDir(), "new folder/chart.png");
		File unknown = new File(app.getCacheDir(), "unknown.png");
		NetUtil.downloadFileAsync(FEED + "cmcid=1027&itype=c", chart.getPath(), 5000, null, listener);
		NetUtil.downloadFileAsync(FEED + "cmcid=99999&itype=c", unknown.getPath(), 5000, null, listener);
		// The two downloads may finish in either order, hence contains rather than positions.
		waitFor(() -> events.size() == 2);
		assertTrue(events.contains("loaded " + chart.getPath()));
		assertTrue(chart.length() > 0);
		assertTrue(events.contains("error"));
		// A failed download leaves no file behind.
		assertFalse(unknown.exists());

		// www.google.com is not in stubs/hosts: not connected, told on this thread
		List<Object> answers = new CopyOnWriteArrayList<>();
		NetUtil.checkConnection(connected -> {
			answers.add(connected);
			answers.add(Thread.currentThread());
		});
		waitFor(() -> answers.size() == 2);
		assertEquals(false, answers.get(0));
		// The answer must arrive on the main looper's thread, not on the thread that did the
		// check.
		assertSame(Looper.getMainLooper().getThread(), answers.get(1));
	}
}
