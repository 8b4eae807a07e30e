/*
 * Replacement for the shop's backend (www.shop.example and its other host names), which can't be
 * had here. It does the work ../shared/shop-api.md sets out, routing on the last path segment:
 * its catalogue starts from shop-seed.json beside it; users, SMS codes, collections, feedback,
 * store applications, published goods and uploaded images live in memory while it runs. Its SMS
 * gateway is a stand-in that prints each code. It listens on 127.0.0.1:80; stubs/hosts points the
 * app's host names there. A test can take one action down (system property shop.down): that action
 * then answers with a server error.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ShopServer {
	private static final int PORT = 80;

	private final JsonObject seed;
	private final JsonArray goods;
	private final JsonArray stores;
	private final JsonArray users = new JsonArray();
	private final JsonArray collectionGoods = new JsonArray();
	private final JsonArray collectionStores = new JsonArray();
	private final JsonArray feedback = new JsonArray();
	private final JsonArray storeSettled = new JsonArray();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1000;

	/** Starts the server once for this JVM, whatever class loader calls it; later calls return. */
	public static synchronized void start() throws IOException {
		if (System.getProperty("shop.server") != null) {
			return;
		}
		ShopServer shop = new ShopServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", shop::handle);
		server.start();
		System.setProperty("shop.server", "127.0.0.1:" + PORT);
	}

	ShopServer() throws IOException {
		try (InputStream in = ShopServer.class.getResourceAsStream("/shop-seed.json")) {
			seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		goods = seed.getAsJsonArray("goods");
		stores = seed.getAsJsonArray("stores");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		byte[] body;
		int status = 200;
		synchronized (this) {
			Map<String, Object> params = new HashMap<>();
			parseQuery(ex.getRequestURI().getRawQuery(), params);
			if ("POST".equals(ex.getRequestMethod())) {
				parseBody(ex, params);
			}
			boolean down = action.equals(System.getProperty("shop.down"));
			JsonObject answer = down ? null : answer(action, params);
			if (down) {
				// a test has taken this action down: it answers with a server error, as a failing backend does
				status = 500;
				body = new byte[0];
			} else if (answer != null) {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
			} else {
				// a file request: the path after its first segment
				String[] parts = path.split("/", 3);
				body = parts.length == 3 ? files.get(parts[2]) : null;
				if (body == null) {
					status = 404;
					body = new byte[0];
				}
			}
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The answer to an action, or null when the path names none. */
	private JsonObject answer(String action, Map<String, Object> p) {
		switch (action) {
		case "app_initApp": {
			JsonObject result = mainData();
			result.add("city", find(seed.getAsJsonArray("cities"), "id", str(seed, "defaultCity")));
			result.add("information", page(seed.getAsJsonArray("news"), 1, 15));
			result.add("type", typesOf("8", null));
			return ok(result);
		}
		case "app_refreshMain":
			return ok(mainData());
		case "goods_recommendPage":
			return ok(page(recommended(), num(p, "pageNum"), num(p, "pageSize")));
		case "information_page":
			return ok(page(seed.getAsJsonArray("news"), num(p, "pageNum"), num(p, "pageSize")));
		case "city_findAll":
			return ok(seed.getAsJsonArray("cities"));
		case "store_findByPage": {
			String cityId = param(p, "map['cityId']");
			return ok(page(filter(stores, s -> cityId.isEmpty() || cityId.equals(str(s, "cityId"))), num(p, "pageNum"), num(p, "pageSize")));
		}
		case "goods_findByStoreId":
			return ok(filter(goods, g -> str(g, "storeId").equals(param(p, "goods.storeId"))));
		case "goods_findByType":
			return ok(page(filter(goods, g -> matchesType(g, p)), num(p, "pageNum"), num(p, "pageSize")));
		case "type_findTypeListByTypevalToApp":
		case "type_findTypeListByTypeval":
			return ok(typesOf(param(p, "typeval"), null));
		case "type_findTwoLevelType": {
			JsonObject result = new JsonObject();
			result.add("one", typesOf(param(p, "typeval"), "1"));
			result.add("two", typesOf(param(p, "typeval"), "2"));
			return ok(result);
		}
		case "find_findByKeyword": {
			String keyword = param(p, "keyword");
			JsonObject result = new JsonObject();
			result.add("goods", filter(goods, g -> str(g, "name").contains(keyword)));
			result.add("store", filter(stores, s -> str(s, "name").contains(keyword)));
			return ok(result);
		}
		case "goods_findById":
			return goodsDetails(param(p, "id"), param(p, "userId"));
		case "user_getCode":
			return sendCode(param(p, "user.phone"));
		case "user_registered":
			return register(p);
		case "user_login":
			return login(param(p, "user.phone"), param(p, "user.pwd"));
		case "user_recoveryPwd":
			return recoverPassword(param(p, "user.phone"), param(p, "code"), param(p, "user.pwd"));
		case "collection_addGoods":
			return collect(collectionGoods, "goodsId", param(p, "collectionGoods.goodsId"), param(p, "collectionGoods.userId"), true);
		case "collection_cancelGoods":
			return collect(collectionGoods, "goodsId", param(p, "collectionGoods.goodsId"), param(p, "collectionGoods.userId"), false);
		case "collection_addStore":
			return collect(collectionStores, "storeId", param(p, "collectionStore.storeId"), param(p, "collectionStore.userId"), true);
		case "collection_cancelStore":
			return collect(collectionStores, "storeId", param(p, "collectionStore.storeId"), param(p, "collectionStore.userId"), false);
		case "collection_findAllCollectionGoodsByUserId":
			return ok(collected(collectionGoods, "goodsId", "goods", goods, param(p, "collectionGoods.userId")));
		case "collection_findAllCollectionStoreByUserId":
			return ok(collected(collectionStores, "storeId", "store", stores, param(p, "collectionStore.userId")));
		case "goods_pageByUserId": {
			JsonObject store = find(stores, "userId", param(p, "store.userId"));
			String storeId = store == null ? null : str(store, "id");
			return ok(page(filter(goods, g -> str(g, "storeId").equals(storeId)), num(p, "pageNum"), num(p, "pageSize")));
		}
		case "goods_appDelete":
			for (String id : param(p, "ids").split(",")) {
				goods.remove(find(goods, "id", id.trim()));
			}
			return ok("删除成功", null);
		case "goods_appInsert":
			return publish(p);
		case "feedback_insert":
			feedback.add(fields(p, "feedback.cont", "feedback.phone"));
			return ok("提交成功", null);
		case "storeSettled_insert":
			storeSettled.add(fields(p, "storeSettled.name", "storeSettled.addr", "storeSettled.phone", "storeSettled.contacts"));
			return ok("提交成功", null);
		default:
			return null;
		}
	}

	private JsonObject mainData() {
		JsonObject result = new JsonObject();
		result.add("advertisement", seed.getAsJsonArray("advertisement"));
		result.add("recommend", page(recommended(), 1, 15));
		return result;
	}

	private JsonArray recommended() {
		return filter(goods, g -> g.get("recommend").getAsBoolean());
	}

	private String typeval(String typeId) {
		JsonObject type = find(seed.getAsJsonArray("types"), "id", typeId);
		return type == null ? null : str(type, "typeval");
	}

	private boolean matchesType(JsonObject g, Map<String, Object> p) {
		String cityId = param(p, "map['cityId']");
		String channel = param(p, "map['channelTypeval']");
		if (!cityId.isEmpty() && !cityId.equals(str(find(stores, "id", str(g, "storeId")), "cityId"))) {
			return false;
		}
		if (!channel.isEmpty() && !channel.equals(typeval(str(g, "typeId"))) && !channel.equals(typeval(str(g, "materialsTypeId")))) {
			return false;
		}
		for (String key : new String[] { "map['typeId']", "map['materialsTypeId']" }) {
			String typeId = param(p, key);
			if (!typeId.isEmpty() && !typeId.equals(str(g, "typeId")) && !typeId.equals(str(g, "materialsTypeId"))) {
				return false;
			}
		}
		return true;
	}

	private JsonArray typesOf(String typeval, String level) {
		return filter(seed.getAsJsonArray("types"), t -> str(t, "typeval").equals(typeval) && (level == null || level.equals(str(t, "level"))));
	}

	private JsonObject goodsDetails(String id, String userId) {
		JsonObject g = find(goods, "id", id);
		if (g == null) {
			return fail("商品不存在");
		}
		JsonObject result = g.deepCopy();
		boolean collected = find(collectionGoods, "goodsId", id, "userId", userId) != null;
		result.addProperty("collection", collected ? "1" : "0");
		result.add("store", find(stores, "id", str(g, "storeId")));
		return ok(result);
	}

	private JsonObject sendCode(String phone) {
		if (!phone.matches("1\\d{10}")) {
			return fail("手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return ok("验证码已发送", null);
	}

	private JsonObject register(Map<String, Object> p) {
		String phone = param(p, "user.phone");
		if (!codes.containsKey(phone) || !codes.get(phone).equals(param(p, "code"))) {
			return fail("验证码错误");
		}
		if (find(users, "phone", phone) != null) {
			return fail("该手机号已注册");
		}
		codes.remove(phone);
		JsonObject user = new JsonObject();
		user.addProperty("id", String.valueOf(nextId++));
		user.addProperty("name", param(p, "user.name"));
		user.addProperty("phone", phone);
		user.addProperty("pwd", param(p, "user.pwd"));
		user.addProperty("img", "");
		users.add(user);
		return ok("注册成功", null);
	}

	private JsonObject login(String phone, String pwd) {
		JsonObject user = find(users, "phone", phone);
		if (user == null || !str(user, "pwd").equals(pwd)) {
			return fail("手机号或密码错误");
		}
		JsonObject result = user.deepCopy();
		result.remove("pwd");
		return ok(result);
	}

	private JsonObject recoverPassword(String phone, String code, String pwd) {
		JsonObject user = find(users, "phone", phone);
		if (user == null) {
			return fail("该手机号未注册");
		}
		if (!code.equals(codes.get(phone))) {
			return fail("验证码错误");
		}
		codes.remove(phone);
		user.addProperty("pwd", pwd);
		return ok("密码修改成功", null);
	}

	private JsonObject collect(JsonArray collections, String key, String id, String userId, boolean add) {
		JsonObject existing = find(collections, key, id, "userId", userId);
		if (add && existing == null) {
			JsonObject entry = new JsonObject();
			entry.addProperty(key, id);
			entry.addProperty("userId", userId);
			collections.add(entry);
		} else if (!add) {
			collections.remove(existing);
		}
		return ok(add ? "收藏成功" : "取消收藏成功", null);
	}

	private JsonArray collected(JsonArray collections, String key, String name, JsonArray items, String userId) {
		JsonArray result = new JsonArray();
		for (JsonObject entry : objects(filter(collections, c -> str(c, "userId").equals(userId)))) {
			JsonObject item = find(items, "id", str(entry, key));
			if (item != null) {
				JsonObject row = new JsonObject();
				row.addProperty(key, str(entry, key));
				row.add(name, item);
				result.add(row);
			}
		}
		return result;
	}

	private JsonObject publish(Map<String, Object> p) {
		String userId = param(p, "store.userId");
		JsonObject user = find(users, "id", userId);
		JsonObject store = find(stores, "userId", userId);
		if (store == null) {
			store = new JsonObject();
			store.addProperty("id", String.valueOf(nextId++));
			store.addProperty("name", (user == null ? "" : str(user, "name")) + "的店铺");
			store.addProperty("img", "");
			store.addProperty("cityId", str(seed, "defaultCity"));
			store.addProperty("userId", userId);
			stores.add(store);
		}
		for (String field : new String[] { "phone", "addr", "lat", "lon" }) {
			store.addProperty(field, param(p, "store." + field));
		}
		BigDecimal originalPrice = new BigDecimal(param(p, "goods.originalPrice"));
		BigDecimal discount = new BigDecimal(param(p, "goods.discount"));
		JsonObject g = new JsonObject();
		g.addProperty("id", String.valueOf(nextId++));
		g.addProperty("name", param(p, "goods.name"));
		g.addProperty("description", param(p, "goods.description"));
		g.addProperty("originalPrice", originalPrice.stripTrailingZeros().toPlainString());
		g.addProperty("discount", discount.stripTrailingZeros().toPlainString());
		g.addProperty("price", originalPrice.multiply(discount).divide(BigDecimal.TEN).stripTrailingZeros().toPlainString());
		g.addProperty("typeId", "");
		g.addProperty("materialsTypeId", param(p, "goods.materialsTypeId"));
		g.addProperty("storeId", str(store, "id"));
		g.addProperty("recommend", false);
		JsonArray imgs = new JsonArray();
		for (int i = 0; p.get("files[" + i + "]") instanceof byte[]; i++) {
			String name = "upload/" + (nextId++) + ".jpg";
			files.put(name, (byte[]) p.get("files[" + i + "]"));
			imgs.add(name);
		}
		g.add("imgs", imgs);
		goods.add(g);
		return ok("发布成功", g);
	}

	private static JsonObject fields(Map<String, Object> p, String... names) {
		JsonObject row = new JsonObject();
		for (String name : names) {
			row.addProperty(name, param(p, name));
		}
		return row;
	}

	// ---- answers ----

	private static JsonObject ok(JsonElement result) {
		return ok("操作成功", result);
	}

	private static JsonObject ok(String msg, JsonElement result) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", "1");
		answer.addProperty("msg", msg);
		if (result != null) {
			answer.add("result", result);
		}
		return answer;
	}

	private static JsonObject fail(String msg) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", "0");
		answer.addProperty("msg", msg);
		return answer;
	}

	// ---- data ----

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static List<JsonObject> objects(JsonArray array) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : array) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static JsonArray filter(JsonArray array, Predicate<JsonObject> test) {
		JsonArray result = new JsonArray();
		for (JsonObject o : objects(array)) {
			if (test.test(o)) {
				result.add(o);
			}
		}
		return result;
	}

	/** The first object whose fields hold the given key/value pairs. */
	private static JsonObject find(JsonArray array, String... keyValues) {
		for (JsonObject o : objects(array)) {
			boolean match = true;
			for (int i = 0; i < keyValues.length; i += 2) {
				match &= str(o, keyValues[i]).equals(keyValues[i + 1]);
			}
			if (match) {
				return o;
			}
		}
		return null;
	}

	/** 1-based paging: page n holds items (n-1)*size .. n*size-1. */
	private static JsonArray page(JsonArray array, int pageNum, int pageSize) {
		JsonArray result = new JsonArray();
		for (int i = (pageNum - 1) * pageSize; i >= 0 && i < Math.min(array.size(), pageNum * pageSize); i++) {
			result.add(array.get(i));
		}
		return result;
	}

	// ---- requests ----

	private static String param(Map<String, Object> p, String name) {
		Object value = p.get(name);
		return value == null ? "" : value.toString();
	}

	private static int num(Map<String, Object> p, String name) {
		return Integer.parseInt(param(p, name));
	}

	private static void parseQuery(String query, Map<String, Object> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void parseBody(HttpExchange ex, Map<String, Object> params) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/form-data")) {
			parseQuery(new String(body, StandardCharsets.UTF_8), params);
			return;
		}
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headStart);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.write(body, headEnd + 4, next - 2 - (headEnd + 4));
			String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				params.put(name, content.toByteArray());
			} else {
				params.put(name, content.toString(StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
