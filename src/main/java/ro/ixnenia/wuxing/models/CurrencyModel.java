/*
 * Holds one currency row with its names, ISO codes and last known rate; other models reference it
 * through a currency_id foreign column.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "currencies")
public class CurrencyModel implements Serializable {
    private static final long serialVersionUID = -7759673419278667681L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    /**
     * A required number kept apart from the generated local id.
     */
    @DatabaseField(canBeNull = false)
    public int currency_id;
    /**
     * The column is created with a default of 1.
     */
    @DatabaseField(defaultValue = "1")
    public boolean status;
    @DatabaseField
    public String name;
    @DatabaseField
    public String symbol;
    @DatabaseField
    public String iso_code;
    @DatabaseField
    public int iso_code_num;
    @DatabaseField
    public double last_rate;
    @DatabaseField
    public Date in_dts;


}
