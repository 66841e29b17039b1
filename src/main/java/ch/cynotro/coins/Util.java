/*
 * Static helpers shared by the screens. It holds the sort-order constants, with a parallel label
 * array and a mapping to column-and-direction text for ordering. It holds the choice lists behind
 * the settings dialogs and builds cache file paths from MD5 hashes of URLs. It also formats
 * changes, prices and large numbers, and builds buttons that open links.
 */
package ch.cynotro.coins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * Each constant equals its position in SORT_ORDERS and SORT_ORDER_LABELS. SettingsActivity
     * relies on this when it uses a stored order as a label index.
     */
    public static final int SORT_ORDER_RANK = 0;
    public static final int SORT_ORDER_PRICE_ASC = 1;
    public static final int SORT_ORDER_PRICE_DESC = 2;
    public static final int SORT_ORDER_PRICE_BTC_ASC = 3;
    public static final int SORT_ORDER_PRICE_BTC_DESC = 4;
    public static final int SORT_ORDER_VOLUME = 5;
    public static final int SORT_ORDER_CHANGE_1H_ASC = 6;
    public static final int SORT_ORDER_CHANGE_1H_DESC = 7;
    public static final int SORT_ORDER_CHANGE_24H_ASC = 8;
    public static final int SORT_ORDER_CHANGE_24H_DESC = 9;
    public static final int SORT_ORDER_CHANGE_7D_ASC = 10;
    public static final int SORT_ORDER_CHANGE_7D_DESC = 11;
    public static final int SORT_ORDER_NAME = 12;
    public static final int SORT_ORDER_SYMBOL = 13;

    /**
     * Kept in the same order as SORT_ORDER_LABELS, so a dialog row index maps to the right
     * constant.
     */
    public static final int[] SORT_ORDERS = new int[] { SORT_ORDER_RANK, SORT_ORDER_PRICE_ASC,
            SORT_ORDER_PRICE_DESC, SORT_ORDER_PRICE_BTC_ASC, SORT_ORDER_PRICE_BTC_DESC,
            SORT_ORDER_VOLUME, SORT_ORDER_CHANGE_1H_ASC, SORT_ORDER_CHANGE_1H_DESC,
            SORT_ORDER_CHANGE_24H_ASC, SORT_ORDER_CHANGE_24H_DESC, SORT_ORDER_CHANGE_7D_ASC,
            SORT_ORDER_CHANGE_7D_DESC, SORT_ORDER_NAME, SORT_ORDER_SYMBOL };

    public static final int[] SORT_ORDER_LABELS = new int[] { R.string.sort_order_rank,
            R.string.sort_order_price_asc, R.string.sort_order_price_desc,
            R.string.sort_order_price_btc_asc, R.string.sort_order_price_btc_desc,
            R.string.sort_order_volume, R.string.sort_order_change1h_asc,
            R.string.sort_order_change1h_desc, R.string.sort_order_change24h_asc,
            R.string.sort_order_change24h_desc, R.string.sort_order_change7d_asc,
            R.string.sort_order_change7d_desc, R.string.sort_order_name,
            R.string.sort_order_symbol };

    /**
     * Parallel to LOAD_COUNTS_VALUES: the label at index i stands for the value at index i, and 0
     * means load everything.
     */
    public static final String[] LOAD_COUNTS_STRINGS = new String[] { "All", "100", "200", "500",
            "1000" };
    public static final int[] LOAD_COUNTS_VALUES = new int[] { 0, 100, 200, 500, 1000 };
    /**
     * Parallel to MIN_VOLUME_VALUES. The labels use apostrophes as group separators, and 0 means
     * no minimum.
     */
    public static final String[] MIN_VOLUME_STRINGS = new String[] { "No minimum", "1'000",
            "10'000", "100'000", "1'000'000" };
    public static final int[] MIN_VOLUME_VALUES = new int[] { 0, 1000, 10000, 100000, 1000000 };

    /**
     * Shown directly as dialog items, and the chosen string itself is stored as the currency.
     */
    public static final String[] CURRENCIES = new String[] { "AUD", "BRL", "CAD", "CHF", "CLP",
            "CNY", "CZK", "DKK", "EUR", "GBP", "HKD", "HUF", "IDR", "ILS", "INR", "JPY", "KRW",
            "MXN", "MYR", "NOK", "NZD", "PHP", "PKR", "PLN", "RUB", "SEK", "SGD", "THB", "TRY",
            "TWD", "USD", "ZAR" };

    public static String[] getSortOrderLabelStrings(Context context) {
        return getLabelStrings(context, SORT_ORDER_LABELS);
    }

    /**
     * Resolves each string resource in turn, so the result has the same length and order as
     * labelRes.
     */
    public static String[] getLabelStrings(Context context, int[] labelRes) {
        String[] labels = new String[labelRes.length];
        for (int n = 0; n < labelRes.length; n++) {
            labels[n] = context.getString(labelRes[n]);
        }
        return labels;
    }

    /**
     * The same URL always maps to the same file in the app cache directory. The name is the URL's
     * hash plus its extension.
     */
    public static String getPath(Context context, String url) {
        return new File(context.getCacheDir(), getName(url)).getAbsolutePath();
    }

    /**
     * The extension is everything after the last '.', including any query text. With no dot,
     * lastIndexOf gives -1 and the whole URL is used. For example, ".../a.png" becomes the hash
     * followed by ".png".
     */
    private static String getName(String url) {
        int i = url.lastIndexOf('.');
        String extension = url.substring(i + 1);
        return md5(url) + "." + extension;
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, 32 in all. It returns an empty
     * string if MD5 or UTF-8 is not available.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking stops sign extension, so byte -1 becomes 255 and "ff". The padding turns
                // a byte of 10 into "0a" instead of "a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSignAndValue(Float change) {
        // Negative values already carry "-" from the float text, so only positives get "+". For
        // example, 2.5 gives "+2.5%", and 0 gives "0.0%".
        return change > 0f ? "+" + change + "%" : change + "%";
    }

    public static int getColorResForChange(Float change) {
        // Zero maps to black, positive to green and negative to red.
        return change == 0f ? android.R.color.black : change > 0 ? R.color.green : R.color.red;
    }

    public static String getApostrophedValue(long value) {
        String text = String.valueOf(value);
        int len = text.length();
        if (len <= 3) {
            return String.valueOf(value);
        } else {
            String result = "";

            // The leading group holds len % 3 digits. For 1234567, len 7 gives start 1, which
            // yields "1", then "'234" and "'567", so the result is "1'234'567". For 123456, start
            // is 0, and the n > 0 check keeps an apostrophe off the front.
            int start = len % 3;
            if (start > 0) {
                result += String.valueOf(value).substring(0, start);
            }
            for (int n = start; n < len; n += 3) {
                if (n > 0) {
                    result += "'";
                }
                result += String.valueOf(value).substring(n, Math.min(len, n + 3));
            }
            return result;
        }
    }

    public static String getBtcValue(double btcValue) {
        // Always eight fraction digits and at least one integer digit. For example, 0.5 gives
        // "0.50000000", using the default locale's decimal separator.
        NumberFormat formatter = new DecimalFormat("#0.00000000");
        return formatter.format(btcValue);
    }

    /**
     * USD, or no currency, keeps the raw double text. Other currencies use locale grouping and
     * keep every integer digit.
     */
    public static String format(String currency, Double price) {
        if (currency == null || "USD".equals(currency)) {
            return String.valueOf(price);
        } else {
            // Uses the default locale's number pattern, which groups digits and rounds the
            // fraction. Under an English locale, 1234.5678 becomes "1,234.568".
            DecimalFormat formatter = new DecimalFormat();
            formatter.setMaximumIntegerDigits(Integer.MAX_VALUE);
            return formatter.format(price);
        }
    }

    public static String getOrderByString(int order) {
        // Returns a column name and direction for ordering results. Volume is only ever
        // descending, and unknown values fall back to rank ascending.
        switch (order) {
        case SORT_ORDER_RANK:
            return "rank asc";
        case SORT_ORDER_PRICE_ASC:
            return "price asc";
        case SORT_ORDER_PRICE_DESC:
            return "price desc";
        case SORT_ORDER_PRICE_BTC_ASC:
            return "price_btc asc";
        case SORT_ORDER_PRICE_BTC_DESC:
            return "price_btc desc";
        case SORT_ORDER_VOLUME:
            return "volume_24 desc";
        case SORT_ORDER_CHANGE_1H_ASC:
            return "change_1h asc";
        case SORT_ORDER_CHANGE_1H_DESC:
            return "change_1h desc";
        case SORT_ORDER_CHANGE_24H_ASC:
            return "change_24h asc";
        case SORT_ORDER_CHANGE_24H_DESC:
            return "change_24h desc";
        case SORT_ORDER_CHANGE_7D_ASC:
            return "change_7d asc";
        case SORT_ORDER_CHANGE_7D_DESC:
            return "change_7d desc";
        case SORT_ORDER_NAME:
            return "name asc";
        case SORT_ORDER_SYMBOL:
            return "symbol asc";

        default:
            return "rank asc";
        }
    }

    /**
     * Creates one button per URL, labelled with the name and the URL's host. A click opens the URL
     * with an ACTION_VIEW intent.
     */
    static List<View> getButtons(final Context context, String name, List<String> urls) {
        List<View> buttons = new ArrayList<View>();

        for (int n = 0; n < urls.size(); n++) {
            Button button = new Button(context);
            button.setLayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
            final String finalUrl = urls.get(n);
            String host = finalUrl.replace("https://", "").replace("http://", "").split("/")[0]
                    .replace("www.", "");
            button.setText(name + "\n" + host);
            // The dimension is already in pixels, so COMPLEX_UNIT_PX applies it without scaling it
            // again.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelOffset(R.dimen.details_button_text));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                    context.startActivity(intent);
                }
            });
            buttons.add(button);
        }

        return buttons;
    }
}
