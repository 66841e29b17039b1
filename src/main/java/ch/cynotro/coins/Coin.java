/*
 * Holds one coin's market snapshot. It is built either from a JSON object, whose price and volume
 * keys depend on a currency code, or field by field through setters, as CoinDao does when reading
 * rows. The JSON constructors read every key with org.json opt getters, so missing keys give 0,
 * NaN or empty strings instead of failing. iconUrl is never read from JSON and is set only through
 * its setter.
 */
package ch.cynotro.coins;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Coin {

	private static final boolean LOG = false;
	
	/**
	 * Parses the text and hands the object to the overload below. Text that is not valid JSON
	 * gives null instead of an exception, so callers must check for null.
	 */
	public static Coin fromJson(String json, String currency) {
		Coin result = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			result = fromJson(jsonObject, currency);
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * Unlike the String overload, this never returns null; missing keys just become default
	 * values.
	 */
	public static Coin fromJson(JSONObject json, String currency) {
		return new Coin(json, currency);
	}
	
	/**
	 * Filled from "_id" in JSON, but CoinDao never writes it back to the table.
	 */
	private int _id;
	private int cmcId;
	private String id;
	private String name;
	private String symbol;
	private Integer rank;
	private Double priceBtc;
	private Double price;
	private Double volume24h;
	private Double availableSupply;
	private Double totalSupply;
	private Float percentChange1h;
	private Float percentChange24h;
	private Float percentChange7d;
	private Long lastUpdated;
	private String chartUrl;
	
	/**
	 * The JSON constructor leaves this null; only setIconUrl fills it.
	 */
	private String iconUrl;
	
	/**
	 * Leaves every boxed field null until setters run; CoinDao.getCoin builds coins this way.
	 */
	public Coin() {
		
	}
	
	public Coin(JSONObject json, String currency) {
		this._id = json.optInt("_id");
		this.cmcId = json.optInt("cmc_id");
		this.id = json.optString("id");
		this.name = json.optString("name");
		this.symbol = json.optString("symbol");
		// optInt returns 0 for a missing key, so rank is never null after JSON parsing.
		this.rank = json.optInt("rank");
		this.priceBtc = json.optDouble("price_btc");
		// A null currency falls back to USD, the same default CoinDao.getCurrency uses.
		// Lowercasing with Locale.US keeps the key ASCII whatever the device locale is. Example:
		// "EUR" reads "price_eur" and "24h_volume_eur".
		if(currency == null) currency = "USD";
		this.price = json.optDouble("price_"+currency.toLowerCase(Locale.US));
		this.volume24h = json.optDouble("24h_volume_"+currency.toLowerCase(Locale.US));
		this.availableSupply = json.optDouble("available_supply");
		this.totalSupply = json.optDouble("total_supply");
		
		// A missing key stores NaN as a float.
		this.percentChange1h = (float) json.optDouble("percent_change_1h");
		this.percentChange24h = (float) json.optDouble("percent_change_24h");
		this.percentChange7d = (float) json.optDouble("percent_change_7d");
		// optLong gives 0 when the key is missing.
		this.lastUpdated = json.optLong("last_updated");
		this.chartUrl = json.optString("chart_url");
	}
	
	/**
	 * Unlike fromJson, this constructor passes a JSONException on to the caller.
	 */
	public Coin(String jsonString, String currency) throws JSONException {
		this(new JSONObject(jsonString), currency);
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getCmcId() {
		return cmcId;
	}

	public void setCmcId(int cmcId) {
		this.cmcId = cmcId;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getPriceBtc() {
		return priceBtc;
	}

	public void setPriceBtc(Double priceBtc) {
		this.priceBtc = priceBtc;
	}

	public Double getVolume24h() {
		return volume24h;
	}

	public void setVolume24h(Double volume24h) {
		this.volume24h = volume24h;
	}

	public Double getAvailableSupply() {
		return availableSupply;
	}

	public void setAvailableSupply(Double availableSupply) {
		this.availableSupply = availableSupply;
	}

	public Double getTotalSupply() {
		return totalSupply;
	}

	public void setTotalSupply(Double totalSupply) {
		this.totalSupply = totalSupply;
	}

	public Float getPercentChange1h() {
		return percentChange1h;
	}

	public void setPercentChange1h(Float percentChange1h) {
		this.percentChange1h = percentChange1h;
	}

	public Float getPercentChange24h() {
		return percentChange24h;
	}

	public void setPercentChange24h(Float percentChange24h) {
		this.percentChange24h = percentChange24h;
	}

	public Float getPercentChange7d() {
		return percentChange7d;
	}

	public void setPercentChange7d(Float percentChange7d) {
		this.percentChange7d = percentChange7d;
	}

	public Long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getChartUrl() {
		return chartUrl;
	}

	public void setChartUrl(String chartUrl) {
		this.chartUrl = chartUrl;
	}

	@Override
	public String toString() {
		// Prints only identifying fields; prices and changes are left out.
		return "Coin [_id=" + _id + ", cmcId=" + cmcId + ", id=" + id + ", name=" + name + ", symbol=" + symbol + "]";
	}
	
	
}
