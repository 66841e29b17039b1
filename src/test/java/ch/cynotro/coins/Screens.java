package ch.cynotro.coins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Stubs;

/** What the tests do as a user would: start the list screen, wait for it, read rows, pick in dialogs. */
final class Screens {

	static CoinsActivity startList() {
		CoinsActivity activity = Robolectric.buildActivity(CoinsActivity.class).setup().get();
		waitFor(() -> text(activity, R.id.count).length() > 0);
		return activity;
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the screen did not get there in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	static String text(View view, int id) {
		return text(view.findViewById(id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static int rowCount(CoinsActivity activity) {
		return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
	}

	/** The row view that the list's adapter makes for this position. */
	static CoinItemView row(CoinsActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		return (CoinItemView) list.getAdapter().getView(position, null, list);
	}

	/** Clicks the button, then the item at that index in the dialog that it opened. */
	static void pick(Activity activity, int buttonId, int index) {
		activity.findViewById(buttonId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CoinDao dao() {
		return new CoinDao(RuntimeEnvironment.getApplication());
	}

	static Coin coin(int rank, String id, String name, String symbol, double price, double volume,
			float change1h, float change24h, float change7d) {
		Coin coin = new Coin();
		coin.setRank(rank);
		coin.setCmcId(rank);
		coin.setId(id);
		coin.setName(name);
		coin.setSymbol(symbol);
		coin.setPrice(price);
		coin.setPriceBtc(price / 16000);
		coin.setVolume24h(volume);
		coin.setAvailableSupply(1000000.0);
		coin.setTotalSupply(2000000.0);
		coin.setPercentChange1h(change1h);
		coin.setPercentChange24h(change24h);
		coin.setPercentChange7d(change7d);
		coin.setLastUpdated(0L);
		return coin;
	}

	/** Stores the coins as a fetch does, with the time just set. */
	static void cache(Coin... coins) {
		CoinDao dao = dao();
		for (Coin coin : coins)
			dao.create(coin);
		dao.setTime();
	}

	static HttpServer server(String name) {
		return (HttpServer) System.getProperties().get(name);
	}

	/** Puts the handler in the place of a stub's (Stubs.TICKER or Stubs.COINSFEED) until it is put back. */
	static void answer(String name, HttpHandler handler) {
		String path = name.equals(Stubs.TICKER) ? Stubs.TICKER_PATH : "/coins.php";
		server(name).removeContext(path);
		server(name).createContext(path, handler);
	}

	/** Starts the stubs if this JVM has none yet, and notes each query that reaches them. */
	static void recordStubQueries(List<String> ticker, List<String> coinsfeed) throws Exception {
		Stubs.startOnce();
		answer(Stubs.TICKER, exchange -> {
			ticker.add(exchange.getRequestURI().getQuery());
			Stubs.ticker(exchange);
		});
		answer(Stubs.COINSFEED, exchange -> {
			coinsfeed.add(exchange.getRequestURI().getQuery());
			Stubs.coinsfeed(exchange);
		});
	}

	static void restoreStubs() {
		answer(Stubs.TICKER, Stubs::ticker);
		answer(Stubs.COINSFEED, Stubs::coinsfeed);
	}

	/** Makes the cached rows older than their one minute of validity. */
	static void ageCache() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putLong("coin_time", System.currentTimeMillis() - 2 * 60 * 1000).commit();
	}
}
