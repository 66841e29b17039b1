/*
 * Opens the settings screen over four stored values: max count, minimum volume, currency and
 * order. It checks that the buttons show these values and that OK writes the picks through CoinDao
 * and returns RESULT_OK. Cancel and back must leave storage untouched and return RESULT_CANCELED,
 * and picks not yet confirmed must survive a recreation.
 */
package ch.cynotro.coins;

import static ch.cynotro.coins.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;

	/**
	 * The values are stored before the activity is built, so the screen opens showing them.
	 */
	@Before
	public void openWithStoredValues() {
		CoinDao dao = dao();
		dao.setMaxCount(200);
		dao.setMinVolume(1000);
		dao.setCurrency("EUR");
		dao.setOrder(Util.SORT_ORDER_NAME);
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
	}

	private void assertButtons(String maxCount, String minVolume, String currency, String order) {
		assertEquals(maxCount, text(activity, R.id.max_count_value));
		assertEquals(minVolume, text(activity, R.id.min_volume_value));
		assertEquals(currency, text(activity, R.id.currency_value));
		assertEquals(order, text(activity, R.id.sort_order_value));
	}

	private void changeAll() {
		// Index 0 is "All", index 4 of the volumes is 1000000 and index 3 of the currencies is
		// CHF, as the following assertion checks.
		pick(activity, R.id.max_count_value, 0);
		pick(activity, R.id.min_volume_value, 4);
		pick(activity, R.id.currency_value, 3);
		pick(activity, R.id.sort_order_value, Util.SORT_ORDER_PRICE_DESC);
		assertButtons("All", "1000000", "CHF", "Price descending");
	}

	private void assertStored(int maxCount, int minVolume, String currency, int order) {
		CoinDao dao = dao();
		assertEquals(maxCount, dao.getMaxCount());
		assertEquals(minVolume, dao.getMinVolume());
		assertEquals(currency, dao.getCurrency());
		assertEquals(order, dao.getOrder());
	}

	@Test
	public void okStoresTheFourValuesAndReturnsOk() {
		assertButtons("200", "1000", "EUR", "Name");
		changeAll();
		clickText(android.R.string.ok);
		// "All" is stored as max count 0.
		assertStored(0, 1000000, "CHF", Util.SORT_ORDER_PRICE_DESC);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndBackStoreNothing() {
		changeAll();
		clickText(android.R.string.cancel);
		assertStored(200, 1000, "EUR", Util.SORT_ORDER_NAME);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// The first instance is already finishing, so back is tried on a fresh one.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		changeAll();
		activity.onBackPressed();
		assertStored(200, 1000, "EUR", Util.SORT_ORDER_NAME);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void unconfirmedEditsSurviveARecreation() {
		changeAll();
		// After recreation the buttons still show the picks, while storage keeps the old values.
		activity = controller.recreate().get();
		assertButtons("All", "1000000", "CHF", "Price descending");
		assertStored(200, 1000, "EUR", Util.SORT_ORDER_NAME);
	}

	/**
	 * Finds the dialog button by its platform text, OK or Cancel, and clicks the first view that
	 * carries it.
	 */
	private void clickText(int textId) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId),
				android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
