/*
 * Shows one coin as a list row: the constructors inflate an item layout into this view, and
 * setData fills symbol, name, rank, prices, percentage changes, volume, market cap and supply from
 * a Coin, or blanks every field when given null. Icon and chart images come from local files whose
 * paths Util.getPath derives from the coin's URLs, and an image stays hidden until a file exists
 * at that path. The shown coin's cmcId is kept so callers can ask which coin the row currently
 * displays.
 */
package ch.cynotro.coins;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class CoinItemView extends RelativeLayout {

    private static final boolean LOG = false;
    /**
     * Id of the coin currently shown; 0 before any setData call and after setData(null).
     */
    private int cmcId;

    /**
     * Every constructor calls init, so the row is built the same way whether it is created in code
     * or from XML.
     */
    public CoinItemView(Context context) {
        super(context);
        init();
    }

    public CoinItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoinItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true puts the layout's children directly under this RelativeLayout, which
        // is why findViewById on this view finds them.
        inflater.inflate(R.layout.item_coin, this, true);

        // Both images start hidden so a new row shows nothing until setIcon or setChart finds a
        // file.
        findViewById(R.id.icon).setVisibility(View.INVISIBLE);
        findViewById(R.id.chart).setVisibility(View.INVISIBLE);
    }

    public void setIcon(String path) {
        ImageView imageView = (ImageView) findViewById(R.id.icon);
        // A null path or a path with no file behind it hides the view instead of leaving the
        // previous image; INVISIBLE keeps the slot's space, so the row does not shift when the
        // image later appears.
        if (path != null && new File(path).exists()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageURI(Uri.fromFile(new File(path)));
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as setIcon, applied to the chart image.
     */
    public void setChart(String path) {
        ImageView imageView = (ImageView) findViewById(R.id.chart);
        if (path != null && new File(path).exists()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageURI(Uri.fromFile(new File(path)));
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void setData(Coin coin) {
        // Null clears every text, hides both images and resets cmcId, so nothing from the row's
        // previous coin stays visible.
        if (coin == null) {
            this.cmcId = 0;
            findViewById(R.id.icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.chart).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.symbol)).setText("");
            ((TextView) findViewById(R.id.name)).setText("");
            ((TextView) findViewById(R.id.rank)).setText("");
            ((TextView) findViewById(R.id.btc)).setText("");
            ((TextView) findViewById(R.id.usd)).setText("");
            ((TextView) findViewById(R.id.change_1h)).setText("");
            ((TextView) findViewById(R.id.change_24h)).setText("");
            ((TextView) findViewById(R.id.change_7j)).setText("");

            ((TextView) findViewById(R.id.volume)).setText("");
            ((TextView) findViewById(R.id.marketcap)).setText("");
            ((TextView) findViewById(R.id.supply)).setText("");
            ((TextView) findViewById(R.id.usd_change_24)).setText("");
        } else {
            this.cmcId = coin.getCmcId();
            String iconPath = null;
            // A null or empty URL leaves the path null, which setIcon treats as a missing file.
            if (coin.getIconUrl() != null && coin.getIconUrl().length() > 0) {
                iconPath = Util.getPath(getContext(), coin.getIconUrl());
            }
            setIcon(iconPath);

            TextView symbol = (TextView) findViewById(R.id.symbol);
            symbol.setText(coin.getSymbol());

            TextView name = (TextView) findViewById(R.id.name);
            name.setText(coin.getName());

            TextView rank = (TextView) findViewById(R.id.rank);
            // Rank 5, for example, shows as "#5".
            rank.setText("#" + coin.getRank());

            TextView btc = (TextView) findViewById(R.id.btc);
            btc.setText("BTC " + Util.getBtcValue(coin.getPriceBtc()));

            TextView usd = (TextView) findViewById(R.id.usd);
            // The currency is the one CoinDao stored with the last fetch, and it prefixes the
            // price, volume and market cap alike.
            String currency = new CoinDao(getContext()).getCurrency();
            usd.setText(currency + " " + Util.format(currency, coin.getPrice()));

            String chartPath = null;
            if (coin.getChartUrl() != null && coin.getChartUrl().length() > 0) {
                chartPath = Util.getPath(getContext(), coin.getChartUrl());
            }
            setChart(chartPath);

            TextView change1h = (TextView) findViewById(R.id.change_1h);
            // Label, newline, then the signed percentage; the text colour comes from
            // Util.getColorResForChange applied to the same value.
            change1h.setText("1H\n" + Util.getSignAndValue(coin.getPercentChange1h()));
            change1h.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange1h())));

            TextView change24h = (TextView) findViewById(R.id.change_24h);
            change24h.setText("24H\n" + Util.getSignAndValue(coin.getPercentChange24h()));
            change24h.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange24h())));

            TextView change7d = (TextView) findViewById(R.id.change_7j);
            change7d.setText("7D\n" + Util.getSignAndValue(coin.getPercentChange7d()));
            change7d.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange7d())));

            TextView volume = (TextView) findViewById(R.id.volume);
            // Volume is rounded to a whole number before Util.getApostrophedValue formats it.
            volume.setText("VOL " + currency + " " + Util.getApostrophedValue(Math.round(coin.getVolume24h())));

            Double marketcapValue = null;
            // Market cap is derived as supply times price in the chosen currency: supply 1,000,000
            // at price 2.5 gives 2,500,000 before rounding; it stays null when either value is
            // missing.
            if (coin.getAvailableSupply() != null && coin.getPrice() != null) {
                marketcapValue = coin.getAvailableSupply() * coin.getPrice();
            }
            TextView marketcap = (TextView) findViewById(R.id.marketcap);
            // findViewById returns null when the inflated layout has no view with this id, so the
            // cap and supply lines are written only when the layout contains them.
            if (marketcap != null) {
                marketcap.setText("CAP " + currency + " " + Util.getApostrophedValue(Math.round(marketcapValue)));
            }
            TextView supply = (TextView) findViewById(R.id.supply);
            if (supply != null) {
                supply.setText("SUP " + coin.getSymbol() + " " + Util.getApostrophedValue(Math.round(coin.getAvailableSupply())));
            }
            TextView usdChange24h = (TextView) findViewById(R.id.usd_change_24);
            // Repeats the 24-hour change in parentheses, coloured the same way as the 24H field.
            usdChange24h.setText("(" + Util.getSignAndValue(coin.getPercentChange24h()) + ")");
            usdChange24h.setTextColor(getResources().getColor(Util.getColorResForChange(coin.getPercentChange24h())));
        }
    }

    public int getCmcId() {
        return cmcId;
    }
}
