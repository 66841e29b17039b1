/*
 * Shows the details of one coin, chosen by the cmc id passed as an intent extra under CMC_ID and
 * saved across recreation.
 */
package ch.cynotro.coins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DetailsActivity extends Activity {

	private static final boolean LOG = false;

	public static final String CMC_ID = "cmc_id";

	private int cmcId = 0;

	private CoinDetailsView coinDetailsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
			cmcId = savedInstanceState.getInt(CMC_ID);
		
		final Intent i = getIntent();
		// The screen closes at once when there is neither an extra nor a saved id; when an extra
		// is present, it overrides the saved id.
		if ((i == null || i.getExtras() == null) && cmcId == 0) {
			finish();
			return;
		}
		if (i.getExtras() != null)
			cmcId = i.getExtras().getInt(CMC_ID);
		
		coinDetailsView = new CoinDetailsView(this);		
		coinDetailsView.setData(cmcId);
		Coin coin = new CoinDao(this).findByCmcId(cmcId);
		setTitle(coin.getName() + " " + coin.getSymbol());
		setContentView(coinDetailsView);
		
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CMC_ID, cmcId);
	
		super.onSaveInstanceState(outState);
		
	}
	
	
}
