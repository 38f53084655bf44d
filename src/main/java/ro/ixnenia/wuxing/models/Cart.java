/*
 * Persists an order in the orders table, linked to a restaurant, a user and a currency through
 * foreign id columns. Its item and voucher lists carry no DatabaseField annotation, so they live
 * in memory only. rebuildCart copies pricing and ownership data from another cart, and the helper
 * methods format the currency name and check for a positive quantity.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "orders")
public class Cart implements Serializable {
    private static final long serialVersionUID = -5904348410413073755L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true) // allow us to reset the id manually
    public int id;
    @DatabaseField(canBeNull = false)
    public int cart_id;
    /**
     * Loading a cart also loads its restaurant, following further foreign links up to three levels
     * deep.
     */
    @DatabaseField(canBeNull = false, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true, columnName = "restaurant_id", foreign = true)
    public RestaurantModel restaurant;// Parent field
    @DatabaseField
    public String restaurant_name;
    @DatabaseField
    public int status = -1;
    /**
     * User and currency are not auto-refreshed, so after a query only their id fields are filled.
     */
    @DatabaseField(canBeNull = false, foreignAutoRefresh = false, index = true, columnName = "user_id", foreign = true)
    public UsersModel user;// Parent field
    @DatabaseField(canBeNull = false, foreignAutoRefresh = false, columnName = "currency_id", foreign = true)
    public CurrencyModel currency;// Child field
    @DatabaseField
    public String payment_method;
    @DatabaseField
    public int platform_id = 1;
    @DatabaseField
    public Double delivery_cost_overide;
    @DatabaseField
    public String observations;
    @DatabaseField
    public Double total_price;
    @DatabaseField
    public Double total_price_with_transport;
    @DatabaseField
    public int delivery_zone_id;
    @DatabaseField
    public int user_language_id;
    @DatabaseField
    public Date datecreated;
    @DatabaseField
    public Date datefinished;
    @DatabaseField
    public boolean is_favorite = false;
    @DatabaseField
    public String hash;
    @DatabaseField
    public int delivery_addr_id;
    @DatabaseField
    public int products_nr;

    /**
     * These lists are not columns: they start empty on every instance, including carts loaded from
     * the database.
     */
    public ArrayList<CartItem> items = new ArrayList<CartItem>();
    public ArrayList<VouchersModel> vouchers = new ArrayList<VouchersModel>();
    public ArrayList<VouchersModel> available_vouchers = new ArrayList<VouchersModel>();

    /**
     * Leaves id, cart_id, restaurant, status, hash and the other unlisted fields untouched and
     * forces platform_id back to 1. It shares the source's items list by reference, so changes to
     * either cart's items show in both, and it replaces both voucher lists with new empty ones.
     */
    public void rebuildCart(Cart c) {
        this.user = c.user;
        this.currency = c.currency;
        this.payment_method = c.payment_method;
        this.datecreated = c.datecreated;
        this.total_price = c.total_price;
        this.total_price_with_transport = c.total_price_with_transport;
        this.delivery_cost_overide = c.delivery_cost_overide;
        this.observations = c.observations;
        this.delivery_zone_id = c.delivery_zone_id;
        this.platform_id = 1;
        this.items = c.items;
        this.vouchers = new ArrayList<VouchersModel>();
        this.available_vouchers = new ArrayList<VouchersModel>();
    }

    /**
     * Prefixes a space so the result can follow an amount directly, for example "12.50" + " EUR";
     * returns an empty string when no currency or name is set.
     */
    public String getCurrencyName() {
        return (this.currency != null && this.currency.name != null ? " " + this.currency.name : "");
    }

    /**
     * Returns false for an empty item list and stops at the first item with a positive quantity.
     */
    public boolean hasAtLeastOneItemWithQuantityBiggerThanZero() {
        for (CartItem ci : this.items) {
            if (ci.quantity > 0) {
                return true;
            }
        }
        return false;
    }
}
