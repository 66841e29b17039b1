/*
 * Stores coins in the SQLite "coin" table through CoinOpenHelper and keeps list settings
 * (currency, order, maximum count, minimum volume, last refresh time) in the default shared
 * preferences. Each table method opens the database, runs one query or write, then closes both the
 * cursor and the database before returning, so no connection is held between calls. getCoin and
 * getContentValues map the same column names in opposite directions, so a column added to one must
 * also be added to the other. Lookups match on id or cmc_id, and update and delete match on the
 * string id.
 */
package ch.cynotro.coins;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides Database access to Coin table
 */
public class CoinDao {
	/**
	 * Kept for the resource defaults read in getMaxCount and getMinVolume.
	 */
	private Context context;
	private SharedPreferences preferences;
	private CoinOpenHelper openHelper;
	
	public CoinDao(Context context) {
		this.context = context;
		openHelper = new CoinOpenHelper(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns the first matching row, or null when none matches; any further matches are ignored.
	 */
	public Coin findById(String id) {
		Coin coin = null;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		String selection = "id=?";
		String[] selectionArgs = new String[]{id};
		// A null column array selects every column, which getCoin needs.
		Cursor cur = db.query("coin", null, selection, selectionArgs, null, null, null);
		if(cur.moveToFirst()) {
			coin = getCoin(cur);
		}
		cur.close();
		db.close();
		return coin;
	}
	
	public Coin findByCmcId(int cmcId) {
		Coin coin = null;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		String selection = "cmc_id=?";
		String[] selectionArgs = new String[]{String.valueOf(cmcId)};
		Cursor cur = db.query("coin", null, selection, selectionArgs, null, null, null);
		if(cur.moveToFirst()) {
			coin = getCoin(cur);
		}
		cur.close();
		db.close();
		return coin;
	}
	
	/**
	 * Returns the coins sorted by rank, lowest first; an empty table gives an empty list, never
	 * null.
	 */
	public List<Coin> findAll() {
		List<Coin> list = new ArrayList<Coin>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cur = db.query("coin", null, null, null, null, null, "rank asc");
		Coin coin = null;
		// The result is ignored: on an empty cursor getCount is 0, so getCoin returns null before
		// reading any column, and the loop is skipped.
		cur.moveToFirst();
		coin = getCoin(cur);
		if(coin != null) {
			list.add(coin);
			while(cur.moveToNext()) {
				coin = getCoin(cur);
				list.add(coin);
			}
		}
		cur.close();
		db.close();
		return list;
	}
	
	public boolean create(Coin coin) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row could not be inserted, for example on a
		// constraint failure.
		long id = db.insert("coin", null, getContentValues(coin));
		db.close();
		return id != -1;
	}
	
	public boolean update(Coin coin) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// True only when exactly one row changed. An unknown id gives 0 and duplicate ids give
		// more than 1, and both return false.
		int count = db.update("coin", getContentValues(coin), "id=?", new String[]{String.valueOf(coin.getId())});
		db.close();
		return count == 1;
	}
	
	public boolean delete(Coin coin) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count = db.delete("coin", "id=?", new String[]{String.valueOf(coin.getId())});
		db.close();
		return count == 1;
	}
	
	public boolean deleteAll() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// A null where clause deletes every row; an already empty table returns false.
		int count = db.delete("coin", null, null);
		db.close();
		return count > 0;
	}
	
	/**
	 * Reads the coin at the cursor's current position.
	 */
	public static Coin getCoin(Cursor cur) {
		Coin coin = null;
		// getCount checks the whole cursor, not the current row, so the caller must already have
		// moved the cursor onto a row.
		if(cur.getCount() > 0) {
			coin = new Coin();
			coin.setCmcId(cur.getInt(cur.getColumnIndex("cmc_id")));
			coin.setId(cur.getString(cur.getColumnIndex("id")));
			coin.setName(cur.getString(cur.getColumnIndex("name")));
			coin.setSymbol(cur.getString(cur.getColumnIndex("symbol")));
			coin.setRank(cur.getInt(cur.getColumnIndex("rank")));
			coin.setPrice(cur.getDouble(cur.getColumnIndex("price")));
			coin.setPriceBtc(cur.getDouble(cur.getColumnIndex("price_btc")));
			// The column names differ from the JSON keys (volume_24, change_1h, last_update) and
			// must match those written in getContentValues.
			coin.setVolume24h(cur.getDouble(cur.getColumnIndex("volume_24")));
			coin.setAvailableSupply(cur.getDouble(cur.getColumnIndex("available_supply")));
			coin.setTotalSupply(cur.getDouble(cur.getColumnIndex("total_supply")));
			coin.setPercentChange1h(cur.getFloat(cur.getColumnIndex("change_1h")));
			coin.setPercentChange24h(cur.getFloat(cur.getColumnIndex("change_24h")));
			coin.setPercentChange7d(cur.getFloat(cur.getColumnIndex("change_7d")));
			coin.setLastUpdated(cur.getLong(cur.getColumnIndex("last_update")));
			coin.setIconUrl(cur.getString(cur.getColumnIndex("icon_url")));
			coin.setChartUrl(cur.getString(cur.getColumnIndex("chart_url")));
		}
		return coin;
	}
	/**
	 * _id is not written, so it stays 0 on coins read back from the table.
	 */
	private static ContentValues getContentValues(Coin coin) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cmc_id", coin.getCmcId());
		contentValues.put("id", coin.getId());
		contentValues.put("name", coin.getName());
		contentValues.put("symbol", coin.getSymbol());
		contentValues.put("rank", coin.getRank());
		contentValues.put("price", coin.getPrice());
		contentValues.put("price_btc", coin.getPriceBtc());
		contentValues.put("volume_24", coin.getVolume24h());
		contentValues.put("available_supply", coin.getAvailableSupply());
		contentValues.put("total_supply", coin.getTotalSupply());
		contentValues.put("change_1h", coin.getPercentChange1h());
		contentValues.put("change_24h", coin.getPercentChange24h());
		contentValues.put("change_7d", coin.getPercentChange7d());
		contentValues.put("last_update", coin.getLastUpdated());
		contentValues.put("icon_url", coin.getIconUrl());
		contentValues.put("chart_url", coin.getChartUrl());
		return contentValues;
	}

	/**
	 * Preference keys. They live in the default preferences file, so any other code using that
	 * file shares them.
	 */
	private static final String KEY_TIME = "coin_time";
	private static final String PREFIX = "coin_";
	private static final String CURRENCY = "currency";
	private static final String ORDER = "order";
	private static final String MAX_COUNT = "max_count";
	private static final String MIN_VOLUME = "min_volume";
	
	public void setTime() {
		Editor editor = preferences.edit();
		// commit writes synchronously, so getTime sees the new value right away.
		editor.putLong(KEY_TIME, System.currentTimeMillis());
		editor.commit();
	}
	
	public long getTime() {
		// Returns 0 when no refresh has ever been recorded.
		return preferences.getLong(KEY_TIME, 0L);
	}
	
	public void setCurrency(String currency) {
		Editor editor = preferences.edit();
		editor.putString(CURRENCY, currency);
		editor.commit();
	}
	
	public String getCurrency() {
		// The USD default matches the fallback in the Coin JSON constructor.
		return preferences.getString(CURRENCY, "USD");
	}
	
	public int getOrder() {
		return preferences.getInt(ORDER, 0);
	}
	
	public void setOrder(int order) {
		Editor editor = preferences.edit();
		editor.putInt(ORDER, order);
		editor.commit();
	}
	
	
	public int getMaxCount() {
		// The value is read as an int first, and the resource integer is used when the key is
		// absent.
		int maxCount = context.getResources().getInteger(R.integer.default_load_count);
		try {
			maxCount = preferences.getInt(MAX_COUNT, context.getResources().getInteger(R.integer.default_load_count));
		} catch(ClassCastException e) {
			// the value may have been stored as a string
			maxCount = Integer.parseInt(preferences.getString(MAX_COUNT, null));
		}
		return maxCount;
	}
	
	public int getMinVolume() {
		int minVolume = context.getResources().getInteger(R.integer.default_min_volume);
		try {
			minVolume = preferences.getInt(MIN_VOLUME, context.getResources().getInteger(R.integer.default_min_volume));
		} catch(ClassCastException e) {
			// the value may have been stored as a string
			minVolume = Integer.parseInt(preferences.getString(MIN_VOLUME, null));
		}
		return minVolume;
	}
	
	/**
	 * Stores an int, so later reads take the getInt path rather than the string fallback.
	 */
	public void setMaxCount(int count) {
		preferences.edit().putInt(MAX_COUNT, count).commit();
	}
	
	public void setMinVolume(int minVolume) {
		preferences.edit().putInt(MIN_VOLUME, minVolume).commit();
	}
}
