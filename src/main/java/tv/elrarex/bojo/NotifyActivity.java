/*
 * Reads NotifyParams from the intent's JSON and uses it to build the prompt, showing or hiding
 * each of the two buttons, the close button and the remember checkbox. Every outcome goes through
 * one of four close methods, each of which cancels the image download and the timer, stops
 * ringing, sends an event and finishes the activity. SendEvent adds Type, Remember and Accepted to
 * the original JSON and passes it to the bound service's Event. The lifecycle handles the shared
 * resources in pairs: onStart binds and onStop unbinds, onResume takes the wake lock and starts
 * ringing, and onPause and onStop release them.
 */
package tv.elrarex.bojo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Full-screen prompt started by JoboSvc with a JSON payload. It reports the user's choice, a close
 * or a timeout back to the service as JSON. VisibleActivity marks a prompt on screen; setting
 * CancelActivity asks it to close.
 */
public class NotifyActivity extends AppCompatActivity
{
    /**
     * Set to true as the last step of onCreate and reset in onDestroy; it is static so code
     * outside the activity can test it.
     */
    public static volatile boolean VisibleActivity = false;
    /**
     * StartActivity clears it before launching, and the countdown polls it once per tick.
     */
    public static volatile boolean CancelActivity = false;
    /**
     * Outcome handed to SendEvent, which uses it to pick the Type value from NotifyParams.
     */
    private enum EventType
    {
        Ok,
        Cancel,
        Button3,
        Timeout,
        Close
    };

    /**
     * Makes each bind pair with exactly one unbind across repeated onStart and onStop calls.
     */
    private volatile boolean                is_bound = false;
    /**
     * Null until onServiceConnected runs and again after unbinding; SendEvent sends nothing while
     * it is null.
     */
    private volatile JoboSvc                svc_;
    /**
     * The caller's own payload; SendEvent adds its result keys to this object, so the service gets
     * back its original fields as well.
     */
    private JSONObject                      json_;
    private NotifyParams                    notifyParams_;
    private CheckBox                        remember_;
    /**
     * Non-null while the image task may still be running; every close method cancels it and clears
     * it.
     */
    private AsyncTask<URL,Integer,Bitmap>   download_;
    private JoboWakeLocker                  wakeLocker_;
    private JoboAudioPlayer                 player_;

    // Checks for cancellation every second, times out after a minute unless sticky
    CountDownTimer countdown_ = new CountDownTimer(60000, 1000)
    {
        // Polling every 1000 ms means a cancel request is acted on within about a second.
        public void onTick(long millisUntilFinished)
        {
            if (CancelActivity == true)
            {
                closeWithClose();
            }
        }
        // Called after 60000 ms; a sticky prompt restarts the same timer for another minute, so it
        // never times out on its own.
        public void onFinish()
        {
            if (notifyParams_.Sticky)
            {
                countdown_.start();
            }
            else
            {
                closeWithTimeout();
            }
        }
    }.start();

    /**
     * Only moves the service reference in and out; binding itself happens in doBindService.
     */
    private ServiceConnection connect_ = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            svc_ = ((JoboSvc.LocalBinder)service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (svc_ != null)
            {
                svc_ = null;
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context, and CLEAR_TASK
     * clears any task already holding this activity. The JSON is passed as a string and parsed
     * again by getCallerSettings. The method returns true in every case.
     */
    public static boolean StartActivity(JoboSvc svc, JSONObject json)
    {
        CancelActivity = false;
        // Start Activity
        Intent i = new Intent();
        i.setClass(svc, NotifyActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("jsonStr", json.toString());
        svc.startActivity(i);
        return true;
    }

    /**
     * The four close methods run the same teardown and differ only in the EventType they send.
     * cancel(false) lets a download already in progress run on, but AsyncTask then calls
     * onCancelled instead of onPostExecute. The timer is set to null so it cannot fire again and
     * onDestroy skips it.
     */
    private void closeWithNo()
    {
        try {
            if (download_ != null)
            {
                download_.cancel(false);
                download_ = null;
            }
        }
        catch (Exception e)
        {

        }
        if (countdown_ != null)
        {
            countdown_.cancel();
            countdown_ = null;
        }
        stopRinging();
        SendEvent(EventType.Cancel);
        finish();
    }

    /**
     * Reached from the countdown's onFinish when the prompt is not sticky.
     */
    private void closeWithTimeout()
    {
        try {
            if (download_ != null)
            {
                download_.cancel(false);
                download_ = null;
            }
        }
        catch (Exception e)
        {

        }
        if (countdown_ != null)
        {
            countdown_.cancel();
            countdown_ = null;
        }
        stopRinging();
        SendEvent(EventType.Timeout);
        finish();
    }

    /**
     * Reached from the close button or from the countdown tick after CancelActivity was set.
     */
    private void closeWithClose()
    {
        try {
            if (download_ != null)
            {
                download_.cancel(false);
                download_ = null;
            }
        }
        catch (Exception e)
        {

        }
        if (countdown_ != null)
        {
            countdown_.cancel();
            countdown_ = null;
        }
        stopRinging();
        SendEvent(EventType.Close);
        finish();
    }

    private void closeWithYes()
    {
        try {
            if (download_ != null)
            {
                download_.cancel(false);
                download_ = null;
            }
        }
        catch (Exception e)
        {

        }
        if (countdown_ != null)
        {
            countdown_.cancel();
            countdown_ = null;
        }
        stopRinging();
        SendEvent(EventType.Ok);
        finish();
    }

    /**
     * Type mapping: Ok uses Button1EventType and Cancel uses Button2EventType, with no fallback.
     * Timeout and Close use their own type and fall back to Button2EventType. Example: with
     * TimeoutEventType null and Button2EventType "no", a timeout sends Type "no". When every
     * candidate is null, Type keeps whatever value the incoming JSON had.
     */
    private void SendEvent(EventType type)
    {
        if (json_ != null)
        {
            // Snapshot of the reference, which the binder callbacks can clear at any time.
            JoboSvc svc = svc_;
            try
            {
                if (svc != null)
                {
                    switch (type)
                    {
                        case Ok:
                            if (notifyParams_.Button1EventType != null)
                            {
                                json_.put("Type", notifyParams_.Button1EventType);
                            }
                            break;

                        case Cancel:
                            if (notifyParams_.Button2EventType != null)
                            {
                                json_.put("Type", notifyParams_.Button2EventType);
                            }
                            break;

                        case Timeout:
                            if (notifyParams_.TimeoutEventType != null)
                            {
                                json_.put("Type", notifyParams_.TimeoutEventType);
                            }
                            else if (notifyParams_.Button2EventType != null)
                            {
                                json_.put("Type", notifyParams_.Button2EventType);
                            }
                            break;

                        case Close:
                            if (notifyParams_.CloseEventType != null)
                            {
                                json_.put("Type", notifyParams_.CloseEventType);
                            }
                            else if (notifyParams_.Button2EventType != null)
                            {
                                json_.put("Type", notifyParams_.Button2EventType);
                            }
                            break;
                    }
                    // The checkbox state is sent only when it was shown; a hidden checkbox adds no
                    // Remember key.
                    if (true == notifyParams_.Remember)
                    {
                        json_.put("Remember", remember_.isChecked());
                    }
                    // Accepted is true only for the first button.
                    json_.put("Accepted", type == EventType.Ok);
                    svc_.Event(json_.toString());
                }
            }
            catch (Exception e)
            {
                Logger.e("NotifyActivity.SendEvent", e);
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; svc_ arrives later through
     * connect_.
     */
    void doBindService()
    {
        if (is_bound == false)
        {
            is_bound = true;
            Intent intent = new Intent(this, JoboSvc.class);
            bindService(intent, connect_, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clears svc_ before unbinding, because onServiceDisconnected is not called for a deliberate
     * unbind.
     */
    void doUnbindService()
    {
        if (is_bound)
        {
            svc_ = null;
            unbindService(connect_);
            is_bound = false;
        }
    }

    /**
     * Returns null when the intent or the "jsonStr" extra is missing or the text is not valid
     * JSON; that null goes to NotifyParams as it is.
     */
    private JSONObject getCallerSettings()
    {
        JSONObject settings = null;
        try {
            Intent intent = getIntent();
            if (intent != null)
            {
                String jsonStr = intent.getStringExtra("jsonStr");
                settings = jsonStr == null ? null : new JSONObject(jsonStr);
            }
        } catch (Exception e) {
            Logger.e("NotifyActivity.getCallerSettings", e);
            settings = null;
        }
        return settings;
    }

    /**
     * With no Img nothing is started; a malformed URL is logged and no image is shown.
     */
    private void getUserImageAsync()
    {
        try {
            if (notifyParams_.Img != null)
            {
                URL url = new URL(notifyParams_.Img);
                download_ = new DownloadFilesTask().execute(url);
            }
        }
        catch (Exception ex)
        {
            Logger.e("NotifyActivity.getUserImageAsync", ex);
        }
    }

    private void startRinging()
    {
        // Called on every resume. A player left from before a pause is stopped, so each return to
        // the foreground starts a fresh player.
        if (notifyParams_.Ring != null)
        {
            // A player left over from before a pause is stopped first, so there is never more than
            // one player.
            if (player_ != null)
            {
                player_.Stop();
                player_ = null;
            }
            // RingOnce is inverted before being passed to the player.
            player_ = new JoboAudioPlayer(notifyParams_.Ring, notifyParams_.RingOnce == false, AudioManager.STREAM_NOTIFICATION);
        }
    }

    private void stopRinging()
    {
        if (player_ != null)
        {
            player_.Stop();
            player_ = null;
        }
    }

    /**
     * conn_ is kept as a field so onCancelled can disconnect a transfer that is still running.
     */
    private class DownloadFilesTask extends AsyncTask<URL,Integer,Bitmap>
    {
        HttpURLConnection conn_ = null;

        /**
         * The cache is checked first, so a cache hit makes no network request. On a miss, the
         * connect and read timeouts are 7000 ms each, and the image is decoded, scaled to 256 by
         * 256 without keeping its aspect ratio, and cached in scaled form. If decodeStream cannot
         * decode the data it returns null and the scaling call throws. Any exception is logged and
         * gives a null result.
         */
        private Bitmap downloadImage(URL url)
        {
            Bitmap bmp = null;
            try
            {
                ImageCache cache = ImageCache.getInstance();
                bmp = cache.get(url);
                if (bmp == null)
                {
                    conn_ = (HttpURLConnection) url.openConnection();
                    conn_.setConnectTimeout(7000);
                    conn_.setReadTimeout(7000);
                    conn_.connect();
                    InputStream is = conn_.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    bmp = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                    bmp = Bitmap.createScaledBitmap(bmp, 256, 256, true);
                    cache.set(url, bmp);
                }
            }
            catch (Exception e)
            {
                Logger.e("NotifyActivity.DownloadFilesTask.downloadImage", e);
                bmp = null;
            }
            return bmp;
        }

        /**
         * Runs off the UI thread and uses only the first URL passed to execute.
         */
        protected Bitmap doInBackground(URL... urls)
        {
            return downloadImage(urls[0]);
        }

        /**
         * Runs on the UI thread; a null bitmap leaves the layout's own image in place.
         */
        protected void onPostExecute(Bitmap bmp)
        {
            if (bmp != null)
            {
                ImageView img = (ImageView) findViewById(R.id.caller_image);
                if (img != null)
                {
                    img.setImageBitmap(bmp);
                }
            }
        }

        /**
         * Called instead of onPostExecute once cancel has been requested; disconnecting cuts short
         * a transfer still in progress.
         */
        protected void onCancelled()
        {
            try {
                if (conn_ != null)
                {
                    conn_.disconnect();
                    conn_ = null;
                }
            }
            catch (Exception ex)
            {
                Logger.e("NotifyActivity.DownloadFilesTask.onCancelled", ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // CREATE
        super.onCreate(savedInstanceState);
        // Get JSON settings
        json_        = getCallerSettings();
        // Everything below reads notifyParams_, so it must be built before the layout is filled.
        notifyParams_ = new NotifyParams(json_);
        // The lock is taken as soon as the object is built, before the window flags are set.
        wakeLocker_  = new JoboWakeLocker(this);
        // Show over the lock screen and keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_notify);
        Button Button1Text = (Button) findViewById(R.id.Button1Text);
        // A button with no event type is both hidden and disabled, so it can never produce an
        // outcome; its label falls back to "Yes" or "No".
        if (notifyParams_.Button1EventType == null)
        {
            // Button - OK
            Button1Text.setVisibility(View.GONE);
            Button1Text.setEnabled(false);
        }
        else
        {
            // Button - OK
            Button1Text.setTextColor(Color.WHITE);
            Button1Text.setText(notifyParams_.Button1Text != null ? notifyParams_.Button1Text : "Yes");
            Button1Text.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeWithYes();
                }
            });
        }
        Button Button2Text = (Button) findViewById(R.id.Button2Text);
        if (notifyParams_.Button2EventType == null)
        {
            // Button - Cancel
            Button2Text.setVisibility(View.GONE);
            Button2Text.setEnabled(false);
        }
        else
        {
            // Button - Cancel
            Button2Text.setTextColor(Color.WHITE);
            Button2Text.setText(notifyParams_.Button2Text != null ? notifyParams_.Button2Text : "No");
            Button2Text.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeWithNo();
                }
            });
        }
        ImageButton ButtonClose = (ImageButton) findViewById(R.id.ButtonClose);
        // Without a close event type, the close control and its parent container are hidden
        // together.
        if (notifyParams_.CloseEventType == null)
        {
            ButtonClose.setVisibility(View.GONE);
            ButtonClose.setEnabled(false);
            ((View) ButtonClose.getParent()).setVisibility(View.GONE); // its word too
        }
        else
        {
            ButtonClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeWithClose();
                }
            });
        }
        // Title
        if (notifyParams_.Name != null)
        {
            TextView name = (TextView) findViewById(R.id.Title);
            name.setText(notifyParams_.Name);
        }
        // Description
        if (notifyParams_.Desc != null)
        {
            TextView description = (TextView) findViewById(R.id.description);
            description.setText(notifyParams_.Desc);
        }
        // Remember
        remember_ = (CheckBox) findViewById(R.id.remember);
        // RememberInit is applied even when the box is hidden, but its value is sent only when the
        // box is shown.
        if (true == notifyParams_.Remember)
        {
            remember_.setVisibility(View.VISIBLE);
            remember_.setEnabled(true);
            if (notifyParams_.RememberText != null && notifyParams_.RememberText.length() > 0)
            {
                remember_.setText(notifyParams_.RememberText);
            }
            remember_.setChecked(notifyParams_.RememberInit);
        }
        else
        {
            remember_.setChecked(notifyParams_.RememberInit);
            remember_.setVisibility(View.GONE);
            remember_.setEnabled(false);
        }
        // Get User Image
        getUserImageAsync();
        // Mark
        VisibleActivity = true;
    }

    protected void onDestroy()
    {
        // DESTROY
        super.onDestroy();
        // Covers teardown that did not go through a close method, for example when the system
        // destroys the activity.
        if (countdown_ != null)
        {
            countdown_.cancel();
        }
        stopRinging();
        // Release checks isHeld, so calling it after onPause or onStop already released the lock
        // does nothing.
        wakeLocker_.Release();
        wakeLocker_ = null;
        VisibleActivity = false;
        System.gc();
    }

    @Override
    protected void onPause()
    {
        // PAUSE
        super.onPause();
        // Disable WL
        wakeLocker_.Release();
    }

    @Override
    protected void onResume()
    {
        // RESUME
        super.onResume();
        // Acquire WL
        wakeLocker_.Acquire();
        // Ringing restarts on every return to the foreground, with a new player each time.
        startRinging();
    }

    @Override
    protected void onStart()
    {
        // START
        super.onStart();
        // Bind Service
        doBindService();
    }

    @Override
    protected void onStop()
    {
        // STOP
        super.onStop();
        // Once unbound, svc_ is null, so an outcome reached while stopped is not sent until
        // onStart binds again.
        stopRinging();
        doUnbindService();
        wakeLocker_.Release();
    }

    /**
     * Back is ignored, so the prompt ends only through a button, the close control, a timeout or
     * the cancel flag.
     */
    @Override
    public void onBackPressed()
    {
    }
}
