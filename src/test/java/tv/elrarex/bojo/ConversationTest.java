/*
 * Drives the video call screen through engine events and taps, then checks what it shows and which
 * native notifications it logs. open() feeds a call event and turns the activity the service asked
 * to start into a live screen. call() and args() read the handle and numeric arguments back from
 * log lines under tag "JoboNative", always taking the last matching line, so they must run after
 * the action they check. VideoConversationActivity.Singleton_ is shared static state: while it
 * holds a screen, further call events go to that screen and no new one is started.
 */
package tv.elrarex.bojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ConversationTest extends AppTest
{
    /**
     * A call offer for id c1; tests reuse it with the name or id replaced to send a second offer
     * for the same call or for another one.
     */
    private static final String CALL = "{\"Type\":\"ConversationCall\",\"Id\":\"c1\",\"Name\":\"Bob\",\"Desc\":\"Video call\"}";

    /** The engine's event, then the screen the service started for it. */
    private VideoConversationActivity open(String json)
    {
        engine(json);
        // The event must make the service start this screen; the started intent, with the extras
        // the service put on it, is then built into a live activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoConversationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoConversationActivity.class, intent).setup().get();
    }

    private String text(VideoConversationActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The handle the engine stand-in gave to the last call created. */
    private String call()
    {
        String created = null;
        // Each match overwrites the previous one, so the handle of the newest created call wins;
        // with no match the method returns null.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JoboNative"))
            if (item.msg.startsWith("OnNotifyCreateVideo"))
                created = item.msg.replaceAll(".*\\((\\d+).*", "$1");
        return created;
    }

    /** The numbers after the call handle in the engine stand-in's last log of that call. */
    private float[] args(String name)
    {
        String line = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JoboNative"))
            if (item.msg.startsWith(name + "("))
                line = item.msg;
        // Drops the name and its parentheses and splits on comma-space, throwing if no line
        // matched; e.g. a line ending (12, 0, 0.5, 1) gives parts 12, 0, 0.5 and 1.
        String[] parts = line.substring(name.length() + 1, line.length() - 1).split(", ");
        // Part 0 is the handle, so it is skipped and every later part shifts down by one.
        float[] values = new float[parts.length - 1];
        for (int i = 1; i < parts.length; i++)
            values[i - 1] = Float.parseFloat(parts[i]);
        return values;
    }

    @Test
    public void anAcceptedCallRunsUntilHangUp() throws Exception
    {
        launch();
        VideoConversationActivity a = open(CALL);
        // The screen registers itself as the shared singleton, which later call events are routed
        // to.
        assertSame(a, VideoConversationActivity.Singleton_);
        assertEquals("Bob", text(a, R.id.Title));
        assertEquals("Accept", text(a, R.id.Button1Text));
        // Accepting reports 1 on the created call and starts the conversation at once.
        a.findViewById(R.id.Button1Text).performClick();
        String call = call();
        assertTrue(logged("JoboNative", "OnNotifyOnAccepted(" + call + ", 1)"));
        assertTrue(logged("JoboNative", "OnNotifyStartStopConversation(" + call + ", true"));
        assertTrue(a.IsCallActive() && a.IsConversationActive());

        // Ready updates the views from a posted task, so idle runs it before visibility is
        // checked; with these flags the mute button shows and the video button is hidden.
        a.Ready(true, false, true, true);
        AppStart.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.microphone).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.video).getVisibility());
        a.findViewById(R.id.microphone).performClick();
        assertTrue(logged("JoboNative", "OnNotifyMicrophoneMute(" + call + ", true)"));
        a.SetState("Connected");
        AppStart.idle();
        assertEquals("Connected", text(a, R.id.conversation_state));

        // The window size is the input to the renderer fitting checked below.
        assertEquals(320, a.GetWindow().getWidth());
        assertEquals(470, a.GetWindow().getHeight());
        a.OnRemoteFrameSize(640, 480);
        // Worked: a 640x480 frame in the 320x470 window fills the width, so its height is
        // 320/(640/480) = 240 px, which is 240/470 = 0.5106 of the window, centred from 0.2447 to
        // 0.7553.
        assertArrayEquals(new float[] { 0, 0, 0.2447f, 1, 0.7553f }, args("OnNotifyConfigureRemoteRenderer"), 0.0001f);
        a.OnLocalFrameSize(480, 640);
        // A 480x640 frame (ratio 0.75) is wider than the window's 320/470 = 0.681, so it fills the
        // width at 320/0.75 = 426.7 px, 0.9078 of the height, placed from the top.
        assertArrayEquals(new float[] { 1, 0, 0, 1, 0.9078f }, args("OnNotifyConfigureLocalRenderer"), 0.0001f);

        // The same id c1 with another name starts no second screen and leaves the title unchanged.
        engine(CALL.replace("Bob", "Eve"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Bob", text(a, R.id.Title));

        // Hanging up stops the conversation on the same handle and closes the screen.
        a.findViewById(R.id.hangup).performClick();
        assertTrue(logged("JoboNative", "OnNotifyStartStopConversation(" + call + ", false"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aRejectedOrUnansweredCallIsReported() throws Exception
    {
        launch();
        VideoConversationActivity a = open(CALL);
        // Declining reports 0.
        a.findViewById(R.id.Button2Text).performClick();
        assertTrue(logged("JoboNative", "OnNotifyOnAccepted(" + call() + ", 0)"));
        assertTrue(a.isFinishing());

        // Singleton_ still points at the finished screen, and as the first test shows, a set
        // singleton takes the event instead of a new screen being started, so it is cleared first.
        VideoConversationActivity.Singleton_ = null;
        a = open(CALL);
        // Sixty seconds without an answer reports 2 and closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(logged("JoboNative", "OnNotifyOnAccepted(" + call() + ", 2)"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void buttonsTappedAfterTheEngineReleasedTheCallSendNothing() throws Exception
    {
        launch();
        VideoConversationActivity a = open(CALL);
        a.Ready(true, true, true, true);
        AppStart.idle();
        // Release runs on another thread and is joined before any tap.
        Thread engine = new Thread(a::Release);
        engine.start();
        engine.join();
        // From here on no tap may add a log line, whichever button it hits.
        int logged = ShadowLog.getLogsForTag("JoboNative").size();
        for (int id : new int[] { R.id.microphone, R.id.video, R.id.Button1Text, R.id.Button2Text })
            a.findViewById(id).performClick();
        assertEquals(logged, ShadowLog.getLogsForTag("JoboNative").size());
        assertTrue(a.isFinishing());

        // A fresh call handle: after one Release, a second Release and a mute both log nothing.
        VideoNotify notify = VideoNotify.CreateVideoCall(a);
        notify.Release();
        logged = ShadowLog.getLogsForTag("JoboNative").size();
        notify.Release();
        notify.MicrophoneMute(true);
        assertEquals(logged, ShadowLog.getLogsForTag("JoboNative").size());
    }

    @Test
    public void aNewerCallReplacesAnUnansweredOneAndRemoveNotifyClosesIt() throws Exception
    {
        launch();
        VideoConversationActivity a = open(CALL);
        String first = call();
        // Id c2 arrives with the first call still unanswered: the open screen is reused and shows
        // the new caller, and the first call is released.
        engine(CALL.replace("Bob", "Eve").replace("c1", "c2"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Eve", text(a, R.id.Title));
        assertTrue(logged("JoboNative", "OnNotifyRelease(" + first + ")"));

        // Removing the replaced c1 leaves the screen open, while removing the current c2 closes it
        // within two seconds.
        engine("{\"Type\":\"RemoveNotify\",\"Id\":\"c1\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(a.isFinishing());
        engine("{\"Type\":\"RemoveNotify\",\"Id\":\"c2\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aVideoConversationJoinsTheEnginesInstanceAndStopsWhenTheEngineSaysSo() throws Exception
    {
        launch();
        // A ConversationVideo event joins the conversation instance given by Instance, so it is
        // active with no accept step.
        VideoConversationActivity a = open("{\"Type\":\"ConversationVideo\",\"Id\":\"v1\",\"Name\":\"Dee\",\"Instance\":4242}");
        assertTrue(logged("JoboNative", "OnNotifyCreateVideoConversation(" + call() + ", 4242)"));
        assertTrue(a.IsConversationActive());
        assertEquals(View.GONE, a.findViewById(R.id.Button1Text).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.hangup).getVisibility());
        // Stop closes the screen once its posted work has run.
        a.Stop();
        AppStart.idle();
        assertTrue(a.isFinishing());
    }
}
