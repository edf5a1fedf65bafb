/*
 * Turns system broadcasts into JSON events for svc_.Event, with onReceive dispatching on the
 * intent action to a connectivity, tray-notification or shutdown handler. When the network is
 * connected, the connectivity handler starts one JoboCpuLocker. Its finish runnable posts a
 * Network event with the connection type, the first non-loopback IPv4 address and the roaming
 * flag. Tray notifications are forwarded with their Type replaced, and shutdown sends a Power Off
 * event.
 */
package tv.elrarex.bojo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class JoboReceiver extends BroadcastReceiver  {
	
	private JoboSvc svc_ = null;
	private volatile JoboCpuLocker cpuLocker_ = null;

	public JoboReceiver(JoboSvc svc) {
		svc_ = svc;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address found, scanning interfaces in enumeration order.
	 * The inner break leaves the address loop and the check below leaves the interface loop.
	 * Returns null when no such address exists or when listing the interfaces throws
	 * SocketException.
	 */
	public static String getLocalIpAddress() {
		String ipaddr = null;
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
	                	ipaddr = inetAddress.getHostAddress();
	                	break;
	                }
	            }
                if (ipaddr != null)
                    break;
	        }
	    } catch (SocketException ex) {
	    	Logger.e("JoboReceiver.getLocalIpAddress :", ex);
	    }
	    return ipaddr;
	}
	
	private void OnConnection(Context context, Intent intent) {
		final ConnectivityManager cm = (ConnectivityManager)svc_.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnectedOrConnecting() && activeNetwork.isConnected()) {
				// A finished locker is dropped so that a new one can start. While one is still
				// running, this broadcast's runnable is discarded and no second locker is created.
				if (cpuLocker_ != null && cpuLocker_.isFinished())
					cpuLocker_ = null;
				Runnable onFinish = new Runnable(){
					public void run() {
						JSONObject jsonobject = new JSONObject();
						try {
							// Re-reads the active network when the runnable runs, instead of using
							// activeNetwork from the broadcast. Nothing is sent if that network is
							// gone or no IPv4 address exists.
							NetworkInfo an = cm.getActiveNetworkInfo();
							if (an != null && an.isConnected()) {
								final String ip4Address = getLocalIpAddress();
								if (ip4Address != null && an.isConnected()) {
									jsonobject.put("Type", "Network");
									jsonobject.put("Connection", an.getTypeName());
									jsonobject.put("IP4", ip4Address);
									jsonobject.put("Roaming", an.isRoaming());
									String result = jsonobject.toString();
									svc_.Event(result);
								}
							}
						} catch (JSONException e) {
							Logger.e("JoboReceiver.OnConnection :", e);
						}
					}
				};
				if (cpuLocker_ == null) {
					cpuLocker_ = new JoboCpuLocker(svc_, onFinish, 5000, 1000);
					cpuLocker_.start();
				}
			}
		}
	}
	
	private void OnSendEvent(Context context, Intent intent) {
        final String strjson = intent.getStringExtra("json");
		if (strjson != null) {
			try {
				JSONObject json = new JSONObject(strjson);
				NotifyParams notifyParams = new NotifyParams(json);
				// Only notifications whose parsed NotifyParams carry a Button1EventType are
				// forwarded, as the original JSON with its Type overwritten. Malformed JSON is
				// logged and dropped.
				if (notifyParams.Button1EventType != null) {
					json.put("Type", notifyParams.Button1EventType);
					svc_.Event(json.toString());
				}
			} catch (JSONException e) {
				Logger.e("JoboReceiver.OnSendEvent :", e);
			}
		}
	}
	
	private void OnShutDown(Context context, Intent intent) {
		try {
			JSONObject json = new JSONObject();
			json.put("Type", "Power");
			json.put("State", "Off");
			svc_.Event(json.toString());
			//give some time for the event action !
			SystemClock.sleep(1500);
		} catch (JSONException e) {
			Logger.e("JoboReceiver.OnShutDown :", e);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction(); 
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            OnConnection(context, intent);
        else if(action.equals(JoboCallback.TRAY_NOTIFY))
            OnSendEvent(context, intent);
        else if(action.equals(Intent.ACTION_SHUTDOWN) || action.equals("android.intent.action.QUICKBOOT_POWEROFF"))
            OnShutDown(context, intent);
	}
}
