/*
 * Wraps android.util.Log behind five per-level switches (verbose, debug, info, warning, error); a
 * suppressed call skips Log and returns 0. The static block leaves only errors on, and Init
 * replaces all five switches in one call. The one-string and string-plus-Throwable overloads use
 * the fixed tag "Java", and the two-string overloads use the caller's tag.
 */
package tv.elrarex.bojo;

import android.util.Log;

public class Logger
{
    private static final String TAG   = "Java";
    private static boolean      allow_v = false;
    private static boolean      allow_d = false;
    private static boolean      allow_i = false;
    private static boolean      allow_w = false;
    private static boolean      allow_e = true;

    /**
     * Sets all five levels together; there is no way to change a single level without passing the
     * others again.
     */
    public static void Init(boolean v, boolean d, boolean i, boolean w, boolean e)
    {
        allow_v = v;
        allow_d = d;
        allow_i = i;
        allow_w = w;
        allow_e = e;
    }

    /**
     * The return value is Log's result when the level is on, otherwise 0.
     */
    public static int v(String msg)            { return allow_v ? Log.v(TAG,  msg)   : 0; }
    public static int v(String msg, Throwable tr)   { return allow_v ? Log.v(TAG,  msg, tr) : 0; }
    public static int v(String tag, String msg) { return allow_v ? Log.v(tag, msg)     : 0; }

    public static int d(String msg)            { return allow_d ? Log.d(TAG,  msg)   : 0; }
    public static int d(String msg, Throwable tr)   { return allow_d ? Log.d(TAG,  msg, tr) : 0; }
    public static int d(String tag, String msg) { return allow_d ? Log.d(tag, msg)     : 0; }

    public static int i(String msg)            { return allow_i ? Log.i(TAG,  msg)   : 0; }
    public static int i(String msg, Throwable tr)   { return allow_i ? Log.i(TAG,  msg, tr) : 0; }
    public static int i(String tag, String msg) { return allow_i ? Log.i(tag, msg)     : 0; }

    public static int w(String msg)            { return allow_w ? Log.w(TAG,  msg)   : 0; }
    public static int w(String msg, Throwable tr)   { return allow_w ? Log.w(TAG,  msg, tr) : 0; }
    public static int w(String tag, String msg) { return allow_w ? Log.w(tag, msg)     : 0; }

    public static int e(String msg)            { return allow_e ? Log.e(TAG,  msg)   : 0; }
    public static int e(String msg, Throwable tr)   { return allow_e ? Log.e(TAG,  msg, tr) : 0; }
    public static int e(String tag, String msg) { return allow_e ? Log.e(tag, msg)     : 0; }

    static {
        // Runs at class load and applies the same errors-only setting as the field initializers.
        Init(false, false, false, false, true);
    }
}
