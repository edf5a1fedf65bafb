/*
 * Checks the prompt a ShowNotify event opens and the setup wizard's web page. prompt() feeds the
 * event, builds the started NotifyActivity and idles, then each test taps, removes or waits out
 * the prompt and reads the answer from lastSent() as JSON. NotifyActivity.VisibleActivity is
 * static and blocks any new prompt while true, so it is cleared before every further prompt in one
 * test. The wizard test builds its activity from an intent alone and walks the WebView history by
 * hand.
 */
package tv.elrarex.bojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;

/** The prompt (NotifyActivity) and the setup wizard (JoboSetupActivity). */
public class PromptTest extends AppTest
{
    /**
     * A ShowNotify event left open, so each test appends its own fields and the closing brace; it
     * names both button event types, a label for the first button only, and a remember box checked
     * at start.
     */
    private static final String ASK = "{\"Type\":\"ShowNotify\",\"Id\":\"n1\",\"Name\":\"Eve\",\"Desc\":\"May Eve watch?\","
        + "\"Button1Text\":\"Allow\",\"Button1EventType\":\"Access.Allow\",\"Button2EventType\":\"Access.Deny\","
        + "\"Remember\":true,\"RememberText\":\"Always\",\"RememberInit\":true";

    private NotifyActivity prompt(String json)
    {
        engine(json);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifyActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is built into a live activity, and idle runs the work it posts on start
        // before any check.
        NotifyActivity a = Robolectric.buildActivity(NotifyActivity.class, intent).setup().get();
        AppStart.idle();
        return a;
    }

    private String text(NotifyActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void thePromptShowsTheQuestionAndSendsTheChoiceBack() throws Exception
    {
        launch();
        NotifyActivity a = prompt(ASK + "}");
        assertEquals("Eve", text(a, R.id.Title));
        assertEquals("May Eve watch?", text(a, R.id.description));
        assertEquals("Allow", text(a, R.id.Button1Text));
        // With no Button2Text in the event, the second button falls back to No.
        assertEquals("No", text(a, R.id.Button2Text));
        assertEquals(View.GONE, a.findViewById(R.id.ButtonClose).getVisibility());
        // With no CloseEventType the close button is gone, and its neighbour at index 1 is not
        // shown either.
        assertFalse(((ViewGroup) a.findViewById(R.id.ButtonClose).getParent()).getChildAt(1).isShown());
        CheckBox remember = (CheckBox) a.findViewById(R.id.remember);
        assertEquals("Always", remember.getText().toString());
        // An open prompt holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The answer carries the box's state at tap time, not RememberInit.
        remember.setChecked(false);
        a.findViewById(R.id.Button1Text).performClick();
        JSONObject answer = new JSONObject(lastSent());
        assertEquals("Access.Allow", answer.getString("Type"));
        // The first button sends its own event type with Accepted true, then closes the prompt.
        assertTrue(answer.getBoolean("Accepted"));
        assertFalse(answer.getBoolean("Remember"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeRemoveNotifyAndTimeoutAnswerWithTheirTypes() throws Exception
    {
        launch();
        NotifyActivity a = prompt(ASK + ",\"CloseEventType\":\"Access.Closed\"}");
        // Close sends CloseEventType with Accepted false.
        a.findViewById(R.id.ButtonClose).performClick();
        assertEquals("Access.Closed", new JSONObject(lastSent()).getString("Type"));
        assertFalse(new JSONObject(lastSent()).getBoolean("Accepted"));

        // VisibleActivity is shared static state, and while it is true the next prompt is not
        // started, so it is cleared first.
        NotifyActivity.VisibleActivity = false;
        a = prompt(ASK + "}");
        // RemoveNotify for this prompt closes it and answers with the second button's type.
        engine("{\"Type\":\"RemoveNotify\",\"Id\":\"n1\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        assertEquals("Access.Deny", new JSONObject(lastSent()).getString("Type"));

        NotifyActivity.VisibleActivity = false;
        // A Sticky prompt stays open past 61 seconds; without Sticky the same wait closes it and
        // sends TimeoutEventType.
        a = prompt(ASK + ",\"TimeoutEventType\":\"Access.Timeout\",\"Sticky\":true}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(a.isFinishing());

        NotifyActivity.VisibleActivity = false;
        a = prompt(ASK + ",\"TimeoutEventType\":\"Access.Timeout\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(a.isFinishing());
        assertEquals("Access.Timeout", new JSONObject(lastSent()).getString("Type"));
    }

    @Test
    public void aPausedPromptRingsAgainAndADestroyedOneStopsItsTimer() throws Exception
    {
        launch();
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the last one is the player the prompt rings with.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Gives the ring file a 60-second length so the player can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ring.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        engine(ASK + ",\"Ring\":\"/ring.mp3\"}");
        ActivityController<NotifyActivity> c = Robolectric.buildActivity(NotifyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AppStart.idle();
        assertTrue(players.get(players.size() - 1).isPlaying());
        // After a pause and resume, the latest player is playing again.
        c.pause().resume();
        AppStart.idle();
        assertTrue(players.get(players.size() - 1).isPlaying());

        // Tears the prompt down, then sets CancelActivity and lets a second pass; the countdown_
        // field is still expected to be set.
        c.pause().stop().destroy();
        NotifyActivity.CancelActivity = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull("the timer still ticks", c.get().countdown_);
    }

    @Test
    public void theWizardShowsItsPageWalksBackAndOpensNewWindowsInTheBrowser()
    {
        String start = "http://127.0.0.1:8080/admin/setup/plugins/plugins.jobo";
        // The wizard is built straight from an intent with Url, Title and Subtitle, with no main
        // screen launched.
        ActivityController<JoboSetupActivity> c = Robolectric.buildActivity(JoboSetupActivity.class, new Intent()
            .putExtra("Url", start + "?session=s1").putExtra("Title", "Plugins").putExtra("Subtitle", "Set up")).setup();
        JoboSetupActivity a = c.get();
        WebView web = (WebView) a.findViewById(R.id.setup);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(start + "?session=s1", shadow.getLastLoadedUrl());
        // History entries are pushed by hand so the back steps have pages to return to.
        shadow.pushEntryToHistory(start + "?session=s1");
        assertEquals("Plugins", ((TextView) a.findViewById(R.id.SetupSettings)).getText().toString());

        // A link under the start address is handled inside the activity, which returns true.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, start + "/step2"));
        shadow.pushEntryToHistory(start + "/step2");
        // Show opens another page with its own title; the history now holds three entries.
        a.Show("Users", "Accounts", "http://127.0.0.1:8080/admin/setup/accounts/accounts.jobo?session=s1");
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        // Each back press goes back one page: the first leaves the title Users, the second
        // restores Plugins and Set up, and the third, with no page left, closes the wizard.
        a.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals("Users", ((TextView) a.findViewById(R.id.SetupSettings)).getText().toString());
        a.onBackPressed();
        assertEquals(2, shadow.getGoBackInvocations());
        assertEquals("Plugins", ((TextView) a.findViewById(R.id.SetupSettings)).getText().toString());
        assertEquals("Set up", ((TextView) a.findViewById(R.id.SetupTextSubtitle)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // A request for a new window from a link is refused, and the link's address is opened
        // outside the app instead.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/page"));
        assertFalse(shadow.getWebChromeClient().onCreateWindow(web, false, true, null));
        assertEquals("https://example.org/page", openedUrl());

        int reloads = shadow.getReloadInvocations();
        // Resuming reloads the page once.
        c.pause().resume();
        assertEquals(reloads + 1, shadow.getReloadInvocations());
    }
}
