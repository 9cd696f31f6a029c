/*
 * Stand-in for the AMap location SDK (not served by any registry): only the members this app calls;
 * a location fix, a plain android.location.Location (longitude, latitude and the extras Bundle,
 * where the place description is kept under "desc").
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}
}
