package tv.elrarex.bojo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JoboLocation implements LocationListener {
	
	private static final String TAG = JoboLocation.class.getSimpleName();
		
	static final String DATE_TIME_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
	long GPS_LOCATION_TIMEOUT = 0; //no GPS timer(location update period)
	float GPS_LOCATION_DISTANCE = 0.0f;
	static final SimpleDateFormat iso_formatter_ = new SimpleDateFormat(DATE_TIME_ISO_FORMAT, Locale.getDefault());
		
	private JoboSvc svc_ = null;
	private LocationManager locmgr_ = null;
	private Location lastKnownLocation_ = null;

	public JoboLocation(JoboSvc svc) {
		svc_ = svc;
	}

	@SuppressWarnings("ResourceType")
	public void ApplySettings(int interval, int distance) {
		if (locmgr_ == null) {
			locmgr_ = (LocationManager)svc_.getSystemService(Context.LOCATION_SERVICE);
			if (locmgr_ == null)
				return;
		}

		//early out if gps is disabled, there should not be any location data available
		if (!locmgr_.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return;

		//Apply the new settings only if the interval changed, or if the distance changed
		//while the interval is greater than 0.
		//NOTE: Values for interval and distance may also be zero at booting.
		if (interval == GPS_LOCATION_TIMEOUT) {
			if (!(interval > 0 && distance != GPS_LOCATION_DISTANCE)) {
				return;
			}
		}

		locmgr_.removeUpdates(this);
		if (interval > 0) {
			try {
				locmgr_.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, this);
				lastKnownLocation_ = locmgr_.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (SecurityException ex) {
				Logger.e(TAG, ex);
				return;
			}
		}
		GPS_LOCATION_TIMEOUT = interval;
		GPS_LOCATION_DISTANCE = distance;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isBetterLocation(location, lastKnownLocation_))
			lastKnownLocation_ = location;
		
		if (lastKnownLocation_ != null) {
			JSONObject jsonobject = new JSONObject();
			float fSpeed = 0.0f;
			try {
				if (lastKnownLocation_.hasSpeed())
					fSpeed = lastKnownLocation_.getSpeed() * 3600.0f / 1000.0f;
				final Date date = new Date(lastKnownLocation_.getTime());
				final String iso_date = iso_formatter_.format(date);
				jsonobject.put("Type", "Location");
				jsonobject.put("Altitude", lastKnownLocation_.getAltitude());
				jsonobject.put("Latitude", lastKnownLocation_.getLatitude());
				jsonobject.put("Longitude", lastKnownLocation_.getLongitude());
				jsonobject.put("Time", iso_date);
				jsonobject.put("Speed", fSpeed);
				String result = jsonobject.toString();
				svc_.Event(result);
			} catch (JSONException e) {
				Logger.e("JoboLocation.onLocationChanged", e);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
	
	void Destroy() {
		if (locmgr_ != null)
			locmgr_.removeUpdates(this);
	}
	
	//
	//  Determines whether one Location reading is better than the current Location fix
	//
	//  	@param location  The new Location that you want to evaluate
	//  	@param currentBestLocation  The current Location fix, to which you want to compare the new one
	//
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}
		if (location == null) {
			return false;
		}

		// Check whether the new location fix is newer or older
		final long timeDelta = location.getTime() - currentBestLocation.getTime();
		final boolean isSignificantlyNewer = timeDelta > GPS_LOCATION_TIMEOUT;
		final boolean isSignificantlyOlder = timeDelta < -GPS_LOCATION_TIMEOUT;
		final boolean isNewer = timeDelta > 0;

		// If more than the location timeout has passed since the current location, use the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is older by more than the location timeout, it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		final int accuracyDelta = (int)(location.getAccuracy()-currentBestLocation.getAccuracy());

		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
	}

	//
	//  Checks whether two providers are the same
	//
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
