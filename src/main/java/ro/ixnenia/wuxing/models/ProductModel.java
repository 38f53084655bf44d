/*
 * Stores a menu product row with its price, discount, validity dates and picture data, linked to a
 * category and a currency that load along with it. Option groups sit in an in-memory list that is
 * not a column. Three helpers build thumbnail addresses from picture_fsid.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "products")
public class ProductModel implements Serializable {
    private static final long serialVersionUID = -9052276057075972137L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField(defaultValue = "0")
    public int menu_version;
    @DatabaseField
    public int rest_id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String description;
    @DatabaseField
    public boolean de_la = false;
    /**
     * Nullable, so a product can exist without a category.
     */
    @DatabaseField(canBeNull = true, index = true, foreignAutoRefresh = true, columnName = "category_id", foreign = true)
    public CategoryModel category; // Child field
    @DatabaseField
    public double discount;
    @DatabaseField
    public String discount_reason;
    @DatabaseField
    public double price;
    @DatabaseField(canBeNull = false, foreignAutoRefresh = true, columnName = "currency_id", foreign = true)
    public CurrencyModel currency;// Child field
    @DatabaseField
    public String picture_filename;
    @DatabaseField
    public String picture_fsid;
    @DatabaseField
    public String picture_title;
    @DatabaseField
    public Date valability_start;
    @DatabaseField
    public Date valability_ends;
    @DatabaseField
    public boolean status;
    @DatabaseField
    public boolean accepts_instructions = true;

    /**
     * Not a column; it starts empty on every instance, including those loaded from the database.
     */
    public ArrayList<ProductOptionGroup> options = new ArrayList<ProductOptionGroup>();
    @DatabaseField
    public long fetch_time;


    /**
     * Builds the address from picture_fsid and the exact width and height given.
     */
    public String getPicUrl(int width, int height) {
        return "http://www.food-thumbs.example/thumbs/picture-" + picture_fsid + "-" + width + "-" + height + "-2-85.jpg";
    }

    /**
     * Derives the height from width and ratio: width 300 with ratio 1.5 gives round(200.0) = 200.
     * A ratio of 0 makes the quotient infinite, and Math.round then yields Long.MAX_VALUE.
     */
    public String getPicUrlEx(int width, double ratio) {
        long height = Math.round((double) width / ratio);
        return "http://www.food-thumbs.example/thumbs/picture-" + picture_fsid + "-" + width + "-" + height + "-1-85.jpg";
    }

    /**
     * Uses the width for both sides.
     */
    public String getSquarePicUrl(int width) {
        return "http://www.food-thumbs.example/thumbs/picture-" + picture_fsid + "-" + width + "-" + width + "-2-85.jpg";
    }
}
