/*
 * Each test starts from four coins written into the cache with the time just set, opens the list
 * screen and reads what the rows show, how search, sort order, max count and minimum volume change
 * the rows, and what a tapped row opens. Stored settings are checked by reading them back through
 * a new CoinDao. Steps that finish later are awaited with Screens.waitFor, which idles the main
 * looper until its condition holds.
 */
package ch.cynotro.coins;

import static ch.cynotro.coins.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The list screen served from the SQLite cache, with no fetch. */
@RunWith(RobolectricTestRunner.class)
public class CoinsActivityTest {

	/**
	 * Runs before every test, so each test starts with the same four coins and a cache that is
	 * still fresh, and no fetch is made.
	 */
	@Before
	public void fillCache() {
		// coin() sets the BTC price to price / 16000 and the cmc id to the rank. Bitcoin's BTC
		// price is therefore 16500.5 / 16000 = 1.03128125. Tether's volume of 800 is below the
		// 1'000 step picked later, and rank 150 is past the default max count.
		cache(coin(1, "bitcoin", "Bitcoin", "BTC", 16500.5, 2e10, 1.5f, -0.5f, 3f),
				coin(2, "ethereum", "Ethereum", "ETH", 1200, 5e9, -2f, 1f, -4f),
				coin(3, "tether", "Tether", "USDT", 1, 800, 0f, 0f, 0f),
				coin(150, "bitcoin-gold", "Bitcoin Gold", "BTG", 20, 3e6, 1f, 1f, 1f));
	}

	@Test
	public void showsTheCachedRowsWithCountTimeAndCurrency() {
		CoinsActivity activity = startList();
		// the default max count (100) leaves out rank 150
		assertEquals("3 tokens", text(activity, R.id.count));
		assertEquals("USD", text(activity, R.id.currency));
		// The last update reads "today" plus a time because cache() has just set the time.
		assertTrue(text(activity, R.id.last_update).matches("today \\d\\d:\\d\\d:\\d\\d"));

		CoinItemView bitcoin = row(activity, 0);
		assertEquals("#1", text(bitcoin, R.id.rank));
		assertEquals("Bitcoin", text(bitcoin, R.id.name));
		assertEquals("BTC", text(bitcoin, R.id.symbol));
		assertEquals("USD 16500.5", text(bitcoin, R.id.usd));
		assertEquals("BTC 1.03128125", text(bitcoin, R.id.btc));
		assertEquals("1H\n+1.5%", text(bitcoin, R.id.change_1h));
		assertEquals("24H\n-0.5%", text(bitcoin, R.id.change_24h));
		assertEquals("(-0.5%)", text(bitcoin, R.id.usd_change_24));
		assertEquals("VOL USD 20'000'000'000", text(bitcoin, R.id.volume));
		// The cap is price times available supply: 16500.5 × 1'000'000 = 16'500'500'000. The total
		// supply of 2'000'000 would give twice that.
		assertEquals("CAP USD 16'500'500'000", text(bitcoin, R.id.marketcap));
		assertEquals("SUP BTC 1'000'000", text(bitcoin, R.id.supply));
		// A positive change is drawn green, a negative one red, and a change of exactly 0 black,
		// as Tether's 7-day change in row 2 shows.
		assertEquals(0xFF008800, ((TextView) bitcoin.findViewById(R.id.change_1h)).getCurrentTextColor());
		assertEquals(0xFFCC0000, ((TextView) bitcoin.findViewById(R.id.change_24h)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) row(activity, 2).findViewById(R.id.change_7j)).getCurrentTextColor());
	}

	@Test
	public void searchFiltersInsideTheActiveFiltersAndKeepsItsBoxOnRecreation() {
		// Built through a controller rather than startList so the same activity can be recreated
		// later in the test.
		ActivityController<CoinsActivity> controller = Robolectric.buildActivity(CoinsActivity.class).setup();
		CoinsActivity activity = controller.get();
		waitFor(() -> text(activity, R.id.count).length() > 0);
		activity.findViewById(R.id.search).performClick();
		EditText box = (EditText) activity.findViewById(R.id.search_text);
		assertEquals(View.VISIBLE, box.getVisibility());

		// "bit" is in Bitcoin and Bitcoin Gold, but rank 150 is past the max count
		box.setText("bit");
		// The filtered count is polled with waitFor rather than read right after setText.
		waitFor(() -> rowCount(activity) == 1);
		assertEquals("Bitcoin", text(row(activity, 0), R.id.name));

		// After recreation the search box must still be visible.
		CoinsActivity recreated = controller.recreate().get();
		waitFor(() -> text(recreated, R.id.count).length() > 0);
		EditText newBox = (EditText) recreated.findViewById(R.id.search_text);
		assertEquals(View.VISIBLE, newBox.getVisibility());

		// Lower-case "usdt" matches no name or id, so Tether is found through its symbol USDT,
		// regardless of case.
		newBox.setText("usdt");
		waitFor(() -> rowCount(recreated) == 1);
		// A second click on search hides the box, empties it and brings back all three rows within
		// the max count.
		recreated.findViewById(R.id.search).performClick();
		assertEquals(View.GONE, newBox.getVisibility());
		assertEquals("", newBox.getText().toString());
		waitFor(() -> rowCount(recreated) == 3);
	}

	@Test
	public void sortOrderReordersTheListAndIsStored() {
		CoinsActivity activity = startList();
		// Ascending price puts Tether (1) first and Bitcoin (16500.5) last of the three rows.
		pick(activity, R.id.order, Util.SORT_ORDER_PRICE_ASC);
		assertEquals("Tether", text(row(activity, 0), R.id.name));
		assertEquals("Bitcoin", text(row(activity, 2), R.id.name));
		assertEquals(Util.SORT_ORDER_PRICE_ASC, dao().getOrder());
	}

	@Test
	public void maxCountAndMinVolumeFilterTheListAndAreStored() {
		CoinsActivity activity = startList();
		// Index 0 is "All", stored as max count 0. It lets rank 150 in, which makes four rows.
		pick(activity, R.id.max_count, 0); // All
		waitFor(() -> rowCount(activity) == 4);
		assertEquals("4 tokens", text(activity, R.id.count));
		assertEquals(0, dao().getMaxCount());

		// Index 1 is 1'000. Tether's volume of 800 falls below it, leaving three rows; pick has
		// already idled the main looper, so no wait is used here.
		pick(activity, R.id.volume, 1); // 1'000
		assertEquals(3, rowCount(activity));
		assertEquals(1000, dao().getMinVolume());
		for (int i = 0; i < 3; i++)
			assertNotEquals("Tether", text(row(activity, i), R.id.name));
	}

	@Test
	public void tappingARowOpensTheDetailsOfThatCoin() {
		CoinsActivity activity = startList();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Position 1 is Ethereum, so the intent must carry its cmc id 2.
		list.performItemClick(row(activity, 1), 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra(DetailsActivity.CMC_ID, 0));

		// links kept from an earlier opening, so that nothing is fetched
		WebResources links = new WebResources();
		links.set("websites", java.util.Arrays.asList("https://www.ethereum.org"));
		new WebResourcesDao(activity).create("ethereum", links);
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		assertEquals("Ethereum ETH", details.getTitle().toString());
		assertEquals("#2 Ethereum ETH", text(details, R.id.name));
		assertEquals("USD 1200.0", text(details, R.id.price_usd));
		// 1200 / 16000 = 0.075, shown with eight decimals.
		assertEquals("BTC 0.07500000", text(details, R.id.price_btc));
		assertEquals("(+1.0%)", text(details, R.id.change24));
		// The details screen puts label and change on one line, where a list row splits them with
		// a line break.
		assertEquals("1H -2.0%", text(details, R.id.change1h));
		assertEquals("24H +1.0%", text(details, R.id.change24h));
		assertEquals("7D -4.0%", text(details, R.id.change7d));
		assertEquals(0xFFCC0000, ((TextView) details.findViewById(R.id.change7d)).getCurrentTextColor());
		assertEquals("USD 5'000'000'000", text(details, R.id.volume));
		assertEquals("USD 1'200'000'000", text(details, R.id.marketcap));
		assertEquals("ETH 1'000'000", text(details, R.id.supply));
		android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) details
				.findViewById(R.id.row4)).getChildAt(0);
		assertEquals("Website\nethereum.org", text(buttons.getChildAt(0)));
	}
}
