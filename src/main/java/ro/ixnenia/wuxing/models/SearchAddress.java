/*
 * Holds an address being searched for or picked, built either from a geocoding JSON result or from
 * a stored AddressModel, and converts back to an AddressModel. source records the origin, 1 for
 * JSON and 0 for a stored address. The message, reference and remote_id fields are not carried
 * into AddressModel.
 */
package ro.ixnenia.wuxing.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAddress {
    /**
     * -1 marks an address with no stored row, and it is copied into AddressModel.id as is.
     */
    public int ID = -1;
    //DB fields
    public String street_name;
    public String street_no;
    public String block_no;
    public String block_stair;
    public String details;
    public double longitude = -0.000;
    public double latitude = -0.000;
    public String country = "ROMANIA";
    public String county = "ILFOV";
    public String town = "BUCURESTI";
    public String zip_code;
    public int is_favorite = 0;
    public int is_default = 0;
    //extra fields
    public String message = "";
    public int source = 0;
    //Reference
    public String reference;
    public int remote_id = -1;

    public SearchAddress() {
    }

    /**
     * Reads the street and town from address_components and the coordinates from
     * geometry.location. Any exception, such as one from a missing key, is printed and swallowed,
     * leaving the fields that were set before the failure. A null argument leaves every default in
     * place except source.
     */
    public SearchAddress(JSONObject location) {
        this.source = 1;
        try {
            if (location != null) {
                if (location.has("address_components")) {
                    final JSONArray components = location.getJSONArray("address_components");
                    // With fewer than three components, the formatted address becomes the street
                    // and town is blanked. Otherwise component 0 is the street and component 2 the
                    // town, giving for example "Main, Town".
                    if (components.length() < 3) {
                        this.town = "";
                        this.street_name = location.getString("formatted_address");
                    } else {
                        this.town = components.getJSONObject(2).getString("long_name");
                        this.street_name = components.getJSONObject(0).getString("long_name") + (this.town != null ? ", " + this.town : "");
                    }
                } else {
                    this.street_name = location.getString("formatted_address");
                }
                this.latitude = location.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                this.longitude = location.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * block_floor and block_apartment have no counterpart here and are dropped.
     */
    public SearchAddress(AddressModel adrModel) {
        this.ID = adrModel.id;
        this.street_name = adrModel.street_name;
        this.street_no = adrModel.street_no;
        this.block_no = adrModel.block_no;
        this.block_stair = adrModel.block_stair;
        this.details = adrModel.details;
        this.longitude = adrModel.longitude;
        this.latitude = adrModel.latitude;
        this.country = adrModel.country;
        this.county = adrModel.county;
        this.town = adrModel.town;
        this.zip_code = adrModel.zip_code;
        this.is_favorite = adrModel.is_favorite;
        this.is_default = adrModel.is_default;
        this.source = 0;
    }

    /**
     * Creates a new model, so block_floor and block_apartment come out null, and id is -1 unless
     * ID was set.
     */
    public AddressModel toAddressModel() {
        AddressModel adrModel = new AddressModel();
        adrModel.id = this.ID;
        adrModel.street_name = this.street_name;
        adrModel.street_no = this.street_no;
        adrModel.block_no = this.block_no;
        adrModel.block_stair = this.block_stair;
        adrModel.details = this.details;
        adrModel.longitude = this.longitude;
        adrModel.latitude = this.latitude;
        adrModel.country = this.country;
        adrModel.county = this.county;
        adrModel.town = this.town;
        adrModel.zip_code = this.zip_code;
        adrModel.is_favorite = this.is_favorite;
        adrModel.is_default = this.is_default;
        return adrModel;
    }
}
