/*
 * Receives native events through Event, posts each one to the handler's thread, handles it there,
 * then forwards it to an optional activity callback. COMMAND events carry JSON whose Type, read
 * through NotifyParams, selects one handler. These handlers update shared static server and
 * account fields and show or cancel a single tray notification. They also start or update the
 * notify, video conversation and setup activities, open URLs, and adjust CPU wake, location,
 * flashlight and speaker settings. UI work is posted to the handler so activities are started from
 * its thread. OnDestroy drops pending posts and notifications and detaches the service.
 */
package tv.elrarex.bojo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;
import org.webrtc.videoengine.VideoCaptureAndroid;

class JoboCallback implements IJoboCallback
{

  /**
   * Every tray notification uses this one id, so each new notification replaces the previous one
   * and a cancel removes whichever is showing.
   */
  private static final int TRAY_NOTIFY_ID = 520618046;
  /**
   * Broadcast action fired when a notification from the four-argument TrayNotify is tapped; the
   * command JSON travels in the json extra.
   */
  public static final String TRAY_NOTIFY = "tv.elrarex.bojo.callback.tray_notify";
  
  // Jobo.TV data
  public static volatile String Name_ = "Jobo.TV";
  /**
   * These static fields are overwritten by a Server command and read when local URLs are built,
   * e.g. Port_ and Session_ in OnEventCommandOpenUrl and OnEventOpenSetupUI; the defaults apply
   * until the first Server command.
   */
  public static volatile String Description_ = "";
  public static volatile String ID_ = "";
  public static volatile String Session_ = "";
  public static volatile String Port_ = "8080";
  public static volatile String SSLPort_ = "8443";
  public static volatile String Public_ = null;
  public static volatile String Shared_ = null;
  public static volatile String Data_ = null;
  public static volatile String Temp_ = null;
  public static volatile boolean Freeware_ = true;

  /**
   * Replaced by the Admin values of a Jobo_TV.OnUpdate command.
   */
  public static volatile String jobo_tv_elrarex_tv_api_ = "https://api.service.example";
  public static volatile String jobo_tv_elrarex_tv_www_ = "https://www.service.example";
  
  /**
   * Account fields set by Jobo_TV.OnUpdate and all cleared to null by Jobo_TV.OnDisconnect.
   */
  public static volatile String jobo_tv_auth_jid_ = null;
  public static volatile String jobo_tv_auth_email_ = null;
  public static volatile String jobo_tv_auth_img_ = null;
  public static volatile String jobo_tv_auth_access_token_ = null;
  public static volatile String jobo_tv_auth_accountName_ = null;
  
  // service object
  private volatile JoboSvc svc_ = null;

  // activity handler
  private volatile Handler handler_ = new Handler();
    
  // status bar notifications
  private volatile NotificationManager manager_ = null;

  // is pending for cancel status bar notification
  private boolean pending_cancel_notification=false;
  
  // activity callback
  private volatile IJoboCallback activity_callback_ = null;

  /**
   * Non-null while an Idle wake request holds the CPU; replaced only after the previous locker
   * reports finished.
   */
  private volatile JoboCpuLocker cpuLocker_ = null;
  
  /**
   * The Handler field is built on the constructing thread, so every posted runnable, including all
   * event handling, runs on that thread's Looper.
   */
  public JoboCallback(JoboSvc svc)
  {
    svc_ = svc;
    manager_ = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
  }
    

  /**
   * JSONObject.get throws on a missing key. A missing top-level, Session or ip4 entry therefore
   * aborts before any static field changes, while a missing folder key or Freeware aborts after
   * earlier fields were already updated.
   */
  private void OnEventCommandServer(JSONObject json) throws Exception
  {
    String Name = (String) json.get("Name");
    String Description = (String) json.get("Description");
    String ID = (String) json.get("ID");

    JSONObject sessionobj = (JSONObject) json.get("Session");
    String Session = (String) sessionobj.get("ID");

    JSONObject ip4 = (JSONObject) json.get("ip4");
    // Ports are read as Object and stored via toString, so either the number 8080 or the string
    // "8080" gives Port_ "8080".
    Object Port = ip4.get("Port");
    Object SSLPort = ip4.get("SSLPort");

    JSONObject foldersobj = (JSONObject) json.get("Folders");

    Name_ = Name;
    Description_ = Description;
    ID_ = ID;
    Session_ = Session;
    Port_ = Port.toString();
    SSLPort_ = SSLPort.toString();
    Public_ = (String) foldersobj.get("Public");
    Shared_ = (String) foldersobj.get("Shared");
    Data_ = (String) foldersobj.get("Data");
    Temp_ = (String) foldersobj.get("Temp");
    Freeware_ = json.getBoolean("Freeware");
    
  }

  /**
   * Only non-admin connections raise a tray notification; the optional Ring sound path is passed
   * through to TrayNotify.
   */
  private void OnEventCommandConnectionManagerOnConnect(JSONObject json)
      throws Exception
  {
    JSONObject dataObj = (JSONObject) json.get("Data");
    String name = Utils.getString(dataObj, "Name");
    boolean admin = Utils.getBool(dataObj, "Admin");
    if (!admin)
    {
      String ring = Utils.getString(json, "Ring");
      TrayNotify(name + " connected!", ring);
    }
  }

  private void OnEventCommandConnectionManagerOnDisconnect(JSONObject json)
      throws Exception
  {
    JSONObject dataObj = (JSONObject) json.get("Data");
    String name = Utils.getString(dataObj, "Name");
    boolean admin = Utils.getBool(dataObj, "Admin");
    if (!admin)
    {
      String ring = Utils.getString(json, "Ring");
      TrayNotify(name + " disconnected...", ring);
      // Marks the disconnect notification for removal after 30 seconds. Any TrayNotify call in
      // between clears the flag, so a newer notification under the same id is not cancelled by
      // this timer.
      pending_cancel_notification=true;
      handler_.postDelayed(new Runnable()
      {
          public void run()
          {
            if( pending_cancel_notification==true )
            {
              pending_cancel_notification = false;
              if( manager_ != null )  
                manager_.cancel(TRAY_NOTIFY_ID);
            }
          }
      }, 30000);
    }
  }

  /**
   * Admin and Auth must be present or get throws; the individual values come from Utils.getString.
   */
  private void OnEventCommand_Jobo_TV_OnUpdate(JSONObject json) throws Exception
  {
    JSONObject adminObj = (JSONObject) json.get("Admin");
    jobo_tv_elrarex_tv_api_ = Utils.getString(adminObj,"Jobo_tv_api");
    jobo_tv_elrarex_tv_www_ = Utils.getString(adminObj,"Jobo_tv_www");

    JSONObject authObj = (JSONObject) json.get("Auth");
    jobo_tv_auth_jid_ = Utils.getString(authObj,"jid");
    jobo_tv_auth_email_ = Utils.getString(authObj,"email");
    jobo_tv_auth_img_ = Utils.getString(authObj,"img");
    jobo_tv_auth_access_token_ = Utils.getString(authObj,"accessToken");
    jobo_tv_auth_accountName_ = Utils.getString(authObj,"accountName");
    
  }

  /**
   * A Sleep value of wake starts a 30-second partial wake lock with one-second ticks, unless one
   * is still running; a finished locker is dropped first so the next wake request can start a
   * fresh one.
   */
  private void OnEventCommandIdle(JSONObject json) throws Exception
  {
    if( cpuLocker_!=null && cpuLocker_.isFinished() )
      cpuLocker_ = null;
    
    if( Utils.getString(json,"Sleep").equalsIgnoreCase("wake") && cpuLocker_ == null )
    {
      cpuLocker_ = new JoboCpuLocker(svc_,null,30000,1000);
      cpuLocker_.start();
    }
    
  }
  
  /**
   * Tapping opens JoboActivity.
   */
  private void TrayNotify(String msg, String ring)
  {
    try
    {
      
      // Cancels any pending 30-second removal from a disconnect so this notification stays.
      pending_cancel_notification = false;
      
      Intent intent = new Intent(svc_, JoboActivity.class);
     
      PendingIntent activity = PendingIntent.getActivity(svc_, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);

      CharSequence label = svc_.getText(R.string.remote_service_label);

      NotificationCompat.Builder notbld = new NotificationCompat.Builder(svc_)
          .setContentInfo("Info").setContentText(msg)
          .setContentTitle(label)
          .setSmallIcon(R.drawable.icon).setContentIntent(activity).setAutoCancel(true);

      
      // With a ring path, the lights and vibration defaults are used without the system sound, and
      // the ring plays on the notification stream instead; without one, all defaults apply, sound
      // included.
      if (ring != null)
      {
        notbld.setDefaults(Notification.DEFAULT_LIGHTS
            | Notification.DEFAULT_VIBRATE);
        
        new CountDownTimer(5000, 1000)
        {
          // Constructing the player starts preparing and then playing the ring, and onFinish stops
          // and releases it after 5000 ms; if the sound ends sooner, the player has already
          // released itself and that Stop does nothing more.
          private JoboAudioPlayer player_ = new JoboAudioPlayer(ring,false,AudioManager.STREAM_NOTIFICATION);
    
          public void onTick(long millisUntilFinished)
          {

          }

          public void onFinish()
          {
            player_.Stop();
          }
          
        }.start();
      }
      else
        notbld.setDefaults(Notification.DEFAULT_ALL);

      Notification notification = notbld.build();
      
      manager_.notify(TRAY_NOTIFY_ID, notification);

    }
    catch (Exception e)
    {
      Logger.e("JoboCallback.TrayNotify :", e);
    }
  }

  /**
   * Chat-style variant: tapping sends the TRAY_NOTIFY broadcast carrying the command JSON instead
   * of opening an activity.
   */
  private void TrayNotify(String title, String subtitle, String ring,JSONObject json)
  {
    try
    {
      
      pending_cancel_notification = false;

      String jsonStr = json.toString();

      Intent notifyAction = new Intent();
      notifyAction.setAction(TRAY_NOTIFY);
      notifyAction.putExtra("json",jsonStr);
      
      // The fixed request code with FLAG_UPDATE_CURRENT means each new notification updates the
      // extras of the same PendingIntent rather than creating another.
      PendingIntent broadcast = PendingIntent.getBroadcast(svc_, 12345, notifyAction, PendingIntent.FLAG_UPDATE_CURRENT);
 

      NotificationCompat.Builder notbld = new NotificationCompat.Builder(svc_)
          .setAutoCancel(true)
          .setContentInfo("Chat")
          .setContentText(subtitle)
          .setContentTitle(title)
          .setSmallIcon(R.drawable.icon)
          .setContentIntent(broadcast)
          .setAutoCancel(true);
          
      if (ring != null)
      {
        notbld.setDefaults(Notification.DEFAULT_LIGHTS
            | Notification.DEFAULT_VIBRATE);
        
        new CountDownTimer(5000, 1000)
        {
          private JoboAudioPlayer player_ = new JoboAudioPlayer(ring,false,AudioManager.STREAM_NOTIFICATION);
    
          public void onTick(long millisUntilFinished)
          {

          }

          public void onFinish()
          {
            player_.Stop();
          }
          
        }.start();
      }
      else
        notbld.setDefaults(Notification.DEFAULT_ALL);
      
      Notification notification = notbld.build();

      manager_.notify(TRAY_NOTIFY_ID, notification);

    }
    catch (RuntimeException e)
    {
      Logger.e("JoboCallback.TrayNotify :", e);
    }
  }

  private void OnEventCommandOpenUrl(JSONObject json) throws Exception
  {

    // Url is required, since getString throws when it is absent, while LocalHost and InApp default
    // to false.
    String url = json.getString("Url");
    boolean localHost = json.optBoolean("LocalHost",false);
    boolean inApp = json.optBoolean("InApp",false);
    
    String completeUrl = "";
    if (localHost)
    {
      completeUrl += "http://127.0.0.1:";
      completeUrl += Port_;
      completeUrl += url;
      completeUrl += (url.indexOf("?") < 0 ? "?" : "&");
      completeUrl += "session=" + Session_;
    }
    else
      completeUrl += url;
    
    if( inApp )
    {
      completeUrl += (completeUrl.indexOf("?") < 0 ? "?" : "&");
      completeUrl += "hl=1";
      
      JoboActivityMainSettings.startHelpPage(svc_, completeUrl);
    }
    else
      JoboActivity.openChromeBrowser(svc_,completeUrl);
  }

  
  /**
   * An activity is needed when a second button is defined, or when a first button is defined with
   * ShowNotify false. Otherwise a description alone produces a tray notification titled by Name,
   * or Jobo.TV when Name is null or empty; with no description nothing is shown.
   */
  private void OnEventCommandShowNotify(JSONObject json,NotifyParams params) throws Exception
  {
   
    if( (params.Button1EventType != null && params.ShowNotify == false) || params.Button2EventType != null )
    {
      StartNotifyActivity(json);
    }
    else
    if( params.Desc != null )
    {
      TrayNotify((params.Name != null && params.Name.length() > 0) ? params.Name:"Jobo.TV",params.Desc,params.Ring,json);
    }
  }
  
  /**
   * Visibility is checked before posting and again on the handler thread, because the activity may
   * have become visible between the post and its run.
   */
  private void StartNotifyActivity(final JSONObject json)
  {
    if ( json !=null && NotifyActivity.VisibleActivity==false)
      handler_.post(new Runnable()
      {
          public void run()
          {
            if (NotifyActivity.VisibleActivity == false)
            {
              NotifyActivity.CancelActivity = false;
              NotifyActivity.StartActivity(svc_, json);
            }
          }
      });

  }

  /**
   * Asks a visible notify activity to close, and a video conversation activity too when its
   * CheckId accepts the command's Id; a missing Id is treated as an empty string.
   */
  private void OnEventCommandRemoveNotify(JSONObject json) throws Exception
  {
    if( NotifyActivity.VisibleActivity == true )
      NotifyActivity.CancelActivity = true;

    String id = "";
    try
    {
     id = json.getString("Id");
    }
    catch(Exception e) {}
    
    if( VideoConversationActivity.Singleton_ != null && VideoConversationActivity.Singleton_.CheckId(id) )
      VideoConversationActivity.CancelActivity = true;
  }
  
  /**
   * Interval arrives in seconds and is passed on in milliseconds, e.g. 60 becomes 60000; a value
   * that is not an Integer fails the cast, and OnEventCommand logs the command.
   */
  private void OnEventCommandLocationsSettings(JSONObject json) throws Exception
  {
    int interval = (Integer)json.get("Interval");
    int distance = (Integer)json.get("Distance");
    
    if( svc_ != null )
      svc_.setLocationsSettings((interval*1000),distance);
  }
  
  /**
   * Accepted only when no conversation activity exists, or the existing one has neither an active
   * call nor an active conversation. On the handler thread an existing activity is updated in
   * place; otherwise CancelActivity is cleared before a new one is started.
   */
  private void OnEventCommandConversationCall(final JSONObject json) throws Exception
  {
    if( json != null &&
      (VideoConversationActivity.Singleton_ == null || 
     ( ( VideoConversationActivity.Singleton_.IsCallActive() == false &&
         VideoConversationActivity.Singleton_.IsConversationActive() == false ) ) ) )
    {
      handler_.post(new Runnable()
      {
          public void run()
          {
            if( VideoConversationActivity.Singleton_ != null )
              VideoConversationActivity.Singleton_.UpdateActivity(json,false);
            else
              {
              VideoConversationActivity.CancelActivity = false;
              VideoConversationActivity.StartActivity(svc_, json);
              }
          }
      });
    }
  }

  /**
   * Applies the same acceptance rule and update-or-start step as OnEventCommandConversationCall to
   * video commands.
   */
  private void OnEventCommandConversationVideo(final JSONObject json) throws Exception
  {
    if( json != null &&
      (VideoConversationActivity.Singleton_ == null || 
     ( ( VideoConversationActivity.Singleton_.IsCallActive() == false &&
         VideoConversationActivity.Singleton_.IsConversationActive() == false ) ) ) )
    {
      handler_.post(new Runnable()
      {
          public void run()
          {
            if( VideoConversationActivity.Singleton_ != null )
            {
              VideoConversationActivity.Singleton_.UpdateActivity(json,false);
            }
            else
            {
              VideoConversationActivity.CancelActivity = false;
              VideoConversationActivity.StartActivity(svc_, json);
            }
          }
      });
     
    }
  }
  
  /**
   * Finishes the setup activity on the handler thread and clears its singleton so that
   * OnEventOpenSetupUI starts a new one next time.
   */
  private void OnEventCommandCloseWizard(JSONObject json) throws Exception
  {
    handler_.post(new Runnable()
    {
        public void run()
        {
          if( JoboSetupActivity.Singleton_ != null )
          {
            JoboSetupActivity.Singleton_.finish();
            JoboSetupActivity.Singleton_  = null;
          }
        }
    });
    
  }

  private void OnEventOpenSetupUI(JSONObject json) throws Exception
  {
            
    final String page = Utils.getString(json,"Page");
    
    handler_.post(new Runnable()
    {
        public void run()
        {

          boolean open_in_browser = false;
            
          String url = "http://127.0.0.1:";
          url += Port_;

          String title ="",subtitle="",parameters="";
          
          Resources res = svc_.getResources();

          if( page != null && page.equals("plugins") )
          {
              title = res.getString(R.string.plugins);
              subtitle = res.getString(R.string.plugins_subtitle);
              url+="/admin/setup/plugins/plugins.jobo";
          }
          else
          if( page != null && page.equals("users") )
          {
              title = res.getString(R.string.users);
              subtitle = res.getString(R.string.users_subtitle);
              url+="/admin/setup/accounts/accounts.jobo";
          }
          else
          if( page != null && page.equals("requests") )
          {
              title = res.getString(R.string.users);
              subtitle = res.getString(R.string.users_subtitle);
              url+="/admin/setup/accounts/accounts.jobo";
              parameters="&type=pend";
          }
          else
          if( page != null && page.equals("connections") )
          {
            return; 
          }
          else
          {
              title = res.getString(R.string.plugins);
              subtitle = res.getString(R.string.settings_subtitle);
              url+="/admin/setup/settings/index.jobo";
              open_in_browser = true;
          }

          url += "?session=" + Session_;
          // parameters begins with &, so it must come after the ?session= part appended just
          // before.
          url += parameters;

          if( open_in_browser )
          {
            JoboActivityPermissions.openChromeBrowser(svc_,url);
          }
          else
          if( JoboSetupActivity.Singleton_ != null )
            JoboSetupActivity.Singleton_.Show(title,subtitle,url);
          else
          {
            // A new setup activity needs FLAG_ACTIVITY_NEW_TASK because it is started from a
            // service context, not from an activity.
            Intent intent = new Intent(svc_, JoboSetupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("Url", url);
            intent.putExtra("Title", title);
            intent.putExtra("Subtitle", subtitle);      
            
            svc_.startActivity(intent);
          }
        }
    });
    
  }
  
  /**
   * Acts only while JoboSvc.JOBO_SERVICE is set: Get asks the capture layer to report the current
   * flash state, and Set changes FlashOn only where flash is supported.
   */
  private void OnEventCommand_Jobo_TV_FlashLight(JSONObject json) throws Exception
  {
    
    String action = Utils.getString(json, "Action");
    
    if( action != null && JoboSvc.JOBO_SERVICE != null )
    {
      if( action.equals("Get"))
        VideoCaptureAndroid.OnFlashLightStateChanged();
      else
      if( action.equals("Set") && VideoCaptureAndroid.FlashSupported)
      {
        boolean state = Utils.getBool(json, "State");
        VideoCaptureAndroid.FlashOn = state;
      }
    }
  }

  /**
   * Only a true State switches the speaker on; false leaves the audio route unchanged.
   */
  private void OnEventCommand_Jobo_TV_SpeakerStateChanged(JSONObject json) throws Exception
  {
    boolean state = Utils.getBool(json, "State");
    if ( state )
    {
      svc_.setSpeakerOn();
    }
  }

  /**
   * Parses the JSON and dispatches on Type case-insensitively. Any exception from parsing or from
   * a handler, including a missing key, is logged here and ends handling of that command only.
   */
  private void OnEventCommand(String str)
  {
    try
    {
      
      JSONObject json = new JSONObject(str);
      
      NotifyParams notify = new NotifyParams( json );
      
      if (notify.Type.equalsIgnoreCase("Server") == true)
        OnEventCommandServer(json);
      else if (notify.Type.equalsIgnoreCase("Idle") == true)
        OnEventCommandIdle(json);
      else if (notify.Type.equalsIgnoreCase("OpenUrl") == true)
        OnEventCommandOpenUrl(json);
      else if (notify.Type.equalsIgnoreCase("ShowNotify") == true)
        OnEventCommandShowNotify(json,notify);
      else if (notify.Type.equalsIgnoreCase("RemoveNotify") == true)
        OnEventCommandRemoveNotify(json);
      else if (notify.Type.equalsIgnoreCase("LocationsSettings") == true )
        OnEventCommandLocationsSettings(json);
      else if (notify.Type.equalsIgnoreCase("ConversationCall") == true )
        OnEventCommandConversationCall(json);
      else if (notify.Type.equalsIgnoreCase("ConversationVideo") == true )
        OnEventCommandConversationVideo(json);
      else if (notify.Type.equalsIgnoreCase("CloseWizardUI") == true )
        OnEventCommandCloseWizard(json);
      else if (notify.Type.equalsIgnoreCase("OpenSetupUI") == true )
        OnEventOpenSetupUI(json);
      else if (notify.Type.equalsIgnoreCase("ConnectionManager.OnConnect"))
        OnEventCommandConnectionManagerOnConnect(json);
      else if (notify.Type.equalsIgnoreCase("ConnectionManager.OnDisconnect"))
        OnEventCommandConnectionManagerOnDisconnect(json);
      else if (notify.Type.equalsIgnoreCase("ConnectionManager.OnGetUsers"))
      {
        // known command, nothing to do
      }
      else if (notify.Type.equalsIgnoreCase("ConnectionManager.OnActivePlugin"))
      {
        // known command, nothing to do
      }
      else if (notify.Type.equalsIgnoreCase("Jobo_TV.OnUpdate"))
        OnEventCommand_Jobo_TV_OnUpdate(json);
      else if (notify.Type.equalsIgnoreCase("Jobo_TV.OnDisconnect"))
      {
        // Account logout clears every auth field, while the server fields stay.
        jobo_tv_auth_jid_ = null;
        jobo_tv_auth_email_ = null;
        jobo_tv_auth_img_ = null;
        jobo_tv_auth_access_token_ = null;
        jobo_tv_auth_accountName_ = null;
      }
      else if (notify.Type.equalsIgnoreCase("WebCam.FlashLight"))
        OnEventCommand_Jobo_TV_FlashLight(json);
      else if (notify.Type.equalsIgnoreCase("AccessManager.OnPendingUsers"))
      {
        // known command, nothing to do
      }
      else if ( notify.Type.equalsIgnoreCase("WebCam.OnSpeakerStateChanged") ||
                notify.Type.equalsIgnoreCase("Microphon.OnSpeakerStateChanged") )
        OnEventCommand_Jobo_TV_SpeakerStateChanged(json);
      else
        Logger.w("JSON is not known command: " + str);

    }
    catch (Exception ex)
    {
      Logger.e("JoboCallback.OnEventCommand", ex);
    }
  }

  /**
   * Removes every pending runnable, including a queued 30-second cancel and posted activity
   * starts, before dropping the references.
   */
  public void OnDestroy()
  {
    handler_.removeCallbacksAndMessages(null);
    manager_.cancelAll();
    activity_callback_ = null;
    manager_ = null;
    svc_ = null;

  }
  
  /**
   * Synchronized like StdOut and StdErr, which check and call the callback under the same lock.
   */
  public synchronized void setActivityCallback(IJoboCallback activity_callback)
  {
    activity_callback_ = activity_callback;
  }
  
  // events ...

  private void OnEvent(int id, String str)
  {
    // Ids not listed do nothing here but are still forwarded to the activity callback.
    switch (id)
    {
      case PRINT:
        OnEventPrint(str);
        break;

      case COMMAND:
        OnEventCommand(str);
        break;

      case INFO:
        OnEventInfo(str);
        break;

      case WARN:
        OnEventWarn(str);
        break;
        
      case ERROR:
        OnEventError(str);
        break;
    }
    
  }
  
  /**
   * Log-level events map directly to Logger: PRINT to debug, and INFO, WARN and ERROR to the
   * matching level.
   */
  private synchronized void OnEventPrint(String str)
  {
    Logger.d(str);
  }
  
  private synchronized void OnEventInfo(String str)
  {
    Logger.i(str);
  }

  private synchronized void OnEventWarn(String str)
  {
    Logger.w(str);
  }

  private synchronized void OnEventError(String str)
  {
    Logger.e(str);
  }

  
  /**
   * Forwarded on the caller's thread, unlike Event, which goes through the handler.
   */
  public synchronized void StdOut(String msg)
  {
    if( activity_callback_ != null )
      activity_callback_.StdOut(msg);
  }
  
  public synchronized void StdErr(String err)
  {
    if( activity_callback_ != null )
      activity_callback_.StdErr(err);    
  }
    
  /**
   * Posts the event so the caller returns at once. On the handler thread the event is handled
   * locally first and then forwarded, so an activity sees a Server command only after the static
   * fields were updated.
   */
  public synchronized void Event(final int id,final String str)
  {
    handler_.post(new Runnable()
    {
      public void run()
      {
        OnEvent(id,str);
        if( activity_callback_ != null )
          activity_callback_.Event(id, str);
      }
    });
  }
  
}
