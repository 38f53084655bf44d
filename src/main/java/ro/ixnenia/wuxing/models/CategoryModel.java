/*
 * Stores a menu category row with its name, ordering weight, description, minimum price and file
 * identifiers.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "categories")
public class CategoryModel implements Serializable {
    /**
     * Ignores both sizes and always returns an empty string, unlike the picture helpers on the
     * other models, which build a thumbnail address from fsid.
     */
    public String getPicUrl(int w, int h) {
        return "";
    }

    private static final long serialVersionUID = 1384280015523032716L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public int weight;
    @DatabaseField
    public String name;
    @DatabaseField
    public String localpath;
    @DatabaseField
    public String filename;
    @DatabaseField
    public String filehash;
    @DatabaseField
    public String fsid;
    @DatabaseField
    public String description;
    @DatabaseField
    public double min_price;
}
