/*
 * Persists one line of a cart in the cart_items table: the product, the quantity, per-unit and
 * total prices, and discount details. The line is tied to its cart by the cart_id number rather
 * than by a foreign object.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "cart_items")
public class CartItem implements Serializable {
    private static final long serialVersionUID = -8463172437260777220L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true) // allow us to reset the id manually
    public int id;
    @DatabaseField
    public int status;
    @DatabaseField(canBeNull = false)
    public int cart_id;
    @DatabaseField(canBeNull = false)
    public int item_id;
    /**
     * Not auto-refreshed, so a loaded item's currency holds only its id.
     */
    @DatabaseField(canBeNull = false, columnName = "currency_id", foreign = true)
    public CurrencyModel currency; // Child field
    /**
     * May be null; when set, the full product is loaded along with the item.
     */
    @DatabaseField(canBeNull = true, columnName = "product_id", foreignAutoRefresh = true, index = true, foreign = true)
    public ProductModel product; // Parent field
    @DatabaseField
    public String discount_reason;
    @DatabaseField
    public int quantity = 0;
    @DatabaseField
    public String observations;
    @DatabaseField
    public Double product_price_per_unit;
    @DatabaseField
    public Double discount;
    @DatabaseField
    public Double options_price_per_unit;
    @DatabaseField
    public Double product_price_per_unit_original_discount;
    @DatabaseField
    public Double product_price_without_discounts;
    @DatabaseField
    public Double product_price_total;

    /**
     * Kept in memory only: it is not stored and is 0 on every loaded instance.
     */
    public int cart_position = 0;
}
