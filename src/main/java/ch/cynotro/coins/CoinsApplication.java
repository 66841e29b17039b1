/*
 * Holds process-wide constants and a single CoinProvider, and passes its load callbacks on to a
 * CoinsActivity. The constructor records the instance returned by getInstance, and onCreate reads
 * the user-agent string that NetUtil requests send.
 */
package ch.cynotro.coins;

import android.app.Application;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

public class CoinsApplication extends Application {

	public static final boolean DISPLAY_ADS = true;
	public static final boolean LOG = false;
	public static final Long DATA_VALIDITY_TIME = 1 * 60 * 1000L; // milliseconds
	public static final Integer DEBUG_COUNT_LIMIT = null;
	public static String USER_AGENT = null;
	public static final int CONNECT_TIMEOUT_MILLIS = 30000;
	public static final int IMAGE_TIMEOUT_MILLIS = 5000;

	private static CoinsApplication INSTANCE;
	
	
	public CoinsApplication() {
		super();
		INSTANCE = this;
	}

	
	public static CoinsApplication getInstance() {
		return INSTANCE;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Read from a WebView created at startup; NetUtil leaves out the header while this is
		// still null or empty.
		USER_AGENT =new WebView(this).getSettings().getUserAgentString();
	
	}
	

	
	public void getCoinsAsync(final CoinsActivity activity, String currency) {

		CoinProvider.CoinListener coinListener = new CoinProvider.CoinListener() {
			
			@Override
			public void onLoadError(String error, Exception e) {
				Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				
			}
			
			@Override
			public void onCoinsLoaded(List<Coin> coins, String lastUpdate,
					String currency) {
				// A cached load and a fresh fetch are shown the same way; setCoins re-queries the
				// table instead of using the list.
				activity.setCoins(coins, lastUpdate, currency);
			}
			
			@Override
			public void onCoinsFetched(List<Coin> coins,
					String lastUpdate, String currency) {
				activity.setCoins(coins, lastUpdate, currency);
				
			}
		};

		// Created on first use and kept, so every later refresh goes through the same provider.
		if (coinProvider == null)
			this.coinProvider = new CoinProvider(this);
		
		this.coinProvider.getCoinsAsync(currency, coinListener);

	}


	private CoinProvider coinProvider;

	
}
