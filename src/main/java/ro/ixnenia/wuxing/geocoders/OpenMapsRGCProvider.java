/*
 * Converts a Nominatim reverse-geocoding JSON reply into an STAddress, using display_name as the
 * single address line and the fields of its address object for the rest. A reply without an
 * address object, or one that fails to parse, returns null.
 */
package ro.ixnenia.wuxing.geocoders;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenMapsRGCProvider extends AbstractGeocoder {

    @Override
    public void onPostFetchData() {
        return;
    }

    @Override
    public STAddress processResponse(String rawResponseFromUrl) {
        mAddress = null;
        
        try {
            JSONObject mJSON = new JSONObject(rawResponseFromUrl);
            if (mJSON.has("address")) {
                mAddress = new STAddress(Locale.getDefault());
                mAddress.setAddressLine(0, mJSON.optString("display_name"));
                JSONObject addr = mJSON.getJSONObject("address");
                
                // optString returns an empty string for missing keys, so absent fields are stored
                // as "" rather than null. STLocation treats an empty street name the same as a
                // missing one.
                mAddress.setStreetName(addr.optString("road"));
                mAddress.setStreetNo(addr.optString("house_number"));
                mAddress.setCountryCode(addr.optString("country_code"));
                mAddress.setCountryName(addr.optString("country"));
                mAddress.setPostalCode(addr.optString("postcode"));
                // An empty or missing state falls back to county. Likewise, the sub-locality below
                // uses state_district first and falls back to neighbourhood.
                mAddress.setAdminArea(addr.optString("state").equals("") ? addr.optString("county") : addr.optString("state"));
                mAddress.setSubAdminArea(addr.optString("state_district"));
                mAddress.setSubLocality(addr.optString("state_district").equals("") ? addr.optString("neighbourhood") : addr.optString("state_district"));
                mAddress.setLocality(addr.optString("city"));
               }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAddress;
    }

   public OpenMapsRGCProvider(Context context, int priority, String email_addr) {
       super(context, "http://nominatim.openstreetmap.org/reverse?format=json&zoom=18&addressdetails=1&lat=%.8f&lon=%.8f&email="+email_addr, priority);
    }


}
