/*
 * Wraps a native handle, held as a long, and forwards video-conversation calls to JoboNative. Each
 * factory asks native code for a handle, and only a nonzero one is passed to OnNotifyOnCreated and
 * wrapped; otherwise the factory returns null. Every instance method does nothing unless the
 * handle is nonzero. Release zeroes the handle, so any later call is a no-op.
 */
package tv.elrarex.bojo;

public class VideoNotify {
    /**
     * Zero means no native object or already released; it is set only by the constructor and by
     * Release.
     */
    private long instance_;

    /**
     * Returns null when native creation yields 0, and in that case OnNotifyOnCreated is not
     * called.
     */
    public static VideoNotify CreateVideoCall(IConversationUI conversationUI)
    {
        VideoNotify notify = null;
        final long notifyInst = JoboNative.OnNotifyCreateVideoCall(null, conversationUI);
        if(0 != notifyInst)
        {
            JoboNative.OnNotifyOnCreated(notifyInst);
            notify = new VideoNotify(notifyInst);
        }
        return notify;
    }

    /**
     * Follows the same steps as CreateVideoCall but passes the caller's instance value on to
     * native creation.
     */
    public static VideoNotify CreateVideoConversation(IConversationUI conversationUI, long instance) {
        VideoNotify notify = null;
        final long notifyInst = JoboNative.OnNotifyCreateVideoConversation(null, conversationUI, instance);
        if(0 != notifyInst)
        {
            JoboNative.OnNotifyOnCreated(notifyInst);
            notify = new VideoNotify(notifyInst);
        }
        return notify;
    }

    /**
     * Private, so wrappers come only from the factories and always hold a nonzero handle at first.
     */
    private VideoNotify(long instance) {
        instance_ = instance;
    }

    public void Release() {
        if(0 != instance_)
        {
            JoboNative.OnNotifyRelease(instance_);
            instance_ = 0;
        }
    }

    public void StartStopConversation(boolean start, boolean localVideo, boolean localAudio,
                                      double remoteAudioVolume)
    {
        if(0 != instance_)
        {
            JoboNative.OnNotifyStartStopConversation(instance_, start, localVideo, localAudio,
                    remoteAudioVolume);
        }
    }

    public void MicrophoneMute(boolean mute)
    {
        if(0 != instance_)
        {
            JoboNative.OnNotifyMicrophoneMute(instance_, mute);
        }
    }

    public void SetVolume(double level) {
        if(0 != instance_)
        {
            JoboNative.OnNotifySetVolume(instance_, level);
        }
    }

    public void StartStopVideo(boolean start)
    {
        if(0 != instance_)
        {
            JoboNative.OnNotifyStartStopVideo(instance_, start);
        }
    }

    public void ConfigureLocalRenderer(int zOrder, float left, float top, float right, float bottom)
    {
        if(0 != instance_)
        {
            JoboNative.OnNotifyConfigureLocalRenderer(instance_, zOrder, left, top, right,
                    bottom);
        }
    }

    public void ConfigureRemoteRenderer(int zOrder, float left, float top, float right, float bottom)
    {
        if(0 != instance_)
        {
            JoboNative.OnNotifyConfigureRemoteRenderer(instance_, zOrder, left, top, right,
                    bottom);
        }
    }

    public void OnAccepted(AcceptedState accepted)
    {
        if(0 != instance_)
        {
            // Native side expects 0 = rejected, 1 = accepted, 2 = timeout
            int intAccepted = 0;
            switch (accepted)
            {
                case Accepted:
                    intAccepted = 1;
                    break;
                case Timeout:
                    intAccepted = 2;
                    break;
            }
            JoboNative.OnNotifyOnAccepted(instance_, intAccepted);
        }
    }

    public void OnCommand(String command)
    {
        if(0 != instance_)
        {
            JoboNative.OnNotifyOnCommand(instance_, command);
        }
    }

    public enum AcceptedState
    {
        Rejected,
        Accepted,
        Timeout
    }
}
