/*
 * Extends the platform Address with a separate street name and street number that the geocoders
 * fill.
 */
package ro.ixnenia.wuxing.geocoders;

import android.location.Address;

import java.util.Locale;

public class STAddress extends Address {
	protected String mStreetName;
	protected String mStreetNo;

	public STAddress(Locale locale) {
		super(locale);
	}

	public String getStreetName() {
		return mStreetName;
	}

	public String getStreetNo() {
		return mStreetNo;
	}

	public void setStreetName(String streetName) {
		this.mStreetName = streetName;
	}

	public void setStreetNo(String streetNo) {
		this.mStreetNo = streetNo;
	}

	public void appendStreetName(String comp) {
		if (this.mStreetName == null) this.mStreetName="";
		// The separator is added even to an empty name: null plus "Main St" gives ", Main St",
		// while "A" plus "B" gives "A, B".
		this.mStreetName = new StringBuilder(this.mStreetName).append(", ").append(comp).toString();
	}

}
