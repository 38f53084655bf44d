/*
 * Stores a restaurant row with its delivery, pickup and opening data, location, contact fields,
 * money thresholds and menu-fetch bookkeeping. Its currency is loaded together with it. Cart links
 * to it through the restaurant_id foreign column, which holds this class's generated id, and
 * getPicUrlEx builds a picture address from fsid.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "restaurants")
public class RestaurantModel implements Serializable {

    private static final long serialVersionUID = 6684118980492304808L;
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    public int id;
    /**
     * Required and distinct from the generated id, which is the key other tables point to.
     */
    @DatabaseField(canBeNull = false)
    public int restaurant_id;
    @DatabaseField
    public String name;
    @DatabaseField
    public int franchise_id;
    @DatabaseField
    public boolean status;
    @DatabaseField
    public boolean has_delivery;
    @DatabaseField
    public boolean has_pickup;
    @DatabaseField
    public boolean is_closed;
    @DatabaseField
    public String address;
    @DatabaseField
    public double center_latitude;
    @DatabaseField
    public double center_longitude;
    @DatabaseField
    public String cuisines;
    @DatabaseField
    public String phone_numbers;
    @DatabaseField
    public String email;
    @DatabaseField
    public String display_email;
    @DatabaseField
    public String description;
    @DatabaseField(canBeNull = false, foreignAutoRefresh = true, columnName = "currency_id", foreign = true)
    public CurrencyModel currency; // Child field
    @DatabaseField
    public Date time_start;
    @DatabaseField
    public Date time_end;
    @DatabaseField
    public double minimum_order_ammount;
    @DatabaseField
    public double free_delivery_ammount;
    @DatabaseField
    public double delivery_fee;
    @DatabaseField
    public String medium_delivery_time;
    @DatabaseField
    public double current_distance;
    @DatabaseField
    public String fsid;
    @DatabaseField
    public String zone_name;
    @DatabaseField
    public int zone_range;
    @DatabaseField
    public int zone_minimal_range;
    @DatabaseField
    public long last_fetch_time;
    /**
     * The column is created with a default of 1.
     */
    @DatabaseField(defaultValue = "1")
    public boolean must_fetch_menu;
    /**
     * This field and delivery_zone_id both start at 0, in the field initializer and in the column
     * default.
     */
    @DatabaseField(defaultValue = "0")
    public int menu_version = 0;
    @DatabaseField(defaultValue = "0")
    public int delivery_zone_id = 0;

    /**
     * Uses the same height rule as ProductModel.getPicUrlEx: width 400 with ratio 2.0 gives height
     * 200, and the address is built from fsid.
     */
    public String getPicUrlEx(int width, double ratio) {
        long height = Math.round((double) width / ratio);
        return "http://www.food-thumbs.example/thumbs/picture-" + fsid + "-" + width + "-" + height + "-1-85.jpg";
    }

}
