package com.daltavex.sns.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;

import java.util.List;

/**
 * Plain stand-in for the AMap one-shot locator: it asks the platform LocationManager for a fix
 * (last known position first, then updates) and hands it on as an AMapLocation whose extras carry
 * the place description under "desc" (here the coordinates as text). Callers subclass it and get
 * onLocateionReady, then onLocationOK, onLocationError or, when no fix comes in time,
 * onStopLocationByHandler.
 */
public abstract class MyMapLocate implements LocationListener {

	private Activity activity;
	private LocationManager locationManager;
	private Handler handler = new Handler();
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			onStopLocationByHandler();
		}
	};

	public MyMapLocate(Activity activity, boolean toast) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public abstract void onLocateionReady();

	public abstract void onLocationOK(AMapLocation location);

	public abstract void onLocationError();

	public abstract void onStopLocationByHandler();

	/**
	 * @param interval minimum time between updates, in milliseconds
	 * @param distance minimum distance between updates, in metres
	 * @param timeout  time after which onStopLocationByHandler is called without a fix
	 */
	public void startLocation(int interval, int distance, int timeout) {
		onLocateionReady();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			onLocationError();
			return;
		}
		try {
			List<String> providers = locationManager.getProviders(true);
			if (providers == null || providers.size() == 0) {
				onLocationError();
				return;
			}
			for (String provider : providers) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
					return;
				}
			}
			for (String provider : providers) {
				locationManager.requestLocationUpdates(provider, interval, distance, this);
			}
			handler.postDelayed(timeoutTask, timeout);
		} catch (SecurityException e) {
			onLocationError();
		}
	}

	public void stopLocation() {
		handler.removeCallbacks(timeoutTask);
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		handler.removeCallbacks(timeoutTask);
		AMapLocation aMapLocation = new AMapLocation(location);
		Bundle extras = new Bundle();
		extras.putString("desc", location.getLatitude() + "," + location.getLongitude());
		aMapLocation.setExtras(extras);
		onLocationOK(aMapLocation);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
