/*
 * Builds chart, icon and token URLs for coins. Chart and icon URLs use a numeric id per coin name,
 * read from the asset file cmc_numbers_for_ids.csv. The name-to-number map is loaded the first
 * time getChartUrl, getIconUrl or getCmcId runs, then cached in numbers for later calls on the
 * same instance.
 */
package ch.cynotro.coins;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class UrlProvider {
    private static final boolean LOG = false;
    private static final String CHART_URL_PATTERN = "http://coinsfeed.example/coins.php?cmcid=%s&itype=c";
    private static final String RESOURCES_URL_PATTERN = "http://coinsfeed.example/coins.php?token=%s";
    private static final String ICON_URL_PATTERN = "http://coinsfeed.example/coins.php?cmcid=%s&itype=i";

    private Context context;
    private Map<String, Integer> numbers;

    public UrlProvider(Context context) {
        this.context = context;
    }

    /**
     * Needs neither the map nor a Context. The id is inserted as the token query value.
     */
    public static String getResourcesUrl(String id) {
        return String.format(RESOURCES_URL_PATTERN, id);
    }

    /**
     * Returns null for a name that has no number. For example, a name mapped to 1 yields the chart
     * pattern with cmcid=1 and itype=c.
     */
    public String getChartUrl(String name) {
        if (numbers == null) {
            try {
                numbers = readCoinNumbers();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String result = null;
        if (numbers.containsKey(name)) {
            int number = numbers.get(name);
            result = String.format(CHART_URL_PATTERN, String.valueOf(number));
        }
        return result;
    }

    public String getIconUrl(String name) {
        if (numbers == null) {
            try {
                numbers = readCoinNumbers();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String result = null;
        if (numbers.containsKey(name)) {
            int number = numbers.get(name);
            result = String.format(ICON_URL_PATTERN, String.valueOf(number));
        }
        return result;
    }

    /**
     * Each line is split on commas. The first field is the key and the second must parse as an
     * int. Lines whose second field is not a number, such as a header row, are skipped. For a
     * duplicate key the later line wins, and the finally block closes the reader even if reading
     * throws.
     */
    private Map<String, Integer> readCoinNumbers() throws IOException {
        InputStream is = context.getAssets().open("cmc_numbers_for_ids.csv");
        BufferedReader buffer = new BufferedReader(new InputStreamReader(is));

        Map<String, Integer> nums = new HashMap<String, Integer>();

        String line;
        try {
            while ((line = buffer.readLine()) != null) {
                String[] parts = line.split(",");
                String id = parts[0];
                try {
                    int number = Integer.parseInt(parts[1]);
                    nums.put(id, number);
                } catch (NumberFormatException e) {
                    // not a valid line, skip it
                }
            }
        } finally {
            buffer.close();
        }

        return nums;
    }

    public int getCmcId(String id) {
        if (numbers == null) {
            try {
                numbers = readCoinNumbers();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An unknown id gives 0 instead of a lookup failure.
        return numbers.containsKey(id) ? numbers.get(id) : 0;
    }

}
