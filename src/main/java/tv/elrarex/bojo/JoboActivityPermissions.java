/*
 * Base activity that checks a fixed permission list on creation. When every entry is granted it
 * starts JoboSvc at once; otherwise it asks the user and starts the service from the result
 * callback. It tracks network reachability through an inner receiver registered on creation and
 * removed on destruction, and it loads its settings object on creation and saves it on
 * destruction. IFlipper is the contract that each flipper page, such as the settings and users
 * pages, implements. Helpers open web pages in a browser.
 */
package tv.elrarex.bojo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONObject;

public class JoboActivityPermissions extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
  private static final String TAG = JoboActivityPermissions.class.getSimpleName();
  protected static final int MY_PERMISSIONS_REQUEST = 101;
  static final String[] PERMISSIONS_LIST = new String[] {
    Manifest.permission.INTERNET,
    Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.ACCESS_WIFI_STATE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.MODIFY_AUDIO_SETTINGS,
    Manifest.permission.WAKE_LOCK,
    Manifest.permission.VIBRATE,
    Manifest.permission.DISABLE_KEYGUARD,
    Manifest.permission.RECEIVE_BOOT_COMPLETED
  };
  /**
   * Cached results that isNetworkAvailable clears whenever the network is down.
   */
  protected static String lastOnGetMyServersResult = null;
  protected static String lastOnGetPublicServersTask = null;
  public interface IFlipper {
    public void    onViewShow( final String url );
    public void    onViewHide();
    public void    onViewDestroy();
    public void    onCreateContextMenu( final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo );
    public boolean onContextItemSelected( final MenuItem item );

    public void Jobo_TV_OnDisconnect(final JSONObject json);
    public void Jobo_TV_OnUpdate(final JSONObject json);
    public void UpdateViewControls();
  }
  /**
   * Stops at the first permission not granted and returns true only when all are granted.
   */
  protected boolean doPermissionCheck() {
    boolean bPermissionGranted = true;
    for( final String permission : PERMISSIONS_LIST ) {
      if( ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED ) {
        bPermissionGranted = false;
        break;
      }
    }
    return bPermissionGranted;
  }
  @Override
  public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
    // Re-checks the whole list instead of reading grantResults, so the activity closes if any
    // single permission is still missing.
    if( MY_PERMISSIONS_REQUEST == requestCode ) {
      if( !doPermissionCheck() ) {
        Logger.e( TAG, "doPermissionCheck: failed" );
        finish();
      }
      else {
        final Intent intent = new Intent(this, JoboSvc.class);
        startService(intent);
      }
    }
  }
  public boolean Event(String event) {
    Logger.e("This should be always overridden!");
    return false;
  }
  public boolean openChromeBrowser(final String url) {
    // Opens the page in a Custom Tab with a fixed toolbar color and no title, and always returns
    // true.
    final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
    final int color = Color.argb( 255, 35, 150, 173 );
    builder.setToolbarColor( color );
    builder.setShowTitle( false );
    final CustomTabsIntent customTabsIntent = builder.build();
    customTabsIntent.launchUrl( this, Uri.parse( url ) );
    return true;
  }
  public static boolean openChromeBrowser(final Context ctx, final String url) {
    boolean result = true;
    // Returns false for a null or empty URL without starting anything.
    if(url == null || url.length() == 0) {
      return false;
    }
    final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    browserIntent.setPackage("com.android.chrome");
    browserIntent.setData(Uri.parse(url));

    // try Chrome, then Firefox, then any browser
    try {
      ctx.startActivity(browserIntent);
    }
    catch (final Exception e) {
      // The result is true when one of the two pinned browser packages opened the page, and false
      // when the intent had to fall back to any handler.
      try {
        browserIntent.setPackage("org.mozilla.firefox");
        ctx.startActivity(browserIntent);
      } catch(final Exception e2) {
        browserIntent.setPackage(null);
        ctx.startActivity(browserIntent);
        result = false;
      }
    }
    return result;
  }
  public boolean isNetworkAvailable() {
    // Returns the flag the receiver last stored, and when it is false also drops the two cached
    // server results.
    if( !isNetworkAvailable_ ) {
      lastOnGetMyServersResult = null;
      lastOnGetPublicServersTask = null;
    }
    return isNetworkAvailable_;
  }
  /**
   * Empty here; the receiver calls it after each connectivity change.
   */
  public void UpdateAllViews() {
  }

  class EventsReceiver extends BroadcastReceiver {
    public EventsReceiver() {
      // Reads the state before registering, so isNetworkAvailable_ is set before the first
      // broadcast arrives. The receiver is registered on the outer activity, which is where
      // onDestroy unregisters it.
      this.getNetworkState();
      final IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      JoboActivityPermissions.this.registerReceiver(this, filter);
    }
    public void onDestroy() {
      JoboActivityPermissions.this.unregisterReceiver(this);
    }
    private void getNetworkState() {
      final ConnectivityManager connectivityManager = (ConnectivityManager) JoboActivityPermissions.this.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // Online only when an active network exists and reports connected; having no active network
      // counts as offline.
      JoboActivityPermissions.this.isNetworkAvailable_ = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
      if(JoboActivityPermissions.this.isNetworkAvailable_)
        Logger.i("JoboActivity.EventsReceiver.getNetworkState: Online");
      else
        Logger.w("JoboActivity.EventsReceiver.getNetworkState: Offline");
    }

    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        this.getNetworkState();
        JoboActivityPermissions.this.UpdateAllViews();
      }
    }
  }
  private JoboSettings settings_;
  /**
   * Starts false and is first set by the receiver constructor at the end of onCreate.
   */
  private boolean isNetworkAvailable_ = false;
  private EventsReceiver events_monitor_;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings_ = new JoboSettings(this);
    if( doPermissionCheck() ) {
      final Intent intent = new Intent(this, JoboSvc.class);
      startService(intent);
    }
    else {
      // Request the missing permissions.
      ActivityCompat.requestPermissions(this, PERMISSIONS_LIST, MY_PERMISSIONS_REQUEST);
    }
    // Created after the permission branch in both cases, so network tracking runs even while the
    // permission request is pending.
    events_monitor_ = new EventsReceiver();
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    settings_.SaveAll();
    // The receiver is unregistered and the field cleared, so a second call skips the unregister.
    if(events_monitor_ != null) {
      events_monitor_.onDestroy();
      events_monitor_ = null;
    }
  }
}
