/*
 * Shows a sorted, filtered list of coins read from the local "coin" table, with dialogs to change
 * the currency, sort order, row limit and minimum volume. onCreate asks the application to load
 * coins for the stored currency, and each finished load calls setCoins, which rebuilds the cursor
 * and adapter and fills the header labels. A new row limit or currency reloads from the network,
 * while a new volume or order only re-queries the table. The database handle, current cursor and
 * adapter are fields shared by setAdapter, the search box listener and the filter provider, so
 * searching has no effect until the first load has run setAdapter.
 */
package ch.cynotro.coins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class CoinsActivity extends Activity {

	private static final boolean LOG = false;

	private TextView lastupdateTextView;
	private TextView countTextView;
	private TextView currencyTextView;

	private EditText searchView;
	/**
	 * Whether the search box is shown; it is saved across recreation under "search_visible", and
	 * setAdapter uses it to reapply the current search text.
	 */
	private boolean isSearchLayoutVisible = false;

	private ListView listView;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("search_visible", isSearchLayoutVisible);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			isSearchLayoutVisible = savedInstanceState
					.getBoolean("search_visible");
		}

		setContentView(R.layout.activity_coins);

		lastupdateTextView = (TextView) findViewById(R.id.last_update);
		countTextView = (TextView) findViewById(R.id.count);
		currencyTextView = (TextView) findViewById(R.id.currency);

		searchView = (EditText) findViewById(R.id.search_text);
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The adapter stays null until the first load finishes, so text typed before then
				// is not filtered.
				if (adapter != null && adapter.getFilter() != null)
					adapter.getFilter().filter(s.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		if (isSearchLayoutVisible)
			searchView.setVisibility(View.VISIBLE);

		String currency = new CoinDao(this).getCurrency();
		// CoinsApplication calls setCoins back when this load completes.
		refreshAsync(currency);

	}

	private void refreshAsync(String currency) {

		// The placeholder stays until setCoins replaces it with the load's last-update text; a
		// load error only shows a toast and leaves it in place.
		setLastupdate("Updating...");
		((CoinsApplication) getApplication()).getCoinsAsync(this, currency);

	}

	public void onClickOnMaxCount(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.load_count_preference_title);
		builder.setItems(Util.LOAD_COUNTS_STRINGS,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
				
						CoinDao coinDao = new CoinDao(CoinsActivity.this);
						int oldValue = coinDao.getMaxCount();
						// which indexes the label array, so the values array must keep the same
						// order and length.
						int newValue = Util.LOAD_COUNTS_VALUES[which];
						if (oldValue != newValue) {
							coinDao.setMaxCount(newValue);
							// The row limit changes which coins are fetched, so it triggers a
							// network reload; null is passed as currency, as the refresh button
							// does.
							refreshAsync(null);
						}

					}
				});
		builder.show();
		
	}

	public void onClickOnMinVolume(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.volume_min_preference_title);
		builder.setItems(Util.MIN_VOLUME_STRINGS,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						CoinDao coinDao = new CoinDao(CoinsActivity.this);
						int oldValue = coinDao.getMinVolume();
						int newValue = Util.MIN_VOLUME_VALUES[which];
						if (oldValue != newValue) {
							coinDao.setMinVolume(newValue);
							// Minimum volume is applied only in the SQL selection, so re-querying
							// the local table is enough and nothing is downloaded.
							setAdapter();
						}

					}
				});
		builder.show();
	}

	public void onClickOnRefresh(View v) {

		refreshAsync(null);

	}

	public void onClickOnCurrency(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.currency);
		builder.setItems(Util.CURRENCIES,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						CoinDao coinDao = new CoinDao(CoinsActivity.this);
						String oldValue = coinDao.getCurrency();
						String newValue = Util.CURRENCIES[which];
						if (!oldValue.equals(newValue)) {
							// The new currency is not stored here; it goes to the load, and the
							// header shows whatever currency setCoins later receives.
							refreshAsync(newValue);
						}

					}
				});
		builder.show();
	}

	public void onClickOnOrder(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.sort_order);
		builder.setItems(Util.getSortOrderLabelStrings(this),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						CoinDao coinDao = new CoinDao(CoinsActivity.this);
						int oldOrder = coinDao.getOrder();
						int newOrder = Util.SORT_ORDERS[which];
						if (newOrder != oldOrder) {
							coinDao.setOrder(newOrder);
							// Sort order only changes the ORDER BY clause, so a local re-query is
							// enough.
							setAdapter();
						}

					}
				});
		builder.show();
	}

	public void onClickOnSettings(View v) {

		Intent intent = new Intent(this, SettingsActivity.class);
		// Handled in onActivityResult, which checks the result code but not the request code 0.
		startActivityForResult(intent, 0);

	}

	public void onClickOnSearch(View v) {

		if (searchView != null) {
			isSearchLayoutVisible = !isSearchLayoutVisible;
			if (isSearchLayoutVisible) {

				searchView.setVisibility(View.VISIBLE);
				searchView.requestFocus();

			} else {

				// Clearing the text fires onTextChanged with an empty constraint, whose pattern
				// "%%" matches every non-null name, so the full list returns before the box hides.
				searchView.setText("");
				searchView.setVisibility(View.GONE);
				// hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK wipes the table; leaving the settings screen any other way keeps the
		// cached coins.
		if (resultCode == RESULT_OK) {

			// delete all coins and reload them with the new settings
			new CoinDao(this).deleteAll();
			refreshAsync(null);
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	public void setLastupdate(String lastupdate) {
		this.lastupdateTextView.setText(lastupdate);
	}

	public void setCount(int count) {

		// Plural only above one: 0 gives "0 token", 1 gives "1 token", 2 gives "2 tokens".
		String countStr = count + " token";
		if (count > 1)
			countStr += "s";
		this.countTextView.setText(countStr);

	}

	private void setCurrency(String currency) {
		this.currencyTextView.setText(currency);

	}

	private SQLiteDatabase db;

	private Cursor cur;

	private void setAdapter() {

		this.listView = (ListView) findViewById(R.id.list);

		// The previous cursor is closed before being replaced, while the database handle is opened
		// once and reused by later calls and by the filter provider.
		if (this.cur != null)
			this.cur.close();

		if (db == null)
			db = new CoinOpenHelper(this).getReadableDatabase();

		CoinDao coinDao = new CoinDao(this);
		int sortField = coinDao.getOrder();
		final String orderBy = Util.getOrderByString(sortField);

		int maxCount = coinDao.getMaxCount();
		int minVolume = coinDao.getMinVolume();

		String selection = null;
		String[] selectionArgs = null;
		// A zero or negative value disables its condition; for example maxCount 100 with minVolume
		// 0 gives "rank<=?" with args {"100"}, and both zero give a null selection that returns
		// every row.
		if (maxCount > 0 && minVolume > 0) {
			selection = "volume_24>=? and rank<=?";
			selectionArgs = new String[] { String.valueOf(minVolume),
					String.valueOf(maxCount) };
		} else if (minVolume > 0) {
			selection = "volume_24>=?";
			selectionArgs = new String[] { String.valueOf(minVolume) };
		} else if (maxCount > 0) {
			selection = "rank<=?";
			selectionArgs = new String[] { String.valueOf(maxCount) };
		}

		// final copies for the filter query provider below
		final String finalSelection = selection;
		final String[] finalSelectionArgs = selectionArgs;

		cur = db.query("coin", null, selection, selectionArgs, null, null,
				orderBy);

		adapter = new CoinCursorAdapter(this, cur);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// The base selection is kept so a search never widens the limits; with "rank<=?",
				// arg "100" and constraint "bt" the query is "rank<=? and (name like ? or symbol
				// like ?)" with args {"100", "%bt%", "%bt%"}.
				String searchSelection = finalSelection == null ? "" : finalSelection + " and ";
				searchSelection += "(name like ? or symbol like ?)";

				// the search text is bound after the filter arguments
				int argCount = finalSelectionArgs == null ? 0 : finalSelectionArgs.length;
				String[] searchArgs = new String[argCount + 2];
				if (argCount > 0)
					System.arraycopy(finalSelectionArgs, 0, searchArgs, 0, argCount);
				searchArgs[argCount] = "%" + constraint + "%";
				searchArgs[argCount + 1] = "%" + constraint + "%";

				// The adapter's filter runs this off the UI thread; the new cursor also goes into
				// the shared field, so the next setAdapter closes it.
				cur = db.query("coin", null, searchSelection, searchArgs, null, null, orderBy);

				// Adapter notifications are posted to the UI thread because list views may only be
				// touched there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});

				return cur;
			}
		});
		
		// With the search box open, the new adapter is filtered by the current text at once, so a
		// re-query after a settings change keeps the search applied.
		if (isSearchLayoutVisible) {
			String constraint = searchView.getText().toString();
			adapter.getFilter().filter(constraint);
		}
		this.listView.setAdapter(adapter);

	}

	private CoinCursorAdapter adapter;

	public void setCoins(List<Coin> coins, final String lastUpdate,
			String currency) {

		setAdapter();
		// The count comes from the cursor setAdapter just queried, so it reflects the volume and
		// rank limits; the coins list passed in is not used.
		setCount(this.cur.getCount());
		setLastupdate(lastUpdate);
		setCurrency(currency);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {


				// Every row view is a CoinItemView built by newView, so the cast holds; its cmc id
				// selects the coin on the details screen.
				int cmcId = ((CoinItemView) v).getCmcId();
				Intent i = new Intent(CoinsActivity.this, DetailsActivity.class);
				i.putExtra(DetailsActivity.CMC_ID, cmcId);
				startActivity(i);

			}
		});
	}

	/**
	 * Binds each cursor row to a CoinItemView, using the cached icon and chart files when present
	 * and otherwise downloading them in the background.
	 */
	static class CoinCursorAdapter extends CursorAdapter {

		public CoinCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(final View view, final Context context, Cursor cur) {

			final CoinItemView v = (CoinItemView) view;
			final int position = cur.getPosition();
			// Because list views reuse their item views, the position is kept
			// on the view so late downloads don't land on the wrong item
			v.setTag(position);
			Coin coin = CoinDao.getCoin(cur);
			v.setData(coin);

			if (coin.getIconUrl() != null && coin.getIconUrl().length() > 0) {
				// The file path is derived from the URL, so once a file is downloaded later binds
				// find it with exists() and don't fetch it again.
				String path = Util.getPath(context, coin.getIconUrl());
				if (new File(path).exists()) {
					v.setIcon(path);
				} else {
					NetUtil.downloadFileAsync(coin.getIconUrl(), path,
							CoinsApplication.IMAGE_TIMEOUT_MILLIS,
							CoinsApplication.USER_AGENT,
							new NetUtil.OnFileLoadedListener() {

								// A failed download leaves the view without the image;
								// downloadFile removes partial files, so the next bind of that row
								// tries again.
								@Override
								public void onLoadError(String url, Exception e) {
								}

								@Override
								public void onFileLoaded(String url, String path) {
									// If the view was rebound to another row before the download
									// ended, the image is not shown, but the file stays cached for
									// when the row comes back.
									if ((int)v.getTag() == position)
									    v.setIcon(path);
								}
							});
				}
			}

			if (coin.getChartUrl() != null && coin.getChartUrl().length() > 0) {
				String path = Util.getPath(context, coin.getChartUrl());
				if (new File(path).exists()) {
					v.setChart(path);
				} else {
					NetUtil.downloadFileAsync(coin.getChartUrl(), path,
							CoinsApplication.IMAGE_TIMEOUT_MILLIS,
							CoinsApplication.USER_AGENT,
							new NetUtil.OnFileLoadedListener() {

								@Override
								public void onLoadError(String url, Exception e) {
								}

								@Override
								public void onFileLoaded(String url, String path) {
									// Same stale-view check as for the icon.
									if (((int)v.getTag()) == position)
										v.setChart(path);
								}
							});
				}
			}

		}

		
		@Override
		public View newView(Context c, Cursor cur, ViewGroup parent) {

			View v = new CoinItemView(parent.getContext());
			// CursorAdapter's getView calls bindView again after newView, so a new view is bound
			// twice and may start each download twice.
			bindView(v, c, cur);
			return v;
		}

	}

}
