/*
 * Keeps five boolean display flags in a private SharedPreferences file and mirrors them in public
 * static volatile fields, which other code reads directly. The field initializers are the defaults
 * used when a key has never been stored. The constructor pulls every stored value into those
 * fields, so the flags only match the file once an instance has been built. Each setter updates
 * its field and commits that one key at once, while SaveAll writes all five fields in a single
 * commit.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.content.SharedPreferences;

public class JoboSettings
{
    /**
     * Name of the preferences file; every instance opens the same file, so all of them share one
     * set of stored values.
     */
    private static final String SETTINGS_NAME = "JoboSettings";
    public  static volatile boolean SHOW_PUBLIC_DEVICES   = false;
    public  static volatile boolean SHOW_QUICK_LINKS      = false;
    public  static volatile boolean SHOW_MY_OFFLINE_SERVERS = true;
    public  static volatile boolean SHOW_OFFLINE_SERVERS  = true;
    public  static volatile boolean SHOW_OFFLINE_USERS    = true;
    /**
     * Per-instance handle to the file, while the flags themselves are static and shared across
     * instances.
     */
    final SharedPreferences settings_;

    public JoboSettings(Context ctx)
    {
        // Each getter below overwrites its static flag with the stored value, falling back to the
        // current flag when the key is absent.
        settings_ = ctx.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        // Get Settings
        getPublicDevices();
        getQuickLinks();
        getOfflineServers();
        getOfflineUsers();
        getMyOfflineServers();
    }

    public void SaveAll()
    {
        // One editor for all five keys, so they reach storage together in a single commit.
        SharedPreferences.Editor editor = settings_.edit();
        editor.putBoolean("public_devices",     SHOW_PUBLIC_DEVICES);
        editor.putBoolean("quick_links",        SHOW_QUICK_LINKS);
        editor.putBoolean("offline_servers",    SHOW_OFFLINE_SERVERS);
        editor.putBoolean("offline_users",      SHOW_OFFLINE_USERS);
        editor.putBoolean("my_offline_servers",  SHOW_MY_OFFLINE_SERVERS);
        // commit writes synchronously, so the values are stored when this returns; its boolean
        // result is not checked.
        editor.commit();
    }

    public boolean getPublicDevices()
    {
        // The current flag is the fallback, so a missing key keeps its value: on first run this
        // stays false and nothing is written to the file.
        SHOW_PUBLIC_DEVICES = settings_.getBoolean("public_devices", SHOW_PUBLIC_DEVICES);
        return SHOW_PUBLIC_DEVICES;
    }
    public void setPublicDevices(boolean public_devices)
    {
        SHOW_PUBLIC_DEVICES = public_devices;
        SharedPreferences.Editor editor = settings_.edit();
        editor.putBoolean("public_devices", public_devices);
        editor.commit();
    }

    public boolean getQuickLinks()
    {
        SHOW_QUICK_LINKS = settings_.getBoolean("quick_links", SHOW_QUICK_LINKS);
        return SHOW_QUICK_LINKS;
    }
    public void setQuickLinks(boolean quick_links)
    {
        SHOW_QUICK_LINKS = quick_links;
        SharedPreferences.Editor editor = settings_.edit();
        editor.putBoolean("quick_links", quick_links);
        editor.commit();
    }

    public boolean getOfflineServers()
    {
        SHOW_OFFLINE_SERVERS = settings_.getBoolean("offline_servers", SHOW_OFFLINE_SERVERS);
        return SHOW_OFFLINE_SERVERS;
    }
    public void setOfflineServers(boolean offline_servers)
    {
        SHOW_OFFLINE_SERVERS = offline_servers;
        SharedPreferences.Editor editor = settings_.edit();
        editor.putBoolean("offline_servers", offline_servers);
        editor.commit();
    }

    public boolean getOfflineUsers()
    {
        SHOW_OFFLINE_USERS = settings_.getBoolean("offline_users", SHOW_OFFLINE_USERS);
        return SHOW_OFFLINE_USERS;
    }
    public void setOfflineUsers(boolean offline_users)
    {
        SHOW_OFFLINE_USERS = offline_users;
        SharedPreferences.Editor editor = settings_.edit();
        editor.putBoolean("offline_users", offline_users);
        editor.commit();
    }

    public boolean getMyOfflineServers()
    {
        // Uses its own key, separate from "offline_servers", so the two flags are stored apart.
        SHOW_MY_OFFLINE_SERVERS = settings_.getBoolean("my_offline_servers", SHOW_MY_OFFLINE_SERVERS);
        return SHOW_MY_OFFLINE_SERVERS;
    }
    public void setMyOfflineServers(boolean offline_servers)
    {
        SHOW_MY_OFFLINE_SERVERS = offline_servers;
        SharedPreferences.Editor editor = settings_.edit();
        editor.putBoolean("my_offline_servers", offline_servers);
        editor.commit();
    }
}
