package tv.elrarex.bojo;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that joins the parts: it unpacks the resources, runs the start script on the
 * engine, receives the engine's events through JoboCallback and hands the app's events back.
 * JOBO_SERVICE is the running instance, or null when there is none.
 */
public class JoboSvc extends Service
{
  public static volatile boolean SERVICE_ONLINE = false;
  public static volatile JoboSvc JOBO_SERVICE = null;
  // Cleared before a deliberate stop; while set, a destroyed service starts itself again.
  public static volatile boolean RESTART_SERVICE = true;

  private final IBinder binder_ = new LocalBinder();
  private JoboCallback callback_;
  private JoboReceiver receiver_;
  private JoboLocation location_;
  private JoboOrientationListener orientation_;
  private JoboScript script_;

  public class LocalBinder extends Binder
  {
    public JoboSvc getService()
    {
      return JoboSvc.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return binder_;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    JOBO_SERVICE = this;
    RESTART_SERVICE = true;
    JoboRsrc rsrc = new JoboRsrc(this);
    rsrc.Setup(false);
    callback_ = new JoboCallback(this);
    receiver_ = new JoboReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(JoboCallback.TRAY_NOTIFY);
    filter.addAction(Intent.ACTION_SHUTDOWN);
    filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
    registerReceiver(receiver_, filter);
    location_ = new JoboLocation(this);
    orientation_ = new JoboOrientationListener(this);
    orientation_.enable();
    script_ = new JoboScript(this, rsrc.GetStartJSPath());
    script_.start();
  }

  @Override
  public void onDestroy()
  {
    script_.Break();
    unregisterReceiver(receiver_);
    location_.Destroy();
    orientation_.disable();
    callback_.OnDestroy();
    JOBO_SERVICE = null;
    super.onDestroy();
    if (RESTART_SERVICE)
      startService(new Intent(this, JoboSvc.class));
  }

  public JoboCallback getCallback()
  {
    return callback_;
  }

  public void setActivityCallback(IJoboCallback cb)
  {
    callback_.setActivityCallback(cb);
  }

  public void Event(String json)
  {
    script_.Event(json);
  }

  public void setLocationsSettings(int interval, int distance)
  {
    location_.ApplySettings(interval, distance);
  }

  public void setSpeakerOn()
  {
    ((AudioManager) getSystemService(AUDIO_SERVICE)).setSpeakerphoneOn(true);
  }
}
