/*
 * Stores a question about a product together with its allowed selection range. It holds the
 * question's options in memory and sums the actual prices of those currently checked.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "product_option_groups")
public class ProductOptionGroup implements Serializable {
    private static final long serialVersionUID = -4298422266092161587L;

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField(defaultValue = "1")
    public boolean required; //1 - YES , 0 - NO
    @DatabaseField
    public int min_selected;
    @DatabaseField
    public int max_selected = 1;
    @DatabaseField
    public int sortorder;
    @DatabaseField
    public String name;
    @DatabaseField
    public String question;
    /**
     * Not auto-refreshed, so a loaded group's product holds only its id.
     */
    @DatabaseField(canBeNull = false, foreignAutoRefresh = false, index = true, columnName = "product_id", foreign = true)
    public ProductModel product;// Parent model
    /**
     * Neither this list nor currently_selected is a column, so both are reset on every loaded
     * instance.
     */
    public ArrayList<ProductOption> options = new ArrayList<ProductOption>();
    public int currently_selected = 0;
    @DatabaseField
    public boolean is_full_price = false;

    /**
     * Returns 0 for a null or empty list; otherwise it sums actual_price over the checked options,
     * so checked 2.5 and 1.0 plus an unchecked 3.0 give 3.5.
     */
    public double getTotalPriceSelected() {
        double rez = 0;
        if (this.options != null && this.options.size() > 0) {
            for (ProductOption opt : this.options) {
                rez = rez + (opt.isChecked ? opt.actual_price : 0.00);
            }
            return rez;
        } else {
            return rez;
        }
    }
}
