/*
 * Holds a partial CPU wake lock for a fixed countdown. The lock is acquired at construction; when
 * the timer finishes, it is released, the object is marked finished and the optional callback
 * runs. Callers poll isFinished to decide when a new locker may be created.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.PowerManager;

public class JoboCpuLocker extends CountDownTimer
{
  private boolean finished_ = false;
  private final Runnable callOnFinish_;
  private volatile PowerManager.WakeLock wake_lock_=null;

  
  public JoboCpuLocker(Context ctx,Runnable callOnFinish,long millisInFuture, long countDownInterval)
  {
    super(millisInFuture,countDownInterval);
    callOnFinish_ = callOnFinish;
    wake_lock_=((PowerManager)ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"JoboCpuLocker.WakeLock");
    wake_lock_.acquire();
  }
  
  public void onTick(long millisUntilFinished)
  {
  }

  public void onFinish()
  {
    // Checking isHeld avoids releasing a lock that is no longer held, which would throw.
    if( wake_lock_.isHeld() )
      wake_lock_.release();
    
    finished_ = true;
    
    if( callOnFinish_ != null )
      callOnFinish_.run();
    
  }

  public boolean isFinished()
  {
    return finished_;
  }
 
}
