/*
 * Builds ProductOption and ProductOptionGroup models from JSON objects. It links each option to
 * its currency and group, and each group to its product. Each parser fills a fresh model one field
 * at a time inside a single try block. If a required key is missing, filling stops at that key and
 * the caller gets a partly filled object rather than an exception.
 */
package ro.ixnenia.wuxing.utils;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixnenia.wuxing.models.CurrencyModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;

public class OlivieraJsonUtils {
	public CurrencyModel parseCurrency(JSONObject jsonCurrency) {
		return null;
	}

	public static ProductOption parseProductOption(JSONObject j_o, CurrencyModel currency, ProductOptionGroup product_option_group) {
		ProductOption productOption = new ProductOption();
		try {
			productOption.currency = currency;
			if (j_o.has("price")) {
				JSONObject jo = j_o.getJSONObject("price");
				productOption.actual_price = jo.optDouble("actual_price");
				productOption.discount = jo.optDouble("discount");
				// optString gives an empty string for a missing key. A stored text "null" and an
				// empty value both become "", so discount_reason never holds the word "null".
				productOption.discount_reason = (jo.optString("discount_reason").equalsIgnoreCase("null") || jo.optString("discount_reason").equalsIgnoreCase("")) ? "" : jo.optString("discount_reason");
				productOption.price = jo.optDouble("price");
			}
			productOption.product_option_group = product_option_group;
			// getInt throws when "id" is missing or not numeric. The price fields and group
			// already assigned are kept, and every field from here down keeps its default.
			productOption.id = j_o.getInt("id");
			productOption.option_id = j_o.getInt("option_id");
			productOption.name = j_o.getString("name");
			// optInt returns 0 for an absent key, so a missing status or is_default flag reads as
			// false.
			productOption.status = j_o.optInt("status") > 0;
			productOption.is_default = j_o.optInt("is_default") > 0;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {}
		return productOption;
	}

	public static ProductOptionGroup parseProductOptionGroup(JSONObject j_og, ProductModel product) {
		ProductOptionGroup productOptionGroup = new ProductOptionGroup();
		try {
			productOptionGroup.id = j_og.getInt("id");
			productOptionGroup.product = product;
			productOptionGroup.max_selected = j_og.optInt("max_selected");
			productOptionGroup.min_selected = j_og.optInt("min_selected") ;
			productOptionGroup.name = j_og.optString("name");
			productOptionGroup.question = j_og.optString("question");
			productOptionGroup.required = j_og.optInt("required") > 0;
			// Unlike the optInt and optString reads above, sortorder and is_full_price use getInt.
			// A missing key here throws after the earlier fields are set, and is_full_price then
			// stays false.
			productOptionGroup.sortorder = j_og.getInt("sortorder");
			productOptionGroup.is_full_price = j_og.getInt("is_full_price") > 0;

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {}
		return productOptionGroup;
	}
}
