/*
 * Bridges fused location updates from Google Play services to the JoboSvc event channel. The
 * constructor builds and connects the client only when both coarse and fine location permissions
 * are granted; otherwise googleApiClient_ stays null, and each callback and public method logs an
 * error and returns. Once connected, onConnected requests low-priority updates and seeds
 * location_. Each later fix goes through onLocationChanged, which stores it and sends a JSON
 * "Location" event to svc_.Event. ApplySettings can replace the request only after a location is
 * known, and Destroy removes updates and disconnects.
 */
package tv.elrarex.bojo;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayServices
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener
{
	/**
	 * Produces milliseconds and a numeric zone offset such as +0100.
	 */
	private static final String DATE_TIME_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static final SimpleDateFormat iso_formatter_ = new SimpleDateFormat(DATE_TIME_ISO_FORMAT, Locale.getDefault());
	/**
	 * Set only when both permissions are granted, so it is non-null whenever googleApiClient_ is.
	 */
	private JoboSvc svc_ = null;
	private GoogleApiClient googleApiClient_ = null;
	private Location location_ = null;

	public GooglePlayServices(JoboSvc svc)  {

		int access_coarse_location = ContextCompat.checkSelfPermission( svc, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		int access_fine_location = ContextCompat.checkSelfPermission( svc, android.Manifest.permission.ACCESS_FINE_LOCATION);

		if(access_coarse_location == PackageManager.PERMISSION_GRANTED
		   && access_fine_location == PackageManager.PERMISSION_GRANTED) {

			svc_ = svc;
			googleApiClient_ = new GoogleApiClient.Builder(svc)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
			// Connecting is asynchronous; the outcome arrives later in onConnected,
			// onConnectionFailed or onConnectionSuspended.
			googleApiClient_.connect();
		}
	}


	public void Destroy() {
		if(googleApiClient_ == null)
		{
			Logger.e("GooglePlayServices.googleApiClient_: No permission granted for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION");
			return;
		}

		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient_, this);
		googleApiClient_.disconnect();
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {

		if(googleApiClient_ == null)
		{
			Logger.e("GooglePlayServices.onConnectionFailed: No permission granted for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION");
			return;
		}
		Logger.w("GPS Connection has failed: " + result);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if(googleApiClient_ == null)
		{
			Logger.e("GooglePlayServices.onConnected: No permission granted for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION");
			return;
		}

		LocationRequest locationRequest = new LocationRequest();
		// 10000 * 60 * 3 = 1,800,000 ms, a 30-minute interval, and the fastest rate is given the
		// same value.
		locationRequest.setInterval(10000 * 60 * 3);
		locationRequest.setFastestInterval( 10000 * 60 * 3);
		// With no-power priority this client only receives fixes that other apps' requests
		// produce; it never triggers a fix itself.
		locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient_, locationRequest, this);

		// This can be null when no fix is known yet. ApplySettings refuses to run until this line
		// or onLocationChanged sets location_.
		location_ = LocationServices.FusedLocationApi.getLastLocation(googleApiClient_);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if(googleApiClient_ == null)
		{
			Logger.e("GooglePlayServices.onConnectionSuspended: No permission granted for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION");
			return;
		}
		Logger.i("GPS Connection suspended: " + cause);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(googleApiClient_ == null)
		{
			Logger.e("GooglePlayServices.onLocationChanged: No permission granted for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION");
			return;
		}

		if(location != null) {
			location_ = location;
			JSONObject jsonobject = new JSONObject();

			// Speed is always sent as 0.
			float fSpeed = 0.0f;
			try {
				// getTime is milliseconds since the epoch in UTC; the formatter renders it in the
				// device's default zone.
				Date loc_date = new Date(location.getTime());
				String iso_date = iso_formatter_.format(loc_date);

				jsonobject.put("Type", "Location");
				jsonobject.put("Altitude", location_.getAltitude());
				jsonobject.put("Latitude", location_.getLatitude());
				jsonobject.put("Longitude", location_.getLongitude());
				jsonobject.put("Time", iso_date);
				jsonobject.put("Speed", fSpeed);
				String result = jsonobject.toString();
				svc_.Event(result);
			} catch(JSONException e) {
				Logger.e("GooglePlayServices.onLocationChanged", e);
			}
		}
	}

	/**
	 * interval is in milliseconds and distance in meters; the new request uses the same listener,
	 * so it replaces the 30-minute request made in onConnected.
	 */
	public void ApplySettings(int interval, int distance)  {
		if(googleApiClient_ == null)
		{
			Logger.e("GooglePlayServices.ApplySettings: No permission granted for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION");
			return;
		}

		if(location_ == null) {
			Logger.w("GPS ApplySettings failed - GPS connection may have failed.");
			return;
		}

		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(interval);
		locationRequest.setFastestInterval(interval);
		locationRequest.setSmallestDisplacement(distance);
		locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient_, locationRequest, this);

		Logger.i("GPS ApplySettings interval(" + interval+ "), distance (" + distance + ")");
	}
}
