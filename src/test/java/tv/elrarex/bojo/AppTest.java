package tv.elrarex.bojo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as AppStart does, plays the engine's side through the callback JoboSvc hands to
 * the engine stand-in, and reads what the app sent to the engine from the stand-in's log. The
 * app's static state outlives a test in Robolectric's class loader, so it is put back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected Application app;
    protected JoboActivity activity;

    @Before
    public void resetStatics()
    {
        app = RuntimeEnvironment.getApplication();
        JoboCallback.Name_ = "Jobo.TV";
        JoboCallback.Description_ = "";
        JoboCallback.Session_ = "";
        JoboCallback.Port_ = "8080";
        JoboCallback.SSLPort_ = "8443";
        JoboCallback.Freeware_ = true;
        JoboCallback.jobo_tv_elrarex_tv_api_ = "https://api.service.example";
        JoboCallback.jobo_tv_elrarex_tv_www_ = "https://www.service.example";
        JoboCallback.jobo_tv_auth_email_ = null;
        JoboCallback.jobo_tv_auth_img_ = null;
        JoboCallback.jobo_tv_auth_access_token_ = null;
        JoboCallback.jobo_tv_auth_accountName_ = null;
        JoboSettings.SHOW_PUBLIC_DEVICES = false;
        JoboSettings.SHOW_QUICK_LINKS = false;
        JoboSettings.SHOW_MY_OFFLINE_SERVERS = true;
        JoboSettings.SHOW_OFFLINE_SERVERS = true;
        JoboSettings.SHOW_OFFLINE_USERS = true;
        JoboActivityPermissions.lastOnGetMyServersResult = null;
        JoboActivityPermissions.lastOnGetPublicServersTask = null;
        ReflectionHelpers.setStaticField(JoboActivity.class, "SetupOnStart_", true);
        NotifyActivity.VisibleActivity = false;
        JoboSetupActivity.Singleton_ = null;
        VideoConversationActivity.Singleton_ = null;
        ImageCache.getInstance().Flush();
    }

    @After
    public void stopService()
    {
        if (JoboSvc.JOBO_SERVICE != null)
        {
            JoboSvc.RESTART_SERVICE = false;
            JoboSvc.JOBO_SERVICE.onDestroy();
        }
    }

    /** Starts the app as AppStart does and waits until the engine runs start.js. */
    protected JoboActivity launch() throws Exception
    {
        activity = AppStart.launch().get();
        waitFor(() -> JoboSvc.SERVICE_ONLINE);
        return activity;
    }

    /** The engine's side: an event (type 1, a JSON command) through the callback given to Init. */
    protected void engine(String json)
    {
        JoboSvc.JOBO_SERVICE.getCallback().Event(IJoboCallback.COMMAND, json);
        AppStart.idle();
    }

    /** The events the app sent to the engine, in order. */
    protected static List<String> sent()
    {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JoboNative"))
            if (item.msg.startsWith("Event("))
                events.add(item.msg.substring(item.msg.indexOf(", ") + 2, item.msg.length() - 1));
        return events;
    }

    protected static String lastSent()
    {
        List<String> events = sent();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    protected static boolean logged(String tag, String part)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(part))
                return true;
        return false;
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100 && !condition.call(); i++)
        {
            AppStart.idle();
            Thread.sleep(50);
        }
        assertTrue("condition not met in 5 s", condition.call());
    }

    /** The URL the app last asked the system to open, or null. */
    protected String openedUrl()
    {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null || intent.getData() == null ? null : intent.getData().toString();
    }

    protected List<String> mainRows()
    {
        return AppStart.rows((ListView) activity.findViewById(R.id.eventsList));
    }

    protected File startJs()
    {
        return new File(new JoboRsrc(app).GetStartJSPath());
    }
}
