/*
 * Init and the two OnNotifyCreate* calls draw handles from one shared counter, so an engine handle
 * and a call handle never share a value. Exec waits on that engine's one-shot latch, and Event
 * returns true only while such a wait is in progress. Because Break and Exit both release the
 * latch, a later Exec on the same handle returns at once.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (the script engine and media stack that JoboNative loads from 13
 * native libraries, none of which can be had here), as a Robolectric shadow registered in
 * src/test/resources/robolectric.properties. It runs no script and invents no event: Exec holds
 * the script's thread until Break or Exit, and every call is logged with its arguments under the
 * tag "JoboNative". The engine's side is played by calling the IJoboCallback given to Init, and the
 * IConversationUI given to the OnNotifyCreate* calls.
 */
@Implements(value = JoboNative.class, isInAndroidSdk = false)
public class ShadowJoboNative
{
    private static final String TAG = "JoboNative";
    private static final AtomicLong handles_ = new AtomicLong();
    private static final Map<Long, Engine> engines_ = new ConcurrentHashMap<>();
    private static final Map<Long, IConversationUI> calls_ = new ConcurrentHashMap<>();

    private static class Engine
    {
        final Context context_;
        final IJoboCallback callback_;
        final CountDownLatch stop_ = new CountDownLatch(1);
        volatile boolean running_ = false;

        Engine(Context context, IJoboCallback callback)
        {
            context_ = context;
            callback_ = callback;
        }
    }

    private static void log(String call, Object... args)
    {
        StringBuilder b = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++)
            b.append(i > 0 ? ", " : "").append(args[i]);
        Log.i(TAG, b.append(')').toString());
    }

    /**
     * The empty body replaces JoboNative's static initializer under Robolectric, so none of the
     * native libraries that the real class loads are loaded here.
     */
    @Implementation
    protected static void __staticInitializer__()
    {
    }

    @Implementation
    protected static long Init(Context context, IJoboCallback callback)
    {
        long instance = handles_.incrementAndGet();
        engines_.put(instance, new Engine(context, callback));
        log("Init", instance);
        return instance;
    }

    @Implementation
    protected static void SetParam(int id, String value)
    {
        log("SetParam", id, value);
    }

    @Implementation
    protected static boolean Exec(long instance, String path)
    {
        log("Exec", instance, path);
        Engine engine = engines_.get(instance);
        File script = new File(path);
        if (engine == null || !script.isFile() || !script.canRead())
            return false;
        engine.running_ = true;
        try
        {
            engine.stop_.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        engine.running_ = false;
        return true;
    }

    @Implementation
    protected static boolean Event(long instance, String event)
    {
        log("Event", instance, event);
        Engine engine = engines_.get(instance);
        return engine != null && engine.running_;
    }

    @Implementation
    protected static void Break(long instance)
    {
        log("Break", instance);
        Engine engine = engines_.get(instance);
        if (engine != null)
            engine.stop_.countDown();
    }

    @Implementation
    protected static void Exit(long instance)
    {
        log("Exit", instance);
        Engine engine = engines_.remove(instance);
        if (engine != null)
            engine.stop_.countDown();
    }

    private static long newCall(IConversationUI conversationUI)
    {
        long call = handles_.incrementAndGet();
        calls_.put(call, conversationUI);
        return call;
    }

    @Implementation
    protected static long OnNotifyCreateVideoCall(Context context, IConversationUI conversationUI)
    {
        long call = newCall(conversationUI);
        log("OnNotifyCreateVideoCall", call);
        return call;
    }

    @Implementation
    protected static long OnNotifyCreateVideoConversation(Context context, IConversationUI conversationUI, long instance)
    {
        long call = newCall(conversationUI);
        log("OnNotifyCreateVideoConversation", call, instance);
        return call;
    }

    @Implementation
    protected static void OnNotifyOnCreated(long call)
    {
        log("OnNotifyOnCreated", call);
    }

    @Implementation
    protected static void OnNotifyOnAccepted(long call, int accept)
    {
        log("OnNotifyOnAccepted", call, accept);
    }

    @Implementation
    protected static void OnNotifyOnCommand(long call, String command)
    {
        log("OnNotifyOnCommand", call, command);
    }

    @Implementation
    protected static void OnNotifyRelease(long call)
    {
        calls_.remove(call);
        log("OnNotifyRelease", call);
    }

    @Implementation
    protected static void OnNotifyConfigureLocalRenderer(long call, int width, float left, float top, float right, float bottom)
    {
        log("OnNotifyConfigureLocalRenderer", call, width, left, top, right, bottom);
    }

    @Implementation
    protected static void OnNotifyConfigureRemoteRenderer(long call, int width, float left, float top, float right, float bottom)
    {
        log("OnNotifyConfigureRemoteRenderer", call, width, left, top, right, bottom);
    }

    @Implementation
    protected static void OnNotifyMicrophoneMute(long call, boolean mute)
    {
        log("OnNotifyMicrophoneMute", call, mute);
    }

    @Implementation
    protected static void OnNotifySetVolume(long call, double volume)
    {
        log("OnNotifySetVolume", call, volume);
    }

    @Implementation
    protected static void OnNotifyStartStopVideo(long call, boolean start)
    {
        log("OnNotifyStartStopVideo", call, start);
    }

    @Implementation
    protected static void OnNotifyStartStopConversation(long call, boolean start, boolean mute_microphone, boolean mute_speaker, double volume)
    {
        log("OnNotifyStartStopConversation", call, start, mute_microphone, mute_speaker, volume);
    }
}
