/*
 * Loads the coin list for the UI, serving cached rows from CoinDao first and downloading from the
 * CoinMarketCap ticker API when the cache is empty, stale or held in another currency.
 * getCoinsAsync starts at most one CoinTask; a call while a task exists only swaps the listener.
 * The task reports through a wrapped listener that forwards to whichever listener is currently set
 * and clears the task reference. fetchCoins parses the JSON array and adds cmc ids, icon and chart
 * URLs from UrlProvider, and the task replaces the cached rows with the result.
 */
package ch.cynotro.coins;

import android.content.Context;
import android.os.AsyncTask;

import ch.cynotro.util.CustomDateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CoinProvider {
    private static final boolean LOG = false;

    /**
     * The pattern takes the currency code for convert; the row limit is appended at the end of
     * either URL.
     */
    private static final String API_URL_PATTERN = "https://api.coinmarketcap.com/v1/ticker/?convert=%s&limit=";
    private static final String API_URL = "https://api.coinmarketcap.com/v1/ticker/?limit=";

    private CoinListener listener;
    /**
     * Created once and handed to every task, so tasks never hold the caller's listener directly.
     */
    private CoinListener wrappedListener;
    private Context context;
    /**
     * Set while a task runs and cleared by the first callback through the wrapped listener.
     */
    private CoinTask task;
    /**
     * Progress values passed from doInBackground to onProgressUpdate to choose which callback
     * runs.
     */
    private static final String PUBLISH_LOADED = "loaded";
    private static final String PUBLISH_FETCHED = "fetched";
    private static final String PUBLISH_ERROR = "error";

    public CoinProvider(Context context) {
        this.context = context;
    }

    /**
     * When a task already exists the currency argument is ignored and only the listener changes.
     */
    public void getCoinsAsync(String currency, final CoinListener listener) {
        this.listener = listener;
        if (task == null) {
            task = (CoinTask) new CoinTask(context, currency, getWrappedListener()).execute();
        } else {
            task.setCoinListener(getWrappedListener());
        }
    }

    @SuppressWarnings("unused")
    private static class CoinTask extends AsyncTask<String, String, String> {
        private CoinListener listener;
        private Context context;
        private List<Coin> coins;
        private String message;
        private Exception exception;
        private Long time;
        private String currency;

        public CoinTask(Context context, String currency, CoinListener listener) {
            this.context = context;
            this.currency = currency;
            this.listener = listener;
        }

        public void setCoinListener(CoinListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            CoinDao dao = new CoinDao(context);
            boolean fetch = false;
            // check for the saved currency
            String daoCurrency = dao.getCurrency();
            // A null currency adopts the stored one and never forces a fetch; a different
            // requested currency always does.
            if (currency == null) {
                currency = daoCurrency;
            } else {
                if (!currency.equals(daoCurrency)){
                    fetch = true;
                }
            }

            coins = dao.findAll();
            if (coins == null || coins.size() == 0) {
                fetch = true;
            } else {
                time = dao.getTime();

                if (time == null) {
                    fetch = true;
                } else {
                    // With stored time t and validity V, data counts as stale once the current
                    // time is past t + V.
                    if (System.currentTimeMillis() > time + CoinsApplication.DATA_VALIDITY_TIME) {
                        fetch = true;
                    }
                }
                if (fetch) {
                    message = "Updating...";
                } else {
                    CustomDateFormat customDateFormat = new CustomDateFormat();
                    message = customDateFormat.format(new Date(time));
                }

                // Cached coins are published before any download, with "Updating..." or the
                // formatted time; an empty cache skips this and goes straight to the fetch.
                publishProgress(PUBLISH_LOADED);
            }
            // A cancelled task skips the network request.
            if (!isCancelled() && fetch) {
                try {
                    List<Coin> list = fetchCoins(context,currency);
                    // A null or empty result leaves the cache and its time untouched, yet FETCHED
                    // is still published with the older list.
                    if (list != null && list.size() > 0) {
                        coins = list;
                        time = System.currentTimeMillis();

                        // Old rows are removed first, then the time and currency are recorded,
                        // then each new coin is inserted.
                        dao.deleteAll();
                        dao.setTime();
                        dao.setCurrency(currency);
                        for (int i = 0; i < coins.size(); i++) {
                            // remove the cached chart so that a fresh one is loaded
                            if (coins.get(i).getChartUrl() != null && coins.get(i).getChartUrl().length() > 0) {
                                // Deleting the old chart file makes setChart hide the chart until
                                // a new file exists at that path.
                                String path = Util.getPath(context, coins.get(i).getChartUrl());
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            dao.create(coins.get(i));
                        }
                    }
                    CustomDateFormat customDateFormat = new CustomDateFormat();
                    message = customDateFormat.format(new Date(time));
                    publishProgress(PUBLISH_FETCHED);
                } catch (Exception ex) {
                    // Any failure, whether network, JSON or SSL setup, is stored; onProgressUpdate
                    // has no branch for PUBLISH_ERROR, so the listener hears of it in
                    // onPostExecute, with the exception's own message rather than this text.
                    exception = ex;
                    message = "Error loading data";
                    publishProgress(PUBLISH_ERROR);
                }
            }
            return "Done";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread, so listener callbacks may touch views.
            if (!isCancelled() && listener != null) {
                if (values[0].equals(PUBLISH_LOADED)) {
                    listener.onCoinsLoaded(coins, message, currency);
                }

                if (values[0].equals(PUBLISH_FETCHED)) {
                    listener.onCoinsFetched(coins, message, currency);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled() && listener != null && exception != null) {
                String message = exception.getMessage();
                listener.onLoadError(message, exception);
            }
        }
    }

    private static List<Coin> fetchCoins(Context context, String currency) throws
            IOException, JSONException, KeyManagementException, UnrecoverableKeyException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        InputStream is = null;
        JSONArray coinArray = null;
        CoinDao dao = new CoinDao(context);
        // The stored maximum count limits the rows; DEBUG_COUNT_LIMIT overrides it whenever it is
        // non-null.
        int limit = dao.getMaxCount();
        if (CoinsApplication.DEBUG_COUNT_LIMIT != null) {
            limit = CoinsApplication.DEBUG_COUNT_LIMIT;
        }
        if (currency == null || currency.equals("USD")) {
            is = NetUtil.getNetworkInputStream(API_URL + limit, null, CoinsApplication.CONNECT_TIMEOUT_MILLIS, CoinsApplication.USER_AGENT);
        } else {
            String apiUrl = String.format(API_URL_PATTERN, currency);
            is = NetUtil.getNetworkInputStream(apiUrl + limit, null, CoinsApplication.CONNECT_TIMEOUT_MILLIS, CoinsApplication.USER_AGENT);
        }

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringWriter stringWriter = new StringWriter();
        String line;
        // readLine drops the line breaks, which is harmless for JSON since they are only
        // whitespace.
        while ((line = bufferedReader.readLine()) != null) {
            stringWriter.write(line);
        }

        String jsonString = stringWriter.toString();

        // The expected response is a JSONArray; plain text comes back as a String, and a
        // JSONObject fails at the cast below and reaches the task's catch.
        final Object json = new JSONTokener(jsonString).nextValue();
        if (json.getClass() == String.class) {
            String strValue = (String) json;
            // A body starting with <html, <?xml or <!doctype in any case raises an IOException;
            // any other text raises a JSONException carrying at most the first 200 characters.
            if (strValue.toLowerCase(Locale.US).startsWith("<html") || strValue.toLowerCase(Locale.US).startsWith("<?xml") || strValue.toLowerCase(Locale.US).startsWith("<!doctype")) {
                // an HTML/XML page instead of JSON, probably a captive portal
                throw new IOException("captive portal");
            } else {
                // throw an exception so that we see what is the response...
                throw new JSONException("malformed json," + "[" + jsonString.substring(0, Math.min(200, jsonString.length())) + "]");
            }
        } else {
            coinArray = (JSONArray) json;
        }

        List<Coin> coins = new ArrayList<>();

        UrlProvider urlProvider = new UrlProvider(context);

        for (int i = 0; i < coinArray.length(); i++) {
            JSONObject jsonObject = coinArray.getJSONObject(i);
            Coin coin = Coin.fromJson(jsonObject,currency);
            // Coin.fromJson may return null, and such entries are skipped.
            if (coin != null) {
                int cmcId = urlProvider.getCmcId(coin.getId());
                coin.setCmcId(cmcId);

                String iconUrl = urlProvider.getIconUrl(coin.getId());
                coin.setIconUrl(iconUrl);

                String chartUrl = urlProvider.getChartUrl(coin.getId());
                coin.setChartUrl(chartUrl);

                coins.add(coin);
            }
            // The cut-off tests the array index, so skipped entries still count: with limit 100
            // the loop stops after index 99. A limit of 0 or less sets no cut-off here.
            if (limit > 0) {
                if (i == limit - 1) {
                    break;
                }

            }
        }

        return coins;
    }


    /**
     * onCoinsLoaded delivers cached data, onCoinsFetched delivers downloaded data, and onLoadError
     * delivers a failure.
     */
    public static interface CoinListener {
        void onCoinsFetched(List<Coin> coins, String message, String currency);

        void onCoinsLoaded(List<Coin> coins, String message, String currency);

        void onLoadError(String error, Exception exception);
    }

    private CoinListener getWrappedListener() {
        if (wrappedListener == null) {
            // forwards to the current listener and clears the task reference
            wrappedListener = new CoinListener() {
                @Override
                public void onLoadError(String error, Exception exception) {
                    // Each callback clears task first; since LOADED comes before FETCHED, the
                    // reference is cleared once cached data is shown, and a later getCoinsAsync
                    // then starts a new task.
                    task = null;
                    if (listener != null) {
                        listener.onLoadError(error, exception);
                    }
                }

                @Override
                public void onCoinsLoaded(List<Coin> coins, String message, String currency) {
                    task = null;
                    if (listener != null) {
                        listener.onCoinsLoaded(coins, message, currency);
                    }
                }

                @Override
                public void onCoinsFetched(List<Coin> coins, String message, String currency) {
                    task = null;
                    if (listener != null) {
                        listener.onCoinsFetched(coins, message, currency);
                    }
                }
            };
        }
        return wrappedListener;
    }

    /**
     * Passing null detaches the caller; the running task keeps going and the wrapped listener
     * drops its callbacks.
     */
    public void setCoinListener(final CoinListener listener) {
        this.listener = listener;
        if (task != null) {
            task.setCoinListener(getWrappedListener());
        }
    }
}
