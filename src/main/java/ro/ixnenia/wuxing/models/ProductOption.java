/*
 * Stores one selectable option of a product option group, with its list price, discount and
 * actual_price. isChecked tracks the user's selection in memory so ProductOptionGroup can total
 * the checked options.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "product_options")
public class ProductOption implements Serializable {
    private static final long serialVersionUID = -2299058816034687980L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField(defaultValue = "0")
    public boolean is_default = false;//0 NO; 1 YES
    @DatabaseField
    public String name;
    @DatabaseField
    public double price;
    @DatabaseField
    public double discount;
    @DatabaseField
    public String discount_reason;
    /**
     * getTotalPriceSelected adds this value, not price, for each checked option.
     */
    @DatabaseField
    public double actual_price;
    @DatabaseField(defaultValue = "1")
    public boolean status;
    @DatabaseField(canBeNull = false, foreignAutoRefresh = true, index = true, columnName = "product_option_group_id", foreign = true)
    public ProductOptionGroup product_option_group; // Parent field
    @DatabaseField(canBeNull = false, foreignAutoRefresh = true, columnName = "currency_id", foreign = true)
    public CurrencyModel currency;// Child field
    /**
     * Not a column, so a selection is lost when the option is reloaded; it is false by default.
     */
    public boolean isChecked = false;
    @DatabaseField(canBeNull = false, index = true)
    public int option_id;

}
