/*
 * Wraps every call the app makes to its order backend and maps the JSON replies onto model
 * objects. Most public methods follow one path: build form name-value pairs, post them through
 * postEx with a Basic Authorization header, check ServerResponse.isError, then read the data key
 * inside params. Parsed users, carts, restaurants, products and options are written through the
 * ORMLite DAOs from CommonUtilities.getDBHelper(). Static state ties the calls together:
 * lastErrorMessage and lastResponse keep the latest outcome, and cacheDir must be set by createDir
 * or makeCacheDir before files are written. Globals such as LOGGED_USER, USER_REMOTE_ID and CART
 * are both read and updated. Every network call is synchronous and blocks the calling thread, and
 * register can also sleep between retries.
 */
package ro.ixnenia.wuxing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.models.CuisineModel;
import ro.ixnenia.wuxing.models.CurrencyModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.models.RestaurantModel;
import ro.ixnenia.wuxing.models.SystemData;
import ro.ixnenia.wuxing.models.UsersModel;
import ro.ixnenia.wuxing.primitives.FetchProductsAsync;

/**
 * Every network entry point is static and shares the static fields below, so two calls running at
 * the same time overwrite each other's lastErrorMessage and lastResponse.
 */
public class ServerUtilities {

	/**
	 * Holds the text of the most recent failure. postEx, getProductsZipped, addError and the GET
	 * helpers write it, and postEx also writes it when the server reports an error code. Nothing
	 * clears it on success, so it can describe an earlier call.
	 */
	public static String lastErrorMessage;
	/**
	 * Rolling history that only addError fills. It is created on first use and trimmed to the ten
	 * newest messages.
	 */
	public static ArrayList<String> lastErrorMessages;
	/**
	 * Holds the whole parsed body of the latest 200 reply seen by postEx, including the error and
	 * params keys. It is replaced on every reply that parses.
	 */
	public static JSONObject lastResponse;
	/**
	 * Key of the integer status in every reply; postEx treats any nonzero value as a server-side
	 * failure. The field is not final, so changing it alters how all later replies are read.
	 */
	public static String LABEL_ERROR = "error";
	/**
	 * Key of the array of message strings that postEx joins when the status is nonzero.
	 */
	public static String LABEL_ERROR_MESSAGE = "errors";

	// random object used in the back-off method
	private static final Random random = new Random();
	
	// cache files saved here
	public static File cacheDir;

	/**
	 * Upper bound on posts made by register. Sleeps follow attempts 1 to 4 only, so the total wait
	 * is 15 times the first backoff: 30000 to 44985 ms.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Base delay before the first retry in register. A random 0 to 999 ms is added once, and the
	 * sum then doubles after each retry, e.g. 2500, 5000, 10000, 20000.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	public static long getServerTS(Context ctx) {
		long ts = 0;
		return ts;
	}

	/**
	 * Posts the phone and user id and returns the boolean found in params.data. A failed post, a
	 * reply without data, or a data value that cannot be read as a boolean all give false.
	 */
	public static Boolean reconfirmAccount(Context ctx, UsersModel usersModel) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/users/reconfirm_account";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("phone", usersModel.phone_no));
        nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(usersModel.id)));

        ServerResponse response = postEx(serverURL, nameValuePairs);
        if (!response.isError) {
            try {
                JSONObject jparams = response.params;
                if (jparams.has("data")) {
                    return jparams.getBoolean("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
		return false;
    }

	/**
	 * Returns the raw ServerResponse so the caller reads params itself. platform_id is always the
	 * fixed value 10.
	 */
	public static ServerResponse userPhones(Context ctx, int restaurant_id) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/users/appcall";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("restaurant_id", String.valueOf(restaurant_id)));
        nameValuePairs.add(new BasicNameValuePair("platform_id", String.valueOf(10)));
        // user_id is sent only when USER_REMOTE_ID is zero or more; a negative value leaves the
        // field out.
        if (CommonUtilities.USER_REMOTE_ID > -1) {
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(CommonUtilities.USER_REMOTE_ID)));
        }

		ServerResponse response = postEx(serverURL, nameValuePairs);
		return response;
	}

	/**
	 * Downloads the system variables, upserts each one as a SystemData row, and takes the optional
	 * create_account text as CommonUtilities.INTRO_MESSAGE before saving preferences.
	 */
	public static boolean getSystemData(Context ctx) {
		boolean result = false;
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/users/getsystemdata";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		ServerResponse response = postEx(serverURL, nameValuePairs);

		// Keeps only the status of the last upsert, so the result depends on the final array
		// element alone. An empty system_vars array leaves it null, and the method then returns
		// false even though the call succeeded.
		Dao.CreateOrUpdateStatus status = null;
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams.has("data")) {
					JSONObject jdata = jparams.getJSONObject("data");
					JSONArray arrayJSON = jdata.getJSONArray("system_vars");
					for (int k = 0; k < arrayJSON.length(); k++) {
						JSONObject obj = arrayJSON.getJSONObject(k);
						SystemData sysModel = new SystemData();
						// A non-numeric id throws, and the method returns false. Rows already
						// upserted earlier in the loop stay in the database.
						sysModel.id = Integer.parseInt(obj.getString("id"));
						sysModel.key = obj.optString("data_key");
						sysModel.value = obj.optString("data_value");
                        // A JSON null fsid is skipped, so the text null is never stored in the
                        // model.
                        if (!obj.isNull("fsid")) {
                            sysModel.fsid = obj.optString("fsid");
                        }
						
						status = CommonUtilities.getDBHelper().getSystemDao().createOrUpdate(sysModel);
					}
					
					if (jdata.has("lang")) {
						// A lang block without create_account throws JSONException here. The
						// method then returns false, although the system variables were already
						// stored.
						String create_account = jdata.getJSONObject("lang")
								.getString("create_account");
						if (create_account != null) {
							CommonUtilities.INTRO_MESSAGE = create_account;
							CommonUtilities.savePrefs(ctx);
						}
					}

				}
            } catch (JSONException e) {
				e.printStackTrace();
				return result;
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
		}
		
		// True only when the post succeeded and the last stored variable was actually created or
		// changed.
		if (!response.isError && status != null && (status.isCreated() || status.isUpdated()) ) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Sends the user id and the activation code the user typed. On success it copies the id,
	 * status, activation_code and password from the reply into usersModel, saves the user and
	 * makes it the logged-in user.
	 */
	public static ServerResponse validateCode(Context ctx, UsersModel usersModel) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/users/validate_phonenumber";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_id", String
				.valueOf(usersModel.id)));
		nameValuePairs.add(new BasicNameValuePair("code",
				usersModel.activation_code));

		ServerResponse response = postEx(serverURL, nameValuePairs);
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams.has("data")) {
					JSONObject jdata = jparams.getJSONObject("data");
					
					// The server id replaces the local one, and USER_REMOTE_ID is later taken from
					// this value.
					usersModel.id = Integer.parseInt(jdata.getString("id"));
					if (jdata.has("additional_info") && !jdata.isNull("additional_info")) {
						CommonUtilities.ADDITIONAL_INFO = jdata.getString("additional_info");
					}
					
					if (jdata.has("status")) {
						usersModel.status = jdata.getInt("status");
					}
					
					// optString returns an empty string for an absent key, so these two fields are
					// blanked rather than kept when the server leaves them out.
					usersModel.activation_code = jdata.optString("activation_code");
					usersModel.password = jdata.optString("password");
					
                    // The user is saved and published as LOGGED_USER before savePrefs runs, so
                    // savePrefs is called after the globals already hold the new values.
                    CommonUtilities.getDBHelper().updateUser(usersModel);
					CommonUtilities.LOGGED_USER = usersModel;
                    CommonUtilities.USER_REMOTE_ID = CommonUtilities.LOGGED_USER.id;
                    CommonUtilities.savePrefs(ctx);
				}
            } catch (JSONException e) {
				e.printStackTrace();
				// A parse failure returns null instead of the response, so callers must handle
				// null apart from response.isError. Fields already copied into usersModel before
				// the throw stay changed.
				response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
		}
		return response;
	}

	/**
	 * Registers the user with phone, name, surname, email and birthday. It maps the reply the same
	 * way validateCode does, and also takes back a non-null email from the server.
	 */
	public static ServerResponse registerUser(Context ctx,
			UsersModel usersModel) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/users/register";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("phone", usersModel.phone_no));
		nameValuePairs.add(new BasicNameValuePair("name", usersModel.name));
		nameValuePairs.add(new BasicNameValuePair("surname", usersModel.surname));
		nameValuePairs.add(new BasicNameValuePair("email", usersModel.email));
        nameValuePairs.add(new BasicNameValuePair("birthday", usersModel.birthday));

        // password is sent only when the model already holds one.
        if (usersModel.password != null) {
		    nameValuePairs.add(new BasicNameValuePair("password", usersModel.password));
        }

		ServerResponse response = postEx(serverURL, nameValuePairs);
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams.has("data")) {
					JSONObject jdata = jparams.getJSONObject("data");
					
					usersModel.id = Integer.parseInt(jdata.getString("id"));
					if (jdata.has("additional_info") && !jdata.isNull("additional_info")) {
						CommonUtilities.ADDITIONAL_INFO = jdata.getString("additional_info");
					}
					
					if (jdata.has("status")) {
						usersModel.status = jdata.getInt("status");
					}
					
					usersModel.activation_code = jdata.optString("activation_code");
					usersModel.password = jdata.optString("password");

                    // A null or absent email in the reply keeps the email that was sent.
                    if (jdata.has("email") && !jdata.isNull("email")) {
                        usersModel.email = jdata.optString("email");
                    }

					// The user is persisted first, then published as LOGGED_USER and
					// USER_REMOTE_ID, and savePrefs runs last after both are set.
					CommonUtilities.getDBHelper().updateUser(usersModel);
					CommonUtilities.LOGGED_USER = usersModel;
					CommonUtilities.USER_REMOTE_ID = CommonUtilities.LOGGED_USER.id;
					CommonUtilities.savePrefs(ctx);
				}
            } catch (JSONException e) {
				e.printStackTrace();
				// As in validateCode, a parse failure returns null rather than the response.
				response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
		}
		return response;
	}

	/**
	 * Submits the cart as an order. It sends the cart and user ids, a fixed payment_method of 1,
	 * the delivery address as a JSON string, optional notes, per-item quantities as a JSON object
	 * and the device registration id.
	 */
	public static ServerResponse addOrder(Cart currentCart, AddressModel aModel)
			throws JSONException {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/cart/addorder";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("cart_id", String
				.valueOf(currentCart.cart_id)));
		nameValuePairs.add(new BasicNameValuePair("user_id", String
				.valueOf(currentCart.user.id)));
		nameValuePairs.add(new BasicNameValuePair("payment_method", "1"));

		JSONObject jdate = new JSONObject();
		
		try {
			DeleteBuilder<Cart, Integer> deleteBuilder = CommonUtilities
					.getDBHelper().getCartDao().deleteBuilder();
			// favourite orders live only in these rows, so they stay
			deleteBuilder.where().eq("is_favorite", false);
			// The delete runs before the post, so non-favourite local carts are gone even when the
			// order later fails. An SQLException here is only logged, and the order is still sent.
			deleteBuilder.delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		try {
			jdate.put("latitude", aModel.latitude);
			jdate.put("longitude", aModel.longitude);
			
			jdate.put("street_name", aModel.street_name);
			jdate.put("street_number", aModel.street_no);
			jdate.put("city", aModel.town);
			jdate.put("country", aModel.country);
			// name joins the cart owner's name and surname with one space.
			jdate.put("name", String.format("%s %s", currentCart.user.name,
					currentCart.user.surname));

			jdate.put("county", aModel.county);
			String details = aModel.details;
			jdate.put("details", details);

			// Block, stair, apartment and floor go into one text in that fixed order. For example,
			// 3, B, 12 and 4 give "bl. 3, sc. B, ap. 12, et. 4", and a missing part prints as
			// null.
			String observations = String.format(
					"bl. %s, sc. %s, ap. %s, et. %s", aModel.block_no,
					aModel.block_stair, aModel.block_apartment,
					aModel.block_floor);
			jdate.put("observations", observations);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		nameValuePairs.add(new BasicNameValuePair("delivery_address", jdate
				.toString()));

		if (currentCart.observations != null) {
			nameValuePairs.add(new BasicNameValuePair("observations",
					currentCart.observations));
		}

		JSONObject json = new JSONObject();
		// Keys are item_id values as text, so items sharing an item_id keep only the last
		// quantity. For example, item 7 with quantity 2 and item 9 with quantity 1 give
		// {"7":"2","9":"1"}.
		for (CartItem item : currentCart.items) {
			json.put(String.valueOf(item.item_id),
					String.valueOf(item.quantity));
		}
		nameValuePairs.add(new BasicNameValuePair("quantities", json
				.toString()));

		nameValuePairs.add(new BasicNameValuePair("device_reg_id",
				CommonUtilities.DEVICE_REG_ID));

		ServerResponse response = postEx(serverURL, nameValuePairs);

		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				// data is only checked to be an object; any other type of data turns the result
				// into null. The caller reads what it needs from response.params.
				if (jparams.has("data")) {
					jparams.getJSONObject("data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				response = null;
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
		}

		return response;
	}

	/**
	 * Asks the server to build a cart from a past order. It parses the reply with processCart in
	 * history mode with address saving, so the address and restaurant in the reply are also stored
	 * locally.
	 */
	public static Cart rebuidOrder(Context ctx, int order_id) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/cart/createfromorder";

		Cart cart = new Cart();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// A negative order_id leaves the field out of the request.
		if (order_id > -1) {
			nameValuePairs.add(new BasicNameValuePair("order_id", String
					.valueOf(order_id)));
		}

		ServerResponse response = postEx(serverURL, nameValuePairs);
		if (!response.isError) {
			JSONObject jparams = response.params;
			if (jparams.has("data")) {
				JSONObject jdata = jparams.optJSONObject("data");
				if (jdata != null) {
					cart = ServerUtilities.processCart(jdata, true, ctx, true);
				}
			}
		}

		// There are three possible results: the empty Cart made above when the post fails or data
		// is not an object, null when processCart fails, or the parsed cart.
		return cart;
	}

	/**
	 * Sends the cart id and the address coordinates for a delivery zone check. restaurant_id is
	 * always the fixed value 43, and the caller reads the verdict from the returned response.
	 */
	public static ServerResponse testDeliveryZone(Cart currentCart,
			AddressModel aModel) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/cart/testdeliveryzone";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cart_id", String
				.valueOf(currentCart.cart_id)));
		nameValuePairs.add(new BasicNameValuePair("delivery_addr_lat", String
				.valueOf(aModel.latitude)));
		nameValuePairs.add(new BasicNameValuePair("delivery_addr_lng", String
				.valueOf(aModel.longitude)));
		nameValuePairs.add(new BasicNameValuePair("restaurant_id", String
				.valueOf(43)));
		ServerResponse response = postEx(serverURL, nameValuePairs);

		return response;
	}

	/**
	 * Creates or reopens a server cart and maps only its header fields: no items are read, and
	 * items are not stored here.
	 */
	public static Cart initCart(Context ctx, int currency_id,
			int delivery_zone_id, int history_order_id, int platform_id) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/cart/getinit";

		Cart cart = new Cart();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("currency_id", String
				.valueOf(currency_id)));
		nameValuePairs.add(new BasicNameValuePair("delivery_zone_id", String
				.valueOf(delivery_zone_id)));

		// history_order_id is sent under the cart_id key and only when it is zero or more.
		if (history_order_id > -1) {
			nameValuePairs.add(new BasicNameValuePair("cart_id", String
					.valueOf(history_order_id)));
		}

		if (CommonUtilities.USER_REMOTE_ID > -1) {
			nameValuePairs.add(new BasicNameValuePair("user_id", String
					.valueOf(CommonUtilities.USER_REMOTE_ID)));
		}

		nameValuePairs.add(new BasicNameValuePair("platform", String
                .valueOf(platform_id)));

		ServerResponse response = postEx(serverURL, nameValuePairs);

		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams != null && jparams.has("data")) {
					JSONObject jdata = jparams.getJSONObject("data");

					// id and cart_id always hold the same server id; later calls such as addToCart
					// send cart_id.
					cart.id = Integer.parseInt(jdata.getString("id"));
					cart.cart_id = cart.id;

					// ORMLite queryForId returns null for an id with no local row, so
					// cart.currency is null until that currency has been stored.
					cart.currency = CommonUtilities
							.getDBHelper().getCurrencyDao()
							.queryForId(Integer.parseInt(jdata.getString("currency_id")));
					cart.payment_method = jdata.optString("payment_method", "");

					cart.user_language_id = Integer.parseInt(jdata.getString("user_language_id"));
					cart.total_price = Double.parseDouble(jdata.getString("total_price"));
					cart.total_price_with_transport = Double.parseDouble(jdata.getString("total_price_with_transport"));
					// isNull is also true for an absent key, so both an absent and a null override
					// leave the field unset.
					if (!jdata.isNull("delivery_cost_overide")) {
						cart.delivery_cost_overide = Double.parseDouble(jdata.optString("delivery_cost_overide", "0"));
					}
					
					cart.observations = jdata.optString("observations", "");
					cart.status = Integer.parseInt(jdata.getString("status"));

					cart.delivery_zone_id = Integer.parseInt(jdata.getString("delivery_zone_id"));

					// The user is always taken from the global logged-in user, never from the
					// reply.
					if (CommonUtilities.LOGGED_USER != null) {
						cart.user = CommonUtilities.LOGGED_USER;
					}

					if (!jdata.isNull("platform_id")) {
						cart.platform_id = Integer.parseInt(jdata.optString("platform_id", String.valueOf(10)));
					}
				}
            } catch (JSONException e) {
				e.printStackTrace();
				// Any parse error gives null, while a failed post gives the empty Cart made at the
				// start. addToCart treats both null and an id below 1 as failure.
				cart = null;
            } catch (Exception e) {
                e.printStackTrace();
                cart = null;
            }
		}

		return cart;
	}

	/**
	 * Removes one item by cart_id and item_id and returns the cart as the server now holds it. The
	 * reply is parsed by processCart without the history steps.
	 */
	public static Cart removeFromCart(Context ctx, CartItem cartItemModel) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/cart/removeitem";

		Cart cart = new Cart();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cart_id", String
				.valueOf(cartItemModel.cart_id)));
		nameValuePairs.add(new BasicNameValuePair("cart_item_id", String
				.valueOf(cartItemModel.item_id)));

		ServerResponse response = postEx(serverURL, nameValuePairs);

		if (!response.isError) {
			JSONObject jparams = response.params;
			if (jparams.has("data")) {
				JSONObject jdata = jparams.optJSONObject("data");
				if (jdata != null) {
					cart = ServerUtilities
							.processCart(jdata, false, ctx, false);
				}
			}
		}

		// Returns the empty Cart made above when the post fails or data is not an object, and null
		// when processCart fails.
		return cart;
	}

	/**
	 * Adds a product with its quantity, notes and checked options to a cart. When no usable cart
	 * is given, it first creates one through initCart with platform 10.
	 */
	public static Cart addToCart(Context ctx, CartItem cartItemModel,
			int currency_id, int delivery_zone_id, int history_order_id,
			Cart currentCart) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/cart/add";

		if (currentCart == null || currentCart.id < 1) {
			currentCart = initCart(ctx, currency_id, delivery_zone_id,
					history_order_id, 10);
		}

		Cart cart = null;

		// This second check catches initCart failing: it returned null, or a cart whose id never
		// became positive.
		if (currentCart == null || currentCart.id < 1) {
			return null;
		}

		// The caller's item is changed in place so that its cart_id matches the cart actually
		// used, which may be a newly created one.
		cartItemModel.cart_id = currentCart.cart_id;
		cart = new Cart();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cart_id", String
				.valueOf(cartItemModel.cart_id)));
		nameValuePairs.add(new BasicNameValuePair("quantity", String
				.valueOf(cartItemModel.quantity)));
		nameValuePairs.add(new BasicNameValuePair("product_id", String
				.valueOf(cartItemModel.product.id)));

		if (cartItemModel.observations != null) {
			nameValuePairs.add(new BasicNameValuePair("observations", String
					.valueOf(cartItemModel.observations)));
		}

		// Every option group is sent, even one with nothing checked, as a map from group id to an
		// array of checked option ids. For example, group 5 with options 11 and 12 checked and an
		// untouched group 6 give {"5":[11,12],"6":[]}.
		if (cartItemModel.product.options.size() > 0) {
			JSONObject objectJson = new JSONObject();

			for (int i = 0; i < cartItemModel.product.options.size(); i++) {
				JSONArray arrayJson = new JSONArray();

				ProductOptionGroup po_groups = cartItemModel.product.options
						.get(i);
				
				for (int j = 0; j < po_groups.options.size(); j++) {
					if (po_groups.options.get(j).isChecked) {
						arrayJson.put(po_groups.options.get(j).id);
					}
				}
				
				try {
					objectJson.put(String.valueOf(po_groups.id), arrayJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (objectJson.length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("options",
						objectJson.toString()));
			}
		}

		ServerResponse response = postEx(serverURL, nameValuePairs);

		if (!response.isError) {
			JSONObject jparams = response.params;
			if (jparams.has("data")) {
				JSONObject jdata = jparams.optJSONObject("data");
				if (jdata != null) {
					cart = ServerUtilities
							.processCart(jdata, false, ctx, false);
				}
			}
		}

		// The caller's currentCart reference is never replaced; a cart created here is only
		// reachable through the returned parsed cart.
		return cart;
	}

	/**
	 * Turns a cart JSON into a Cart. The input is either the cart itself or a root holding cart
	 * plus sibling address and restaurant blocks. New items, unknown products, option groups and
	 * options are upserted, items already in CommonUtilities.CART are reused by item_id, and the
	 * totals are recomputed from item prices. from_history adds the restaurant, finish date and
	 * address steps; save_address has an effect only together with from_history.
	 */
	private static Cart processCart(JSONObject jdata, boolean from_history,
			Context context, boolean save_address) {
		Cart cart = new Cart();

		try {
			// the address and restaurant blocks live next to the cart, not inside it
			JSONObject jroot = jdata;
			// The block is unwrapped only when a cart key exists. Otherwise jroot and jdata are
			// the same object, and the root-level address and restaurant lookups below read the
			// cart object itself.
			if (jdata.has("cart")) {
				jdata = jdata.getJSONObject("cart");
			}

			cart.cart_id = Integer.parseInt(jdata.getString("id"));
			cart.id = cart.cart_id;

			cart.currency = CommonUtilities.getDBHelper()
					.getCurrencyDao()
					.queryForId(Integer.parseInt(jdata.getString("currency_id")));
			
			cart.payment_method = jdata.optString("payment_method", "");

			cart.user_language_id = Integer.parseInt(jdata
					.getString("user_language_id"));
			// Unlike in initCart, this field is required here: an absent or null value throws, and
			// the whole cart comes back null.
			cart.delivery_cost_overide = Double.parseDouble(jdata.getString("delivery_cost_overide"));
			
			cart.observations = jdata.optString("observations", "");
			if (jdata.has("status") && !jdata.isNull("status")) {
				cart.status = Integer.parseInt(jdata.getString("status"));
			}

			// The restaurant is looked up only among stored rows, so an id not yet stored gives
			// null here.
			if (jdata.has("delivery_zone_data")
					&& !jdata.isNull("delivery_zone_data")) {
				cart.restaurant = CommonUtilities
						.getDBHelper()
						.getRestaurantDao()
						.queryForId(
								jdata.getJSONObject("delivery_zone_data")
										.getJSONObject("restaurant").getInt("id"));
			}

			cart.delivery_zone_id = Integer.parseInt(jdata.getString("delivery_zone_id"));

			if (!jdata.isNull("platform_id")) {
				cart.platform_id = Integer.parseInt(jdata.optString("platform_id", String.valueOf(10)));
			}
			if (CommonUtilities.LOGGED_USER != null) {
				cart.user = CommonUtilities.LOGGED_USER;
			}

			// is_favorite is not read from the reply, so it is copied from the stored cart with
			// the same id. The upsert in getOrders then keeps the flag instead of storing the new
			// object's own value.
			Cart c = CommonUtilities.getDBHelper().getCart(cart.id);
			if (c != null) {
				cart.is_favorite = c.is_favorite;
			}

			cart.hash = jdata.optString("hash", "");

			if (from_history) {
				if (jdata.has("delivery_zone_data")) {
					// processRestaurant always returns an object, so reading its name cannot fail
					// on null. It may only be partly filled.
					cart.restaurant = processRestaurant(
							context,
							jdata.getJSONObject("delivery_zone_data")
									.getJSONObject("restaurant"));
					cart.restaurant_name = cart.restaurant.name;
				}

				// The text must include milliseconds as in the pattern. A value without the
				// fractional part fails to parse, and datefinished is silently left unset.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS");
					Date in_dts = sdf.parse(jdata.getString("in_dts"));
					cart.datefinished = in_dts;
				} catch (Exception e) {
				}

				if (save_address) {
					// The address is read only from the root, so a bare cart never stores one.
					// address_details is the only optional field; any other missing key aborts the
					// whole cart.
					if (jroot.has("address")) {
						JSONObject jaddress = jroot.getJSONObject("address");
						AddressModel address = new AddressModel();

						address.street_name = jaddress.getString("street_name");
						if (!jaddress.isNull("address_details")) {
							address.details = jaddress
									.getString("address_details");
						}

						address.county = jaddress.getString("county");
						address.town = jaddress.getString("city");
						address.country = jaddress.getString("country");
						address.street_no = jaddress.getString("street_number");
						address.longitude = jaddress.getDouble("longitude");
						address.latitude = jaddress.getDouble("latitude");
						address.id = jaddress.getInt("id");

						// Upserted by the server address id, so repeated orders to the same
						// address update one row. The cart then points at it through
						// delivery_addr_id.
						Dao.CreateOrUpdateStatus statuasx = CommonUtilities
								.getDBHelper().getAddressDao()
								.createOrUpdate(address);
						if (statuasx != null) {
							cart.delivery_addr_id = address.id;
						}
					}
				}

				// A root restaurant block replaces the one taken from delivery_zone_data only when
				// its id is positive and the upsert returns a status. restaurant_name is taken
				// from the block in every case.
				if (jroot.has("restaurant") && !jroot.isNull("restaurant")) {
					JSONObject jnoObj = jroot.getJSONObject("restaurant");
					RestaurantModel rest_m = processRestaurant(context, jnoObj);

					cart.restaurant_name = rest_m.name;
					if (rest_m != null && rest_m.id > 0) {
						if (CommonUtilities.getDBHelper().getRestaurantDao()
								.createOrUpdate(rest_m) != null) {
							cart.restaurant = rest_m;
						}
					}
				}

			}

			// products_nr counts every entry in items, including entries reused from
			// CommonUtilities.CART.
			cart.products_nr = 0;
			// A missing items key throws and the cart becomes null, so a cart without items must
			// still carry an empty array.
			JSONArray jarray = jdata.getJSONArray("items");
			if (jarray != null && jarray.length() > 0)
			for (int c_i = 0; c_i < jarray.length(); c_i++) {
				cart.products_nr++;

				JSONArray arrayJsonOptions = new JSONArray();

				JSONObject jobject = jarray.getJSONObject(c_i);
				CartItem ci = new CartItem();
				CartItem cic = new CartItem();

				boolean exista_deja = false;

				ci.id = jobject.getInt("id");
				ci.item_id = ci.id;

				// If the global CART already holds an item with this item_id, that same object is
				// reused as it is. Its quantity, prices and options are not refreshed from this
				// reply, and it is not saved again. When several items match, the last one wins.
				if (CommonUtilities.CART != null
						&& CommonUtilities.CART.items.size() > 0) {
					for (CartItem cItem : CommonUtilities.CART.items) {
						if (cItem.item_id == ci.item_id) {
							exista_deja = true;
							cic = cItem;
						}
					}
				}

				if (exista_deja) {
					cart.items.add(cic);
				} else {

					ci.cart_id = cart.id;
					ci.quantity = jobject.getInt("quantity");

					ci.status = jobject.getInt("status");

					// The product is looked up locally first. Only an unknown product is built
					// from the product block and stored, so a known product keeps its cached
					// fields even when the reply differs.
					ProductModel pModel = CommonUtilities
							.getDBHelper()
							.getProductDao()
							.queryForId(
									jobject.getInt("product_id"));

					if (jobject.has("product")
							&& !jobject.isNull("product")) {
						JSONObject jproduct = jobject
								.getJSONObject("product");

						if (pModel == null) {
							pModel = new ProductModel();
							pModel.id = jproduct.getInt("id");
							pModel.name = jproduct.getString("name");
							pModel.accepts_instructions = jproduct
									.getInt("accepts_instructions") > 0 ? true
									: false;
							pModel.description = jproduct
									.getString("description");
							pModel.rest_id = jproduct
									.getInt("restaurant_id");

							// Errors in the price, picture or de_la parts are swallowed here, so a
							// partly filled product is still saved with the currency below.
							try {
								JSONObject jprice = jproduct
										.optJSONObject("price");
								if (jprice != null) {

									pModel.discount = jprice
											.optDouble("discount");
									// A missing, empty or literal null discount reason all become
									// an empty string; the same rule is applied to the picture
									// title below.
									pModel.discount_reason = jprice
											.optString("discount_reason")
											.equalsIgnoreCase("null")
											|| jprice.optString(
													"discount_reason")
													.equalsIgnoreCase(
															"") ? ""
											: jprice.optString("discount_reason");
									pModel.price = jprice
											.optDouble("price");
									pModel.valability_start = ServerUtilities
											.parseDTS(jprice
													.optString("valability_start"));
									pModel.valability_ends = ServerUtilities
											.parseDTS(jprice
													.optString("valability_ends"));

								}

								if (jproduct.has("picture")) {
									JSONObject jpic = jproduct
											.getJSONObject("picture");

									pModel.picture_filename = jpic
											.optString("filename");
									pModel.picture_fsid = jpic
											.optString("fsid");
									pModel.picture_title = jpic
											.optString("title")
											.equalsIgnoreCase("null")
											|| jpic.optString("title")
													.equalsIgnoreCase("") ? ""
											: jpic.optString("title");

								}

								pModel.de_la = jproduct
										.getBoolean("de_la");

							} catch (Exception e) {

							}

							pModel.currency = cart.currency;

							CommonUtilities
									.getDBHelper()
									.getProductDao()
									.createOrUpdate(pModel);
						}

						// Each item takes the cart's currency again by id, so it is null when that
						// currency is not stored; the fallback below then copies cart.currency.
						ci.currency = CommonUtilities
								.getDBHelper()
								.getCurrencyDao()
								.queryForId(
										Integer.parseInt(jdata
												.getString("currency_id")));

						// Each option group and its options from the reply are upserted. The group
						// objects built here are not attached to the product; the product gets its
						// groups from the database query that follows.
						if (jproduct.has("option_groups")
								&& !jproduct.isNull("option_groups")) {
							JSONArray jsonGroups = jproduct
									.getJSONArray("option_groups");

							for (int pog_i = 0; pog_i < jsonGroups.length(); pog_i++) {
								ProductOptionGroup pog = OlivieraJsonUtils.parseProductOptionGroup(jsonGroups.getJSONObject(pog_i), pModel);
								
								JSONArray jo_array = jsonGroups
										.getJSONObject(pog_i)
										.getJSONArray("options");
								
								for (int poog = 0; poog < jo_array.length(); poog++) {
									ProductOption po_model = OlivieraJsonUtils.parseProductOption( jo_array.getJSONObject(poog), ci.currency, pog);

									pog.options.add(po_model);

									CommonUtilities
											.getDBHelper()
											.getProductOptionDao()
											.createOrUpdate(po_model);

								}

								CommonUtilities
										.getDBHelper()
										.getProductOptionGroupDao()
										.createOrUpdate(pog);
							}
						}

						// Reloads the product's option groups from the database, sorted by
						// sortorder. Groups stored earlier for the same product are therefore
						// included too.
						QueryBuilder<ProductOptionGroup, Integer> qb_pog = CommonUtilities
								.getDBHelper().getProductOptionGroupDao()
								.queryBuilder();
						List<ProductOptionGroup> po_groups = null;

						try {
							qb_pog.where().eq("product_id", pModel.id);
							qb_pog.orderBy("sortorder", true);

							PreparedQuery<ProductOptionGroup> preparedQuery = qb_pog
									.prepare();

							po_groups = CommonUtilities.getDBHelper()
									.getProductOptionGroupDao()
									.query(preparedQuery);
							
						} catch (SQLException e) {
							e.printStackTrace();
						}

						ci.product = pModel;
						if (po_groups != null && po_groups.size() > 0) {

							for (ProductOptionGroup pog : po_groups) {

								QueryBuilder<ProductOption, Integer> qb_po = CommonUtilities
										.getDBHelper().getProductOptionDao()
										.queryBuilder();
								List<ProductOption> po_groupsX = null;
								
								try {
									// Only options whose status is true are loaded, in id order,
									// so inactive options never appear on the item.
									qb_po.where()
											.eq("product_option_group_id",
													pog.id)
											.and().eq("status", true);
									qb_po.orderBy("id", true);

									PreparedQuery<ProductOption> preparedQuery = qb_po
											.prepare();

									po_groupsX = CommonUtilities
											.getDBHelper()
											.getProductOptionDao()
											.query(preparedQuery);
									
								} catch (SQLException e) {
									e.printStackTrace();
								}

								if (po_groupsX != null && po_groupsX.size() > 0) {

									for (ProductOption po : po_groupsX) {
										// Fills an empty group name on the option's own group
										// reference with the name of the group loaded here.
										if (po.product_option_group != null) {

											if (po.product_option_group.name == null
													|| po.product_option_group.name
															.equals("")) {
												po.product_option_group.name = pog.name;
											}
										}

										pog.options.add(po);
									}
								}

								ci.product.options.add(pog);
							}

						}

						// Marks as checked every loaded option whose id matches a
						// restaurant_product_option_id listed for the item. Unmatched ids are
						// ignored, and no option is unchecked here.
						if (jobject.has("options")) {
							JSONArray joptions = jobject
									.getJSONArray("options");
							for (int ko = 0; ko < joptions.length(); ko++) {
								ProductOption po = new ProductOption();
								JSONObject jselected = joptions
										.getJSONObject(ko);
								po.id = jselected
										.getInt("restaurant_product_option_id");

								for (ProductOptionGroup posGroup : ci.product.options) {
									for (ProductOption options : posGroup.options) {
										if (options.id == po.id) {
											options.isChecked = true;
										}
									}
								}
							}
						}

					} else {

						// Without a product block, only the id and name are taken. The product
						// found by queryForId is replaced, and nothing is stored for it.
						pModel = new ProductModel();
						pModel.id = jobject.getInt("product_id");
						pModel.name = jobject.getString("product_name");

						ci.product = pModel;

					}

                    if (!jobject.isNull("discount_reason")) {
                        ci.discount_reason = jobject.getString("discount_reason");
                    }
                    if (!jobject.isNull("observations")) {
                        ci.observations = jobject.getString("observations");
                    }

					// All five price fields are required. An absent or null one throws, and the
					// entire cart is returned as null.
					ci.product_price_per_unit_original_discount = Double.valueOf(jobject
							.getString("product_price_per_unit_original_discount"));
					ci.options_price_per_unit = Double.valueOf(jobject
							.getString("options_price_per_unit"));
					
					
					ci.product_price_without_discounts = Double.valueOf(jobject
							.getString("product_price_without_discounts"));

					ci.product_price_total = Double.valueOf(jobject
							.getString("product_price_total"));

					ci.discount = Double.valueOf(jobject
							.getString("discount"));

					if (ci.currency == null) {
						ci.currency = cart.currency;
					}

					// Only items built from this reply are upserted, keyed by the server item id;
					// reused items are not written.
					CommonUtilities.getDBHelper().getCartItemDao()
							.createOrUpdate(ci);

					cart.items.add(ci);

				}
			}

			// The total is the sum of product_price_total over the items; no total from the reply
			// is read here. For example, items of 25.5 and 14.0 with an override of 7 give 39.5
			// and 46.5.
			cart.total_price = 0d;
			for (CartItem cart_item : cart.items) {
				cart.total_price += cart_item.product_price_total;
			}

			cart.total_price_with_transport= cart.total_price + cart.delivery_cost_overide;

		} catch (JSONException e) {
			e.printStackTrace();
			// Any exception, including a failed number parse, makes the whole result null, even if
			// items were already stored.
			cart = null;
		} catch (Exception e) {
			e.printStackTrace();
			cart = null;
		}
		return cart;
	}

	/**
	 * Issue an authenticated POST request to the server.
	 * 
	 * @param url
	 *            POST address.
	 * @param nameValuePairs
	 *            form values; the OS type and language id are appended.
	 * @return the parsed server response.
	 */
	private static ServerResponse postEx(String url,
			List<NameValuePair> nameValuePairs) {


        // A fixed user:password string is Base64-encoded with NO_WRAP, because a line break inside
        // the Authorization header value would corrupt it.
        String user_password = "API_USER:API_PASSWORD";
        String encoding = "";
        try {
			encoding = Base64.encodeToString(user_password.getBytes("UTF-8"),
			        Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
        }

        // The caller's list is modified in place, so a list passed again gets these two fields
        // appended once more.
        nameValuePairs.add(new BasicNameValuePair("mobile_os_type", String
                .valueOf(10)));

        nameValuePairs.add(new BasicNameValuePair("language_id", String
                .valueOf(CommonUtilities.CURRENT_LANGUAGE_ID)));

        // errorCode stays 0 for HTTP and transport failures and becomes nonzero only when the
        // server reports an error. register uses this to tell the two cases apart.
        String errorMessage = null;
        JSONObject jparams = null;
        int errorCode = 0;
        
        HttpParams params_http = new BasicHttpParams();
        HttpProtocolParams.setVersion(params_http, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params_http, "utf-8");

        // A new client is built for every call and shut down at the end, so no connection is
        // reused between calls.
        HttpClient httpclient = new DefaultHttpClient(params_http);
        HttpPost httppost = new HttpPost(url);
        httppost.addHeader("Authorization", "Basic " + encoding);
        
        try {
        	
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    nameValuePairs, "UTF-8");
            httppost.setEntity(entity);
            
            HttpResponse response  = httpclient.execute(httppost);

            // A non-200 status leaves jparams null, so the result is an error with a text such as
            // "Server error 500" and errorCode 0.
            if (response.getStatusLine().getStatusCode() != 200) {
            	errorMessage = String.format(Locale.US, "Server error %d", response.getStatusLine().getStatusCode());
				lastErrorMessage  = errorMessage;
            } else {
            	String rawResponse = EntityUtils.toString(response.getEntity());

		        try {
		        	lastResponse = new JSONObject(rawResponse);
		        	jparams = lastResponse;
		        	// errorCode comes from the reply's own error field, which the server sets to 0
		        	// on success.
		        	errorCode = lastResponse.getInt(LABEL_ERROR);
			        if (errorCode != 0) {
			        	errorMessage = "";
			        	JSONArray errorMessages = lastResponse.getJSONArray(LABEL_ERROR_MESSAGE);
			        	// The messages are joined with a comma and a space, e.g. ["Phone
			        	// missing","Name missing"] gives "Phone missing, Name missing".
			        	for (int i=0; i<errorMessages.length(); i++) {
			        		errorMessage += ((i==0 ? "" : ", ") + errorMessages.getString(i));
			        	}
			        	lastErrorMessage  = errorMessage;
			        }
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					jparams = null;
					errorMessage = String.format("Server response decoding error: %s", e.getMessage());
					lastErrorMessage  = errorMessage;
				}
            }
                  
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	errorMessage = "Exception occured when posting data: " + e.getMessage();
        	lastErrorMessage  = errorMessage;
			Log.e("WuXing", lastErrorMessage);
        } catch (IOException e) {
        	e.printStackTrace();
        	errorMessage = "Exception occured when posting data: " + e.getMessage();
        	lastErrorMessage  = errorMessage;
			Log.e("WuXing", lastErrorMessage);
        } catch (Exception e) {
        	e.printStackTrace();
        	errorMessage = "Unexpected exception occured when posting data: " + e.getMessage();
        	lastErrorMessage  = errorMessage;
			Log.e("WuXing", lastErrorMessage);
		}
		
		httpclient.getConnectionManager().shutdown();
		// A call counts as failed when the server gave a nonzero code or no reply was parsed,
		// which covers non-200 statuses and transport errors.
		Boolean isError = errorCode != 0 || jparams == null;
		JSONObject params = null;
		if (!isError ) {
			if (jparams != null) {
				try {
					// A successful reply must hold a params object; without one the call is turned
					// into an error. On success errorMessage becomes params.message or "Ok.", so
					// ServerResponse also carries success text.
					params = jparams.getJSONObject("params");
					errorMessage = params.has("message") ? params.getString("message") : "Ok.";
				} catch (JSONException e) {
					e.printStackTrace();
					isError = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return new ServerResponse(isError, errorMessage, params, errorCode);
	}
	
	/**
	 * Posts only the fields postEx appends and updates LOGGED_USER in place from params. It
	 * returns true only when the post succeeded and the update did not throw, and it does nothing
	 * when no user is logged in.
	 */
	public static boolean refreshCurrentUserFromServer() {
		boolean result = false;
		if (CommonUtilities.LOGGED_USER != null) {
			String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/users/getdata";

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			ServerResponse response = postEx(serverURL, nameValuePairs);
			Log.d("WuXing", "User info " + response.errorCode);
			if (!response.isError) {
				if (response.params == null) {
					return result;
				}
				
				try {
					// The refreshed user is not written to the database or to preferences here;
					// callers must persist it themselves.
					CommonUtilities.LOGGED_USER.updateFromJSONObject(response.params);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Log.e("WuXing", "User info " + e.getMessage());
					return result;
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("WuXing", "User info " + e.getMessage());
					return result;
				}
			}
			
			if (!response.isError) {
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Sends the edited copy of the user. name, surname and birthday always go, and email goes only
	 * when it differs from old_email. LOGGED_USER itself is not changed here, and clone_user.email
	 * must not be null.
	 */
	public static boolean updateUserOnServer(UsersModel clone_user, String old_email) {
		boolean result = false;
		if (CommonUtilities.LOGGED_USER != null) {
			String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/users/update";

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id", String
					.valueOf(clone_user.id)));
			nameValuePairs.add(new BasicNameValuePair("name", clone_user.name));
			nameValuePairs.add(new BasicNameValuePair("surname", clone_user.surname));
			if (!clone_user.email.equals(old_email)) {
				nameValuePairs.add(new BasicNameValuePair("email", clone_user.email));
			}
			nameValuePairs.add(new BasicNameValuePair("birthday", clone_user.birthday));


			ServerResponse response = postEx(serverURL, nameValuePairs);
			Log.d("WuXing", "User info " + response.errorCode);
			
			// True only when the post succeeded with a params object; the reply content is not
			// read.
			if (!response.isError && response.params != null) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Lists the cuisines for a location. A failed post returns an empty list, and a parse error
	 * returns null.
	 */
	public static ArrayList<CuisineModel> getCuisines(Context ctx, double latitude, double longitude) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/restaurant/getcuisines";

		ArrayList<CuisineModel> cuisines = new ArrayList<CuisineModel>();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("latitude", String
				.valueOf(latitude)));
		nameValuePairs.add(new BasicNameValuePair("longitude", String
				.valueOf(longitude)));

		ServerResponse response = postEx(serverURL, nameValuePairs);
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams != null && jparams.has("data")) {
					JSONArray jcational = jparams.getJSONArray("data");
					for (int k = 0; k < jcational.length(); k++) {
						JSONObject jno = jcational.getJSONObject(k);
						CuisineModel cuisine = new CuisineModel();
						
						cuisine.id = Integer.valueOf(jno.getString("id"));
						cuisine.name = jno.getString("name");
						
						// Any positive status counts as active; 0 or a negative value counts as
						// inactive.
						cuisine.status = Integer.valueOf(jno.getString("status")) > 0 ? true : false; 
						cuisine.fsid = jno.optString("fsid");
						cuisine.filename = jno.optString("filename");
						
						cuisines.add(cuisine);
					}
				}

            } catch (JSONException e) {
				e.printStackTrace();
				cuisines = null;
            } catch (Exception e) {
                e.printStackTrace();
                cuisines = null;
            }
		}

		return cuisines;
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" with the US locale. Unparseable or missing text gives the
	 * current time rather than null, so a missing price window reads as the moment of parsing.
	 */
	public static Date parseDTS(String ts) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		Date date_with_time = null;
		try {
			date_with_time = sdf.parse(ts);

		} catch (ParseException e) {

			date_with_time = new Date();

		}
		return date_with_time;
	}
	
	/**
	 * Parses only the time of day, so the date fields hold SimpleDateFormat defaults. A failure
	 * gives the current date and time.
	 */
	public static Date parseTS(String ts) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
				Locale.US);
		Date date_with_time = null;
		try {
			date_with_time = sdf.parse(ts);

		} catch (ParseException e) {

			date_with_time = new Date();
		}
		
		return date_with_time;
	}
	
	/**
	 * Returns the stored currency for the JSON id, using 1 when the id is absent. Only an unknown
	 * id is built from the JSON and saved. in_dts is required; without it the result is null.
	 */
	private static CurrencyModel getOrParseCurrency(JSONObject jobj) {
		CurrencyModel cy = null;
		if (jobj != null) {
			try {
				int currency_id = jobj.optInt("id", 1);
				cy = CommonUtilities.getDBHelper().getCurrencyDao().queryForId(currency_id);
				if (cy == null) {
					cy = new CurrencyModel();
					cy.id = currency_id;
					cy.in_dts = parseDTS(jobj.getString("in_dts"));
					cy.name = jobj.optString("name");
					cy.symbol = jobj.optString("symbol");
					cy.iso_code = jobj.optString("iso_code");
					cy.iso_code_num = jobj.optInt("iso_code_num");
					cy.last_rate = jobj.optDouble("last_rate");
					cy.status = jobj.optInt("status") > 0 ? true : false;
					CommonUtilities.getDBHelper().getCurrencyDao().createOrUpdate(cy);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				cy = null;
            } catch (Exception e) {
                e.printStackTrace();
                cy = null;
            }
		}
		
		return cy;
	}
	
	/**
	 * Fetches or reuses the 250 by 250 image for the category's fsid. Only when a local path comes
	 * back does it store that path and set filehash to the fsid; an empty url or a failed download
	 * leaves the row unchanged.
	 */
	public static void updateCategoryImage(Context ctx, CategoryModel cModel) {
		String cat_img_url = getBitmap(ctx, CommonUtilities.getImageUrl(cModel.fsid, 250, 250));
		if (cat_img_url != null) {
			cModel.localpath = cat_img_url;
			cModel.filehash = cModel.fsid;
			
			CommonUtilities.getDBHelper().getCategoryDao().update(cModel);
		}
	}
	
	/**
	 * Fetches a restaurant's full menu. It stores every category, product, option group and
	 * option, writes each product's option_groups JSON to a cache file, and returns one carousel
	 * item per category that has a products key. asyncTask reports 0 at the start, 10 after the
	 * post, then rises to 100 across the categories.
	 */
	public static ArrayList<CarouselDataItem> getProducts(Context ctx, RestaurantModel aModel, FetchProductsAsync asyncTask) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/restaurant/listproducts";

		ArrayList<CarouselDataItem> list = new ArrayList<CarouselDataItem>();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
		// This runs before the argument checks, so asyncTask must never be null, even for an
		// invalid restaurant.
		asyncTask.setProgress(0);
		
		if (aModel == null || aModel.id < 1) {
			return list;
		}
		
		nameValuePairs.add(new BasicNameValuePair("restaurant_id", String
				.valueOf(aModel.id)));
		nameValuePairs.add(new BasicNameValuePair("currency_id", String
				.valueOf(CommonUtilities.CURRENT_CURRENCY_ID)));

		ServerResponse response = postEx(serverURL, nameValuePairs);
		
		asyncTask.setProgress(10);
		
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams.has("data")) {
					JSONObject jdata = jparams.getJSONObject("data");

					int server_version = jdata.optInt("menu_version");
					
					if (jdata.has("menu") && !jdata.isNull("menu")) {
						
						JSONArray jcategories = jdata.getJSONArray("menu");
						// A single timestamp is shared by all products of one fetch, so they can
						// be told apart from rows from earlier fetches.
						long fetch_time = System.currentTimeMillis();
						
						int max_pos = jcategories.length();
						for (int k = 0; k < jcategories.length(); k++) {
							JSONObject jcat = jcategories.getJSONObject(k);
							
							CategoryModel pcat = new CategoryModel();
							pcat.description = jcat.optString("description");
							pcat.id = jcat.optInt("id");
							pcat.min_price = jcat.optDouble("min_price",0);
							pcat.name = jcat.optString("name");
							pcat.weight = jcat.optInt("weight");
							
							if (jcat.has("fsid") && !jcat.isNull("fsid")) {
								pcat.fsid = jcat.getString("fsid");
								pcat.filename = jcat.optString("filename");
							}
							
							CommonUtilities.getDBHelper().getCategoryDao().createOrUpdate(pcat);
							
							// The image is downloaded one category at a time on the calling
							// thread, so a large menu spends most of its time here.
							updateCategoryImage(ctx, pcat);
								
							// The carousel item is built after updateCategoryImage, so it already
							// carries the downloaded localpath, or null when there is no image.
							CarouselDataItem aSectionItem = new CarouselDataItem(pcat.localpath, 0l, pcat.name, pcat.id);
							aSectionItem.setAssocCategory(pcat);
							
							int products_count = 0;
									
							if (jcat.has("products")) {
								
								// createDir points the shared cacheDir at the files folder.
								// getBitmap creates its own folder only when cacheDir is null, so
								// images fetched after this point are cached in the same folder as
								// the product files.
								createDir(ctx);
								
								ArrayList<CartItem> cartProductItems = new ArrayList<CartItem>();
								
								JSONArray jproducts = jcat.getJSONArray("products");
								for (int m = 0; m < jproducts.length(); m++) {
									JSONObject jproduct = jproducts.getJSONObject(m);
									
									ProductModel pproduct = new ProductModel();
									CartItem item = new CartItem();
									
									pproduct.category = pcat;
									JSONObject jcurrency = jproduct.optJSONObject("currency");
									CurrencyModel currency = null;
									
									// An absent, zero or unknown currency_id falls back to a
									// default currency record with id 1, which is upserted again
									// each time it is needed.
									if (jcurrency != null && jcurrency.optInt("currency_id", 0) > 0) {
										currency = CommonUtilities.getDBHelper().getCurrencyDao().queryForId(jcurrency.optInt("currency_id"));
									} 
									
									if (currency == null) {
										currency = new CurrencyModel();
										currency.id = 1;
										currency.currency_id = 1;
										currency.iso_code = "RON";
										currency.status = true;
										currency.symbol = "lei";
										currency.name = "lei";
										currency.last_rate = 1;
										
										CommonUtilities.getDBHelper().getCurrencyDao().createOrUpdate(currency);
									}
									
									pproduct.currency = currency;
									
									pproduct.rest_id = aModel.id;
									pproduct.accepts_instructions = jproduct.optInt("accepts_instructions") > 0 ? true : false;
									pproduct.id = jproduct.optInt("id");
									pproduct.status = jproduct.optInt("status") > 0 ? true : false;
									pproduct.name = jproduct.optString("name");
									pproduct.menu_version = server_version;
									pproduct.description = jproduct.optString("description");
									pproduct.fetch_time = fetch_time;
									pproduct.de_la = jproduct.optBoolean("de_la");
									
									JSONObject jprice = jproduct.optJSONObject("price"); 
									if (jprice != null) {
										pproduct.discount = jprice.optDouble("discount");
										pproduct.discount_reason = jprice.optString("discount_reason").equalsIgnoreCase("null") || jprice.optString("discount_reason").equalsIgnoreCase("") ? "" : jprice.optString("discount_reason");
										pproduct.price = jprice.optDouble("price");
										
										pproduct.valability_start = parseDTS( jprice.optString("valability_start") );
										pproduct.valability_ends = parseDTS( jprice.optString("valability_ends") );
									}
									
									if (jproduct.has("picture")) {
										JSONObject jpicture = jproduct.getJSONObject("picture");
										
										pproduct.picture_filename = jpicture.optString("filename");
										pproduct.picture_fsid = jpicture.optString("fsid");
										
										pproduct.picture_title = jpicture.optString("title").equalsIgnoreCase("null") || jpicture.optString("title").equalsIgnoreCase("")  ? "" : jpicture.optString("title");
									}
									
									// The product row is saved before its option groups, because
									// each group stores a reference to it.
									CommonUtilities.getDBHelper().getProductDao().createOrUpdate(pproduct);
									
									if (jproduct.has("option_groups")) {
										if (!jproduct.isNull("option_groups")) {
											JSONArray joptiongroup = jproduct.getJSONArray("option_groups");
											for (int q=0; q<joptiongroup.length(); q++) {
												JSONObject joption_group = joptiongroup.getJSONObject(q);
												
												ProductOptionGroup pmodel = new ProductOptionGroup();
												pmodel.id = joption_group.optInt("id");
												pmodel.is_full_price = joption_group.optInt("is_full_price") > 0 ? true : false;
												pmodel.max_selected = joption_group.optInt("max_selected");
												pmodel.min_selected = joption_group.optInt("min_selected");
												pmodel.name = joption_group.optString("name");
												pmodel.product = pproduct;
												pmodel.question = joption_group.optString("question");
												pmodel.required = joption_group.optInt("required") > 0 ? true : false;
												pmodel.sortorder = joption_group.optInt("sortorder");
												CommonUtilities.getDBHelper().getProductOptionGroupDao().createOrUpdate(pmodel);
												
												if (joption_group.has("options") && !joption_group.isNull("options")) {
													JSONArray joptions = joption_group.getJSONArray("options");
													for (int m1=0; m1<joptions.length(); m1++) {
														JSONObject joption = joptions.getJSONObject(m1);
														
														ProductOption po_model = new ProductOption();
														po_model.id = joption.optInt("id");
														po_model.currency = pproduct.currency;
														po_model.is_default = joption.optInt("is_default") > 0 ? true : false;
														// A default option starts as checked, so the menu
														// opens with the server's default selection.
														po_model.isChecked = po_model.is_default;
														po_model.name = joption.optString("name");
														po_model.product_option_group = pmodel;
														
														if (joption.has("price") && !joption.isNull("price")) {
															JSONObject jprice_option = joption.getJSONObject("price");
															// Option prices are copied only when the price block
															// has a positive status; otherwise the option keeps
															// its model defaults.
															if (jprice_option.has("status") && jprice_option.optInt("status") > 0) {
																po_model.price = jprice_option.optDouble("price");
																po_model.discount = jprice_option.optDouble("discount");
																po_model.discount_reason = jprice_option.optString("discount_reason");
																po_model.actual_price = jprice_option.optDouble("actual_price");
															}
														}
														po_model.option_id = joption.optInt("option_id");
														po_model.status = joption.optInt("status") > 0 ? true : false;
														
														CommonUtilities.getDBHelper().getProductOptionDao().createOrUpdate(po_model);
														
														pmodel.options.add(po_model);
													}
												}
												
												pproduct.options.add(pmodel);
											}
										}
									
										String filecontents = jproduct.getJSONArray("option_groups").toString();
										
										// Each product has one cache file named after its id, and
										// it is rewritten on every fetch, so it holds only the
										// latest option_groups text.
										File pFile = new File(cacheDir + "/product_" + pproduct.id + ".txt");
										if(!pFile.exists()) {
											pFile.createNewFile();	
										} else {
											PrintWriter writer = new PrintWriter(pFile);
											writer.print("");
											writer.close();
										}
										
										FileWriter fw = new FileWriter(pFile.getAbsoluteFile());
										BufferedWriter bw = new BufferedWriter(fw);
										bw.write(filecontents);
										bw.close();
									}
									
									item.product = pproduct;
									cartProductItems.add(item);
									
									products_count++;
								}

								// Only categories with a products key become carousel items;
								// categories without one are stored but not returned.
								list.add(aSectionItem);
							}
							
							// Integer division runs before Math.ceil, so progress moves in whole
							// steps. For example, with 4 categories, k = 0 gives 90 / 4 = 22, so
							// 32, and k = 3 gives 100.
							int result = (int) Math.ceil (( ( k+1 )*90 / max_pos ) )  + 10;
							asyncTask.setProgress(result );
						}
						
						// This is reached only after every category parsed. An exception midway
						// returns the partial list and leaves must_fetch_menu and menu_version as
						// they were.
						aModel.must_fetch_menu = false;
						aModel.menu_version = jdata.optInt("menu_version");
						CommonUtilities.getDBHelper().updateRestaurant(aModel);

					}
				}

            } catch (JSONException e) {
				e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}

		return list;
	}
	
	/**
	 * Downloads the menu as a zip, extracts it to a text file and parses it as JSON. When the menu
	 * version matches the restaurant's and active products are stored, it returns those products
	 * instead of importing again. Otherwise it imports everything the way getProducts does and
	 * returns the products.
	 */
	public static List<ProductModel>  getProductsZipped(Context ctx, RestaurantModel aModel) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/restaurant/listproductszip";

		List<ProductModel> list_1 =  new ArrayList<ProductModel>();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (aModel == null || aModel.id < 1) {
			return list_1;
		}
		
		nameValuePairs.add(new BasicNameValuePair("restaurant_id", String
				.valueOf(aModel.id)));
		nameValuePairs.add(new BasicNameValuePair("currency_id", String
				.valueOf(CommonUtilities.CURRENT_CURRENCY_ID)));
		
        // Builds the same Basic Authorization header as postEx. postEx is not used here because
        // the body is a zip file, not JSON text.
        String auth_encoding = "API_USER:API_PASSWORD";
        String encoding = "";
        try {
			encoding = Base64.encodeToString(auth_encoding.getBytes("UTF-8"),
			        Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
        }

        // This request sends platform_id where postEx sends mobile_os_type.
        nameValuePairs.add(new BasicNameValuePair("platform_id", String
                .valueOf(10)));

        nameValuePairs.add(new BasicNameValuePair("language_id", String
                .valueOf(CommonUtilities.CURRENT_LANGUAGE_ID)));
        
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        HttpClient httpclient = new DefaultHttpClient(params);
        HttpPost httppost = new HttpPost(serverURL);
        httppost.addHeader("Authorization", "Basic " + encoding);
        
        try {
        	
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    nameValuePairs, "UTF-8");
            httppost.setEntity(entity);
            
            HttpResponse response  = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
				InputStream in = response.getEntity().getContent();
				FileOutputStream out = new FileOutputStream(
						new File(ctx.getFilesDir().getPath() + "/" + "menufile.zip"));

				byte[] buf = new byte[2048];
				int len;
				int downloadTotal = 0;
				// read returns -1 at the end of the stream, which ends the copy; every chunk read
				// is written at its actual length.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
					downloadTotal += len;
				}

				out.flush();
				out.close();
				in.close();
            } else {
            	lastErrorMessage = String.format(Locale.US, "Server error %d", response.getStatusLine().getStatusCode());
            }
            
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	lastErrorMessage = "Exception occured when posting data: " + e.getMessage();
			Log.e("WuXing", lastErrorMessage);
        } catch (IOException e) {
        	e.printStackTrace();
        	lastErrorMessage = "Exception occured when posting data: " + e.getMessage();
			Log.e("WuXing", lastErrorMessage);
        } catch (Exception e) {
        	e.printStackTrace();
        	lastErrorMessage = "Unexpected exception occured when posting data: " + e.getMessage();
			Log.e("WuXing", lastErrorMessage);
		}

		// This step runs even when the download failed, reading whatever menufile.zip remains from
		// an earlier call. If no file exists, the stream throws and the empty list is returned.
		try {
			FileInputStream fin = new FileInputStream(ctx.getFilesDir()
					.getPath() + "/" + "menufile.zip");
			ZipInputStream zin = new ZipInputStream(fin);
			int c;
			
			File p = new File(ctx.getFilesDir().getPath() + "/" + "menufile.txt");
			FileOutputStream fout = new FileOutputStream(p);
			ZipEntry ze = null;
			
			// All entries are written one after another into the single text file, so the archive
			// must contain exactly one JSON entry for the parse to work.
			while ((ze = zin.getNextEntry()) != null) {
				while ((c = zin.read()) != -1) {
					fout.write(c);
				}
			}
			
			zin.closeEntry();
			fout.close();
			zin.close();
			
			InputStream is = new FileInputStream(p);
			final int BUFFER_SIZE = 2024;
		      Writer writer = new StringWriter();

		      char[] buffer = new char[BUFFER_SIZE];
		      try {
		        Reader reader = new BufferedReader(
		                new InputStreamReader(is, "UTF-8"));
		        int n;
		        while ((n = reader.read(buffer)) != -1) {
		          writer.write(buffer, 0, n);
		        }
		        reader.close();
		      } finally {
		        is.close();
		      }
		      String filecontents = writer.toString();
		
			if (filecontents != null) {
				JSONObject jparams = new JSONObject(filecontents);
				if (jparams.has("menu")) {
					int server_version = jparams.optInt("menu_version");
					// This shortcut skips the import when the versions match. An empty query
					// result still falls through to a full import.
					if (server_version == aModel.menu_version) {												
						
						QueryBuilder<ProductModel, Integer> qb_pm = CommonUtilities.getDBHelper().getProductDao().queryBuilder();
						qb_pm.where().eq("rest_id", aModel.id).and().eq("status", true);
						
						List<ProductModel> list = CommonUtilities.getDBHelper().getProductDao().query(qb_pm.prepare());

						if (list.size() > 0) {
							return list;
						}
					}
					
					// Unlike getProducts, no images are fetched here, de_la is not read, and the
					// category fsid and filename are stored even when empty.
					if (jparams.has("menu") && !jparams.isNull("menu")) {
						JSONArray jcategories = jparams.getJSONArray("menu");
						long fetch_time = System.currentTimeMillis();
						for (int k = 0; k < jcategories.length(); k++) {
							JSONObject jcat = jcategories.getJSONObject(k);

							CategoryModel pcat = new CategoryModel();
							pcat.description = jcat.optString("description");
							pcat.id = jcat.optInt("id");
							pcat.min_price = jcat.optDouble("min_price", 0);
							pcat.name = jcat.optString("name");
							pcat.weight = jcat.optInt("weight");
							pcat.filename = jcat.optString("filename");
							pcat.fsid = jcat.optString("fsid");
							
							CommonUtilities
									.getDBHelper().getCategoryDao()
									.createOrUpdate(pcat);

							if (jcat.has("products")) {

								createDir(ctx);

								JSONArray jproducts = jcat
										.getJSONArray("products");
								for (int m = 0; m < jproducts.length(); m++) {
									JSONObject jproduct = jproducts
											.getJSONObject(m);

									ProductModel pproduct = new ProductModel();

									pproduct.category = pcat;
									JSONObject jcurrency = jproduct.optJSONObject("currency");
									CurrencyModel currency = null;
																		
									if (jcurrency != null && jcurrency.optInt("currency_id", 0) > 0) {
										currency = CommonUtilities.getDBHelper().getCurrencyDao().queryForId(jcurrency.optInt("currency_id"));
									} 
									
									if (currency == null) {
										currency = new CurrencyModel();
										currency.id = 1;
										currency.currency_id = 1;
										currency.iso_code = "RON";
										currency.status = true;
										currency.symbol = "lei";
										currency.name = "lei";
										currency.last_rate = 1;
										
										CommonUtilities.getDBHelper().getCurrencyDao().createOrUpdate(currency);
									}
									
									pproduct.currency = currency;

									pproduct.rest_id = aModel.id;
									pproduct.accepts_instructions = jproduct
											.optInt("accepts_instructions") > 0 ? true
											: false;
									pproduct.id = jproduct.optInt("id");
									pproduct.status = jproduct
											.optInt("status") > 0 ? true
											: false;
									pproduct.name = jproduct.optString("name");
									pproduct.menu_version = server_version;
									pproduct.description = jproduct
											.optString("description");
									pproduct.fetch_time = fetch_time;

									JSONObject jprice = jproduct
											.optJSONObject("price");
									if (jprice != null) {
										pproduct.discount = jprice
												.optDouble("discount");
										pproduct.discount_reason = jprice
												.optString("discount_reason")
												.equalsIgnoreCase("null")
												|| jprice.optString(
														"discount_reason")
														.equalsIgnoreCase("") ? ""
												: jprice.optString("discount_reason");
										pproduct.price = jprice
												.optDouble("price");

										pproduct.valability_start = ServerUtilities.parseDTS(jprice
												.optString("valability_start"));
										pproduct.valability_ends = ServerUtilities.parseDTS(jprice
												.optString("valability_ends"));
									}

									if (jproduct.has("picture")) {
										JSONObject jpicture = jproduct
												.getJSONObject("picture");

										pproduct.picture_filename = jpicture
												.optString("filename");
										pproduct.picture_fsid = jpicture
												.optString("fsid");

										pproduct.picture_title = jpicture
												.optString("title")
												.equalsIgnoreCase("null")
												|| jpicture.optString("title")
														.equalsIgnoreCase("") ? ""
												: jpicture.optString("title");
									}

									CommonUtilities
											.getDBHelper().getProductDao()
											.createOrUpdate(pproduct);

									if (jproduct.has("option_groups")) {
										if (!jproduct.isNull("option_groups")) {
											JSONArray joptiongroup = jproduct
													.getJSONArray("option_groups");
											for (int q = 0; q < joptiongroup
													.length(); q++) {
												JSONObject joption_group = joptiongroup
														.getJSONObject(q);

												ProductOptionGroup pmodel = new ProductOptionGroup();
												pmodel.id = joption_group.optInt("id");
												pmodel.is_full_price = joption_group.optInt("is_full_price") > 0 ? true : false;
												pmodel.max_selected = joption_group.optInt("max_selected");
												pmodel.min_selected = joption_group.optInt("min_selected");
												pmodel.name = joption_group.optString("name");
												pmodel.product = pproduct;
												pmodel.question = joption_group.optString("question");
												pmodel.required = joption_group.optInt("required") > 0 ? true : false;
												pmodel.sortorder = joption_group.optInt("sortorder");
												CommonUtilities
														.getDBHelper()
														.getProductOptionGroupDao()
														.createOrUpdate(pmodel);

												if (joption_group
														.has("options")
														&& !joption_group
																.isNull("options")) {
													JSONArray joptions = joption_group
															.getJSONArray("options");
													for (int m1 = 0; m1 < joptions
															.length(); m1++) {
														JSONObject joption = joptions
																.getJSONObject(m1);

														ProductOption po_model = new ProductOption();
														po_model.id = joption.optInt("id");
														po_model.currency = pproduct.currency;
														po_model.is_default = joption.optInt("is_default") > 0 ? true : false;
														po_model.isChecked = po_model.is_default;
														po_model.name = joption.optString("name");
														po_model.product_option_group = pmodel;

														if (joption.has("price")
																&& !joption.isNull("price")) {
															JSONObject jprice_option = joption.getJSONObject("price");
															if (jprice_option.has("status")
																	&& jprice_option.optInt("status") > 0) {
																po_model.price = jprice_option.optDouble("price");
																po_model.discount = jprice_option.optDouble("discount");
																po_model.discount_reason = jprice_option.optString("discount_reason");
																po_model.actual_price = jprice_option.optDouble("actual_price");
																
															}
														}
														po_model.option_id = joption.optInt("option_id");
														po_model.status = joption.optInt("status") > 0 ? true : false;

														CommonUtilities
																.getDBHelper()
																.getProductOptionDao()
																.createOrUpdate(
																		po_model);

														pmodel.options
																.add(po_model);
													}
												}

												pproduct.options.add(pmodel);
											}
										}

										String filecontents2 = jproduct.getJSONArray("option_groups").toString();

										File pFile = new File(cacheDir
												+ "/product_" + pproduct.id
												+ ".txt");
										if (!pFile.exists()) {
											pFile.createNewFile();
										} else {
											PrintWriter writer2 = new PrintWriter(pFile);
											writer2.print("");
											writer2.close();
										}

										FileWriter fw = new FileWriter(pFile.getAbsoluteFile());
										BufferedWriter bw = new BufferedWriter(fw);
										bw.write(filecontents2);
										bw.close();
										
									}

									list_1.add(pproduct);
								}
							}

						}

						// Only must_fetch_menu changes here; aModel.menu_version keeps its old
						// value.
						aModel.must_fetch_menu = false;
						CommonUtilities.getDBHelper().updateRestaurant(aModel);

					}
				}
			}
        } catch (JSONException e) {
			e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

		return list_1;
	}
	
	/**
	 * Extracts a zip into a folder and creates that folder on construction. Entry names are joined
	 * to _location by plain concatenation, so _location needs a trailing separator.
	 */
	class Decompress {
	    private String _zipFile;
	    private String _location;

	    public Decompress(String zipFile, String location) {
	      _zipFile = zipFile;
	      _location = location;

	      _dirChecker("");
	    }

	    public void unzip() {
	      try  {
	        FileInputStream fin = new FileInputStream(_zipFile);
	        ZipInputStream zin = new ZipInputStream(fin);
	        ZipEntry ze = null;
	        while ((ze = zin.getNextEntry()) != null) {
	          Log.v("Decompress", "Unzipping " + ze.getName());

	          // Entries whose canonical path falls outside _location, such as names climbing with
	          // "../", are skipped and never written.
	          if (!_isInsideLocation(ze.getName())) {
	            continue;
	          }

	          if(ze.isDirectory()) {
	            _dirChecker(ze.getName());
	          } else {
	            FileOutputStream fout = new FileOutputStream(_location + ze.getName());
	            for (int c = zin.read(); c != -1; c = zin.read()) {
	              fout.write(c);
	            }

	            // The entry is closed only after a file is written; directory entries only create
	            // the folder.
	            zin.closeEntry();
	            fout.close();
	          }
	        }
	        zin.close();
	      } catch(Exception e) {
	        // Any error stops the remaining entries; files already written stay on disk.
	        Log.e("Decompress", "unzip", e);
	      }

	    }

	    /**
	     * Compares canonical paths. With base /data/x, the name ../y resolves to /data/y and is
	     * rejected. Adding the separator also stops /data/xy from passing as inside /data/x.
	     */
	    private boolean _isInsideLocation(String name) throws IOException {
	      String base = new File(_location).getCanonicalPath();
	      String target = new File(_location + name).getCanonicalPath();
	      return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	    }

	    private void _dirChecker(String dir) {
	      File f = new File(_location + dir);

	      if(!f.isDirectory()) {
	        f.mkdirs();
	      }
	    }
	}
	
	/**
	 * Creates the folder _location + dir, with any parents, when it is not already a directory.
	 */
	private void _dirChecker(String _location, String dir) {
		File f = new File(_location + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
	
	/**
	 * Each order is parsed by processCart in history mode without saving addresses. Carts that
	 * parse are upserted and returned, and failed ones are skipped. Any other exception returns
	 * the orders collected so far.
	 */
	public static ArrayList<Cart> getOrders(Context ctx, int user_id) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/orders/getlist";
	
		ArrayList<Cart> list = new ArrayList<Cart>();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_id", String
				.valueOf(user_id)));
		
		ServerResponse response = postEx(serverURL, nameValuePairs);
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams.has("data")) {
					JSONArray jdata = jparams.optJSONArray("data");
					if (jdata != null) {
						for (int k=0; k<jdata.length(); k++) {
							JSONObject jproduct = jdata.getJSONObject(k);
							
							Cart cModel = processCart(jproduct, true, ctx, false);
												
							if (cModel != null) {
								list.add(cModel);
								CommonUtilities.getDBHelper().getCartDao().createOrUpdate(cModel);
							}
							
						}
					}
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
			
		return list;
	}
	
	/**
	 * Fetches restaurants near a location with paging, an optional search text and an optional
	 * cuisine filter, then upserts each valid restaurant and returns them in reply order.
	 */
	public static ArrayList<RestaurantModel> getRestaurants(Context ctx, double latitude, double longitude, int offset, int limit,String search, ArrayList<Integer> cuisine_list) {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/restaurant/getlist";

		ArrayList<RestaurantModel> list = new ArrayList<RestaurantModel>();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("latitude", String
				.valueOf(latitude)));
		nameValuePairs.add(new BasicNameValuePair("longitude", String
				.valueOf(longitude)));
		nameValuePairs.add(new BasicNameValuePair("offset", String
				.valueOf(offset)));
		nameValuePairs.add(new BasicNameValuePair("limit", String
				.valueOf(limit)));

		if (search != null) {
			nameValuePairs.add(new BasicNameValuePair("search", search));
		}
		
		if (cuisine_list != null && cuisine_list.size() > 0) {
			JSONArray sArray = new JSONArray();
			
			// The filter is sent only when the first id is positive. For example, [0] or [0, 3]
			// send nothing, while [3, 7] sends cuisines [3,7] together with the sort_by order.
			if (cuisine_list.get(0) > 0) {
				String jsonul = "[";
				for (int cush : cuisine_list) {
					sArray.put(cush);
					if (cush > 0) {
						jsonul += String.valueOf(cush);
					}
				}
				
				jsonul += "]";
				
				if (sArray != null && sArray.length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("cuisines", String
							.valueOf(sArray)));
					nameValuePairs.add(new BasicNameValuePair("sort_by", String
							.valueOf("is_open,zone_range,name")));
				}
			}
			
		}
		
		// With no search and no cuisine list, every stored restaurant is deleted before the
		// request. A failed request therefore leaves the table empty. An empty but non-null
		// cuisine list keeps the rows.
		if (search == null && cuisine_list == null) {
			DeleteBuilder<RestaurantModel, Integer> deleteBuilder = CommonUtilities.getDBHelper().getRestaurantDao().deleteBuilder();
			try {
				deleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		ServerResponse response = postEx(serverURL, nameValuePairs);
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams != null && jparams.has("data")) {
					JSONArray jrestaurants = jparams.getJSONArray("data");
					for (int k = 0; k < jrestaurants.length(); k++) {
						JSONObject jno = jrestaurants.getJSONObject(k);
						RestaurantModel rModel = processRestaurant(ctx, jno);
						
						// processRestaurant returns an object even after an error, so the id check
						// drops entries that failed before their id was read.
						if (rModel != null && rModel.id > 0) {
							CommonUtilities.getDBHelper().getRestaurantDao().createOrUpdate(rModel);
							list.add(rModel);
						}
					}
				}

            } catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}
	
	/**
	 * Maps a restaurant JSON to a RestaurantModel and saves nothing except the fallback currency.
	 * Fields are filled in order, and any exception stops the filling but still returns the partly
	 * filled model. id, name, franchise_id, the has_ flags, status, is_open, cuisines and image
	 * are required.
	 */
	public static RestaurantModel processRestaurant(Context ctx, JSONObject jno) {
		RestaurantModel rModel = new RestaurantModel();
		try {
			rModel.id = Integer.valueOf(jno.getString("id"));
			
			rModel.restaurant_id = rModel.id;
			rModel.name = jno.getString("name");
			
			rModel.franchise_id = jno.getInt("franchise_id");
			rModel.has_delivery = jno.getInt("has_delivery") > 0 ? true : false;
			rModel.has_pickup = jno.getInt("has_pickup") > 0 ? true : false;

			rModel.status = jno.getInt("status") > 0 ? true : false;
			
			rModel.menu_version = jno.optInt("menu_version", 0);
			
			// The server sends whether the restaurant is open, and the model stores the opposite
			// flag.
			rModel.is_closed = !jno.getBoolean("is_open"); 
			
			// An unknown or absent currency_id falls back to the default currency with id 1, which
			// is upserted each time.
			CurrencyModel rc = CommonUtilities.getDBHelper().getCurrencyDao().queryForId(jno.optInt("currency_id"));
			if (rc == null) {
				rc = new CurrencyModel();
				
				rc.id = 1;
				rc.currency_id = 1;
				rc.iso_code = "RON";
				rc.status = true;
				rc.symbol = "lei";
				rc.name = "lei";
				rc.last_rate = 1;
				
				CommonUtilities.getDBHelper().getCurrencyDao().createOrUpdate(rc);
			}
			rModel.currency = rc;
			
			
			if (!jno.isNull("delivery_fee")) {
				rModel.delivery_fee = Double.valueOf(jno.optString("delivery_fee", "0.0"));
			}
			
			if (!jno.isNull("free_delivery_ammount")) {				
				rModel.free_delivery_ammount = jno.optDouble("free_delivery_ammount", 0);
			}
			
			if (!jno.isNull("zone_range")) {				
				rModel.zone_range = jno.getInt("zone_range");
			}
			
			if (!jno.isNull("zone_minimal_range")) {				
				rModel.zone_minimal_range = jno.getInt("zone_minimal_range");
			}
			
			if (!jno.isNull("minimum_order_ammount")) {				
				rModel.minimum_order_ammount = jno.getDouble("minimum_order_ammount");
			}
			
			if (jno.has("center_latitude") && !jno.isNull("center_latitude")) {
				rModel.center_latitude = Double.valueOf(jno.getString("center_latitude"));
			}

			if (jno.has("center_longitude") && !jno.isNull("center_longitude")) {
				rModel.center_longitude = Double.valueOf(jno.getString("center_longitude"));
			}
			
			if (jno.has("zone_name") && !jno.isNull("zone_name")) {
				rModel.zone_name = jno.getString("zone_name");
			}
			
			if (jno.has("current_distance") && !jno.isNull("current_distance")) {
				rModel.current_distance = Double.valueOf(jno.getString("current_distance"));
			}
			
			if (jno.has("phone_numbers") && !jno.isNull("phone_numbers")) {
				rModel.phone_numbers = jno.optString("phone_numbers");
			}
			
			// isNull is also true for an absent key, so a missing address becomes an empty string
			// rather than staying unset.
			if (!jno.isNull("address")) {
				rModel.address = jno.optString("address");
			} else {
				rModel.address = "";
			}
			
			if (jno.has("email") && !jno.isNull("email")) {
				rModel.email = jno.optString("email");
			}
			
			if (jno.has("display_email") && !jno.isNull("display_email")) {
				rModel.display_email = jno.optString("display_email");
			}
			
			// Without a description, the category names are joined instead, e.g.
			// ["Pizza","Pasta","Grill"] gives "Pizza, Pasta, Grill"; no categories leave it unset.
			if (jno.has("description") && !jno.isNull("description")) {
				rModel.description = jno.getString("description");
			} else {
				if (jno.has("categories") && !jno.isNull("categories")) {
					JSONArray jcategories_array = jno.getJSONArray("categories");
					if (jcategories_array.length() > 0) {
						ArrayList<String> catA = new ArrayList<String>();
						for (int g=0; g<jcategories_array.length(); g++) {
							catA.add(jcategories_array.getString(g));
						}
						
						if (catA.size() > 0) {
							rModel.description = catA.get(0);
							catA.remove(0);
							
							for (String ca1 : catA) {
								rModel.description += ", " + ca1;
							}
						}
					}
				}
			}
			
			if (jno.has("medium_delivery_time") && !jno.isNull("medium_delivery_time")) {
				rModel.medium_delivery_time = jno.getString("medium_delivery_time");
			}
			
			rModel.delivery_zone_id = jno.optInt("delivery_zone_id", 0);
			
			// Cuisine names are joined with a comma and a space and no trailing separator, e.g.
			// two cuisines give "Pizza, Pasta"; an empty array gives an empty string.
			JSONArray jarray = jno.getJSONArray("cuisines");
			String strCategories = "";
			
			if (jarray != null && jarray.length() > 0) {
				int length = jarray.length();
				for (int k1=0; k1<length; k1++) {
					strCategories += jarray.getJSONObject(k1).optString("name");
					strCategories += ( length > (k1+1) ) ? ", " : "";
				}
			}
			rModel.cuisines = strCategories ;
			
			JSONObject jprogram = jno.optJSONObject("program");
			
			
			if (jprogram != null) {
				
				rModel.time_start = parseTS(jprogram.optString("time_start"));
				rModel.time_end = parseTS(jprogram.optString("time_end"));
					
			}
			// The image object is required. Because it is read last, its absence leaves every
			// other field filled and only fsid unset.
			rModel.fsid = jno.getJSONObject("image").optString("fsid");
			
		} catch (JSONException e) {
			e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		return rModel;
	}

	/**
	 * Stores regId globally before any attempt, then posts it with the fixed platform value 10 up
	 * to MAX_ATTEMPTS times. On success it marks the device as registered on the server and shows
	 * a message. On failure it returns false.
	 */
	public static boolean register(final Context context, final String regId) {
		boolean result = true;
		
		Log.i("WuXing", "registering device (regId = " + regId + ")");
	
		CommonUtilities.DEVICE_REG_ID = regId;

        String serverUrl = "http://www.foodorders.example/api/nativeapis/wuxing/users/registerdevice";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("device_reg_id", regId));
		nameValuePairs.add(new BasicNameValuePair("platform_id", String.valueOf(10)));

		if (CommonUtilities.LOGGED_USER != null) {
			nameValuePairs.add(new BasicNameValuePair("user_id", String
					.valueOf(CommonUtilities.LOGGED_USER.id)));
		}

		// Once GCM returns a registration id, we need to register on our server
		// As the server might be down, we will retry it a couple
		// times.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d("WuXing", "Attempt #" + i + " to register");
			CommonUtilities
					.displayMessage(
							context,
							context.getString(R.string.server_registering,
									i, MAX_ATTEMPTS));
			
			ServerResponse response = ServerUtilities.postEx(serverUrl, nameValuePairs);
			
			// Success means postEx returned a params object with a zero error code.
			if (!response.isError) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				String message = context.getString(R.string.server_registered);
				CommonUtilities.displayMessage(context, message);
				return result;
				
			} else  {
				// Only a server that could not be reached is tried again; a refusal would repeat.
				if (i == MAX_ATTEMPTS || response.errorCode != 0) {
					break;
				}
				
				try {
					Log.d("WuXing", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d("WuXing", "Thread interrupted: abort remaining retries!");
					Thread.currentThread().interrupt();
					return false;
				}
				
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		
		// Reached after the last attempt fails or the server refuses. The text always quotes
		// MAX_ATTEMPTS, even when fewer attempts were made.
		String message = context.getString(R.string.server_register_error,
				MAX_ATTEMPTS);
		CommonUtilities.displayMessage(context, message);
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId) {
		Log.i("WuXing", "unregistering device (regId = " + regId + ")");
		
		// The global id is cleared before the post, so it stays cleared whatever the server
		// answers.
		CommonUtilities.DEVICE_REG_ID = null;

        String serverUrl = "http://www.foodorders.example/api/nativeapis/wuxing/users/unregisterdevice";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("regId", regId));
		
		if (CommonUtilities.LOGGED_USER != null) {
			nameValuePairs.add(new BasicNameValuePair("user_id", String
					.valueOf(CommonUtilities.LOGGED_USER.id)));
		}
		
		ServerResponse response = ServerUtilities.postEx(serverUrl, nameValuePairs);

		
		if (response != null) {
			GCMRegistrar.setRegisteredOnServer(context, false);
			String message = context.getString(R.string.server_unregistered);
			CommonUtilities.displayMessage(context, message);
		} else {
			String message = context.getString(R.string.server_unregister_error,
					ServerUtilities.lastErrorMessage);
			CommonUtilities.displayMessage(context, message);
		}
		

	}
	
	/**
	 * Sets the shared cacheDir to a hidden folder on external storage when it is mounted,
	 * otherwise to the app cache folder, and creates it when missing.
	 */
	public static void createDir(Context ctx) {
		if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
				File sdDir = Environment.getExternalStorageDirectory();
				cacheDir = new File(sdDir, "data/wuxing/.files");
        } else {
            try {
                cacheDir = ctx.getCacheDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (cacheDir != null) {
	        if (!cacheDir.exists())
	        	cacheDir.mkdirs();
        }
   }
	
	/**
	 * Issues a plain GET without authorization and returns the body of a 200 reply. Any other
	 * status or exception returns null and records the message through addError.
	 */
	public static String getRawResponseFromUrl(String url) {
		String response = null;
		
		HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        HttpClient httpclient = new DefaultHttpClient(params);
        HttpGet httpget = new HttpGet(url);
        
        try {
            HttpResponse httpresponse  = httpclient.execute(httpget);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200) {
            	response   = EntityUtils.toString(httpresponse.getEntity());

            } else {
            	String errorMessage = String.format(Locale.US, "Server error %d", httpresponse.getStatusLine().getStatusCode());
            	addError(errorMessage);
            }

        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	String errorMessage = "Exception occured when get data: " + e.getMessage();
        	addError(errorMessage);
			Log.e("WuXing", lastErrorMessage);
        } catch (IOException e) {
        	e.printStackTrace();
        	String errorMessage  = "Exception occured when get data: " + e.getMessage();
        	addError(errorMessage);
			Log.e("WuXing", lastErrorMessage);
        } catch (Exception e) {
        	e.printStackTrace();
        	String errorMessage = "Unexpected exception occured when get data: " + e.getMessage();
        	addError(errorMessage);
			Log.e("WuXing", lastErrorMessage);
		}
        
		return response;
	}
	
	/**
	 * Records a message as the latest one and keeps only the ten newest; for example, the eleventh
	 * message removes the first. The instanceof check is also false for null, so the list is
	 * created on first use.
	 */
	private static void addError(String errorMsg) {
		if (!(lastErrorMessages instanceof ArrayList)) {
			lastErrorMessages = new ArrayList<String>();
		}
		
		lastErrorMessage = errorMsg;
		
		lastErrorMessages.add(lastErrorMessage);
		
		if (lastErrorMessages.size() > 10) {
			lastErrorMessages.remove(0);
		}
	}
	
	/**
	 * Queries the Google geocoding service for a free-text address. The query is biased to a fixed
	 * point with a 15000 radius and limited to country ro, with results in language ro. It returns
	 * the results array, or null when the request or the parse fails.
	 */
	public static JSONArray getAddressesFromGeocode(String address) {
		String locationUrl = "https://maps.googleapis.com/maps/api/geocode/json?";

		try {
			// If encoding fails, the address parameter is left out and the request still goes out.
			locationUrl += "address=" + URLEncoder.encode(address, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
            } catch (Exception e) {
                }

		locationUrl += "&" + "sensor=true&language=ro&location=44.436415,26.102482&radius=15000";

		String url = locationUrl + "&components=country:ro";

		JSONObject jo = getJSONFromUrl(url);
		JSONArray results = null;
		try {
			// A failed request gives jo as null. The resulting exception is caught below, so the
			// method returns null instead of throwing.
			results = jo.getJSONArray("results");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}
	 
	/**
	 * Returns the parsed JSON of a 200 reply and null otherwise. A body that is not JSON is caught
	 * by the generic branch and recorded through addError.
	 */
	private static JSONObject getJSONFromUrl(String url) {
		HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        HttpClient httpclient = new DefaultHttpClient(params);
        HttpGet httpget = new HttpGet(url);
        
        try {
            HttpResponse httpresponse  = httpclient.execute(httpget);
            
            if (httpresponse.getStatusLine().getStatusCode() == 200) {
            	String rawResponse = EntityUtils.toString(httpresponse.getEntity(), "utf-8");
            	
            	return new JSONObject(rawResponse);
            } else {
            	String errorMessage = String.format(Locale.US, "Server error %d", httpresponse.getStatusLine().getStatusCode());
            	addError(errorMessage);
            }

        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	String errorMessage  = "Exception occured when get data: " + e.getMessage();
        	addError(errorMessage);
			Log.e("WuXing", lastErrorMessage);
        } catch (IOException e) {
        	e.printStackTrace();
        	String errorMessage  = "Exception occured when get data: " + e.getMessage();
        	addError(errorMessage);
			Log.e("WuXing", lastErrorMessage);
        } catch (Exception e) {
        	e.printStackTrace();
        	String errorMessage  = "Unexpected exception occured when get data: " + e.getMessage();
        	addError(errorMessage);
			Log.e("WuXing", lastErrorMessage);
		}
        		
		return null;
	}
	
	/**
	 * Returns the local path of a cached copy of the image, downloading it first when needed. The
	 * file name is the url's hashCode plus ".jpg", so the same url always maps to the same file.
	 * It returns null for an empty url or on any error.
	 */
	public static String getBitmap(Context ctx, String image_url) {
		File file = null;
		String dataCache = null;

		try {
            if (image_url == null || image_url.equals("") ) {return dataCache;}

			if (cacheDir == null) {
				makeCacheDir(ctx);
			}

			URL url = new URL(image_url);
			// openConnection does not contact the server; the network is used only when
			// getInputStream runs on a cache miss.
			URLConnection conn = url.openConnection();

            String fnAux = String.valueOf(image_url.hashCode());

			file = new File(cacheDir, fnAux + ".jpg");

			Bitmap bitmap = null;

            try {
                // Decoding the cached file doubles as the existence check: a missing or unreadable
                // file gives null and triggers a fresh download.
                bitmap = BitmapFactory.decodeFile(file.getPath());
            } catch (Exception e) {
            }

			if (bitmap != null) {
                dataCache = file.getAbsolutePath();
            } else {
    			InputStream in = conn.getInputStream();
    			bitmap = BitmapFactory.decodeStream(in);
    			in.close();
    			// The bitmap is written as PNG even though the file name ends in .jpg;
    			// BitmapFactory detects the format from the content, so later cache hits still
    			// decode.
    			writeFile(bitmap, file);
    			
    			dataCache = file.getAbsolutePath();
            }

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dataCache;
	}
	
	/**
	 * Same choice as createDir but with a pictures folder. It only runs while cacheDir is null, so
	 * whichever of the two runs first decides where images go.
	 */
	private static void makeCacheDir(Context ctx) {
		if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
				File sdDir = Environment.getExternalStorageDirectory();
				cacheDir = new File(sdDir, "data/wuxing/.pictures");
        } else {
            try {
                cacheDir = ctx.getCacheDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (cacheDir != null) {
	        if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
	}
	
	private static void writeFile(Bitmap bmp, File f) {
        FileOutputStream out = null;

        try {
                out = new FileOutputStream(f);
                // The quality value 80 has no effect for PNG, which is lossless.
                bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
        } 
        catch (Exception ex) 
        {
        	ex.printStackTrace();
        } 
        finally 
        {
                try { 
                	if (out!=null) out.close();
                } 
                catch (Exception ex) {	}
        }

	}
	
	/**
	 * Fetches the terms text using the fixed values 1 and 6. postEx then appends a second
	 * language_id with the current language, so both language values are sent. It returns null
	 * when the call fails or the text is absent.
	 */
	public static String getTerms() {
		String serverURL = "http://www.foodorders.example/api/nativeapis/wuxing/client/app_lang_data";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("language_id", String
				.valueOf(1)));
		
		nameValuePairs.add(new BasicNameValuePair("app_id", String
				.valueOf(6)));

		ServerResponse response = postEx(serverURL, nameValuePairs);
		if (!response.isError) {
			try {
				JSONObject jparams = response.params;
				if (jparams.has("data")) {
					JSONObject jdata = jparams.getJSONObject("data");
					
					if (jdata.has("termeni")) {
						return jdata.getString("termeni");
					}
				}

            } catch (JSONException e) {
				e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}

		return null;
	}
	

}
