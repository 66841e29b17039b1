/*
 * Settings screen that edits four list settings: maximum coin count, minimum volume, currency and
 * sort order. It holds pending choices in fields, shows them on buttons, and writes them through
 * CoinDao only when OK is pressed. On a fresh start the values come from the DAO. On recreation
 * they come from the saved Bundle. Each button opens a list dialog that turns the picked row into
 * a value from Util's parallel arrays, stores it and calls refresh(). OK reads count, volume and
 * currency back from the button text.
 */
package ch.cynotro.coins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SettingsActivity extends Activity {
    private int maxCount = -1;
    private int minVolume = -1;
    private Button countButton;
    private Button minVolumeButton;
    private Button currencyButton;
    private String currency;
    private Button orderButton;
    private int order;
    private CoinDao dao;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate, so pending, unsaved choices
        // survive a configuration change such as rotation.
        outState.putInt("max_count", maxCount);
        outState.putInt("min_volume", minVolume);
        outState.putString("currency", currency);
        outState.putInt("order", order);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as cancelled, so leaving by Back or Cancel reports RESULT_CANCELED. Only
        // onClickOnOk switches the result to RESULT_OK.
        setResult(RESULT_CANCELED);
        setTitle(R.string.settings);

        dao = new CoinDao(this);

        // A null bundle means a fresh start, so the stored settings are loaded. Otherwise the
        // user's unsaved picks are restored instead of being replaced by the stored ones.
        if (savedInstanceState == null) {
            minVolume = dao.getMinVolume();
            maxCount = dao.getMaxCount();
            currency = dao.getCurrency();
            order = dao.getOrder();
        } else {
            maxCount = savedInstanceState.getInt("max_count");
            minVolume = savedInstanceState.getInt("min_volume");
            currency = savedInstanceState.getString("currency");
            order = savedInstanceState.getInt("order");
        }

        setContentView(R.layout.activity_settings);

        countButton = (Button) findViewById(R.id.max_count_value);
        minVolumeButton = (Button) findViewById(R.id.min_volume_value);
        currencyButton = (Button) findViewById(R.id.currency_value);
        orderButton = (Button) findViewById(R.id.sort_order_value);

        countButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMaxCountDialog();
            }
        });
        minVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMinVolumeDialog();
            }
        });
        currencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrencyDialog();
            }
        });
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderDialog();
            }
        });

        // This must run after the findViewById calls, because refresh() writes into all four
        // buttons.
        refresh();
    }

    protected void showOrderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_order);
        builder.setItems(Util.getSortOrderLabelStrings(this),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Row positions match SORT_ORDERS, because the labels are built from
                        // SORT_ORDER_LABELS in the same order. For example, the third row (which =
                        // 2) gives SORT_ORDER_PRICE_DESC.
                        int choice = Util.SORT_ORDERS[which];
                        if (choice != order) {
                            order = choice;
                            refresh();
                        }
                    }
                });
        builder.show();
    }

    protected void showCurrencyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.currency);
        builder.setItems(Util.CURRENCIES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String choice = Util.CURRENCIES[which];
                // currency must be non-null here. It comes from the DAO or the bundle in onCreate.
                if (!currency.equals(choice)) {
                    currency = choice;
                    refresh();
                }
            }
        });
        builder.show();
    }

    /**
     * The value 0 means no limit for both count and volume, so it is shown as a word. order is
     * used directly as an index into SORT_ORDER_LABELS, so it must lie between 0 and 13; each sort
     * constant equals its array position.
     */
    private void refresh() {
        if (maxCount == 0) {
            countButton.setText("All");
        } else {
            countButton.setText(String.valueOf(maxCount));
        }
        if (minVolume == 0) {
            minVolumeButton.setText("No min");
        } else {
            minVolumeButton.setText(String.valueOf(minVolume));
        }
        currencyButton.setText(currency);
        orderButton.setText(Util.SORT_ORDER_LABELS[order]);
    }

    protected void showMaxCountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.load_count_preference_title);
        builder.setItems(Util.LOAD_COUNTS_STRINGS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The row index selects the matching number. For example, row 2 ("200") gives 200,
                // and row 0 ("All") gives 0.
                int choice = Util.LOAD_COUNTS_VALUES[which];
                if (maxCount != choice) {
                    maxCount = choice;
                    refresh();
                }
            }
        });
        builder.show();
    }

    protected void showMinVolumeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.volume_min_preference_title);
        builder.setItems(Util.MIN_VOLUME_STRINGS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int choice = Util.MIN_VOLUME_VALUES[which];
                if (minVolume != choice) {
                    minVolume = choice;
                    refresh();
                }
            }
        });
        builder.show();
    }

    public void onClickOnOk(View v) {
        try {
            // The button text is parsed back. "500" gives 500, while "All" throws
            // NumberFormatException and is stored as 0, the value refresh() shows as "All".
            dao.setMaxCount(Integer.parseInt(countButton.getText().toString()));
        } catch (NumberFormatException e) {
            dao.setMaxCount(0);
        }
        try {
            // Same round trip as the count: "No min" fails to parse and is stored as 0.
            dao.setMinVolume(Integer.parseInt(minVolumeButton.getText().toString()));
        } catch (NumberFormatException e) {
            dao.setMinVolume(0);
        }
        // The button text equals the currency field, because refresh() sets one from the other.
        dao.setCurrency(currencyButton.getText().toString());
        dao.setOrder(order);
        setResult(RESULT_OK);
        finish();
    }

    public void onClickOnCancel(View v) {
        // Nothing is written to the DAO, and the result stays RESULT_CANCELED from onCreate.
        finish();
    }

}
