/*
 * Requests location updates from the best enabled low-power, medium-accuracy provider and reports
 * through a GPSLocationListener, geocoding the fix into a locality and admin-area string.
 * GetLocation starts the request and posts a 10-second timeout. The first fix or the timeout,
 * whichever comes first, removes the updates and calls the listener. The coordinate and city
 * fields start at zero and empty, and they are what the listener receives when no fix arrives.
 */
package com.lanvelix.common;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Locale;

public class GPSLocationManager implements LocationListener {
	Context myContext;
	LocationManager locManager;
	final int TIMEOUT = 10000;  // 10 seconds
	GPSLocationListener _listener;
	Handler mHandler;
	
	double latitude = 0;
	double longitude = 0;
	String city = "";
	boolean provider_enabled = false;
	 
	/**
	 * Timeout path: reports whatever values are stored, with success still false unless an earlier
	 * fix set it.
	 */
	Runnable stop = new Runnable()
    {
		public void run() {
			StopUpdates();
			// call listener with current values
			if (_listener != null) {
				_listener.GotLocationData(latitude, longitude, city, provider_enabled);
			}
        }
    };
	
	
	 public GPSLocationManager(Context ctext) {
		 myContext = ctext;
		 // The no-argument Handler binds to the constructing thread's looper, so the timeout runs
		 // on that thread.
		 mHandler = new Handler();
	 }

	 public void SetListener(GPSLocationListener l) {
		 _listener = l;
	 }

	 public void GetLocation() {
		 locManager = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);

		// Creating an empty criteria object
		Criteria criteria = new Criteria();
		// Getting the name of the provider that meets the criteria
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
		String provider = locManager.getBestProvider(criteria, true);

		// With no enabled provider matching the criteria, the listener is called at once with the
		// stored defaults.
		if (provider == null) {
			// no provider available
			if (_listener != null) {
				_listener.GotLocationData(latitude, longitude, city, provider_enabled);
			}
			return;
		}
		
		try {
			// Minimum interval 1000 ms and minimum distance 0, so distance never holds back an
			// update.
			locManager.requestLocationUpdates(provider, 1000, 0, this);  // this listener
		} catch (java.lang.SecurityException ex) {
			// user has not authorized permission
			if (_listener != null) {
				_listener.GotLocationData(latitude, longitude, city, provider_enabled);
			}
			return;
		}
		// timeout handler
		mHandler.postDelayed(stop, TIMEOUT);
	 }

	@Override
	public void onLocationChanged(Location location) {
		// Stops further updates and cancels the pending timeout so the timeout does not report a
		// second time.
		locManager.removeUpdates(this);
		mHandler.removeCallbacks(stop);

		//Lets grab Latitude and Longitude
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		provider_enabled = true;

		// grab current city;          
		Geocoder geocoder = new Geocoder(myContext, Locale.getDefault());
        try {
        	List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
        	if (addresses.size() > 0) {
               Address returnedAddress = addresses.get(0);
               // set variables
        	   if (returnedAddress.getLocality() != null) {
        		   city = returnedAddress.getLocality();
        	   }
        	   if (returnedAddress.getAdminArea() != null) {
        		   // Joins locality and admin area with a comma, using whichever are present.
        		   city = (city.length() > 0 ? city + ", " : "") + returnedAddress.getAdminArea();
        	   }               
        	}
        } catch (Exception e) {  }

		if (_listener != null) {  // calling process is still active
			_listener.GotLocationData(latitude, longitude, city, provider_enabled);
		}
	}
	private void StopUpdates() {
		locManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
 
	@Override
	public void onProviderEnabled(String provider) {
	}
 
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
