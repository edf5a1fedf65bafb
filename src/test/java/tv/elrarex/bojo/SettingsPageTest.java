package tv.elrarex.bojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsPageTest extends AppTest
{
    private Intent tap(int button)
    {
        activity.findViewById(button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private void answerYes()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    @Test
    public void rowsFollowTheSessionAndOpenTheAdminPages() throws Exception
    {
        launch();
        activity.findViewById(R.id.setup).performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertFalse(activity.findViewById(R.id.plugins_button).isEnabled());
        assertFalse(activity.findViewById(R.id.users_button).isEnabled());
        assertEquals(0.3f, activity.findViewById(R.id.UsersTitle).getAlpha(), 0.001f);
        assertTrue(activity.findViewById(R.id.accountImage).isEnabled());

        JoboCallback.Session_ = "s1";
        activity.UpdateAllViews();
        assertTrue(activity.findViewById(R.id.plugins_button).isEnabled());
        assertEquals(1f, activity.findViewById(R.id.PluginsTextTitle).getAlpha(), 0.001f);

        String admin = "http://127.0.0.1:8080/admin/setup/";
        Object[][] rows = {
            { R.id.plugins_button, admin + "plugins/plugins.jobo?session=s1", "Plugins" },
            { R.id.users_button, admin + "accounts/accounts.jobo?session=s1", "Users" },
            { R.id.connections_button, admin + "history/connections.jobo?session=s1", "Connections history" },
            { R.id.chat_button, admin + "history/chat.jobo?session=s1", "Chat history" },
            { R.id.help, "https://www.service.example/help/", "Help" } };
        for (Object[] row : rows)
        {
            Intent page = tap((Integer) row[0]);
            assertEquals(JoboSetupActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(row[1], page.getStringExtra("Url"));
            assertEquals(row[2], page.getStringExtra("Title"));
        }

        activity.findViewById(R.id.accountImage).performClick();
        assertEquals(admin + "settings/index.jobo?session=s1", openedUrl());

        activity.findViewById(R.id.settings_go_back).performClick();
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());
    }

    @Test
    public void shutdownStopsTheServiceAndCloses() throws Exception
    {
        launch();
        activity.findViewById(R.id.shutdown).performClick();
        answerYes();
        assertFalse(JoboSvc.RESTART_SERVICE);
        assertEquals(JoboSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLongPressOnShutdownUnpacksTheResourcesAgainAndRestarts() throws Exception
    {
        launch();
        assertTrue(startJs().delete());
        ((ViewFlipper) activity.findViewById(R.id.viewflipper)).setDisplayedChild(1);
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.shutdown).performLongClick();
        answerYes();
        assertTrue(startJs().isFile());
        assertEquals(JoboSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(JoboSvc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Resources unpacked, server restarted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertFalse(activity.isFinishing());
    }
}
