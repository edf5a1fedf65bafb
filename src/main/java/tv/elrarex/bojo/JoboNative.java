/*
 * Wraps a native script engine for Java callers. The static block loads the shared libraries. The
 * constructor stores the device's ANDROID_ID as a native parameter, creates the instance with Init
 * and keeps its handle in instance_, where 0 means there is no instance. Parse, Exec, Event and
 * Break pass the handle to the matching static native method, and do nothing or return false while
 * it is 0. Cleanup breaks and exits the instance and zeroes the handle, and finalize calls it. The
 * OnNotify natives are static and take no instance handle.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.provider.Settings;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

public class JoboNative{
	
	/**
	 * Native handle returned by Init. It is volatile so that a Cleanup on one thread is seen by
	 * wrapper calls on another. Only the constructor and Cleanup assign it, so once it is zeroed
	 * the object cannot be restarted.
	 */
	private volatile long instance_;
	private static final int PARAM_UNIQUE_ID = 0;	//Unique device id.
	
	//Load the native libraries
	static {
		// Libraries load in the listed order when the class is first initialised. A missing
		// library makes System.loadLibrary throw UnsatisfiedLinkError, which escapes to whatever
		// code first touched the class.
		System.loadLibrary("c++_shared");
		System.loadLibrary("nspr4");
		System.loadLibrary("plc4");
		System.loadLibrary("plds4");
		System.loadLibrary("mozjs-24");
		System.loadLibrary("boringssl.cr");
		System.loadLibrary("protobuf_lite.cr");
		System.loadLibrary("base.cr");
		System.loadLibrary("icuuc.cr");
		System.loadLibrary("icui18n.cr");
		System.loadLibrary("base_i18n.cr");
		System.loadLibrary("webrtc-v56");
		System.loadLibrary("Jobo");
	}

    public JoboNative(Context context, IJoboCallback callback) {
        String unique_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // SetParam is static and runs before Init, so the unique id is set before any native
        // instance exists.
        SetParam(PARAM_UNIQUE_ID, unique_id);

        instance_ = Init(context, callback);
        // When Init returns 0 the object stays usable but inert, because every wrapper below
        // checks the handle first.
        if (0 != instance_)
            SetupProxy();
        else
            Logger.e("JoboNative failed to load/init native *.so libraries !!!");
    }

	@Override
    protected void finalize() {
        Cleanup();
    }
    
    public boolean Parse(String script) {
        return (0 != instance_) ? Parse(instance_, script) : false;
    }
    
    public boolean Exec(String path) {
        return (0 != instance_) ? Exec(instance_, path) : false;
    }

    public boolean Event(String event) {
        return (0 != instance_) ? Event(instance_, event) : false;
    }
    
    public void Break() {
        if (0 != instance_)
            Break(instance_);
    }
    
    public void Cleanup() {
    	if (0 != instance_) {
            // Break comes before Exit. Zeroing the handle afterwards turns any second Cleanup,
            // including the one from finalize, into a no-op.
            Break(instance_);
            Exit(instance_);
    	    instance_ = 0;
    	}
    }
    
    private boolean SetupProxy() {
    	final String LOG_TAG = "JoboNative.SetupProxy";
        try {
            ProxySelector defaultProxySelector = ProxySelector.getDefault();
            URI jobo_tv = new URI("http://www.vendor.example/");
            // Asks the default ProxySelector which proxies apply to a fixed http URI. The method
            // returns true whenever that URI parses, and false only on URISyntaxException.
            List<Proxy> proxyList = defaultProxySelector.select(jobo_tv);

            Iterator<Proxy> iterator = proxyList.iterator();
            while (iterator.hasNext()) {
                Proxy proxy = iterator.next();
                if (Proxy.Type.DIRECT == proxy.type())
                    break;
                SocketAddress sockAddr = proxy.address();    //possibly InetSocketAddress
                if (sockAddr.toString().contentEquals(""))
                    break;
                break;
            }
            return true;
        } catch (URISyntaxException e) {
            Logger.e(LOG_TAG, e);
        }
        return false;
    }

    private static native long Init(Context context, IJoboCallback callback);
    private static native void Break(long instance);
    private static native void Exit(long instance);
    private static native void SetParam(int id, String value);
    private static native boolean Parse(long instance, String script);
    private static native boolean Exec(long instance, String path);
    private static native boolean Event(long instance, String event);

    public static native long OnNotifyCreateVideoCall(Context context, IConversationUI conversationUI);
    public static native void OnNotifyOnCreated(long call);
    public static native void OnNotifyOnAccepted(long call, int accept);
    public static native void OnNotifyOnCommand(long call, String command);
    public static native void OnNotifyRelease(long call);
    public static native void OnNotifyConfigureLocalRenderer(long call, int width, float left, float top, float right, float bottom);
    public static native void OnNotifyConfigureRemoteRenderer(long call, int width, float left, float top, float right, float bottom);
    public static native void OnNotifyMicrophoneMute(long call, boolean mute);
    public static native void OnNotifySetVolume(long call, double volume);
    public static native void OnNotifyStartStopVideo(long call, boolean start);
    public static native void OnNotifyStartStopConversation(long call, boolean start, boolean mute_microphone, boolean mute_speaker, double volume);
    public static native long OnNotifyCreateVideoConversation(Context context, IConversationUI conversationUI, long call);
}
