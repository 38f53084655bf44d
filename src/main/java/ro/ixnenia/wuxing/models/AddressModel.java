/*
 * Persists a delivery address as a row in the addresses table and renders it for display.
 * getLocation turns the stored coordinates into an Android Location only when both are positive.
 * getFullText builds a styled multi-line label with the street name in bold and the remaining
 * parts smaller and in normal weight. SearchAddress converts to and from this class field by
 * field.
 */
package ro.ixnenia.wuxing.models;

import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "addresses")
public class AddressModel implements Serializable {
    private static final long serialVersionUID = 3396043221571543391L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public int is_default = 0;
    @DatabaseField
    public String street_name;
    @DatabaseField
    public String street_no;
    @DatabaseField
    public String block_no;
    @DatabaseField
    public String block_stair;
    @DatabaseField
    public String block_floor;
    @DatabaseField
    public String block_apartment;
    @DatabaseField
    public String details;
    @DatabaseField
    public double longitude = -0.000;
    @DatabaseField
    public double latitude = -0.000;
    @DatabaseField
    public String country = "ROMANIA";
    @DatabaseField
    public String county = "ILFOV";
    @DatabaseField
    public String town = "BUCURESTI";
    @DatabaseField
    public String zip_code;
    @DatabaseField
    public int is_favorite;


    /**
     * Returns null unless latitude and longitude are both strictly positive, so zero coordinates
     * and any point with a negative latitude or longitude yield no location; callers must handle
     * the null.
     */
    public Location getLocation() {
        Location loc = null;
        if (this.latitude > 0 && this.longitude > 0) {
            loc = new Location("Address Location");
            loc.setLatitude(this.latitude);
            loc.setLongitude(this.longitude);
        }
        return loc;
    }

    /**
     * Only a usable street name produces text. A part counts as missing when it is null, blank
     * after trimming, or the literal string "null" in any case; without a street name the result
     * is the fixed placeholder text instead.
     */
    public SpannableStringBuilder getFullText() {
        SpannableStringBuilder mText = new SpannableStringBuilder();
        boolean firstNewLineAttached = false;
        boolean secondNewLineAttached = false;
        if (this.street_name != null && !this.street_name.equalsIgnoreCase("null") && !this.street_name.trim().equalsIgnoreCase("")) {
            mText.append(this.street_name);
            mText.setSpan(new StyleSpan(Typeface.BOLD), 0, mText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Everything appended after this offset belongs to the secondary part and gets the
            // smaller normal style applied at the end.
            int span_no_bold_start = mText.length();
            if (this.town != null && !this.town.equalsIgnoreCase("null") && !this.town.trim().equalsIgnoreCase("")) {
                // Only the first present part inserts the line break, and later parts join with a
                // leading comma. For example, street "Main", town "X", number "5" and apartment
                // "12" give "Main\nOras X, Nr. 5, Ap. 12".
                if (!firstNewLineAttached) {
                    mText.append("\n");
                    firstNewLineAttached = true;
                }
                mText.append("Oras " + this.town);
            }
            if (this.street_no != null && !this.street_no.equalsIgnoreCase("null") && !this.street_no.trim().equalsIgnoreCase("")) {
                if (!firstNewLineAttached) {
                    mText.append("\n");
                    firstNewLineAttached = true;
                }
                mText.append(", Nr. " + this.street_no);
            }
            if (this.block_no != null && !this.block_no.equalsIgnoreCase("null") && !this.block_no.trim().equalsIgnoreCase("")) {
                if (!firstNewLineAttached) {
                    mText.append("\n");
                    firstNewLineAttached = true;
                }
                mText.append(", Bl. " + this.block_no);
            }
            if (this.block_stair != null && !this.block_stair.equalsIgnoreCase("null") && !this.block_stair.trim().equalsIgnoreCase("")) {
                if (!firstNewLineAttached) {
                    mText.append("\n");
                    firstNewLineAttached = true;
                }
                mText.append(", Sc. " + this.block_stair);
            }
            if (this.block_floor != null && !this.block_floor.equalsIgnoreCase("null") && !this.block_floor.trim().equalsIgnoreCase("")) {
                if (!firstNewLineAttached) {
                    mText.append("\n");
                    firstNewLineAttached = true;
                }
                mText.append(", Et. " + this.block_floor);
            }
            if (this.block_apartment != null && !this.block_apartment.equalsIgnoreCase("null") && !this.block_apartment.trim().equalsIgnoreCase("")) {
                if (!firstNewLineAttached) {
                    mText.append("\n");
                    firstNewLineAttached = true;
                }
                mText.append(", Ap. " + this.block_apartment);
            }
            if (this.details != null && !this.details.equalsIgnoreCase("null") && !this.details.trim().equalsIgnoreCase("")) {
                // secondNewLineAttached is never set to true, so details always start on a new
                // line inside parentheses.
                mText.append((!secondNewLineAttached ? "\n" : "") + "(" + details + ")");
            }
            // The exclusive-inclusive flags make text later inserted at the end inherit the normal
            // weight and the 0.7 relative size.
            mText.setSpan(new StyleSpan(Typeface.NORMAL), span_no_bold_start, mText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            mText.setSpan(new RelativeSizeSpan(0.7f), span_no_bold_start, mText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else
            mText = new SpannableStringBuilder("Nespecificat");
        return mText;
    }
}
