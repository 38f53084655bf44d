/*
 * Stand-in for the restaurant's server (www.foodorders.example), its picture host
 * (www.food-thumbs.example) and the map geocoders (maps.googleapis.com,
 * nominatim.openstreetmap.org, dev.virtualearth.net), none of which can be had here. It does their
 * work from the data file stubs/data.json: users with SMS codes (the "SMS" goes to its log), carts
 * priced from the menu, orders, the restaurant and delivery zone for a point, geocoding by street
 * name and to the nearest street, and a plain solid picture of the requested size.
 *
 * Run as its own process (stubs/hosts points the app's host names at this machine):
 *   java -cp <classes and gson> stubs.server.ReplacementServer DATA KEYSTORE PASSWORD LOG [HTTP_PORT HTTPS_PORT]
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {

	private static final String API = "/api/nativeapis/wuxing/";
	private static final ZoneId TIME_ZONE = ZoneId.of("Europe/Bucharest");
	// Nulls are kept: the app tells a null member from a missing one.
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	private final JsonObject data;
	private final JsonObject restaurant;
	private final Map<Integer, JsonObject> products = new HashMap<>();
	private final Map<Integer, Integer> groupOfOption = new HashMap<>();
	private final Map<Integer, JsonObject> options = new HashMap<>();
	private final PrintWriter log;
	private final String started = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneId.of("GMT")));
	private final SecureRandom random = new SecureRandom();

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> devices = new HashMap<>();
	private final Map<Integer, Cart> carts = new LinkedHashMap<>();
	private int nextUserId = 1, nextCartId = 100, nextItemId = 1000, nextAddressId = 5000;

	static class User {
		int id, status;
		String phone, name, surname, email, birthday, code;
	}

	static class Item {
		int id, productId, quantity;
		String observations;
		List<Integer> optionIds = new ArrayList<>();
	}

	static class Cart {
		int id, userId = -1, zoneId, status;
		String observations = "", hash = "", inDts;
		JsonObject address;
		List<Item> items = new ArrayList<>();
	}

	/** A refused request: answered with error 1 and the message. */
	static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	ReplacementServer(JsonObject data, PrintWriter log) {
		this.data = data;
		this.restaurant = data.getAsJsonObject("restaurant");
		this.log = log;
		for (JsonElement category : data.getAsJsonArray("menu")) {
			for (JsonElement p : category.getAsJsonObject().getAsJsonArray("products")) {
				JsonObject product = p.getAsJsonObject();
				product.addProperty("category_id", category.getAsJsonObject().get("id").getAsInt());
				products.put(product.get("id").getAsInt(), product);
				for (JsonObject group : list(product, "option_groups")) {
					for (JsonObject option : list(group, "options")) {
						options.put(option.get("id").getAsInt(), option);
						groupOfOption.put(option.get("id").getAsInt(), group.get("id").getAsInt());
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).getAsJsonObject();
		int httpPort = args.length > 4 ? Integer.parseInt(args[4]) : 80;
		int httpsPort = args.length > 5 ? Integer.parseInt(args[5]) : 443;
		ReplacementServer server = new ReplacementServer(data, new PrintWriter(new FileWriter(args[3], true), true));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, args[2].toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", server::handle);
			s.setExecutor(Executors.newFixedThreadPool(4));
			s.start();
		}
		server.log("Replacement server listening on 127.0.0.1:" + httpPort + " and :" + httpsPort);
	}

	void log(String line) {
		System.out.println(line);
		log.println(line);
	}

	// ---------------------------------------------------------------- routing

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith(API)) {
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String action = path.substring(API.length());
				if (action.equals("restaurant/listproductszip")) {
					send(exchange, 200, "application/zip", zip(menu()));
					return;
				}
				JsonObject envelope = new JsonObject();
				try {
					JsonObject params = api(action, form);
					envelope.addProperty("error", 0);
					envelope.add("errors", new JsonArray());
					envelope.add("params", params);
				} catch (Refused refused) {
					envelope.addProperty("error", 1);
					JsonArray errors = new JsonArray();
					errors.add(refused.getMessage());
					envelope.add("errors", errors);
					envelope.add("params", new JsonObject());
				}
				log("POST " + action + " " + form + " -> " + envelope.get("error"));
				sendJson(exchange, envelope);
			} else if (path.startsWith("/thumbs/")) {
				picture(exchange, path);
			} else if (path.equals("/maps/api/geocode/json")) {
				sendJson(exchange, query.containsKey("address") ? googleSearch(query.get("address")) : googleReverse(query.get("latlng")));
			} else if (path.equals("/reverse")) {
				sendJson(exchange, nominatimReverse(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
			} else if (path.startsWith("/REST/v1/Locations/")) {
				sendJson(exchange, bingReverse(path.substring("/REST/v1/Locations/".length()), query.get("key")));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			log("Failed " + path + ": " + e);
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	synchronized JsonObject api(String action, Map<String, String> form) throws Refused {
		switch (action) {
		case "users/register": return register(form);
		case "users/reconfirm_account": return reconfirm(form);
		case "users/validate_phonenumber": return validate(form);
		case "users/update": return updateUser(form);
		case "users/getdata": return userData(form);
		case "users/getsystemdata": return systemData();
		case "users/appcall": return withData(new JsonObject());
		case "users/registerdevice": return registerDevice(form);
		case "users/unregisterdevice": return unregisterDevice(form);
		case "cart/getinit": return initCart(form);
		case "cart/add": return addToCart(form);
		case "cart/removeitem": return removeFromCart(form);
		case "cart/testdeliveryzone": return testDeliveryZone(form);
		case "cart/addorder": return addOrder(form);
		case "cart/createfromorder": return createFromOrder(form);
		case "orders/getlist": return orders(form);
		case "restaurant/getlist": return restaurants(form);
		case "restaurant/getcuisines": return withData(cuisines());
		case "restaurant/listproducts": return listProducts(form);
		case "client/app_lang_data": return terms();
		default: throw new Refused("Actiune necunoscuta: " + action);
		}
	}

	// ---------------------------------------------------------------- users

	private JsonObject register(Map<String, String> form) throws Refused {
		String phone = required(form, "phone").replaceAll("[ .-]", "");
		User user = null;
		for (User u : users.values()) {
			if (u.phone.equals(phone))
				user = u;
		}
		if (user == null) {
			user = new User();
			user.id = nextUserId++;
			user.phone = phone;
			users.put(user.id, user);
		}
		user.name = required(form, "name");
		user.surname = required(form, "surname");
		user.email = form.getOrDefault("email", "");
		user.birthday = form.getOrDefault("birthday", "");
		// Every registration, a new one or a sign-in on another phone, is confirmed by SMS.
		user.status = 0;
		user.code = String.format("%04d", random.nextInt(10000));
		sms(user);
		JsonObject result = userJson(user);
		result.addProperty("email", user.email);
		return withData(result);
	}

	private void sms(User user) {
		log("SMS to " + user.phone + ": Codul de activare WuXing este " + user.code);
	}

	private JsonObject reconfirm(Map<String, String> form) throws Refused {
		User user = user(form);
		if (!user.phone.equals(required(form, "phone").replaceAll("[ .-]", "")))
			throw new Refused("Numarul de telefon nu corespunde contului");
		sms(user);
		JsonObject result = new JsonObject();
		result.addProperty("data", true);
		return result;
	}

	private JsonObject validate(Map<String, String> form) throws Refused {
		User user = user(form);
		if (user.code == null || !user.code.equals(form.getOrDefault("code", "").trim()))
			throw new Refused("Codul de activare nu este corect");
		user.status = 1;
		user.code = null;
		return withData(userJson(user));
	}

	private JsonObject userJson(User user) {
		JsonObject json = new JsonObject();
		json.addProperty("id", user.id);
		json.addProperty("status", user.status);
		json.add("additional_info", JsonNull.INSTANCE);
		json.addProperty("activation_code", "");
		json.addProperty("password", "");
		return json;
	}

	private JsonObject updateUser(Map<String, String> form) throws Refused {
		User user = user(form);
		user.name = required(form, "name");
		user.surname = required(form, "surname");
		user.email = form.getOrDefault("email", user.email);
		user.birthday = form.getOrDefault("birthday", user.birthday);
		return withData(new JsonObject());
	}

	private JsonObject userData(Map<String, String> form) throws Refused {
		User user = user(form);
		JsonObject json = new JsonObject();
		json.addProperty("user_id", user.id);
		json.addProperty("phone_no", user.phone);
		json.addProperty("name", user.name);
		json.addProperty("surname", user.surname);
		json.addProperty("email", user.email);
		return json;
	}

	private User user(Map<String, String> form) throws Refused {
		User user = users.get(intParam(form, "user_id"));
		if (user == null)
			throw new Refused("Utilizator necunoscut");
		return user;
	}

	private JsonObject systemData() {
		JsonObject result = new JsonObject();
		result.add("system_vars", data.get("system_vars"));
		JsonObject lang = new JsonObject();
		lang.add("create_account", data.get("create_account"));
		result.add("lang", lang);
		return withData(result);
	}

	private JsonObject registerDevice(Map<String, String> form) throws Refused {
		String regId = required(form, "device_reg_id");
		devices.put(regId, form.containsKey("user_id") ? intParam(form, "user_id") : -1);
		log("Device registered: " + regId + " user " + devices.get(regId));
		return withData(new JsonObject());
	}

	private JsonObject unregisterDevice(Map<String, String> form) throws Refused {
		if (devices.remove(required(form, "regId")) == null)
			throw new Refused("Dispozitiv necunoscut");
		return withData(new JsonObject());
	}

	// ---------------------------------------------------------------- restaurant and menu

	private JsonObject restaurants(Map<String, String> form) throws Refused {
		double lat = doubleParam(form, "latitude"), lng = doubleParam(form, "longitude");
		JsonArray list = new JsonArray();
		JsonObject zone = zoneAt(lat, lng);
		if (zone != null && intParam(form, "offset") == 0 && intParam(form, "limit") > 0)
			list.add(restaurantJson(zone, distanceKm(lat, lng)));
		return withData(list);
	}

	private JsonObject restaurantJson(JsonObject zone, double distanceKm) {
		JsonObject json = new JsonObject();
		for (String key : new String[] {"id", "name", "franchise_id", "has_delivery", "has_pickup", "status", "menu_version",
				"currency_id", "free_delivery_ammount", "center_latitude", "center_longitude", "phone_numbers", "address",
				"email", "display_email", "description", "medium_delivery_time", "program", "image"}) {
			json.add(key, restaurant.get(key));
		}
		JsonObject program = restaurant.getAsJsonObject("program");
		LocalTime now = LocalTime.now(TIME_ZONE);
		json.addProperty("is_open", !now.isBefore(LocalTime.parse(program.get("time_start").getAsString()))
				&& now.isBefore(LocalTime.parse(program.get("time_end").getAsString())));
		json.addProperty("delivery_zone_id", zone.get("id").getAsInt());
		json.add("zone_name", zone.get("name"));
		json.add("delivery_fee", zone.get("delivery_fee"));
		json.add("minimum_order_ammount", zone.get("minimum_order_ammount"));
		json.add("zone_range", zone.get("range_km"));
		int inner = 0;
		for (JsonObject z : list(restaurant, "zones")) {
			if (z.get("range_km").getAsInt() < zone.get("range_km").getAsInt())
				inner = Math.max(inner, z.get("range_km").getAsInt());
		}
		json.addProperty("zone_minimal_range", inner);
		json.addProperty("current_distance", Math.round(distanceKm * 100) / 100.0);
		JsonArray cuisines = new JsonArray();
		for (JsonObject cuisine : list(data, "cuisines")) {
			for (JsonElement id : restaurant.getAsJsonArray("cuisines")) {
				if (id.getAsInt() == cuisine.get("id").getAsInt())
					cuisines.add(cuisine);
			}
		}
		json.add("cuisines", cuisines);
		return json;
	}

	/** The innermost zone whose range holds the point, or null outside every zone. */
	private JsonObject zoneAt(double lat, double lng) {
		JsonObject found = null;
		double distance = distanceKm(lat, lng);
		for (JsonObject zone : list(restaurant, "zones")) {
			if (distance <= zone.get("range_km").getAsDouble()
					&& (found == null || zone.get("range_km").getAsDouble() < found.get("range_km").getAsDouble()))
				found = zone;
		}
		return found;
	}

	private JsonObject zone(int id) {
		for (JsonObject zone : list(restaurant, "zones")) {
			if (zone.get("id").getAsInt() == id)
				return zone;
		}
		return null;
	}

	private double distanceKm(double lat, double lng) {
		return distanceKm(lat, lng, restaurant.get("center_latitude").getAsDouble(), restaurant.get("center_longitude").getAsDouble());
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private JsonArray cuisines() {
		JsonArray list = new JsonArray();
		for (JsonObject cuisine : list(data, "cuisines")) {
			JsonObject json = cuisine.deepCopy();
			json.addProperty("status", 1);
			list.add(json);
		}
		return list;
	}

	private JsonObject listProducts(Map<String, String> form) throws Refused {
		if (intParam(form, "restaurant_id") != restaurant.get("id").getAsInt())
			throw new Refused("Restaurant necunoscut");
		return withData(menu());
	}

	private JsonObject menu() {
		JsonArray categories = new JsonArray();
		for (JsonObject category : list(data, "menu")) {
			JsonObject json = new JsonObject();
			for (String key : new String[] {"id", "name", "description", "weight", "fsid", "filename"}) {
				json.add(key, category.get(key));
			}
			JsonArray list = new JsonArray();
			double min = Double.MAX_VALUE;
			for (JsonObject product : list(category, "products")) {
				list.add(productJson(product));
				min = Math.min(min, product.get("price").getAsDouble());
			}
			json.addProperty("min_price", min);
			json.add("products", list);
			categories.add(json);
		}
		JsonObject menu = new JsonObject();
		menu.add("menu_version", restaurant.get("menu_version"));
		menu.add("menu", categories);
		return menu;
	}

	private JsonObject productJson(JsonObject product) {
		JsonObject json = new JsonObject();
		for (String key : new String[] {"id", "name", "description", "accepts_instructions"}) {
			json.add(key, product.get(key));
		}
		json.addProperty("status", 1);
		json.addProperty("restaurant_id", restaurant.get("id").getAsInt());
		json.addProperty("de_la", product.has("de_la") && product.get("de_la").getAsBoolean());
		JsonObject currency = new JsonObject();
		currency.add("currency_id", restaurant.get("currency_id"));
		json.add("currency", currency);
		JsonObject price = new JsonObject();
		price.add("price", product.get("price"));
		price.addProperty("discount", 0);
		price.addProperty("discount_reason", "");
		price.addProperty("valability_start", "2014-01-01 00:00:00");
		price.addProperty("valability_ends", "2030-12-31 23:59:59");
		json.add("price", price);
		JsonObject picture = new JsonObject();
		picture.add("fsid", product.get("fsid"));
		picture.addProperty("filename", product.get("fsid").getAsString() + ".jpg");
		picture.addProperty("title", "");
		json.add("picture", picture);
		if (product.has("option_groups")) {
			JsonArray list = new JsonArray();
			for (JsonObject group : list(product, "option_groups")) {
				JsonObject g = new JsonObject();
				for (String key : new String[] {"id", "name", "question", "required", "min_selected", "max_selected", "sortorder"}) {
					g.add(key, group.get(key));
				}
				g.addProperty("is_full_price", 0);
				JsonArray opts = new JsonArray();
				for (JsonObject option : list(group, "options")) {
					JsonObject o = new JsonObject();
					for (String key : new String[] {"id", "option_id", "name"}) {
						o.add(key, option.get(key));
					}
					o.addProperty("status", 1);
					o.addProperty("is_default", option.has("is_default") ? option.get("is_default").getAsInt() : 0);
					JsonObject p = new JsonObject();
					p.addProperty("status", 1);
					p.add("price", option.get("price"));
					p.add("actual_price", option.get("price"));
					p.addProperty("discount", 0);
					p.addProperty("discount_reason", "");
					o.add("price", p);
					opts.add(o);
				}
				g.add("options", opts);
				list.add(g);
			}
			json.add("option_groups", list);
		}
		return json;
	}

	private JsonObject terms() {
		JsonObject result = new JsonObject();
		result.add("termeni", data.get("terms"));
		return withData(result);
	}

	// ---------------------------------------------------------------- carts and orders

	private JsonObject initCart(Map<String, String> form) throws Refused {
		Cart cart = form.containsKey("cart_id") ? carts.get(intParam(form, "cart_id")) : null;
		if (cart == null || cart.status != 0) {
			if (zone(intParam(form, "delivery_zone_id")) == null)
				throw new Refused("Zona de livrare necunoscuta");
			cart = new Cart();
			cart.id = nextCartId++;
			cart.zoneId = intParam(form, "delivery_zone_id");
			carts.put(cart.id, cart);
		}
		if (form.containsKey("user_id"))
			cart.userId = intParam(form, "user_id");
		return withData(cartJson(cart));
	}

	private Cart openCart(Map<String, String> form) throws Refused {
		Cart cart = carts.get(intParam(form, "cart_id"));
		if (cart == null || cart.status != 0)
			throw new Refused("Cos inexistent");
		return cart;
	}

	private JsonObject addToCart(Map<String, String> form) throws Refused {
		Cart cart = openCart(form);
		JsonObject product = products.get(intParam(form, "product_id"));
		if (product == null)
			throw new Refused("Produs inexistent");
		Item item = new Item();
		item.productId = product.get("id").getAsInt();
		item.quantity = intParam(form, "quantity");
		if (item.quantity < 1)
			throw new Refused("Cantitate invalida");
		item.observations = form.getOrDefault("observations", "");
		JsonObject chosen = form.containsKey("options") ? JsonParser.parseString(form.get("options")).getAsJsonObject() : new JsonObject();
		for (JsonObject group : list(product, "option_groups")) {
			JsonArray ids = chosen.has(group.get("id").getAsString()) ? chosen.getAsJsonArray(group.get("id").getAsString()) : new JsonArray();
			int count = 0;
			for (JsonElement id : ids) {
				Integer owner = groupOfOption.get(id.getAsInt());
				if (owner == null || owner != group.get("id").getAsInt())
					throw new Refused("Optiune invalida pentru " + group.get("name").getAsString());
				item.optionIds.add(id.getAsInt());
				count++;
			}
			boolean required = group.get("required").getAsInt() > 0;
			if ((required && count < group.get("min_selected").getAsInt()) || count > group.get("max_selected").getAsInt())
				throw new Refused("Alegeti optiunile pentru " + group.get("name").getAsString());
		}
		item.id = nextItemId++;
		cart.items.add(item);
		return withData(cartJson(cart));
	}

	private JsonObject removeFromCart(Map<String, String> form) throws Refused {
		Cart cart = openCart(form);
		int itemId = intParam(form, "cart_item_id");
		if (!cart.items.removeIf(item -> item.id == itemId))
			throw new Refused("Produsul nu este in cos");
		return withData(cartJson(cart));
	}

	private JsonObject testDeliveryZone(Map<String, String> form) throws Refused {
		Cart cart = openCart(form);
		if (intParam(form, "restaurant_id") != restaurant.get("id").getAsInt())
			throw new Refused("Restaurant necunoscut");
		double lat = doubleParam(form, "delivery_addr_lat"), lng = doubleParam(form, "delivery_addr_lng");
		JsonObject zone = zoneAt(lat, lng);
		JsonObject result = new JsonObject();
		if (zone == null) {
			result.addProperty("status", 0);
			result.addProperty("message", "Adresa nu este in zona de livrare");
		} else if (zone.get("id").getAsInt() == cart.zoneId) {
			result.addProperty("status", 1);
		} else {
			// The address lies in another zone: the cart moves to it and takes its fee.
			cart.zoneId = zone.get("id").getAsInt();
			result.addProperty("status", 2);
			JsonObject location = new JsonObject();
			JsonArray list = new JsonArray();
			list.add(restaurantJson(zone, distanceKm(lat, lng)));
			location.add("restaurants", list);
			result.add("newLocation", location);
		}
		return withData(result);
	}

	private JsonObject addOrder(Map<String, String> form) throws Refused {
		Cart cart = openCart(form);
		User user = user(form);
		if (user.status != 1)
			throw new Refused("Contul nu este confirmat");
		JsonObject address = JsonParser.parseString(required(form, "delivery_address")).getAsJsonObject();
		if (!address.has("street_name") || !address.has("latitude") || !address.has("longitude"))
			throw new Refused("Adresa de livrare este incompleta");
		JsonObject zone = zoneAt(address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble());
		if (zone == null)
			throw new Refused("Adresa nu este in zona de livrare");
		JsonObject quantities = form.containsKey("quantities") ? JsonParser.parseString(form.get("quantities")).getAsJsonObject() : new JsonObject();
		Cart ordered = new Cart();
		ordered.zoneId = zone.get("id").getAsInt();
		for (Item item : cart.items) {
			String id = String.valueOf(item.id);
			if (quantities.has(id))
				item.quantity = quantities.get(id).getAsInt();
			if (item.quantity > 0)
				ordered.items.add(item);
		}
		if (ordered.items.isEmpty())
			throw new Refused("Cosul este gol");
		double minimum = zone.get("minimum_order_ammount").getAsDouble();
		if (subtotal(ordered) < minimum)
			throw new Refused(String.format(Locale.US, "Comanda minima in zona %s este %.2f lei", zone.get("name").getAsString(), minimum));
		cart.items = ordered.items;
		cart.zoneId = ordered.zoneId;
		address.addProperty("id", nextAddressId++);
		cart.address = address;
		cart.userId = user.id;
		cart.observations = form.getOrDefault("observations", "");
		cart.status = 1;
		cart.hash = "WX" + cart.id;
		cart.inDts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		double total = subtotal(cart) + deliveryFee(cart.zoneId);
		JsonObject result = new JsonObject();
		result.addProperty("message", String.format(Locale.US, "Comanda %s a fost trimisa. Total: %.2f lei. Timp estimat de livrare: %s.",
				cart.hash, total, restaurant.get("medium_delivery_time").getAsString()));
		log("Order " + cart.hash + " for user " + user.id + " at " + address + ": " + total + " lei");
		return withData(result);
	}

	private JsonObject orders(Map<String, String> form) throws Refused {
		int userId = intParam(form, "user_id");
		JsonArray list = new JsonArray();
		List<Cart> all = new ArrayList<>(carts.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Cart cart = all.get(i);
			if (cart.status == 1 && cart.userId == userId)
				list.add(cartJson(cart));
		}
		return withData(list);
	}

	private JsonObject createFromOrder(Map<String, String> form) throws Refused {
		Cart order = carts.get(intParam(form, "order_id"));
		if (order == null || order.status != 1)
			throw new Refused("Comanda inexistenta");
		Cart cart = new Cart();
		cart.id = nextCartId++;
		cart.userId = order.userId;
		cart.zoneId = order.zoneId;
		for (Item old : order.items) {
			Item item = new Item();
			item.id = nextItemId++;
			item.productId = old.productId;
			item.quantity = old.quantity;
			item.observations = old.observations;
			item.optionIds.addAll(old.optionIds);
			cart.items.add(item);
		}
		carts.put(cart.id, cart);
		JsonObject address = new JsonObject();
		address.add("id", order.address.get("id"));
		address.add("street_name", order.address.get("street_name"));
		address.add("street_number", order.address.has("street_number") ? order.address.get("street_number") : JsonNull.INSTANCE);
		address.add("address_details", order.address.has("details") ? order.address.get("details") : JsonNull.INSTANCE);
		for (String key : new String[] {"city", "county", "country", "latitude", "longitude"}) {
			address.add(key, order.address.get(key));
		}
		JsonObject result = new JsonObject();
		result.add("cart", cartJson(cart));
		result.add("address", address);
		result.add("restaurant", restaurantJson(zone(cart.zoneId), 0));
		return withData(result);
	}

	private double price(Item item) {
		return products.get(item.productId).get("price").getAsDouble();
	}

	private double optionsPrice(Item item) {
		double sum = 0;
		for (int id : item.optionIds) {
			sum += options.get(id).get("price").getAsDouble();
		}
		return sum;
	}

	private double subtotal(Cart cart) {
		double sum = 0;
		for (Item item : cart.items) {
			sum += (price(item) + optionsPrice(item)) * item.quantity;
		}
		return sum;
	}

	/** The zone's fee, whatever the order's amount, as the app reckons it. */
	private double deliveryFee(int zoneId) {
		return zone(zoneId).get("delivery_fee").getAsDouble();
	}

	private JsonObject cartJson(Cart cart) {
		JsonObject json = new JsonObject();
		json.addProperty("id", cart.id);
		json.add("currency_id", restaurant.get("currency_id"));
		json.addProperty("payment_method", cart.status == 1 ? "1" : "");
		json.addProperty("user_language_id", 1);
		double subtotal = subtotal(cart);
		double fee = deliveryFee(cart.zoneId);
		json.addProperty("total_price", subtotal);
		json.addProperty("total_price_with_transport", subtotal + fee);
		json.addProperty("delivery_cost_overide", fee);
		json.addProperty("observations", cart.observations);
		json.addProperty("status", cart.status);
		json.addProperty("delivery_zone_id", cart.zoneId);
		json.addProperty("platform_id", 10);
		json.addProperty("hash", cart.hash);
		JsonObject zoneData = new JsonObject();
		zoneData.add("restaurant", restaurantJson(zone(cart.zoneId), 0));
		json.add("delivery_zone_data", zoneData);
		if (cart.inDts != null)
			json.addProperty("in_dts", cart.inDts);
		JsonArray items = new JsonArray();
		for (Item item : cart.items) {
			JsonObject i = new JsonObject();
			JsonObject product = products.get(item.productId);
			i.addProperty("id", item.id);
			i.addProperty("quantity", item.quantity);
			i.addProperty("status", 1);
			i.addProperty("product_id", item.productId);
			i.add("product_name", product.get("name"));
			i.add("product", productJson(product));
			JsonArray chosen = new JsonArray();
			for (int id : item.optionIds) {
				JsonObject o = new JsonObject();
				o.addProperty("restaurant_product_option_id", id);
				chosen.add(o);
			}
			i.add("options", chosen);
			i.addProperty("observations", item.observations);
			double unit = price(item) + optionsPrice(item);
			i.addProperty("discount_reason", "");
			i.addProperty("product_price_per_unit_original_discount", price(item));
			i.addProperty("options_price_per_unit", optionsPrice(item));
			i.addProperty("product_price_per_unit", unit);
			i.addProperty("product_price_without_discounts", unit * item.quantity);
			i.addProperty("product_price_total", unit * item.quantity);
			i.addProperty("discount", 0);
			items.add(i);
		}
		json.add("items", items);
		return json;
	}

	// ---------------------------------------------------------------- geocoding

	private static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** Streets of the data file whose name appears in the searched text. */
	private JsonObject googleSearch(String address) {
		JsonArray results = new JsonArray();
		for (JsonObject street : list(data, "streets")) {
			if (plain(address).contains(plain(street.get("name").getAsString()))) {
				// Results carry only address_components, formatted_address and a geometry with a
				// bare location; real Geocoding API results also hold types, place_id and a
				// viewport.
				JsonObject result = new JsonObject();
				JsonArray components = new JsonArray();
				components.add(component(street.get("name").getAsString(), "route"));
				components.add(component(street.get("sublocality").getAsString(), "sublocality", "political"));
				components.add(component(street.get("town").getAsString(), "locality", "political"));
				components.add(component("Romania", "country", "political"));
				result.add("address_components", components);
				result.addProperty("formatted_address", street.get("name").getAsString() + ", " + street.get("town").getAsString() + ", Romania");
				result.add("geometry", geometry(street));
				results.add(result);
			}
		}
		JsonObject json = new JsonObject();
		// Only OK or ZERO_RESULTS come back here, and the key query parameter is never read; the
		// real Geocoding API also answers REQUEST_DENIED, for example when no valid key is sent.
		json.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		json.add("results", results);
		return json;
	}

	private static JsonObject component(String name, String... types) {
		JsonObject json = new JsonObject();
		json.addProperty("long_name", name);
		json.addProperty("short_name", name);
		JsonArray list = new JsonArray();
		for (String type : types) {
			list.add(type);
		}
		json.add("types", list);
		return json;
	}

	private static JsonObject geometry(JsonObject street) {
		JsonObject location = new JsonObject();
		location.add("lat", street.get("lat"));
		location.add("lng", street.get("lng"));
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);
		return geometry;
	}

	private JsonObject nearestStreet(double lat, double lng) {
		JsonObject nearest = null;
		for (JsonObject street : list(data, "streets")) {
			if (nearest == null || distanceKm(lat, lng, street.get("lat").getAsDouble(), street.get("lng").getAsDouble())
					< distanceKm(lat, lng, nearest.get("lat").getAsDouble(), nearest.get("lng").getAsDouble()))
				nearest = street;
		}
		return nearest;
	}

	private JsonObject googleReverse(String latlng) {
		String[] parts = latlng.split(",");
		JsonObject street = nearestStreet(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
		JsonObject result = new JsonObject();
		JsonArray components = new JsonArray();
		components.add(component(street.get("number").getAsString(), "street_number"));
		components.add(component(street.get("name").getAsString(), "route", "street_address"));
		components.add(component(street.get("sublocality").getAsString(), "sublocality", "political"));
		components.add(component(street.get("town").getAsString(), "locality", "political"));
		components.add(component(street.get("county").getAsString(), "administrative_area_level_1", "political"));
		components.add(component("Romania", "country", "political"));
		components.add(component(street.get("postcode").getAsString(), "postal_code"));
		result.add("address_components", components);
		result.addProperty("formatted_address", street.get("name").getAsString() + " " + street.get("number").getAsString()
				+ ", " + street.get("town").getAsString() + ", Romania");
		result.add("geometry", geometry(street));
		JsonArray results = new JsonArray();
		results.add(result);
		JsonObject json = new JsonObject();
		// This always gives exactly one OK result, for the nearest street in the data file; the
		// real reverse geocoder returns several results, from the most to the least specific, and
		// ZERO_RESULTS where it finds none.
		json.addProperty("status", "OK");
		json.add("results", results);
		return json;
	}

	private JsonObject nominatimReverse(double lat, double lng) {
		JsonObject street = nearestStreet(lat, lng);
		JsonObject address = new JsonObject();
		address.add("road", street.get("name"));
		address.add("house_number", street.get("number"));
		address.add("city", street.get("town"));
		address.add("county", street.get("county"));
		address.add("neighbourhood", street.get("sublocality"));
		address.add("postcode", street.get("postcode"));
		address.addProperty("country", "Romania");
		address.addProperty("country_code", "ro");
		// This reply holds only display_name, lat, lon and address; a real Nominatim reverse reply
		// also carries fields such as place_id, licence, osm_type, osm_id and boundingbox.
		JsonObject json = new JsonObject();
		json.addProperty("display_name", street.get("name").getAsString() + " " + street.get("number").getAsString()
				+ ", " + street.get("town").getAsString() + ", Romania");
		json.add("lat", street.get("lat"));
		json.add("lon", street.get("lng"));
		json.add("address", address);
		return json;
	}

	private JsonObject bingReverse(String point, String key) {
		JsonObject json = new JsonObject();
		JsonArray sets = new JsonArray();
		json.add("resourceSets", sets);
		// Any non-empty key is taken as valid here; the real Bing Maps Locations service checks
		// the key against an account.
		if (key == null || key.isEmpty()) {
			json.addProperty("authenticationResultCode", "InvalidCredentials");
			return json;
		}
		json.addProperty("authenticationResultCode", "ValidCredentials");
		String[] parts = point.split(",");
		JsonObject street = nearestStreet(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
		JsonObject address = new JsonObject();
		address.addProperty("addressLine", street.get("name").getAsString() + " " + street.get("number").getAsString());
		address.add("locality", street.get("town"));
		address.add("adminDistrict", street.get("county"));
		address.add("adminDistrict2", street.get("sublocality"));
		address.addProperty("countryRegion", "Romania");
		address.add("postalCode", street.get("postcode"));
		// The resource holds only entityType, confidence and address; real Bing Locations
		// resources also carry name, point and bbox, and the real reply adds statusCode and
		// statusDescription at the top level.
		JsonObject resource = new JsonObject();
		resource.addProperty("entityType", "Address");
		resource.addProperty("confidence", "High");
		resource.add("address", address);
		JsonArray resources = new JsonArray();
		resources.add(resource);
		JsonObject set = new JsonObject();
		set.addProperty("estimatedTotal", 1);
		set.add("resources", resources);
		sets.add(set);
		return json;
	}

	// ---------------------------------------------------------------- pictures

	private static final Pattern PICTURE = Pattern.compile("/thumbs/picture-(.*)-(\\d+)-(\\d+)-(\\d+)-(\\d+)\\.jpg");

	/** A solid picture of the requested size, in a colour of its own for each picture id. */
	private void picture(HttpExchange exchange, String path) throws IOException {
		Matcher m = PICTURE.matcher(path);
		if (!m.matches()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int width = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
		int height = Math.max(1, Math.min(2048, Integer.parseInt(m.group(3))));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((m.group(1).hashCode() * 0x9E3779B1 >>> 24) / 255f, 0.5f, 0.85f);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		exchange.getResponseHeaders().set("Last-Modified", started);
		send(exchange, 200, "image/jpeg", out.toByteArray());
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject withData(JsonElement data) {
		JsonObject params = new JsonObject();
		params.add("data", data);
		return params;
	}

	private static List<JsonObject> list(JsonObject owner, String key) {
		List<JsonObject> list = new ArrayList<>();
		if (owner.has(key)) {
			for (JsonElement e : owner.getAsJsonArray(key)) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	private static String required(Map<String, String> form, String key) throws Refused {
		String value = form.get(key);
		if (value == null || value.trim().isEmpty())
			throw new Refused("Campul " + key + " este obligatoriu");
		return value.trim();
	}

	private static int intParam(Map<String, String> form, String key) throws Refused {
		try {
			return Integer.parseInt(required(form, key));
		} catch (NumberFormatException e) {
			throw new Refused("Campul " + key + " nu este un numar");
		}
	}

	private static double doubleParam(Map<String, String> form, String key) throws Refused {
		try {
			return Double.parseDouble(required(form, key));
		} catch (NumberFormatException e) {
			throw new Refused("Campul " + key + " nu este un numar");
		}
	}

	/** Form or query fields; a repeated name keeps its last value. */
	static Map<String, String> parseForm(String raw) {
		Map<String, String> form = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return form;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static byte[] zip(JsonObject menu) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("menu.json"));
			zip.write(GSON.toJson(menu).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
