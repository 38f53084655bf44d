/*
 * Stores key and value pairs in the system_data table; each row has an fsid from which getPicUrl
 * builds a thumbnail address of the given size.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "system_data")
public class SystemData implements Serializable {

    private static final long serialVersionUID = 5338429497908182009L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public String key;
    @DatabaseField
    public String value;
    @DatabaseField
    public String fsid;

    /**
     * A null fsid appears as the text "null" in the address.
     */
    public String getPicUrl(int width, int height) {
        return "http://www.food-thumbs.example/thumbs/picture-" + fsid + "-" + width + "-" + height + "-2-85.jpg";
    }
}
