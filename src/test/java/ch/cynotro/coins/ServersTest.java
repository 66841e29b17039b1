/*
 * Runs the list, settings and details screens against the ticker and coinsfeed stubs while
 * recording the query string of every request each stub receives. Tests can then assert exactly
 * which fetches happened and with which parameters. Before each test recordStubQueries wraps both
 * stub handlers, and after it restoreStubs puts the plain handlers back, so a handler swapped
 * inside a test does not reach the next one. Because cached rows count as fresh for a minute,
 * ageCache is what forces a new fetch after the first.
 */
package ch.cynotro.coins;

import static ch.cynotro.coins.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Stubs;

/** The jobs that reach the ticker and coinsfeed servers, here the stubs. Images decode natively. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServersTest {

	/**
	 * The stub servers append from their own threads while the test thread reads, hence
	 * CopyOnWriteArrayList.
	 */
	private final List<String> tickerQueries = new CopyOnWriteArrayList<>();
	private final List<String> feedQueries = new CopyOnWriteArrayList<>();

	@Before
	public void record() throws Exception {
		recordStubQueries(tickerQueries, feedQueries);
	}

	@After
	public void restore() {
		restoreStubs();
	}

	@Test
	public void firstStartFetchesTheDefaultMaxCountAndListsWhatTheTickerServed() {
		CoinsActivity activity = startList();
		// An empty cache leads to exactly one ticker request, carrying the default limit 100. The
		// stub answers with 13 coins.
		assertEquals(Arrays.asList("limit=100"), tickerQueries);
		assertEquals("13 tokens", text(activity, R.id.count));
		assertEquals("USD", text(activity, R.id.currency));
		assertTrue(text(activity, R.id.last_update).matches("today \\d\\d:\\d\\d:\\d\\d"));
		CoinItemView ethereum = row(activity, 1);
		assertEquals("#2", text(ethereum, R.id.rank));
		assertEquals("Ethereum ETH", text(ethereum, R.id.name) + " " + text(ethereum, R.id.symbol));
		assertEquals("USD 1210.75", text(ethereum, R.id.usd));
		assertEquals("BTC 0.07337656", text(ethereum, R.id.btc));
		assertEquals("7D\n-4.7%", text(ethereum, R.id.change_7j));
		assertEquals("VOL USD 7'300'000'000", text(ethereum, R.id.volume));
		assertEquals("SUP ETH 112'000'000", text(ethereum, R.id.supply));
		// The row's cmc id comes from the CSV lookup, which gives ethereum the number 1027.
		assertEquals(1027, ethereum.getCmcId());
		// tether is not in cmc_numbers_for_ids.csv: cmc id 0 and no images
		assertEquals("Tether", text(row(activity, 7), R.id.name));
		assertEquals(0, row(activity, 7).getCmcId());
	}

	@Test
	public void refreshServesTheCacheWithinAMinuteThenFetches() {
		// One cached coin with the time just set, so a refresh within the minute must not reach
		// the ticker.
		cache(coin(1, "cached", "Cached", "CCH", 5, 5000, 1f, 1f, 1f));
		CoinsActivity activity = startList();
		String time = text(activity, R.id.last_update);
		activity.findViewById(R.id.refresh).performClick();
		// The status switches to "Updating..." as soon as refresh is clicked, before any result.
		assertEquals("Updating...", text(activity, R.id.last_update));
		waitFor(() -> !text(activity, R.id.last_update).equals("Updating..."));
		// An unchanged time and the cached row show that the cache was served and not rewritten.
		assertEquals(time, text(activity, R.id.last_update));
		assertEquals("Cached", text(row(activity, 0), R.id.name));
		assertTrue(tickerQueries.isEmpty());

		// ageCache moves the stored time two minutes back, past the one-minute validity, so this
		// refresh fetches.
		ageCache();
		activity.findViewById(R.id.refresh).performClick();
		waitFor(() -> rowCount(activity) == 13);
		assertEquals("Bitcoin", text(row(activity, 0), R.id.name));
		assertEquals(Arrays.asList("limit=100"), tickerQueries);
	}

	@Test
	public void aFailedLoadToastsTheErrorAndTheStatusStaysUpdating() throws Exception {
		// Each pair is a body the ticker stub returns with status 200, followed by text the
		// resulting toast must contain.
		String[][] answers = { { "<!DOCTYPE html><html><body>Sign in</body></html>", "captive portal" },
				{ "not json", "malformed json,[not json]" },
				{ "{\"error\":\"id not found\"}", "org.json.JSONObject cannot be cast" } };
		for (String[] answer : answers) {
			answer(Stubs.TICKER, exchange -> Stubs.send(exchange, 200, "text/html", answer[0]));
			assertToastAndUpdating(answer[1]);
		}
		// With the ticker stopped, the connection is refused.
		server(Stubs.TICKER).stop(0);
		try {
			assertToastAndUpdating("Connection refused");
		} finally {
			// Starts a new ticker and stores it under the property that Screens.server reads, so
			// restoreStubs in @After and later tests find a running server.
			System.getProperties().put(Stubs.TICKER, Stubs.startTicker());
		}
	}

	private void assertToastAndUpdating(String error) {
		// Counting toasts before the activity starts lets the wait tell a new toast from an
		// earlier one.
		int toasts = ShadowToast.shownToastCount();
		CoinsActivity activity = Robolectric.buildActivity(CoinsActivity.class).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(error));
		// After a failed load the status is left at "Updating...".
		assertEquals("Updating...", text(activity, R.id.last_update));
	}

	@Test
	public void aNewMaxCountIsTheLimitOfTheNextFetch() {
		// A stored max count of 5 makes the first fetch ask for limit=5.
		dao().setMaxCount(5);
		CoinsActivity activity = startList();
		assertEquals("5 tokens", text(activity, R.id.count));
		// Aging the cache lets the pick of "All" trigger a second fetch, which sends 0 as the
		// limit.
		ageCache();
		pick(activity, R.id.max_count, 0); // All
		waitFor(() -> rowCount(activity) == 13);
		assertEquals(Arrays.asList("limit=5", "limit=0"), tickerQueries);
		assertEquals(0, dao().getMaxCount());
	}

	@Test
	public void aPickedCurrencyIsFetchedShownAndStored() {
		CoinsActivity activity = startList();
		// The index is looked up in Util.CURRENCIES, so the test does not depend on the list's
		// order.
		pick(activity, R.id.currency, Arrays.asList(Util.CURRENCIES).indexOf("EUR"));
		waitFor(() -> tickerQueries.size() == 2 && !text(activity, R.id.last_update).equals("Updating..."));
		// Only a non-USD currency adds convert, placed before limit. The first query, in USD, was
		// plain "limit=100".
		assertEquals("convert=EUR&limit=100", tickerQueries.get(1));
		assertEquals("EUR", text(activity, R.id.currency));
		assertEquals("EUR", dao().getCurrency());
		CoinItemView bitcoin = row(activity, 0);
		// The expected EUR price is 16500.5 × 0.935, formatted with the app's own Util.format.
		assertEquals("EUR " + Util.format("EUR", 16500.5 * 0.935), text(bitcoin, R.id.usd));
		assertEquals("VOL EUR 17'204'000'000", text(bitcoin, R.id.volume));
		// a price of a million or more keeps all its digits
		pick(activity, R.id.currency, Arrays.asList(Util.CURRENCIES).indexOf("IDR"));
		waitFor(() -> tickerQueries.size() == 3 && !text(activity, R.id.last_update).equals("Updating..."));
		// An IDR price of over a million shows all its digits with comma grouping and no decimals.
		assertEquals("IDR 257,407,800", text(row(activity, 0), R.id.usd));
	}

	@Test
	public void settingsOkClearsTheCacheAndReloadsWithTheNewSettings() {
		// The cached coin has just been stored, so without the cache being cleared no fetch would
		// follow. A single CHF query and Bitcoin in row 0 show that OK cleared it.
		cache(coin(1, "cached", "Cached", "CCH", 5, 5000, 1f, 1f, 1f));
		CoinsActivity activity = startList();
		activity.findViewById(R.id.settings).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		pick(settings, R.id.currency_value, Arrays.asList(Util.CURRENCIES).indexOf("CHF"));
		pick(settings, R.id.max_count_value, 0); // All
		// The result is handed back to the list by hand, since no real activity stack carries it
		// here.
		settings.onClickOnOk(null);
		shadowOf(activity).receiveResult(intent, shadowOf(settings).getResultCode(), null);
		waitFor(() -> rowCount(activity) == 13);
		assertEquals(Arrays.asList("convert=CHF&limit=0"), tickerQueries);
		assertEquals("CHF", text(activity, R.id.currency));
		assertEquals("Bitcoin", text(row(activity, 0), R.id.name));
	}

	@Test
	public void detailsFetchTheLinksOnceKeepThemAndOpenThem() {
		// The list is opened first so the fetched coins, Bitcoin with cmc id 1 among them, are in
		// the cache.
		startList();
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(DetailsActivity.CMC_ID, 1);
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		ViewGroup row4 = (ViewGroup) details.findViewById(R.id.row4);
		ImageView icon = (ImageView) details.findViewById(R.id.icon);
		ImageView chart = (ImageView) details.findViewById(R.id.chart);
		// Links, icon and chart all arrive asynchronously, so the wait covers all three.
		waitFor(() -> row4.getChildCount() > 0 && icon.getDrawable() != null && chart.getDrawable() != null);
		assertEquals("Bitcoin BTC", details.getTitle().toString());
		ViewGroup buttons = (ViewGroup) row4.getChildAt(0);
		String[] expected = { "Website\nbitcoin.org", "Explorer\nblockchain.info", "Explorer\nlive.blockcypher.com",
				"Message Board\nbitcointalk.org", "Source code\ngithub.com" };
		assertEquals(expected.length, buttons.getChildCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], text(buttons.getChildAt(i)));
		// The second button opens its link with ACTION_VIEW and the full URL.
		buttons.getChildAt(1).performClick();
		Intent link = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://blockchain.info", link.getDataString());

		// the RowLayout puts them side by side and wraps them into a new row
		View first = buttons.getChildAt(0), second = buttons.getChildAt(1), last = buttons.getChildAt(4);
		// The same dimension is expected both between buttons in a row and between rows.
		int spacing = details.getResources().getDimensionPixelSize(R.dimen.details_buttons_spacing);
		assertTrue(first.getWidth() > 0);
		assertEquals(first.getTop(), second.getTop());
		assertEquals(first.getRight() + spacing, second.getLeft());
		// the third does not fit beside them: it starts the next row
		View third = buttons.getChildAt(2);
		// RowLayout.arrange starts a new row when x > 0 and x + width exceeds the width. The third
		// button then gets x = 0, and y moves down by the row height plus the spacing.
		assertTrue(second.getRight() + spacing + third.getWidth() > buttons.getWidth());
		assertEquals(0, third.getLeft());
		assertEquals(first.getBottom() + spacing, third.getTop());
		// arrange returns y + rowHeight of the last row, so the group's height ends at the last
		// button's bottom.
		assertEquals(buttons.getHeight(), last.getBottom());

		// the next opening takes them from the preferences
		DetailsActivity again = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		assertEquals(expected.length, ((ViewGroup) ((ViewGroup) again.findViewById(R.id.row4)).getChildAt(0)).getChildCount());
		// The second opening read the links from the preferences: bitcoin was asked for only once.
		assertEquals(1, feedQueries.stream().filter(q -> q.equals("token=bitcoin")).count());
	}

	@Test
	public void rowImagesAreDownloadedAndANewFetchDropsOldCharts() throws Exception {
		CoinsActivity activity = startList();
		CoinItemView bitcoin = row(activity, 0);
		waitFor(() -> bitcoin.findViewById(R.id.icon).getVisibility() == View.VISIBLE
				&& bitcoin.findViewById(R.id.chart).getVisibility() == View.VISIBLE);
		// Util.getPath gives each image URL's cache file, which sits directly in the cache
		// directory.
		File icon = new File(Util.getPath(activity, "http://coinsfeed.example/coins.php?cmcid=1&itype=i"));
		File chart = new File(Util.getPath(activity, "http://coinsfeed.example/coins.php?cmcid=1&itype=c"));
		assertEquals(activity.getCacheDir(), chart.getParentFile());
		assertTrue(isPng(icon) && isPng(chart));

		// Both files are overwritten with non-PNG text. After an aged refresh the chart is
		// downloaded again, while the icon keeps the old content.
		Files.write(chart.toPath(), "an old chart".getBytes());
		Files.write(icon.toPath(), "an old icon".getBytes());
		ageCache();
		activity.findViewById(R.id.refresh).performClick();
		waitFor(() -> tickerQueries.size() == 2 && !text(activity, R.id.last_update).equals("Updating..."));
		// Building the row view starts its image loads again.
		row(activity, 0);
		waitFor(() -> isPng(chart));
		assertFalse(isPng(icon));
	}

	private static boolean isPng(File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// Bytes 1 to 3 of the PNG signature spell "PNG". Byte 0 is not checked.
			return bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		} catch (java.io.IOException e) {
			// A missing or unreadable file counts as not a PNG.
			return false;
		}
	}
}
