/*
 * Checks the main screen's reaction to server, user and access events and to its own taps. After
 * launch(), each event updates the header, the event list or the notifications; mainRows() reads
 * the list back as text and lastSent() gives the last message sent out. tapRow() and the dialogs
 * it opens cover the answers a user can give, each of which must send one message. Timed behaviour
 * (the delayed settings page, notification removal) is checked by advancing the main looper clock.
 */
package tv.elrarex.bojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest
{
    /**
     * A server event: the header takes Name and Description, the settings link uses ip4.Port with
     * Session.ID, and the quick links add an https row on SSLPort.
     */
    private static final String SERVER = "{\"Type\":\"Server\",\"Name\":\"Home\",\"Description\":\"Living room\",\"ID\":\"srv1\","
        + "\"Session\":{\"ID\":\"s3cr3t\"},\"ip4\":{\"Port\":8090,\"SSLPort\":8453},"
        + "\"Folders\":{\"Public\":\"/p\",\"Shared\":\"/s\",\"Data\":\"/d\",\"Temp\":\"/t\"},\"Freeware\":false,\"Created\":true}";
    /**
     * Two active users; only the first has an ActivePlugin, whose image fills its row's plugin
     * icon, and the second is Restricted.
     */
    private static final String USERS = "{\"Type\":\"ConnectionManager.OnGetUsers\",\"Data\":{\"OK\":true,\"Active\":["
        + "{\"Id\":7,\"Addr\":\"bob@example.org\",\"Name\":\"Bob\",\"Img\":\"\",\"Restricted\":false,\"ActivePlugin\":{\"Name\":\"Films\",\"Image\":\"http://127.0.0.1:9/films.png\"}},"
        + "{\"Id\":9,\"Addr\":\"cid@example.org\",\"Name\":\"Cid\",\"Img\":\"\",\"Restricted\":true}]}}";

    private ListView list()
    {
        return (ListView) activity.findViewById(R.id.eventsList);
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapRow(String start)
    {
        // Clicks every row whose text starts with the prefix, so a prefix must be unique, then
        // idles so the dialog the click opens is shown.
        List<String> rows = mainRows();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(start))
                shadowOf(list()).performItemClick(i);
        AppStart.idle();
    }

    private List<Notification> notifications()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theServerEventFillsTheHeaderAndOpensTheSettingsOnce() throws Exception
    {
        launch();
        engine(SERVER);
        assertEquals("Home", text(R.id.textTitle));
        // Status shows the description and the connection state on two lines.
        assertEquals("Living room\nOffline", text(R.id.textStatus));
        // The settings page is not opened at once but after a delay; by two seconds it is open
        // with the port and session id from the event in its address.
        assertNull(openedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("http://127.0.0.1:8090/admin/setup/settings/index.jobo?session=s3cr3t", openedUrl());
        // A second server event does not open the settings again, even after three seconds.
        engine(SERVER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(openedUrl());

        AppStart.chooseMenuItem(activity.findViewById(R.id.main_menu), R.string.quick_links);
        String ip = JoboReceiver.getLocalIpAddress();
        // The local network row exists only when a local address was found; it uses https and
        // SSLPort 8453, while the localhost row uses http and Port 8090.
        assertEquals(ip != null, mainRows().contains("Home | Local network | https://" + ip + ":8453/ |"));
        assertTrue(mainRows().contains("Home | Localhost | http://127.0.0.1:8090/ |"));
    }

    @Test
    public void connectedUsersAreListedAndNonAdminsNotified() throws Exception
    {
        launch();
        engine(USERS);
        // A header row comes first, then one row per active user in event order.
        assertEquals("[Connected users |, Bob | bob@example.org |, Cid | cid@example.org |]", mainRows().toString());
        View bob = list().getAdapter().getView(1, null, list());
        assertNotNull(((ImageView) bob.findViewById(R.id.pluginImage)).getDrawable());

        // An OnActivePlugin event without a plugin clears the icon of user 7.
        engine("{\"Type\":\"ConnectionManager.OnActivePlugin\",\"Data\":{\"Id\":7}}");
        bob = list().getAdapter().getView(1, null, list());
        assertNull(((ImageView) bob.findViewById(R.id.pluginImage)).getDrawable());

        // A non-admin connect adds a row (header plus three users) and posts a notification with
        // all default effects.
        engine("{\"Type\":\"ConnectionManager.OnConnect\",\"Data\":{\"Id\":8,\"Addr\":\"dee@example.org\",\"Name\":\"Dee\",\"Img\":\"\",\"Restricted\":false,\"Admin\":false}}");
        assertEquals(4, mainRows().size());
        assertEquals("Dee connected!", shadowOf(notifications().get(0)).getContentText());
        assertEquals(Notification.DEFAULT_ALL, notifications().get(0).defaults);

        // A disconnect removes the row; its notification uses only lights and vibration and is
        // gone within thirty seconds.
        engine("{\"Type\":\"ConnectionManager.OnDisconnect\",\"Ring\":\"/ring.mp3\",\"Data\":{\"Id\":8,\"Name\":\"Dee\",\"Admin\":false}}");
        assertEquals(3, mainRows().size());
        assertEquals("Dee disconnected...", shadowOf(notifications().get(0)).getContentText());
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, notifications().get(0).defaults);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(notifications().isEmpty());

        // An admin connect gets a row but no notification, and the first row becomes the sign-in
        // prompt.
        engine("{\"Type\":\"ConnectionManager.OnConnect\",\"Data\":{\"Id\":1,\"Addr\":\"me@example.org\",\"Name\":\"Me\",\"Img\":\"\",\"Restricted\":false,\"Admin\":true}}");
        assertEquals("Sign in to reach your devices |", mainRows().get(0));
        assertTrue(mainRows().contains("Me | me@example.org |"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aNewNotificationIsNotCancelledByAnEarlierDisconnect() throws Exception
    {
        launch();
        // The disconnect posts a notification that, as the test above shows, is removed within
        // thirty seconds.
        engine("{\"Type\":\"ConnectionManager.OnDisconnect\",\"Data\":{\"Id\":8,\"Name\":\"Dee\",\"Admin\":false}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds later a connect posts a new one; thirty seconds on, past the old removal, it
        // must still show, so that removal must not hit the newer notification.
        engine("{\"Type\":\"ConnectionManager.OnConnect\",\"Data\":{\"Id\":9,\"Addr\":\"e@example.org\",\"Name\":\"Eve\",\"Img\":\"\",\"Restricted\":false,\"Admin\":false}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Eve connected!", shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void aConnectedUserCanBeDisconnectedOrChattedWith() throws Exception
    {
        launch();
        engine(USERS);
        tapRow("Bob");
        // Tapping a user opens a dialog that shows the user's address.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("bob@example.org", ((TextView) dialog.findViewById(R.id.userDisconnectSubtitle)).getText().toString());
        // Chat sends Chat_openUI with the row's connection id 7 and dismisses the dialog.
        dialog.findViewById(R.id.user_disconnect_chat_btn).performClick();
        assertEquals("{\"Type\":\"Chat_openUI\", \"Data\": { \"ConnectionId\":7}}", lastSent());
        assertFalse(dialog.isShowing());

        tapRow("Cid");
        dialog = ShadowDialog.getLatestDialog();
        // A Restricted user's dialog hides the chat button but still offers disconnect, sent with
        // id 9.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.user_disconnect_chat_btn).getVisibility());
        dialog.findViewById(R.id.user_disconnect_disconnect_btn).performClick();
        assertEquals("{\"Type\":\"ConnectionManager.Disconnect\", \"Id\":9}", lastSent());
    }

    @Test
    public void pendingRequestsAreListedAndAnswered() throws Exception
    {
        launch();
        engine("{\"Type\":\"AccessManager.OnPendingUsers\",\"Data\":[{\"name\":\"Eve\",\"email\":\"eve@example.org\",\"img\":\"\","
            + "\"request\":\"Wants to watch\",\"date\":\"2026-12-01T10:20:30\"},{\"name\":\"Fay\",\"email\":\"fay@example.org\",\"img\":\"\","
            + "\"request\":\"Hello\",\"date\":\"yesterday \"}]}");
        // Dates lose the T between day and time, and trailing spaces are dropped; other text is
        // shown as given.
        assertEquals("[Pending requests |, Eve | eve@example.org | Wants to watch | 2026-12-01 10:20:30 |, Fay | fay@example.org | Hello | yesterday |]",
            mainRows().toString());
        // Each pair is a dialog button's id name and the Action that button must send.
        String[][] answers = { { "user_pending_accept_btn", "AddContact" }, { "user_pending_dismiss_btn", "Dismiss" }, { "user_pending_ban_btn", "Ban" } };
        for (String[] answer : answers)
        {
            tapRow("Eve");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Eve", ((TextView) dialog.findViewById(R.id.userPendingTitle)).getText().toString());
            // The button id is looked up by name at run time from the app's resources.
            dialog.findViewById(activity.getResources().getIdentifier(answer[0], "id", activity.getPackageName())).performClick();
            // The pattern accepts the JSON with or without spaces around the comma before Email.
            assertTrue(lastSent(), lastSent().matches("\\{\"Type\":\"AccessManager.SetPendingUser\", \"Action\":\"" + answer[1]
                + "\" ?, ?\"Email\":\"eve@example.org\"}"));
        }
    }

    @Test
    public void theUsersPageGoesBackToTheList() throws Exception
    {
        launch();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
        // Child 3 is the users page; both its back button and the system back return to child 0.
        flipper.setDisplayedChild(3);
        activity.findViewById(R.id.users_go_back).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        flipper.setDisplayedChild(3);
        activity.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        // Back on that page only flips the view and does not close the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkTheControlsAreDimmedAndTheRowSaysSo() throws Exception
    {
        launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, followed by the connectivity broadcast the screen reacts to.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppStart.idle();
        assertFalse(activity.findViewById(R.id.search).isEnabled());
        // Without a network the search controls are disabled, the signed-in user is dimmed to 0.3
        // and the first row reports the missing network.
        assertEquals(0.3f, activity.findViewById(R.id.loggedUser).getAlpha(), 0.001f);
        assertFalse(activity.findViewById(R.id.search_small).isEnabled());
        assertEquals("No network available |", mainRows().get(0));
    }
}
