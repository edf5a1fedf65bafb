/*
 * Shows one incoming call or video conversation over the lock screen and connects the user's taps
 * to the native call object in notify_. UpdateActivity reads the event, releases any earlier
 * native call and creates a new one. A video conversation starts at once; a call rings and waits
 * for Accept or Reject. A one-minute repeating timer polls CancelActivity and answers an
 * unanswered, non-sticky call with Timeout. Native callbacks post their view work to the UI
 * thread. close stops ringing and the conversation and finishes the activity, and onDestroy
 * releases whatever is left.
 */
package tv.elrarex.bojo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Call screen started by JoboSvc with the JSON of a "ConversationCall" or "ConversationVideo"
 * event. It drives the native call through VideoNotify and is the IConversationUI that the native
 * side reports to. Singleton_ is the live instance, or null; setting CancelActivity asks it to
 * close.
 */
public class VideoConversationActivity extends AppCompatActivity implements IConversationUI
{
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
     * newer screen that has already replaced it keeps its place.
     */
    public static volatile VideoConversationActivity Singleton_ = null;
    /**
     * Polled by the timer once a second. StartActivity clears it, so an earlier cancel cannot
     * close a newly started screen at its first tick.
     */
    public static volatile boolean CancelActivity = false;

    /**
     * Pairs bindService in onStart with unbindService in onStop, so each bind gets exactly one
     * unbind.
     */
    private volatile boolean     is_bound = false;
    /**
     * Set when Accept is tapped and cleared by close.
     */
    private volatile boolean     callActive_ = false;
    /**
     * Set by startConversation. While it is true the timer keeps restarting instead of timing out,
     * and close stops the native conversation.
     */
    private volatile boolean     conversationActive_ = false;
    /**
     * Callers copy it to a local before use, because Release can set it to null between a check
     * and a call.
     */
    private volatile VideoNotify notify_;
    /**
     * Replaced on every UpdateActivity. CheckId and the timer read the current call's values from
     * it.
     */
    private NotifyParams         notifyParams_;
    private SurfaceView          window_;
    private JoboWakeLocker       wakeLocker_;
    private JoboAudioPlayer      player_;

    // Checks for cancellation every second. An unanswered call times out after a minute unless
    // sticky; a running conversation keeps the timer polling.
    CountDownTimer countdown_ = new CountDownTimer(60000, 1000)
    {
        // close cancels the timer and nulls countdown_, so no later tick runs after a cancel.
        public void onTick(long millisUntilFinished)
        {
            if (CancelActivity == true)
            {
                close();
            }
        }
        // onFinish is reached after 60 ticks of one second each.
        public void onFinish()
        {
            if (conversationActive_ || notifyParams_.Sticky)
            {
                // Restarting the same timer gives another full minute of polling.
                countdown_.start();
            }
            else
            {
                // The Timeout reply is sent before close, so it goes out ahead of the teardown
                // that close begins.
                accepted(VideoNotify.AcceptedState.Timeout);
                close();
            }
        }
    }.start();

    /**
     * The binding is kept only for its effect: with BIND_AUTO_CREATE the service is created if
     * needed and stays bound while the activity is started. The callbacks do nothing.
     */
    private ServiceConnection connect_ = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {}
        @Override
        public void onServiceDisconnected(ComponentName className) {}
    };

    /**
     * Packs the event as a string extra for onCreate to parse. NEW_TASK is required when starting
     * from a service context, and CLEAR_TASK clears the activity's existing task first. Always
     * returns true.
     */
    public static boolean StartActivity(JoboSvc svc, JSONObject json)
    {
        CancelActivity = false;
        Intent i = new Intent();
        i.setClass(svc, VideoConversationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("jsonStr", json.toString());
        svc.startActivity(i);
        return true;
    }

    public boolean CheckId(String id)
    {
        // False until parameters are loaded. id must not be null, since equals is called on it.
        return notifyParams_ != null && id.equals(notifyParams_.Id);
    }

    public boolean IsCallActive()
    {
        return callActive_;
    }

    public boolean IsConversationActive()
    {
        return conversationActive_;
    }

    /**
     * Shows the call of the event: created is true when onCreate first fills the screen, false
     * when a newer event replaces a call that is shown and not answered.
     */
    public void UpdateActivity(JSONObject json, boolean created)
    {
        // The new parameters are stored before the old native call is released, so CheckId already
        // matches the new event.
        notifyParams_ = new NotifyParams(json);
        Release();
        ((TextView) findViewById(R.id.Title)).setText(notifyParams_.Name);
        ((TextView) findViewById(R.id.description)).setText(notifyParams_.Desc);
        if (notifyParams_.Img != null)
        {
            ((RoundedImageView) findViewById(R.id.caller_image)).loadUrl(notifyParams_.Img);
        }
        Button accept = (Button) findViewById(R.id.Button1Text);
        Button reject = (Button) findViewById(R.id.Button2Text);
        // Buttons fall back to fixed labels when the event gives none.
        accept.setText(notifyParams_.Button1Text != null ? notifyParams_.Button1Text : "Accept");
        reject.setText(notifyParams_.Button2Text != null ? notifyParams_.Button2Text : "Reject");
        // Only a case-insensitive "ConversationVideo" hides the answer buttons. Any other type,
        // "ConversationCall" included, is handled as a call.
        boolean video = "ConversationVideo".equalsIgnoreCase(notifyParams_.Type);
        accept.setVisibility(video ? View.GONE : View.VISIBLE);
        reject.setVisibility(video ? View.GONE : View.VISIBLE);
        // A video conversation joins the engine instance named by the event's "Instance" field,
        // while a call creates a fresh native call.
        notify_ = video ? VideoNotify.CreateVideoConversation(this, Utils.getLong(json, "Instance"))
                        : VideoNotify.CreateVideoCall(this);
        // Without a native call the screen closes at once, with no ringing and no timer restart.
        if (notify_ == null)
        {
            Logger.e("VideoConversationActivity.UpdateActivity : no native call");
            finish();
            return;
        }
        // Stops a ring left from the call this event replaces before a new one may start.
        stopRinging();
        if (video)
        {
            startConversation();
        }
        else if (notifyParams_.Ring != null)
        {
            // The second argument is true unless the event asks to ring only once.
            player_ = new JoboAudioPlayer(notifyParams_.Ring, notifyParams_.RingOnce == false, 5);
        }
        // A replaced call gets a fresh minute. On creation the timer is already running from
        // construction, and after close countdown_ is null.
        if (!created && countdown_ != null)
        {
            countdown_.cancel();
            countdown_.start();
        }
    }

    private void startConversation()
    {
        // The flag is set before the native call so that the timer and close already treat the
        // conversation as running.
        conversationActive_ = true;
        VideoNotify notify = notify_;
        if (notify != null) notify.StartStopConversation(true, true, true, 1.0);
        findViewById(R.id.hangup).setVisibility(View.VISIBLE);
    }

    // The engine may Release() the call from its own thread at any time; then nothing is sent.
    private void accepted(VideoNotify.AcceptedState state)
    {
        VideoNotify notify = notify_;
        if (notify != null) notify.OnAccepted(state);
    }

    private void close()
    {
        // Cancelled and nulled so that neither onFinish nor onDestroy restarts or cancels it
        // again.
        if (countdown_ != null)
        {
            countdown_.cancel();
            countdown_ = null;
        }
        stopRinging();
        // The native conversation is stopped only if it was started. Releasing the native call is
        // left to onDestroy.
        if (conversationActive_ && notify_ != null)
        {
            notify_.StartStopConversation(false, false, false, 0.0);
        }
        conversationActive_ = false;
        callActive_ = false;
        finish();
    }

    private void stopRinging()
    {
        if (player_ != null)
        {
            player_.Stop();
            player_ = null;
        }
    }

    @Override
    public SurfaceView GetWindow()
    {
        // The surface from the layout; it is null until onCreate has set the content view.
        return window_;
    }

    @Override
    public void Ready(final boolean bLocalAudio, final boolean bLocalVideo, boolean bRemoteAudio, boolean bRemoteVideo)
    {
        // Called from the native side, so the views are changed on the UI thread. Each toggle is
        // shown only when the matching local stream exists.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                findViewById(R.id.microphone).setVisibility(bLocalAudio ? View.VISIBLE : View.GONE);
                findViewById(R.id.video).setVisibility(bLocalVideo ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void Stop()
    {
        // close is posted to the UI thread because it touches the timer, the ringing and finish.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                close();
            }
        });
    }

    @Override
    public void Release()
    {
        // The field is cleared before the native call is released, so code that copies notify_
        // afterwards sends nothing to a released call.
        VideoNotify notify = notify_;
        notify_ = null;
        if (notify != null)
        {
            notify.Release();
        }
    }

    @Override
    public void OnLocalFrameSize(int width, int height)
    {
        placeRenderer(true, width, height);
    }

    @Override
    public void OnRemoteFrameSize(int width, int height)
    {
        placeRenderer(false, width, height);
    }

    // The remote picture is centred in the window, the local one kept to the top right, above it.
    private void placeRenderer(boolean local, int width, int height)
    {
        // The frame's aspect ratio is fitted into the whole surface. For example, 640 by 480 gives
        // a ratio of about 1.33, centred for the remote picture and aligned top right for the
        // local one.
        Rect window = new Rect(0, 0, window_.getWidth(), window_.getHeight());
        RectF r = Utils.CalculateRelativeRect(window, (double) width / height, local ? Utils.Alignment.TopRight : Utils.Alignment.Center);
        // The rectangle is computed first and dropped if the call has been released meanwhile.
        VideoNotify notify = notify_;
        if (notify == null)
        {
            return;
        }
        if (local)
        {
            notify.ConfigureLocalRenderer(1, r.left, r.top, r.right, r.bottom);
        }
        else
        {
            notify.ConfigureRemoteRenderer(0, r.left, r.top, r.right, r.bottom);
        }
    }

    @Override
    public void SetState(final String text)
    {
        // Native state text is posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((TextView) findViewById(R.id.conversation_state)).setText(text);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Published before the views are built, so code looking for the live screen finds it
        // during setup.
        Singleton_ = this;
        wakeLocker_ = new JoboWakeLocker(this);
        // These four flags let the call screen appear over the lock screen, switch the display on
        // and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_conversation);
        window_ = (SurfaceView) findViewById(R.id.conversation_window);
        findViewById(R.id.Button1Text).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                stopRinging();
                // The ring stops and both buttons hide before Accepted is sent, and the
                // conversation starts only after that reply.
                callActive_ = true;
                v.setVisibility(View.GONE);
                findViewById(R.id.Button2Text).setVisibility(View.GONE);
                accepted(VideoNotify.AcceptedState.Accepted);
                startConversation();
            }
        });
        findViewById(R.id.Button2Text).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Rejected is sent before close starts the teardown.
                accepted(VideoNotify.AcceptedState.Rejected);
                close();
            }
        });
        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                close();
            }
        });
        ((CompoundButton) findViewById(R.id.microphone)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                VideoNotify notify = notify_;
                if (notify != null) notify.MicrophoneMute(checked);
            }
        });
        ((CompoundButton) findViewById(R.id.video)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                VideoNotify notify = notify_;
                // The toggle is inverted: checked stops the local video and unchecked starts it.
                if (notify != null) notify.StartStopVideo(!checked);
            }
        });
        try
        {
            // onCreate passes true, so the timer that is already running is not restarted.
            // Malformed JSON is logged and closes the screen.
            UpdateActivity(new JSONObject(getIntent().getStringExtra("jsonStr")), true);
        }
        catch (Exception e)
        {
            Logger.e("VideoConversationActivity.onCreate", e);
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Covers a destroy that close did not precede: the timer, ringing, native call and wake
        // lock are all released here.
        super.onDestroy();
        if (countdown_ != null)
        {
            countdown_.cancel();
            countdown_ = null;
        }
        stopRinging();
        Release();
        wakeLocker_.Release();
        // A screen started with CLEAR_TASK may already have taken the slot, and it must not be
        // cleared.
        if (Singleton_ == this)
        {
            Singleton_ = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The wake lock is held only while the screen is in the foreground; onResume takes it
        // again.
        wakeLocker_.Release();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        wakeLocker_.Acquire();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The flag keeps repeated onStart calls from binding twice.
        if (is_bound == false)
        {
            is_bound = true;
            bindService(new Intent(this, JoboSvc.class), connect_, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (is_bound)
        {
            unbindService(connect_);
            is_bound = false;
        }
    }
}
