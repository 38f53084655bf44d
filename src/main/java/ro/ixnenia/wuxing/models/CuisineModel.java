/*
 * Stores a cuisine row with a status flag, a name and a picture identifier, and builds a thumbnail
 * address for it.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "cuisines")
public class CuisineModel implements Serializable {
    private static final long serialVersionUID = 4975283456557457987L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public boolean status;
    @DatabaseField
    public String name;
    @DatabaseField
    public String filename;
    @DatabaseField
    public String fsid;

    /**
     * Concatenates fsid, width and height into a fixed thumbnail address; a null fsid becomes the
     * text "null" inside it.
     */
    public String getPicUrl(int width, int height) {
        return "http://www.food-thumbs.example/thumbs/picture-" + fsid + "-" + width + "-" + height + "-2-90.jpg";
    }
}
