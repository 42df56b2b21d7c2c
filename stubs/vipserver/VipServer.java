// Stand-in for the VIP/payment server (a sign-in and billing service): a plain one, not rebuilt; state in memory, every number unpaid.
package vipserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/** Listens on 127.0.0.1 at the given port; the app finds it through the system property vipserver.url. */
public class VipServer {
	private static final String APP_ID = "wx-standin";
	private static final String MCH_ID = "1000000001";

	private final HttpServer server;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, String> tzFlags = new ConcurrentHashMap<>();
	private final AtomicLong orderCount = new AtomicLong();

	public VipServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 200;
		String reply = "";
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject data = null;
			if (!"/user/login".equals(path) && (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))) {
				status = 401;
			} else if ((data = answer(path, body)) == null) {
				status = 404;
			} else {
				reply = new JSONObject().put("data", data).toString();
			}
		} catch (JSONException e) {
			status = 400;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** The "data" part of the answer to a call, or null for an unknown path. */
	protected JSONObject answer(String path, JSONObject body) throws JSONException {
		switch (path) {
			case "/user/login": {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				return new JSONObject().put("info", new JSONObject().put("token", token));
			}
			case "/wxpay/get_prepayid": {
				JSONObject order = newOrder(body);
				String nonce = UUID.randomUUID().toString().replace("-", "");
				String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
				String prepayId = "wx" + order.getString("out_trade_no").substring(2);
				return info(order.put("wxAppID", APP_ID).put("mchid", MCH_ID).put("prepay_id", prepayId)
						.put("nonce_str", nonce).put("timestamp", timestamp)
						.put("signature", sha256(APP_ID + "\n" + timestamp + "\n" + nonce + "\n" + prepayId + "\n")));
			}
			case "/wxpay/get_QrCode": {
				JSONObject order = newOrder(body);
				return info(order.put("code_url", "weixin://wxpay/bizpayurl?pr=" + order.getString("out_trade_no")));
			}
			case "/wxpay/getVipInfo":
				return info(new JSONObject().put("isVIP", "0").put("out_trade_no", body.getString("prepay_id")));
			case "/wxpay/saveVipInfo": {
				String number = body.getString("prepay_id");
				tzFlags.put(number, body.getString("tz_flag"));
				return info(new JSONObject().put("out_trade_no", number).put("tz_flag", tzFlags.get(number)));
			}
			default:
				return null;
		}
	}

	// 新建未支付订单
	private JSONObject newOrder(JSONObject body) throws JSONException {
		String number = "A-" + orderCount.incrementAndGet();
		return new JSONObject().put("out_trade_no", number)
				.put("amount", body.getInt("amount")).put("description", body.getString("description"));
	}

	private static JSONObject info(JSONObject info) throws JSONException {
		return new JSONObject().put("Info", info);
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
