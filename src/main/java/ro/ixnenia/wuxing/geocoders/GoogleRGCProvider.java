/*
 * Turns a Google Geocoding JSON reply into an STAddress, using only the address_components of the
 * first result. Each component is classified by comparing its whole types array with fixed arrays.
 * The matching long_name, plus short_name for the country, is copied into the field for that type,
 * and components of any other type are ignored. A reply that cannot be parsed into a results array
 * yields null.
 */
package ro.ixnenia.wuxing.geocoders;

import android.content.Context;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleRGCProvider extends AbstractGeocoder {


    public GoogleRGCProvider(Context context, int priority) {
        super(context, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%.8f,%.8f&sensor=false", priority);
    }


    @Override
    public void onPostFetchData() {
    }

    @Override
    public STAddress processResponse(String rawResponseFromURL) {
        mAddress = null;
        JSONArray mArr = null;
        // A null or malformed response, or one without a results array, lands in a catch and
        // returns null before any address exists.
        try {
            mArr = (new JSONObject(rawResponseFromURL)).getJSONArray("results");
        } catch (JSONException e) {
            return mAddress;
        } catch (Exception e) {
            e.printStackTrace();
            return mAddress;
        }
        // The address is created even when results is empty, so a valid reply with no results
        // still returns an address holding only the coordinates.
        mAddress = new STAddress(Locale.getDefault());
        mAddress.setLatitude(pLatitude);
        mAddress.setLongitude(pLongitude);

        try {
            if (mArr != null && mArr.length() > 0)
                for (int j = 0; j < ((JSONArray) mArr.getJSONObject(0).getJSONArray("address_components")).length(); j++) {
                    // Types are matched by their serialized text. Each literal is parsed and
                    // re-serialized, so its spaces drop out. The match therefore needs exactly
                    // these types in this order: ["locality","political"] matches, but
                    // ["political","locality"] or a list with an extra type does not.
                    if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j).getJSONArray("types")
                            .toString().equals(new JSONArray("[ \"route\", \"street_address\" ]").toString())) {
                        mAddress.setAddressLine(
                                j,
                                mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                                .getString("long_name"));
                        // appendStreetName always puts ", " before the part, so a first route
                        // "Main St" gives the street name ", Main St".
                        mAddress.appendStreetName(mAddress.getAddressLine(j));
                    } else if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                            .getJSONArray("types").toString().equals(new JSONArray(" [ \"neighborhood\", \"political\" ]").toString())) {
                        mAddress.setFeatureName(mArr.getJSONObject(0).getJSONArray("address_components")
                                .getJSONObject(j).getString("long_name"));
                    } else if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j).getJSONArray("types")
                            .toString().equals(new JSONArray(" [ \"sublocality\", \"political\" ]").toString())) {
                        mAddress.setSubLocality(mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                .getString("long_name"));
                    } else if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j).getJSONArray("types")
                            .toString().equals(new JSONArray(" [ \"locality\", \"political\" ]").toString())) {
                        mAddress.setLocality(mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                .getString("long_name"));
                    } else if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j).getJSONArray("types").
                            toString().equals(new JSONArray(" [ \"administrative_area_level_1\", \"political\" ]").toString())) {
                        mAddress.setAdminArea(mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                .getString("long_name"));
                    } else if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j).getJSONArray("types")
                            .toString().equals(new JSONArray(" [ \"country\", \"political\" ]").toString())) {
                        mAddress.setCountryName(mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                .getString("long_name"));
                        mAddress.setCountryCode(mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                .getString("short_name"));
                    } else if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j).getJSONArray("types")
                            .toString().equals(new JSONArray(" [ \"street_number\" ]").toString())) {
                        mAddress.setAddressLine(
                                j,
                                mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                                .getString("long_name"));
                        // The street number is read back from the address line just stored at
                        // index j.
                        mAddress.setStreetNo(mAddress.getAddressLine(j));
                    } else if (mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j).getJSONArray("types")
                            .toString().equals(new JSONArray(" [ \"postal_code\" ]").toString())) {
                        mAddress.setPostalCode(mArr.getJSONObject(0).getJSONArray("address_components").getJSONObject(j)
                                .getString("long_name"));
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAddress;
    }

}
