/*
 * Stand-ins, on this machine, for the two outside servers that the app talks to (see README.md):
 * - the ticker API (api.coinmarketcap.com), https on 127.0.0.1:443: /v1/ticker/?limit=N[&convert=CUR]
 * - the coinsfeed server (coinsfeed.example), http on 127.0.0.1:80: /coins.php?token=ID for a
 *   coin's web resources, /coins.php?cmcid=N&itype=i (icon) or itype=c (chart) for a PNG.
 * Every answer is computed from the request and the data files beside this one: coins.csv,
 * rates.csv and resources.csv. The app reaches the stubs through stubs/hosts and the trust store
 * that the build makes (target/tls/stub.p12, also the key of the https server).
 * Alone: java -Dstubs.keystore=target/tls/stub.p12 stubs/Stubs.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {

	public static final String TICKER = "stubs.ticker";
	public static final String COINSFEED = "stubs.coinsfeed";
	public static final String TICKER_PATH = "/v1/ticker/";

	private static final String DIR = System.getProperty("stubs.dir", "stubs");
	private static final char[] PASSWORD = "changeit".toCharArray();

	// the columns of coins.csv
	private static final int ID = 0, NAME = 1, SYMBOL = 2, CMC = 3, PRICE = 4, VOLUME = 5, AVAILABLE = 6,
			TOTAL = 7, CHANGE_1H = 8, CHANGE_24H = 9, CHANGE_7D = 10, COLOUR = 11;

	private static final String[] RESOURCE_KEYS = { "websites", "announcements", "explorers", "message_boards",
			"chats", "sources", "flags" };

	public static void main(String[] args) throws Exception {
		startOnce();
		System.out.println("ticker on https://127.0.0.1:443, coinsfeed on http://127.0.0.1:80");
	}

	/**
	 * Starts both servers once per JVM. They are kept in the system properties, which every class
	 * loader of the JVM shares (Robolectric loads a copy of this class per sandbox).
	 */
	public static void startOnce() throws Exception {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(TICKER) == null) {
				System.getProperties().put(TICKER, startTicker());
				System.getProperties().put(COINSFEED, startCoinsfeed());
			}
		}
	}

	public static HttpServer startTicker() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/tls/stub.p12"))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(TICKER_PATH, Stubs::ticker);
		server.start();
		return server;
	}

	public static HttpServer startCoinsfeed() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/coins.php", Stubs::coinsfeed);
		server.start();
		return server;
	}

	/**
	 * The coins by rank, the first limit of them (0: all), with the USD figures and, for convert,
	 * price and volume in that currency as well.
	 */
	public static void ticker(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 0;
		String convert = query.get("convert");
		Map<String, Double> rates = new HashMap<String, Double>();
		for (String[] rate : rows("rates.csv")) {
			rates.put(rate[0], Double.parseDouble(rate[1]));
		}
		if (convert != null && !rates.containsKey(convert)) {
			send(exchange, 400, "application/json", "{" + json("error", "unknown currency " + convert) + "}");
			return;
		}
		List<String[]> coins = rows("coins.csv");
		double btcPrice = Double.parseDouble(find(coins, ID, "bitcoin")[PRICE]);
		// Every coin gets the request time as last_updated, whereas the live ticker reports each
		// coin's own update time.
		long now = System.currentTimeMillis() / 1000;
		int count = limit > 0 ? Math.min(limit, coins.size()) : coins.size();
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < count; i++) {
			String[] coin = coins.get(i);
			double price = Double.parseDouble(coin[PRICE]);
			double volume = Double.parseDouble(coin[VOLUME]);
			// Rank is the row's position in coins.csv, not computed from market capitalisation as
			// the live ticker does.
			out.append(i > 0 ? ",\n" : "\n").append("{").append(json("id", coin[ID])).append(",")
					.append(json("name", coin[NAME])).append(",").append(json("symbol", coin[SYMBOL])).append(",")
					.append(json("rank", String.valueOf(i + 1))).append(",")
					.append(json("price_usd", coin[PRICE])).append(",")
					.append(json("price_btc", String.format(java.util.Locale.ROOT, "%.8f", price / btcPrice))).append(",")
					.append(json("24h_volume_usd", coin[VOLUME])).append(",")
					.append(json("available_supply", coin[AVAILABLE])).append(",")
					.append(json("total_supply", coin[TOTAL])).append(",")
					.append(json("percent_change_1h", coin[CHANGE_1H])).append(",")
					.append(json("percent_change_24h", coin[CHANGE_24H])).append(",")
					.append(json("percent_change_7d", coin[CHANGE_7D])).append(",")
					.append(json("last_updated", String.valueOf(now)));
			if (convert != null && !convert.equals("USD")) {
				String currency = convert.toLowerCase();
				double rate = rates.get(convert);
				out.append(",").append(json("price_" + currency, String.valueOf(price * rate))).append(",")
						.append(json("24h_volume_" + currency, String.valueOf(volume * rate)));
			}
			out.append("}");
		}
		send(exchange, 200, "application/json", out.append("\n]").toString());
	}

	/**
	 * token=ID: the coin's web resources; cmcid=N with itype=i or c: its icon or chart as PNG.
	 */
	public static void coinsfeed(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		List<String[]> coins = rows("coins.csv");
		String[] coin = query.containsKey("token") ? find(coins, ID, query.get("token"))
				: find(coins, CMC, query.get("cmcid"));
		String type = query.get("itype");
		if (coin == null || (!query.containsKey("token") && !"i".equals(type) && !"c".equals(type))) {
			send(exchange, 404, "text/plain", "unknown coin");
		} else if (query.containsKey("token")) {
			StringBuilder out = new StringBuilder("{");
			for (String key : RESOURCE_KEYS) {
				StringBuilder list = new StringBuilder();
				for (String[] resource : rows("resources.csv")) {
					if (resource[0].equals(coin[ID]) && resource[1].equals(key)) {
						list.append(list.length() > 0 ? "," : "").append('"').append(resource[2]).append('"');
					}
				}
				out.append(out.length() > 1 ? "," : "").append('"').append(key).append("\":[").append(list).append("]");
			}
			send(exchange, 200, "application/json", out.append("}").toString());
		} else {
			send(exchange, 200, "image/png", "i".equals(type) ? icon(coin) : chart(coin));
		}
	}

	/** A disc in the coin's colour. */
	private static byte[] icon(String[] coin) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(Integer.parseInt(coin[COLOUR], 16)));
		g.fillOval(1, 1, 30, 30);
		return png(image, g);
	}

	/** A line through the coin's 7d, 24h and 1h changes, the middle height being 0%. */
	private static byte[] chart(String[] coin) throws IOException {
		int width = 120, height = 48;
		double[] changes = { Double.parseDouble(coin[CHANGE_7D]), Double.parseDouble(coin[CHANGE_24H]),
				Double.parseDouble(coin[CHANGE_1H]) };
		double range = 0.01;
		for (double change : changes) {
			range = Math.max(range, Math.abs(change));
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(Integer.parseInt(coin[COLOUR], 16)));
		g.setStroke(new BasicStroke(3));
		for (int i = 1; i < changes.length; i++) {
			g.drawLine(4 + (i - 1) * (width - 8) / 2, y(changes[i - 1], range, height),
					4 + i * (width - 8) / 2, y(changes[i], range, height));
		}
		return png(image, g);
	}

	private static int y(double change, double range, int height) {
		return (int) Math.round(height / 2.0 - change / range * (height / 2.0 - 4));
	}

	private static byte[] png(BufferedImage image, Graphics2D g) throws IOException {
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String json(String key, String value) {
		return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String[] find(List<String[]> rows, int column, String value) {
		for (String[] row : rows) {
			if (row[column].equals(value)) {
				return row;
			}
		}
		return null;
	}

	/** The lines of a data file split at commas, comment lines left out. */
	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DIR, file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split(",", -1));
			}
		}
		return rows;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
