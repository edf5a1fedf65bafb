/*
 * Runs a start script on its own thread. run creates the JoboNative there and sets
 * JoboSvc.SERVICE_ONLINE while Exec blocks on the script, then clears the flag and releases the
 * native instance. Break and Event may be called from other threads and forward to native_ only
 * while it is set.
 */
package tv.elrarex.bojo;

import android.content.Context;

class JoboScript extends Thread {
    private final Context context_;
    private volatile JoboNative native_;
    private final IJoboCallback callback_;
	private final String startjs_;
	
	public JoboScript(JoboSvc svc, String startjs) {
        native_ = null;
		context_ = svc;
		callback_ = svc.getCallback();
		startjs_ = startjs;
	}
	
	public void run() {
        try {
            native_ = new JoboNative(context_, callback_);
            JoboSvc.SERVICE_ONLINE = true;
            boolean bOK = native_.Exec(startjs_);
            if (!bOK)
                callback_.StdErr("Run failed");

            JoboSvc.SERVICE_ONLINE = false;
            native_.Cleanup();
            native_ = null;
        } catch (Throwable t) {		//Catch all errors !
            JoboSvc.SERVICE_ONLINE = false;
            Logger.e("JoboScript.run", t);
            callback_.StdErr(t.getMessage());
        }
	}
	
	public void Break() {
        if (native_ != null)
            native_.Break();
        else
            Logger.w("JoboScript.Break called with no valid native instance!");
	}

    public void Event(String event) {
        if (native_ != null)
            native_.Event(event);
        else
            Logger.w("JoboScript.Event called with no valid native instance!");
    }
}
