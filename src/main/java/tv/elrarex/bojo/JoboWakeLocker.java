/*
 * Holds a screen-bright wake lock that also wakes the screen, taking it at construction; Acquire
 * and Release check isHeld first, so repeated calls keep at most one hold and never release an
 * unheld lock.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.os.PowerManager;

public class JoboWakeLocker
{
    private PowerManager power_manager_;
    private PowerManager.WakeLock wake_lock_;

    public JoboWakeLocker(Context ctx)
    {
        power_manager_   = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wake_lock_       = power_manager_.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tv.elrarex.bojo.JoboWakeLocker");
        wake_lock_.acquire();
    }

    public void Acquire()
    {
        if (!wake_lock_.isHeld())
        {
            wake_lock_.acquire();
        }
    }

    public void Release()
    {
        if (wake_lock_.isHeld())
        {
            wake_lock_.release();
        }
    }
}
