/*
 * Lays out a Jobo.TV folder tree with Public, Private, Data, Temp and Shared subfolders, and keeps
 * the bundled resource archive unpacked there. The tree sits under the external storage root, or
 * under the app's files folder when external storage is not mounted. Setup creates any missing
 * folders and unzips the raw res archive into the storage root in three cases: a reset is
 * requested, any folder had to be created, or CheckVersion finds a new app versionCode. Static
 * copy and load helpers read and write single files.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JoboRsrc {

	private final Context context_;
	private final File extDir_;		//top level external data folder

    private final File JoboTV_;		//top level resource folder
	private final File JoboPB_;		//JoboTV/Public
    private final File JoboPR_;		//JoboTV/Private
    private final File JoboDT_;		//JoboTV/Data
    private final File JoboTM_;		//JoboTV/Temp
    private final File JoboSH_;		//JoboTV/Shared
	
	public final File getPublic() { return JoboPB_; }
	public final File getShared() { return JoboSH_; }
	public final File getData() { return JoboDT_; }
	public final File getTemp() { return JoboTM_; }

    public JoboRsrc(Context context) {
        context_ = context;

        // Use the external storage root if writable, otherwise the app's internal files folder.
		if (isExternalStorageWritable())
			extDir_ = Environment.getExternalStorageDirectory();
        else
            extDir_ = context.getFilesDir();

        // Paths are fixed at construction. Nothing is created until Setup runs, and a later change
        // in storage state does not move them.
        JoboTV_ = new File(extDir_ + File.separator + "Jobo.TV");
        JoboPB_ = new File(JoboTV_ + File.separator + "Public");
        JoboPR_ = new File(JoboTV_ + File.separator + "Private");
        JoboDT_ = new File(JoboTV_ + File.separator + "Data");
        JoboTM_ = new File(JoboTV_ + File.separator + "Temp");
        JoboSH_ = new File(JoboTV_ + File.separator + "Shared");
    }

    public boolean Setup(boolean bReset) {
        boolean ok = false;

        boolean bCopyResources = bReset;
        // Each folder is checked in turn. The first mkdirs failure returns false at once, leaving
        // earlier folders in place and skipping extraction.
        if (!JoboTV_.isDirectory()) {
            if (!JoboTV_.mkdirs()) {
                Logger.e("Cannot create Jobo.TV :" + JoboTV_.toString());
                return ok;
            }
            bCopyResources = true;
        }

        if (!JoboPB_.isDirectory()) {
            if (!JoboPB_.mkdirs()) {
                Logger.e("Cannot create Public folder :" + JoboPB_.toString());
                return ok;
            }
            bCopyResources = true;
        }

        if (!JoboPR_.isDirectory()) {
            if (!JoboPR_.mkdirs()) {
                Logger.e("Cannot create Private folder :" + JoboPR_.toString());
                return ok;
            }
            bCopyResources = true;
        }

        if (!JoboDT_.isDirectory()) {
            if (!JoboDT_.mkdirs()) {
                Logger.e("Cannot create Data folder :" + JoboDT_.toString());
                return ok;
            }
            bCopyResources = true;
        }

        if (!JoboTM_.isDirectory()) {
            if (!JoboTM_.mkdirs()) {
                Logger.e("Cannot create Temp folder :" + JoboTM_.toString());
                return ok;
            }
            bCopyResources = true;
        }

        if (!JoboSH_.isDirectory()) {
            if (!JoboSH_.mkdirs()) {
                Logger.e("Cannot create Shared folder :" + JoboSH_.toString());
                return ok;
            }
            bCopyResources = true;
        }

        // CheckVersion is reached only when bReset is false and no folder was created, so the
        // stored versionCode is written only on those runs.
        if (!bCopyResources)
            bCopyResources = CheckVersion();

		if (bCopyResources) {
			Decompress unz = new Decompress(extDir_.toString() + File.separator);
			// The archive is unpacked into the storage root itself, given with a trailing
			// separator, and Setup returns the unzip result.
			ok = unz.unzip(context_, R.raw.res);
		} else
			ok = true;

        return ok;
    }
    
    public final String GetStartJSPath() {
        // Only builds the path; whether the file exists is not checked.
        File startJs = new File(JoboTV_ + File.separator + "start.js");
        return startJs.toString();
    }
    
    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
    
    private boolean CheckVersion() {
		boolean updated = false;
        String packageName = context_.getPackageName();
        PackageManager packMgr = context_.getPackageManager();
		SharedPreferences prefs = context_.getSharedPreferences("Jobo.TV", Context.MODE_PRIVATE);
        try
        {
            PackageInfo pInfo = packMgr.getPackageInfo(packageName, 0);
            Long lastRunVersionCode = prefs.getLong("lastRunVersionCode", 0);
            // The boxed Long is unboxed and compared numerically with the int versionCode, and the
            // default 0 makes a first run count as updated. Example: stored 0 with versionCode 7
            // writes 7 and returns true, and the next call sees 7 and returns false. commit writes
            // synchronously before returning.
            if (lastRunVersionCode != pInfo.versionCode) {
                // first time running the app with a certain versionCode
                SharedPreferences.Editor editor =prefs.edit();
                editor.putLong("lastRunVersionCode", pInfo.versionCode);
                editor.commit();
				updated = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	// A missing package yields false, so no extraction is triggered.
        	Logger.e("JoboRsrc.CheckVersion", e);
        }
		return(updated);
    }
    
    public static boolean copy(File src, File dst) {
        boolean copied = false;
        // FileOutputStream creates dst or truncates it, and both streams close on exit. An
        // IOException returns false and may leave dst partly written.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            int len;
            byte[] buf = new byte[1024];
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);

            copied = true;
        } catch (IOException ex) {
        	Logger.e("copy", ex);
        }
        return (copied);
    }

    public static String load(File file) {
        String content = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            // Sizes the buffer from file.length() and decodes it as UTF-8. Any exception, such as
            // a missing file, is logged and yields null.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            content = new String(data, "UTF-8");
        } catch (Exception e) {
        	Logger.e("load", e);
        }
        return content;
    }
}
