/*
 * Tests the signed-in screens against a local HTTP server that answers cloud API requests from a
 * data file. Each test launches the app and sends the engine's OnUpdate event, which carries that
 * server as the API address, a fixed web address and an account token. It then checks the main and
 * search lists, the account texts, the fetched pictures and the page URLs that taps start. JUnit
 * runs AppTest's reset before startCloud and runs stopCloud before AppTest stops the service.
 */
package tv.elrarex.bojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Signed in through the engine's Jobo_TV.OnUpdate event, against the cloud API stand-in. */
public class CloudTest extends AppTest
{
    /**
     * Web address handed to the app. Tapped rows only record intents, which openedUrl reads back,
     * so nothing connects to it.
     */
    private static final String WWW = "https://www.service.example";
    private HttpServer cloud;
    private String api;

    @Before
    public void startCloud() throws Exception
    {
        // Port 0 lets the system choose a free port. The port actually bound is read back so the
        // app's API address matches it.
        cloud = CloudApi.start(0, new File("stubs/cloud/cloud-data.txt"));
        api = "http://127.0.0.1:" + cloud.getAddress().getPort();
    }

    @After
    public void stopCloud()
    {
        // Stops at once, with no grace period for open exchanges.
        cloud.stop(0);
    }

    private void signIn(String token) throws Exception
    {
        // The Auth part gives the account, its picture on the local server and the token. The
        // token decides what the server returns: the tests use one it accepts and one it refuses.
        launch();
        engine("{\"Type\":\"Jobo_TV.OnUpdate\",\"Admin\":{\"Jobo_tv_api\":\"" + api + "\",\"Jobo_tv_www\":\"" + WWW + "\"},"
            + "\"Auth\":{\"jid\":\"u1\",\"email\":\"ann@example.org\",\"img\":\"" + api + "/img/ann.png\",\"accessToken\":\"" + token
            + "\",\"accountName\":\"Ann Lee\"}}");
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean fetched(ImageView image)
    {
        // A fetched picture is a bitmap 256 wide, the size RoundedImageView scales to, which tells
        // it apart from the placeholder resource.
        Drawable d = image.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 256;
    }

    private ListView searchList()
    {
        return (ListView) activity.findViewById(R.id.usersList);
    }

    private List<String> searchRows()
    {
        return AppStart.rows(searchList());
    }

    /** Taps the rows that start with that text; as on a device, a row its adapter disables takes no tap. */
    private void tap(ListView list, String start)
    {
        // Every enabled row starting with the text is clicked, so a prefix should pick out the one
        // row meant.
        List<String> rows = AppStart.rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(start) && list.getAdapter().isEnabled(i))
                shadowOf(list).performItemClick(i);
    }

    @Test
    public void signingInShowsTheAccountAndItsDevicesAndSigningOutPutsBackTheOfflineTexts() throws Exception
    {
        signIn("ann-token");
        // The list fills from network work off the main thread, so the test polls for it.
        waitFor(() -> mainRows().contains("My devices |"));
        assertEquals(Arrays.asList("My devices |", "Ann's laptop | Living room films |",
            "Ann's phone | Holiday pictures | Last online : 2026-11-30 21:15 |"), mainRows());
        assertEquals("Ann Lee", text(R.id.textAccountEMail));
        assertEquals("ann@example.org", text(R.id.TextAccountSubtitle));
        // The status text is expected to start with a line break before the account lines.
        assertEquals("\nAnn Lee\nann@example.org", text(R.id.textStatus));
        // Signing in also asks the engine for pending users.
        assertTrue(sent().contains("{\"Type\":\"AccessManager.GetPendingUsers\"}"));
        waitFor(() -> fetched((ImageView) activity.findViewById(R.id.accountImage)) && fetched(activity.loggedUser_));

        // Disconnecting resets both texts and both pictures to the offline state and the default
        // user resource.
        engine("{\"Type\":\"Jobo_TV.OnDisconnect\"}");
        assertEquals("Offline", text(R.id.textAccountEMail));
        assertEquals("Not signed in", text(R.id.TextAccountSubtitle));
        assertEquals("\nOffline", text(R.id.textStatus));
        Drawable picture = ((ImageView) activity.findViewById(R.id.accountImage)).getDrawable();
        assertEquals(R.drawable.user, shadowOf(picture).getCreatedFromResId());
        assertEquals(R.drawable.user, shadowOf(activity.loggedUser_.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRefusedTokenListsNoDevices() throws Exception
    {
        signIn("stolen-token");
        AppStart.chooseMenuItem(activity.findViewById(R.id.main_menu), R.string.quick_links);
        // With a refused token the list ends empty, even after the quick-links item is chosen.
        waitFor(() -> mainRows().isEmpty());
    }

    @Test
    public void theMenuShowsQuickLinksPublicAndOfflineServers() throws Exception
    {
        signIn("ann-token");
        waitFor(() -> mainRows().contains("My devices |"));
        // The public section is added after the own devices. An own offline device is listed there
        // as well.
        AppStart.chooseMenuItem(activity.findViewById(R.id.main_menu), R.string.show_public_servers);
        waitFor(() -> mainRows().contains("Public devices |"));
        List<String> rows = mainRows();
        assertEquals(Arrays.asList("Public devices |", "Ann's phone | Holiday pictures | Last online : 2026-11-30 21:15 |",
            "Bob's server | Music for everyone |"), rows.subList(rows.size() - 3, rows.size()));

        AppStart.chooseMenuItem(activity.findViewById(R.id.main_menu), R.string.show_offline_servers);
        // After this item only the online device is left under My devices, and the public header
        // follows it at once.
        assertEquals(Arrays.asList("My devices |", "Ann's laptop | Living room films |"), mainRows().subList(0, 2));
        assertEquals("Public devices |", mainRows().get(2));

        AppStart.chooseMenuItem(activity.findViewById(R.id.main_menu), R.string.quick_links);
        // The localhost link is built from the port that the reset sets to 8080.
        assertEquals(Arrays.asList("Quick links |", "Jobo.TV | Media Streaming network | " + WWW + " |",
            "Jobo.TV | Localhost | http://127.0.0.1:8080/ |", "My devices |"), mainRows().subList(0, 4));
    }

    @Test
    public void deviceAndQuickLinkRowsOpenTheirPages() throws Exception
    {
        signIn("ann-token");
        // The session and both settings are set directly, and UpdateAllViews rebuilds the list
        // instead of going through the menu.
        JoboCallback.Session_ = "s1";
        JoboSettings.SHOW_QUICK_LINKS = true;
        JoboSettings.SHOW_PUBLIC_DEVICES = true;
        activity.UpdateAllViews();
        waitFor(() -> mainRows().contains("Public devices |") && mainRows().contains("My devices |"));
        ListView list = (ListView) activity.findViewById(R.id.eventsList);
        tap(list, "Ann's laptop");
        // A device row opens the web auth page with the token and that device's id. The web quick
        // link omits the id, and the localhost link opens the admin page with the session.
        assertEquals(WWW + "/auth.jsp?accessToken=ann-token&devid=d1", openedUrl());
        tap(list, "Jobo.TV | Media");
        assertEquals(WWW + "/auth.jsp?accessToken=ann-token", openedUrl());
        tap(list, "Jobo.TV | Localhost");
        assertEquals("http://127.0.0.1:8080/admin/index.jobo?session=s1", openedUrl());

        engine("{\"Type\":\"Jobo_TV.OnDisconnect\"}");
        // Once disconnected, a public device opens its plain page with no token.
        tap(list, "Bob's server");
        assertEquals(WWW + "/d/d3", openedUrl());
    }

    @Test
    public void searchListsUsersWithTheirDevicesAndTheHistoryComesBack() throws Exception
    {
        signIn("ann-token");
        activity.findViewById(R.id.search).performClick();
        // Opening search first lists the connections history from the server.
        waitFor(() -> !searchRows().isEmpty());
        assertEquals(Arrays.asList("Connections history |", "Bob Stone |", "Bob's server | Music for everyone |", "Cid Banner |",
            "Cid's tablet | Cartoons | Last online : 2026-06-01 20:00 |"), searchRows());

        EditText edit = (EditText) activity.findViewById(R.id.editSearch);
        edit.setText("ANN");
        // A query in capitals still finds names that contain it in lower case, each followed by
        // its devices.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> searchRows().get(0).equals("Search results |"));
        assertEquals(Arrays.asList("Search results |", "Dee Annex |", "Dee's laptop | Series |", "Cid Banner |",
            "Cid's tablet | Cartoons | Last online : 2026-06-01 20:00 |"), searchRows());
        // Row 1 is expected to show the online icon and row 3 the banned one.
        assertEquals(R.drawable.user_online, statusIcon(1));
        assertEquals(R.drawable.user_banned, statusIcon(3));
        waitFor(() -> fetched((ImageView) searchList().getAdapter().getView(1, null, searchList()).findViewById(R.id.userSearchImage)));

        // After this item the offline user and their device drop out, leaving three rows.
        AppStart.chooseMenuItem(activity.findViewById(R.id.search_menu), R.string.show_offline_users);
        waitFor(() -> searchRows().size() == 3);
        assertEquals("Dee Annex |", searchRows().get(1));
        tap(searchList(), "Dee's laptop");
        // A device row in the search list opens the auth page with the device id, and a user row
        // opens it with the user id.
        assertEquals(WWW + "/auth.jsp?accessToken=ann-token&devid=d5", openedUrl());
        tap(searchList(), "Dee Annex");
        assertEquals(WWW + "/auth.jsp?accessToken=ann-token&usrid=u4", openedUrl());

        // A long press clears the query and brings the history back.
        activity.findViewById(R.id.search_small).performLongClick();
        assertEquals("", edit.getText().toString());
        List<String> history = Arrays.asList("Connections history |", "Bob Stone |", "Bob's server | Music for everyone |");
        waitFor(() -> searchRows().equals(history));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is dropped and restored through two connectivity broadcasts, and the history
        // must still be shown afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppStart.idle();
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppStart.idle();
        assertEquals(history, searchRows());
        engine("{\"Type\":\"Jobo_TV.OnDisconnect\"}");
        // Disconnected, a user row opens the public profile page with no token.
        tap(searchList(), "Bob Stone");
        assertEquals(WWW + "/profile/user.jsp?id=u2", openedUrl());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnUsersPicture() throws Exception
    {
        // Runs without signing in. The rows come straight from the engine's events.
        launch();
        String img = api + "/img/";
        // With the settings page shown, no list binds rows of its own meanwhile.
        ((ViewFlipper) activity.findViewById(R.id.viewflipper)).setDisplayedChild(1);
        ListView main = (ListView) activity.findViewById(R.id.eventsList);
        UsersArrayAdapter users = (UsersArrayAdapter) main.getAdapter();
        // One pending user has a picture on the server and the other has none; the same holds for
        // the two connected users below.
        engine("{\"Type\":\"AccessManager.OnPendingUsers\",\"Data\":[{\"name\":\"Eve\",\"email\":\"e@x\",\"img\":\"" + img + "ann.png\","
            + "\"request\":\"\",\"date\":\"\"},{\"name\":\"Fay\",\"email\":\"f@x\",\"img\":\"\",\"request\":\"\",\"date\":\"\"}]}");
        engine("{\"Type\":\"ConnectionManager.OnGetUsers\",\"Data\":{\"OK\":true,\"Active\":[{\"Id\":7,\"Addr\":\"b@x\",\"Name\":\"Bob\",\"Img\":\""
            + img + "bob.png\",\"Restricted\":false},{\"Id\":9,\"Addr\":\"c@x\",\"Name\":\"Cid\",\"Img\":\"\",\"Restricted\":false}]}}");
        List<String> rows = AppStart.rows(main);
        int bob = rows.indexOf("Bob | b@x |");
        // The first connected user's row view is reused for the picture-less user before the first
        // user's picture has arrived.
        View row = users.getView(bob, null, main);
        users.getView(rows.indexOf("Cid | c@x |"), row, main);
        int eve = rows.indexOf("Eve | e@x |");
        // Waits until both pictures are held by their items, so a late picture would already have
        // reached a reused view.
        waitFor(() -> ((UsersArrayAdapter.ConnectedUser) users.getItem(bob)).getBitmap() != null
            && ((UsersArrayAdapter.PendingUser) users.getItem(eve)).getPicture() != null);
        // The reused view must keep the placeholder rather than the other user's picture.
        assertEquals(R.drawable.user, picture(row, R.id.userImage));
        row = users.getView(eve, null, main);
        users.getView(rows.indexOf("Fay | f@x |"), row, main);
        assertEquals(R.drawable.user, picture(row, R.id.userPendingImage));

        SearchArrayAdapter found = (SearchArrayAdapter) searchList().getAdapter();
        // Parsed directly, without going through the server. The expected rows put the
        // picture-less user first.
        found.ParseSearchJSON(new JSONObject("{\"result\":[{\"id\":\"u4\",\"name\":\"Dee\",\"img\":\"" + img + "dee.png\",\"servers\":[]},"
            + "{\"id\":\"u9\",\"name\":\"Gus\",\"img\":\"\"}]}"));
        assertEquals(Arrays.asList("Search results |", "Gus |", "Dee |"), searchRows());
        waitFor(() -> ((SearchArrayAdapter.User) found.getItem(2)).getPicture() != null);
        // The row of the user with a picture is reused for the user without one.
        row = found.getView(2, null, searchList());
        found.getView(1, row, searchList());
        assertEquals(R.drawable.user, picture(row, R.id.userSearchImage));
    }

    private static int picture(View row, int id)
    {
        // Reads the resource a drawable was created from, so the placeholder can be compared by
        // id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int statusIcon(int row)
    {
        // A fresh view is built for the row, so no recycled view affects the icon.
        ImageView status = (ImageView) searchList().getAdapter().getView(row, null, searchList()).findViewById(R.id.userSearchStatus);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
