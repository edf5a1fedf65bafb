package tv.elrarex.bojo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on Robolectric, which stands in for the Android device here. launch() does only
 * the host's part: it grants the permissions the app asks for, opens JoboActivity, creates JoboSvc
 * when the activity starts it, hands its binder to the activity's bindService and runs the main
 * looper. run() is the README's start command (mvn -q test -Dtest=AppStart): it prints the engine
 * stand-in's log and what the main screen shows, then picks "Quick links" in the main menu as a
 * user would and prints the screen again. Surefire's default run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    public static ActivityController<JoboActivity> launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        host.grantPermissions(JoboActivityPermissions.PERMISSIONS_LIST);
        ActivityController<JoboActivity> activity = Robolectric.buildActivity(JoboActivity.class).create();
        startService(app, host.getNextStartedService());
        activity.start().resume().visible();
        idle();
        return activity;
    }

    /** Creates the service as Android does for startService, and serves its binder to bindService. */
    public static JoboSvc startService(Application app, Intent intent)
    {
        JoboSvc svc = Robolectric.buildService(JoboSvc.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JoboSvc.class), svc.onBind(intent));
        return svc;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the context menu of a button, as a tap does, and picks the item with that title. */
    public static void chooseMenuItem(View button, int title)
    {
        button.performClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(button.getContext().getString(title)))
                shadowOf(items).performItemClick(i);
        idle();
    }

    /** The texts of each row of a list, as the user reads them. */
    public static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, list)).trim());
        return rows;
    }

    private static String texts(View view)
    {
        if (view instanceof TextView)
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + " | " : "";
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    private static void printScreen(JoboActivity a)
    {
        System.out.println("Title:  " + ((TextView) a.findViewById(R.id.textTitle)).getText());
        System.out.println("Status: " + ((TextView) a.findViewById(R.id.textStatus)).getText().toString().replace("\n", " / "));
        for (String row : rows((ListView) a.findViewById(R.id.eventsList)))
            System.out.println("  row:  " + row);
    }

    @Test
    public void run() throws Exception
    {
        JoboActivity a = launch().get();
        for (int i = 0; i < 50 && JoboSvc.SERVICE_ONLINE == false; i++)
            Thread.sleep(100);
        idle();
        System.out.println("== Engine stand-in log (tag JoboNative)");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JoboNative"))
            System.out.println("  " + item.msg);
        System.out.println("== Main screen");
        printScreen(a);
        System.out.println("== Main menu: " + a.getString(R.string.quick_links));
        chooseMenuItem(a.findViewById(R.id.main_menu), R.string.quick_links);
        System.out.println("== Main screen");
        printScreen(a);
    }
}
