/*
 * Starts JoboSvc via startService when a broadcast arrives, but only below Android O; on newer
 * versions it does nothing, and an IllegalStateException from the start is ignored.
 */
package tv.elrarex.bojo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class JoboAutoStart extends BroadcastReceiver
{

  public void onReceive(Context context, Intent intent)
  {
    try
    {
      Intent itnt = new Intent(context, JoboSvc.class);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        context.startService(itnt);
      
    } catch (IllegalStateException e)
    {
    }
    
  }

}
