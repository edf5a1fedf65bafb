package tv.elrarex.bojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest
{
    @Test
    public void startUnpacksRunsStartJsAndShowsTheMainScreen() throws Exception
    {
        launch();
        assertTrue(startJs().isFile());
        assertTrue(logged("JoboNative", ", " + startJs().getPath() + ")"));
        assertEquals("{\"Type\":\"ConnectionManager.GetUsers\"}", sent().get(0));
        assertEquals("Jobo.TV", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("\nOffline", ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());

        AppStart.chooseMenuItem(activity.findViewById(R.id.main_menu), R.string.quick_links);
        List<String> rows = mainRows();
        assertEquals("Quick links |", rows.get(0));
        assertEquals("Jobo.TV | Localhost | http://127.0.0.1:8080/ |", rows.get(rows.size() - 1));
        assertFalse(String.join("\n", rows).contains("Local network"));
    }

    @Test
    public void permissionsAreAskedAndTheActivityFinishesWhenStillDenied()
    {
        ActivityController<JoboActivity> c = Robolectric.buildActivity(JoboActivity.class).create();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(c.get()).getLastRequestedPermission());
        c.get().onRequestPermissionsResult(JoboActivityPermissions.MY_PERMISSIONS_REQUEST, new String[0], new int[0]);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void grantedAfterTheRequestTheServiceStarts()
    {
        ActivityController<JoboActivity> c = Robolectric.buildActivity(JoboActivity.class).create();
        shadowOf(app).grantPermissions(JoboActivityPermissions.PERMISSIONS_LIST);
        c.get().onRequestPermissionsResult(JoboActivityPermissions.MY_PERMISSIONS_REQUEST, new String[0], new int[0]);
        assertFalse(c.get().isFinishing());
        assertEquals(JoboSvc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aMissingStartJsFailsTheRun() throws Exception
    {
        launch();
        final List<String> errors = new ArrayList<>();
        JoboSvc.JOBO_SERVICE.setActivityCallback(new IJoboCallback()
        {
            public void Event(int eventType, String eventJSON) {}
            public void StdOut(String text) {}
            public void StdErr(String text) { errors.add(text); }
        });
        new JoboScript(JoboSvc.JOBO_SERVICE, startJs().getPath() + ".missing").run();
        assertEquals("[Run failed]", errors.toString());
    }

    @Test
    public void theServiceRestartsItselfUnlessAskedToStop() throws Exception
    {
        launch();
        shadowOf(app).clearStartedServices();
        JoboSvc.JOBO_SERVICE.onDestroy();
        assertNull(JoboSvc.JOBO_SERVICE);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(JoboSvc.class.getName(), again.getComponent().getClassName());
        JoboSvc svc = AppStart.startService(app, again);
        JoboSvc.RESTART_SERVICE = false;
        svc.onDestroy();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
