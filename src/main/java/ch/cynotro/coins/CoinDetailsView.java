/*
 * A RelativeLayout that inflates view_coin_details and fills it for one coin looked up by cmc_id.
 * setData reads the coin through CoinDao, then fills the link row from stored WebResources. When
 * none are stored, it fetches them asynchronously, saves them through WebResourcesDao and redraws
 * the row. The chart and icon images come from a cache file for each URL, or are downloaded into
 * that file first. The text fields are formatted with Util helpers and use the currency stored in
 * preferences.
 */
package ch.cynotro.coins;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoinDetailsView extends RelativeLayout {
	private static final boolean LOG = false;
	
	public CoinDetailsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CoinDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CoinDetailsView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * The layout is inflated without attaching, so that full-width and wrap-height params can be
	 * set before it is added as the only child.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_coin_details, this, false);
		v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(v);
	}
	
	/**
	 * Clears row4 first, so calling this twice (stored data, then fetched data) does not duplicate
	 * buttons. A null argument hides the row.
	 */
	private void setWebResources(final WebResources webResources) {
		final ViewGroup row4 = (ViewGroup) findViewById(R.id.row4);
		row4.removeAllViews();
		if(webResources != null) {
			int spacing = getResources().getDimensionPixelSize(R.dimen.details_buttons_spacing);
			// The same spacing value is passed for both spacing arguments.
			RowLayout rowLayout = new RowLayout(getContext(), spacing, spacing);
			rowLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			List<View> views = new ArrayList<View>();
			// Missing or empty categories are skipped. The buttons keep a fixed order: websites,
			// announcements, explorers, message boards, chats, then source code.
			if(webResources.get("websites")!= null && webResources.get("websites").size() > 0) {
				views.addAll(Util.getButtons(getContext(), "Website", webResources.get("websites")));
			}
			if(webResources.get("announcements")!= null && webResources.get("announcements").size() > 0) {
				views.addAll(Util.getButtons(getContext(), "Announcement", webResources.get("announcements")));
			}
			if(webResources.get("explorers")!= null && webResources.get("explorers").size() > 0) {
				views.addAll(Util.getButtons(getContext(), "Explorer", webResources.get("explorers")));
			}
			if(webResources.get("message_boards")!= null && webResources.get("message_boards").size() > 0) {
				views.addAll(Util.getButtons(getContext(), "Message Board", webResources.get("message_boards")));
			}
			if(webResources.get("chats")!= null && webResources.get("chats").size() > 0) {
				views.addAll(Util.getButtons(getContext(), "Chat", webResources.get("chats")));
			}
			if(webResources.get("sources")!= null && webResources.get("sources").size() > 0) {
				views.addAll(Util.getButtons(getContext(), "Source code", webResources.get("sources")));
			}
			for(int i = 0; i < views.size(); i++) {
				rowLayout.addView(views.get(i));
			}
			row4.addView(rowLayout);
			// The row is shown even when every category was empty, in which case the RowLayout
			// holds no buttons.
			row4.setVisibility(View.VISIBLE);
		} else {
			row4.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when no stored coin has this cmc_id.
	 */
	public void setData(int cmcId) {
		CoinDao coinDao = new CoinDao(getContext());
		Coin coin = coinDao.findByCmcId(cmcId);
		if(coin != null) {
			
			WebResources webResources = new WebResourcesDao(getContext()).findById(coin.getId());
			// With nothing stored, this call hides the row until the fetch below returns.
			setWebResources(webResources);
			if(webResources == null) {
				// Copied into a final local so the anonymous listener can capture it.
				final String finalId = coin.getId();
				WebResourcesProvider wsp = new WebResourcesProvider(getContext());
				wsp.getResourcesAsync(coin.getId(), new WebResourcesProvider.OnWebResourcesFetchedListener() {
					@Override
					public void onWebResourcesFetched(WebResources webResources) {
						// A null result saves nothing and leaves the row hidden, so the next
						// setData call fetches again.
						if(webResources != null) {
							new WebResourcesDao(getContext()).create(finalId, webResources);
							setWebResources(webResources);
						}
					}
				});
			}
			
			// Each image is shown from its cache file when present, otherwise downloaded into that
			// path with the image timeout; a failed download leaves the image unset.
			if(coin.getChartUrl() != null && coin.getChartUrl().length() > 0) {
				// Util.getPath turns the URL into the local cache path that is checked here and
				// used as the download target.
				String cachePath = Util.getPath(getContext(), coin.getChartUrl());
				File cacheFile = new File(cachePath);
				if(cacheFile.exists()) {
					ImageView chartImage = (ImageView) findViewById(R.id.chart);
					chartImage.setImageURI(Uri.fromFile(new File(cachePath)));
				} else {
					NetUtil.downloadFileAsync(coin.getChartUrl(), cachePath, CoinsApplication.IMAGE_TIMEOUT_MILLIS, CoinsApplication.USER_AGENT, new NetUtil.OnFileLoadedListener() {
						@Override
						public void onLoadError(String error, Exception exception) {}
						
						@Override
						public void onFileLoaded(String url, String path) {
							// Uses the path passed back by the listener, which is the cache path
							// given to the download.
							ImageView chartImage = (ImageView) findViewById(R.id.chart);
							chartImage.setImageURI(Uri.fromFile(new File(path)));
						}
					});
				}
			}
			
			if(coin.getIconUrl() != null && coin.getIconUrl().length() > 0) {
				String cachePath = Util.getPath(getContext(), coin.getIconUrl());
				File cacheFile = new File(cachePath);
				if(cacheFile.exists()) {
					ImageView iconImage = (ImageView) findViewById(R.id.icon);
					iconImage.setImageURI(Uri.fromFile(new File(cachePath)));
				} else {
					NetUtil.downloadFileAsync(coin.getIconUrl(), cachePath, CoinsApplication.IMAGE_TIMEOUT_MILLIS, CoinsApplication.USER_AGENT, new NetUtil.OnFileLoadedListener() {
						@Override
						public void onLoadError(String error, Exception exception) {}
						
						@Override
						public void onFileLoaded(String url, String path) {
							ImageView iconImage = (ImageView) findViewById(R.id.icon);
							iconImage.setImageURI(Uri.fromFile(new File(path)));
						}
					});
				}
			}
			
			// Market cap is supply times price. For example, 1,000,000 coins at 2.5 gives
			// 2,500,000, which is rounded to a whole number for display.
			Double marketCap = null;
			if(coin.getAvailableSupply() != null && coin.getPrice() != null) {
				marketCap = coin.getAvailableSupply() * coin.getPrice();
			}
			
			// The currency label must match the currency the prices were stored in.
			String currency = new CoinDao(getContext()).getCurrency();
			
			((TextView) findViewById(R.id.marketcap)).setText(currency+" "+Util.getApostrophedValue(Math.round(marketCap)));
			((TextView) findViewById(R.id.name)).setText("#"+coin.getRank()+" "+coin.getName()+" "+coin.getSymbol());
			((TextView) findViewById(R.id.price_btc)).setText("BTC"+" "+Util.getBtcValue(coin.getPriceBtc()));
			((TextView) findViewById(R.id.price_usd)).setText(currency+" "+Util.format(currency, coin.getPrice()));
			
			// Both this field and change24h show the 24-hour change; the colour comes from
			// Util.getColorResForChange for that value.
			TextView change24 = (TextView) findViewById(R.id.change24);
			change24.setText("("+Util.getSignAndValue(coin.getPercentChange24h())+")");
			change24.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange24h())));
			
			TextView change24h = (TextView) findViewById(R.id.change24h);
			change24h.setText("24H "+Util.getSignAndValue(coin.getPercentChange24h()));
			change24h.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange24h())));
			
			TextView change1h = (TextView) findViewById(R.id.change1h);
			change1h.setText("1H "+Util.getSignAndValue(coin.getPercentChange1h()));
			change1h.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange1h())));
			
			TextView change7d = (TextView) findViewById(R.id.change7d);
			change7d.setText("7D "+Util.getSignAndValue(coin.getPercentChange7d()));
			change7d.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange7d())));
			
			TextView volume = (TextView) findViewById(R.id.volume);
			// Volume and supply are rounded to whole units before the apostrophe grouping is
			// applied.
			volume.setText(currency+" "+Util.getApostrophedValue(Math.round(coin.getVolume24h())));
			
			TextView supply = (TextView) findViewById(R.id.supply);
			supply.setText(coin.getSymbol()+" "+Util.getApostrophedValue(Math.round(coin.getAvailableSupply())));
		}
	}
}
