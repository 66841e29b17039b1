/*
 * Defines the SQLite table that caches one row per coin and creates or rebuilds it through
 * SQLiteOpenHelper. The column names are public constants so other code can build queries and
 * values against the same names, and TABLE_CREATE assembles the schema from those constants. A
 * version change discards cached rows instead of migrating them.
 */
package ch.cynotro.coins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CoinOpenHelper extends SQLiteOpenHelper {
    private static final boolean LOG = false;

    public static final String TABLE_NAME = "coin";
    public static final String DATABASE_NAME = "coins";
    /**
     * Raising this value makes the platform call onUpgrade on the next open, which drops every
     * cached coin.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String _ID = "_id";
    public static final String CMC_ID = "cmc_id";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SYMBOL = "symbol";
    public static final String RANK = "rank";
    public static final String PRICE = "price";
    public static final String PRICE_BTC = "price_btc";
    public static final String VOLUME_24 = "volume_24";
    public static final String AVAILABLE_SUPPLY = "available_supply";
    public static final String TOTAL_SUPPLY = "total_supply";
    public static final String CHANGE_1H = "change_1h";
    public static final String CHANGE_24H = "change_24h";
    public static final String CHANGE_7D = "change_7d";
    public static final String LAST_UPDATE = "last_update";
    public static final String ICON_URL = "icon_url";
    public static final String ICON_PATH = "icon_path";
    public static final String CHART_URL = "chart_url";
    public static final String CHART_PATH = "chart_path";

    /**
     * Prices, volume, supplies and percentage changes are float columns; the local _id is an
     * autoincrement key separate from the coin's own cmc_id and id.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " integer primary key autoincrement," +
            CMC_ID + " integer," +
            ID + " text," +
            NAME + " text," +
            SYMBOL + " text," +
            RANK + " integer," +
            PRICE + " float," +
            PRICE_BTC + " float," +
            VOLUME_24 + " float," +
            AVAILABLE_SUPPLY + " float," +
            TOTAL_SUPPLY + " float," +
            CHANGE_1H + " float," +
            CHANGE_24H + " float," +
            CHANGE_7D + " float," +
            LAST_UPDATE + " integer," +
            ICON_URL + " text," +
            ICON_PATH + " text," +
            CHART_URL + " text," +
            CHART_PATH + " text" +
            ")";

    public CoinOpenHelper(Context context) {
        // No CursorFactory is passed, so the platform's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // any version change drops the cached data and recreates the table
        if (oldVersion != newVersion) {
            // The table is recreated empty; CoinProvider's task then finds no cached coins and
            // fetches again.
            db.execSQL("drop table " + TABLE_NAME);
            db.execSQL(TABLE_CREATE);
        }

    }
}
