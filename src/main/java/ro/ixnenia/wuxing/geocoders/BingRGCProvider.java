/*
 * Parses a Bing Maps Locations JSON reply into an STAddress. It keeps only the first resource that
 * is an Address entity with Medium or High confidence and an addressLine, and it splits a trailing
 * house number off that line.
 */
package ro.ixnenia.wuxing.geocoders;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BingRGCProvider extends AbstractGeocoder {
	protected final String[] ACCEPTED_CONFIDENCE_VALUES = {"Medium", "High"}; 

	@Override
	public void onPostFetchData() {
		return;
	}

	@Override
	public STAddress processResponse(String rawResponseFromUrl) {
		mAddress = null;
		
		// A null response skips parsing and returns null, and a reply without valid credentials
		// also returns null.
		if (rawResponseFromUrl != null) try {
			JSONObject decoded = new JSONObject(rawResponseFromUrl);
			if (decoded.optString("authenticationResultCode").equalsIgnoreCase("ValidCredentials")) {
				// The address is built as soon as the credentials are valid, so an empty result
				// set still returns an address that holds only the coordinates and no street.
				mAddress = new STAddress(Locale.getDefault());
				mAddress.setLatitude(pLatitude);
				mAddress.setLongitude(pLongitude);
				JSONArray jsa = decoded.getJSONArray("resourceSets");
				if (jsa.length() > 0 ) {
					JSONObject	jsr = jsa.getJSONObject(0);

					if (jsr.optInt("estimatedTotal")>0) {
						JSONArray jsrs = jsr.getJSONArray("resources");
						int index = 0;
						for (int i = 0 ; i < jsrs.length(); i++) {
							JSONObject	jso = jsrs.getJSONObject(i);
							// A missing confidence counts as Low and is rejected. A resource
							// without an address object throws here, and the generic catch then
							// returns whatever has been filled so far.
							if ((jso.optString("entityType","").equalsIgnoreCase("Address") &&
								Arrays.asList(ACCEPTED_CONFIDENCE_VALUES).contains(jso.optString("confidence", "Low")) &&	
									(jso.optJSONObject("address").has("addressLine")))) {
								JSONObject	jsx = jso.getJSONObject("address");
								String	address_line = jsx.getString("addressLine");

								mAddress.setAddressLine(index, address_line);
								// Only lines ending in digits or hyphens are split. For "Main
								// Street 12" the last whitespace token, 12, becomes the number and
								// "Main Street" becomes the street. If the last token is listed in
								// STLocation.SPECIAL_FINISHED_STREET_NAMES, the whole line stays
								// the street name.
								if (address_line.matches(".*?[0-9\\-]+$")) {
									String	addrs [] = address_line.split("\\s");
									if (addrs.length > 0) {
										String	street_no=addrs[addrs.length - 1];
										if (!Arrays.asList(STLocation.SPECIAL_FINISHED_STREET_NAMES).contains(street_no)) {
											mAddress.setStreetNo(street_no);
											mAddress.setStreetName(address_line.substring(0, address_line.lastIndexOf(street_no)).trim());
										} else {
											mAddress.setStreetName(address_line);
										}
									}
								} else mAddress.setStreetName(address_line);
								index++;
								mAddress.setPostalCode(jsx.optString("postalCode"));
								mAddress.setLocality(jsx.optString("locality"));
								mAddress.setAdminArea(jsx.optString("adminDistrict"));
								if (jsx.has("adminDistrict2")) mAddress.setSubAdminArea(jsx.optString("adminDistrict2"));
								mAddress.setCountryName(jsx.optString("countryRegion"));
								break;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mAddress;
	}

	public BingRGCProvider(Context context, int priority, String appKey) {
		super(context, "http://dev.virtualearth.net/REST/v1/Locations/%.8f,%.8f?o=json&includeEntityTypes=Address&key="+appKey, priority);
	}

}
