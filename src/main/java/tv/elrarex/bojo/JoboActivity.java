/*
 * Main screen of the app. It binds to JoboSvc while the activity is started, sends the service
 * JSON command strings through Event, and receives JSON events back through ActivityCallback. That
 * callback moves each event onto the UI thread, where OnEventCommand dispatches it by its "Type".
 * A single ListView backed by UsersArrayAdapter shows connected users, pending access requests,
 * the account's servers and public devices. The two server lists come from AsyncTasks that POST to
 * the web API and hand the raw response to OnGetMyServersResult or OnGetPublicServersTask. A
 * ViewFlipper switches between the list and three panels (settings, search, users), which receive
 * forwarded events, context-menu calls and lifecycle calls. Static JoboCallback values (access
 * token, ports, name, session) decide which entries and URLs are built.
 */
package tv.elrarex.bojo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoboActivity extends JoboActivityPermissions {
    public RoundedImageView loggedUser_ = null;
    private TextView ServerTitle_ = null;
    private TextView ServerStatus_ = null;
    public ViewFlipper viewFlipper_;
    /**
     * Set only in onServiceConnected and cleared on disconnect or explicit unbind; while it is
     * null, Event returns false and the command is dropped, not queued.
     */
    private volatile JoboSvc svc_ = null;
    /**
     * Registered with the service once it connects; it relays service output to this activity on
     * the UI thread.
     */
    private volatile ActivityCallback activity_callback_ = new ActivityCallback();
    private UsersArrayAdapter usersArrayAdapter_ = new UsersArrayAdapter(this);
    /**
     * Static, so it is shared by every instance of this activity in the process: the settings page
     * opens automatically at most once per process, after the first "Server" event that carries
     * Created true.
     */
    private static boolean SetupOnStart_ = true;
    /**
     * The three panels are built in onCreate and released in onDestroy; events, menu calls and
     * view refreshes are forwarded to all of them.
     */
    private IFlipper mainSettings_;
    private IFlipper mainSearch_;
    private IFlipper mainUsers_;

    /**
     * On connect, registers the callback first so that the replies to the two requests that follow
     * can reach this activity.
     */
    private ServiceConnection connect_ = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            svc_ = ((JoboSvc.LocalBinder) service).getService();
            svc_.setActivityCallback(activity_callback_);
            // The reply comes back asynchronously as a "ConnectionManager.OnGetUsers" event, which
            // OnEventCommand passes to the adapter.
            svc_.Event("{\"Type\":\"ConnectionManager.GetUsers\"}");
            GetPendingUsers(true);
        }

        // Runs only when the service connection is lost unexpectedly; the null check is there
        // because doUnbindService may already have cleared svc_.
        public void onServiceDisconnected(ComponentName className) {
            if (svc_ != null) {
                svc_.setActivityCallback(null);
                svc_ = null;
            }
        }
    };

    /**
     * Parses the event text as JSON and matches its Type case-insensitively against the known
     * event names; unknown types are ignored. A parse failure or an exception thrown by any
     * handler is caught, and only its message is logged, so one bad event never stops later ones.
     */
    private void OnEventCommand(String data) {
        try {
            JSONObject json = new JSONObject(data);
            NotifyParams params = new NotifyParams(json);

            if (params.Type.equalsIgnoreCase("Server")) {
                UpdateAllViews();

                // A missing "Created" key counts as false.
                boolean created = json.optBoolean("Created", false);
                if (created == true) {
                    if (SetupOnStart_) {
                        SetupOnStart_ = false;
                        // The total is 2000 ms with 500 ms ticks and an empty onTick, so this only
                        // delays StartSettings by about two seconds after the event.
                        CountDownTimer timer = new CountDownTimer(2000, 500) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                StartSettings();
                            }
                        };

                        timer.start();
                    }
                }
            } else if (params.Type.equalsIgnoreCase("ConnectionManager.OnGetUsers"))
                usersArrayAdapter_.OnGetUsers(json);
            else if (params.Type.equalsIgnoreCase("ConnectionManager.OnConnect"))
                usersArrayAdapter_.OnUserConnected(json);
            else if (params.Type.equalsIgnoreCase("ConnectionManager.OnDisconnect"))
                usersArrayAdapter_.OnUserDisconnected(json);
            else if (params.Type.equalsIgnoreCase("ConnectionManager.OnActivePlugin"))
                usersArrayAdapter_.OnActivePluginChanged(json);
            else if (params.Type.equalsIgnoreCase("Jobo_TV.OnUpdate")) {
                // Every panel sees the update first, then the server list is re-fetched with
                // force, which bypasses the once-per-resume limit in GetMyServers.
                mainSearch_.Jobo_TV_OnUpdate(json);
                mainSettings_.Jobo_TV_OnUpdate(json);
                mainUsers_.Jobo_TV_OnUpdate(json);
                GetMyServers(true);
            } else if (params.Type.equalsIgnoreCase("Jobo_TV.OnDisconnect")) {
                // A disconnect is only forwarded to the panels; the list itself is not re-fetched
                // here.
                mainSearch_.Jobo_TV_OnDisconnect(json);
                mainSettings_.Jobo_TV_OnDisconnect(json);
                mainUsers_.Jobo_TV_OnDisconnect(json);
            } else if (params.Type.equalsIgnoreCase("AccessManager.OnPendingUsers")) {
                AccessManager_OnPendingUsers(json);
            }
        } catch (Exception ex) {
            Logger.e(ex.getMessage());
        }
    }

    @Override
    public boolean Event(String data) {
        // Returns true only when the command was handed to a bound service; callers that ignore
        // the result lose commands sent before onServiceConnected or after onStop.
        boolean rc = false;
        if (svc_ != null) {
            svc_.Event(data);
            rc = true;
        }
        return rc;
    }

    /**
     * Tracks whether bindService was called, which is separate from svc_: is_bound is true from
     * the call onward, while svc_ is set only once the connection arrives.
     */
    private volatile boolean is_bound = false;

    /**
     * Calling it twice binds once; BIND_AUTO_CREATE starts the service if it is not running.
     */
    public void doBindService() {
        if (is_bound == false) {
            is_bound = true;
            Intent intent = new Intent(JoboActivity.this, JoboSvc.class);
            bindService(intent, connect_, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The callback and the service are dropped here because onServiceDisconnected is not called
     * for an explicit unbind.
     */
    public void doUnbindService() {
        if (is_bound == true) {
            if (svc_ != null) {
                svc_.setActivityCallback(null);
                svc_ = null;
            }
            unbindService(connect_);

            is_bound = false;
        }
    }

    /**
     * Created while the activity is constructed, so the runnable below runs on the main thread and
     * may touch views.
     */
    private Handler delayHandler_ = new Handler();
    /**
     * Fires 30 s after being posted; if the network is still up and no signed-in e-mail has
     * appeared yet, it shows the "connect to Jobo" hint as the list's info string.
     */
    private Runnable connectToJoboRunnable_ = new Runnable() {
        @Override
        public void run() {
            if (isNetworkAvailable() == true) {
                if (JoboCallback.jobo_tv_auth_email_ == null) {
                    Resources res = getResources();
                    usersArrayAdapter_.SetInfoString(res.getString(R.string.connect_to_jobo));
                    usersArrayAdapter_.Update();
                }
            }
        }
    };

    /**
     * Does nothing until the header views exist. Each call first cancels any pending hint, so at
     * most one hint is pending and its 30 s restart. A header shows the account only when both the
     * name and the e-mail are known. Otherwise it shows "offline", and a false bNow with a network
     * schedules the hint. Only OnCommand passes false, so with events at 0 s and 10 s and no
     * sign-in, the hint appears at about 40 s.
     */
    private void setHeaderInfo(boolean bNow) {
        if (ServerTitle_ != null && ServerStatus_ != null) {
            delayHandler_.removeCallbacks(connectToJoboRunnable_);

            Resources res = getResources();
            String account = "\n" + res.getString(R.string.offline);
            if (JoboCallback.jobo_tv_auth_accountName_ != null && JoboCallback.jobo_tv_auth_email_ != null) {
                // Signing in removes whatever info string the list was showing, including the
                // hint.
                usersArrayAdapter_.ClearInfoString();
                account = "\n" + JoboCallback.jobo_tv_auth_accountName_;
                account += "\n" + JoboCallback.jobo_tv_auth_email_;
            } else if (bNow == false) {
                if (isNetworkAvailable() == true) {
                    delayHandler_.postDelayed(connectToJoboRunnable_, 30000);
                }
            }
            ServerTitle_.setText(JoboCallback.Name_);
            // The status reads as the description followed by the account lines, for example
            // "Description\nName\nuser@host" when signed in.
            ServerStatus_.setText(JoboCallback.Description_ + account);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up after setContentView, and the panels below are built only after
        // the header views exist.
        setContentView(R.layout.main);
        // Child 0 is the main list, 1 is settings, 2 is search and 3 is users. onBackPressed depends
        // on these indices.
        viewFlipper_ = (ViewFlipper) findViewById(R.id.viewflipper);

        loggedUser_ = (RoundedImageView) findViewById(R.id.loggedUser);
        ServerTitle_ = (TextView) findViewById(R.id.textTitle);
        ServerStatus_ = (TextView) findViewById(R.id.textStatus);
        // Passes true so that no hint is scheduled before any service event has been received.
        setHeaderInfo(true);

        loggedUser_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StartSettings();
            }
        });

        ImageButton buttonMainMenu = (ImageButton) findViewById(R.id.main_menu);
        // Registering enables the context menu for this button; the click listener below also
        // opens it on a plain tap.
        registerForContextMenu(buttonMainMenu);
        buttonMainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        mainSettings_ = new JoboActivityMainSettings(this);
        mainSearch_ = new JoboActivityMainSearch(this);
        mainUsers_ = new JoboActivityMainUsers(this);

        // Each click is dispatched by the item's type, and the item is cast to the matching
        // subclass; a type not listed in the switch is ignored.
        final ListView listview = (ListView) findViewById(R.id.eventsList);
        listview.setAdapter(usersArrayAdapter_);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                UsersArrayAdapter.Item itm = (UsersArrayAdapter.Item) listview.getItemAtPosition(position);
                switch (itm.getType()) {
                    case CONNECTED_USER:
                        UsersArrayAdapter.ConnectedUser user = (UsersArrayAdapter.ConnectedUser) listview.getItemAtPosition(position);
                        if (user != null)
                            ShowUserDialog(user);
                        break;
                    case DEVICE:
                        UsersArrayAdapter.Device dev = (UsersArrayAdapter.Device) listview.getItemAtPosition(position);
                        if (dev != null)
                            openDeviceUrl(dev);
                        break;
                    case USER:
                        UsersArrayAdapter.PendingUser usr = (UsersArrayAdapter.PendingUser) listview.getItemAtPosition(position);
                        if (usr != null)
                            openPendingUserUrl(usr);
                        break;

                }
            }
        });

        ImageButton buttonSetup = (ImageButton) findViewById(R.id.setup);
        buttonSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is refreshed before the flip, so its controls are current when the
                // slide-in animation starts; onBackPressed later returns from child 1 with the
                // reverse animation.
                mainSettings_.onViewShow(null);
                mainSettings_.UpdateViewControls();
                viewFlipper_.setInAnimation(v.getContext(), R.anim.slide_in_from_right);
                viewFlipper_.setOutAnimation(v.getContext(), R.anim.slide_out_to_left);
                viewFlipper_.setDisplayedChild(1);
            }
        });
        ImageButton buttonSearch = (ImageButton) findViewById(R.id.search);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search enters from the left, the mirror of settings; onBackPressed leaves child
                // 2 toward the left.
                mainSearch_.onViewShow(null);
                mainSearch_.UpdateViewControls();
                viewFlipper_.setInAnimation(v.getContext(), R.anim.slide_in_from_left);
                viewFlipper_.setOutAnimation(v.getContext(), R.anim.slide_out_to_right);
                viewFlipper_.setDisplayedChild(2);
            }
        });

        // Replays the last cached responses, so a recreated activity shows its lists at once,
        // before the forced fetch below returns.
        if (lastOnGetMyServersResult != null)
            OnGetMyServersResult(lastOnGetMyServersResult);

        if (lastOnGetPublicServersTask != null)
            OnGetPublicServersTask(lastOnGetPublicServersTask);

        GetMyServers(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getPublicDevicesTask_ != null) {
            // cancel(false) does not interrupt a running request, but a cancelled AsyncTask skips
            // onPostExecute, so the result handlers never touch the views nulled below.
            getPublicDevicesTask_.cancel(false);
            getPublicDevicesTask_ = null;
        }
        if (getMyServersTask_ != null) {
            getMyServersTask_.cancel(false);
            getMyServersTask_ = null;
        }
        // Stops a pending hint from firing on a destroyed activity.
        delayHandler_.removeCallbacks(connectToJoboRunnable_);

        // Each panel is hidden before it is destroyed, matching the order used when leaving a
        // panel with Back.
        mainSearch_.onViewHide();
        mainSearch_.onViewDestroy();
        mainSearch_ = null;

        mainSettings_.onViewHide();
        mainSettings_.onViewDestroy();
        mainSettings_ = null;

        mainUsers_.onViewHide();
        mainUsers_.onViewDestroy();
        mainUsers_ = null;


        viewFlipper_ = null;
        loggedUser_ = null;
        ServerTitle_ = null;
        ServerStatus_ = null;

        System.gc();

    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBackPressed() {
        // From a panel, Back returns to the list (child 0) with the animation that mirrors the way
        // in, and hides that panel; only from the list does Back close the activity.
        switch (viewFlipper_.getDisplayedChild()) {
            case 1:
                viewFlipper_.setInAnimation(this, R.anim.slide_in_from_left);
                viewFlipper_.setOutAnimation(this, R.anim.slide_out_to_right);
                viewFlipper_.setDisplayedChild(0);
                mainSettings_.onViewHide();
                break;
            case 2:
                viewFlipper_.setInAnimation(this, R.anim.slide_in_from_right);
                viewFlipper_.setOutAnimation(this, R.anim.slide_out_to_left);
                viewFlipper_.setDisplayedChild(0);
                mainSearch_.onViewHide();
                break;
            case 3:
                viewFlipper_.setInAnimation(this, R.anim.slide_in_from_bottom);
                viewFlipper_.setOutAnimation(this, R.anim.slide_out_to_top);
                viewFlipper_.setDisplayedChild(0);
                mainUsers_.onViewHide();
                break;
            default:
                super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop means service events reach this activity only
        // while it is visible.
        doBindService();
        setHeaderInfo(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        doUnbindService();
    }


    @Override
    protected void onResume() {
        // Clearing the flag before UpdateAllViews lets the first unforced GetMyServers after each
        // resume fetch again.
        bGetMyServersRequested_ = false;
        super.onResume();
        UpdateAllViews();

    }

    /**
     * Disables the avatar and search buttons and dims them to 30 % opacity while offline, then
     * refreshes the header, both server lists and the three panels.
     */
    @SuppressLint("NewApi")
    @Override
    public void UpdateAllViews() {
        super.UpdateAllViews();
        boolean bEnabled = isNetworkAvailable();
        float alpha = 1.0f;
        if (bEnabled == false)
            alpha = 0.3f;

        final View loggedUser = findViewById(R.id.loggedUser);
        final View search = findViewById(R.id.search);

        loggedUser.setEnabled(bEnabled);
        search.setEnabled(bEnabled);

        loggedUser.setAlpha(alpha);
        search.setAlpha(alpha);

        setHeaderInfo(true);

        // Unforced, because this runs on every resume and every "Server" event; at most one
        // account-server request is made between resumes unless a caller forces it.
        GetMyServers(false);

        GetPublicDevices();

        mainSettings_.UpdateViewControls();
        mainSearch_.UpdateViewControls();
        mainUsers_.UpdateViewControls();
    }

    /**
     * Sends the request only when there is a network and an access token; the reply returns as an
     * "AccessManager.OnPendingUsers" event.
     */
    private void GetPendingUsers(boolean bForce) {
        if (isNetworkAvailable() == true) {
            if (JoboCallback.jobo_tv_auth_access_token_ != null) {
                String cmd = "{\"Type\":\"AccessManager.GetPendingUsers\"}";
                Event(cmd);
            }
        }
    }

    /**
     * Clears the pending section before parsing, so a reply with no "Data" array leaves it empty.
     * A failure on one entry keeps the entries added before it; the exception is logged.
     */
    private void AccessManager_OnPendingUsers(JSONObject json) {
        usersArrayAdapter_.ClearPendingRequests();
        try {
            JSONArray users = json.getJSONArray("Data");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                String name = Utils.getString(user, "name");
                String email = Utils.getString(user, "email");
                String img = Utils.getString(user, "img");
                String request = Utils.getString(user, "request");
                String date = Utils.getString(user, "date");
                usersArrayAdapter_.AddPendingRequest(name, email, img, request, date);
            }
        }
        catch (Exception ex) {
            Logger.e("JoboActivity.AccessManager_OnPendingUsers", ex);
        }
    }

    /**
     * Only one public-devices request is kept in flight; a new call cancels the previous one, so
     * only the latest result is shown.
     */
    protected GetPublicServersTask getPublicDevicesTask_ = null;
    protected boolean bGetMyServersRequested_ = false;

    /**
     * Offline, or with public devices switched off, the section is just cleared and no request is
     * made.
     */
    protected void GetPublicDevices() {
        if (isNetworkAvailable() == false) {
            usersArrayAdapter_.ClearPublicDevices();
        } else if (JoboSettings.SHOW_PUBLIC_DEVICES == false)
            usersArrayAdapter_.ClearPublicDevices();
        else {
            if (getPublicDevicesTask_ != null) {
                getPublicDevicesTask_.cancel(false);
                getPublicDevicesTask_ = null;
            }

            try {
                String url = JoboCallback.jobo_tv_elrarex_tv_api_ + "/servers/get_public_servers";
                getPublicDevicesTask_ = new GetPublicServersTask();
                // The two arguments become params[0] (the URL) and params[1] (an empty POST body)
                // in doInBackground.
                getPublicDevicesTask_.execute(url, "");
            } catch (Exception e) {
                Logger.e("JoboActivity.GetPublicDevices : ", e);
            }
        }
    }

    protected GetMyServersTask getMyServersTask_ = null;

    /**
     * Without a force, a request is made only if none was issued since the last onResume.
     * bGetMyServersRequested_ is set when a request starts, not when it ends. Signed-out users get
     * only local entries, with no network request.
     */
    protected void GetMyServers(boolean bForce) {
        // Offline, the server and device sections are emptied and the list shows the "network not
        // available" message instead.
        if (isNetworkAvailable() == false) {
            usersArrayAdapter_.ClearPublicServers();
            usersArrayAdapter_.ClearDevices();
            Resources res = getResources();
            usersArrayAdapter_.SetInfoString(res.getString(R.string.network_not_available));
        } else {
            // Only that offline message is removed once the network is back; any other info
            // string, such as the connect hint, stays.
            String infoStr = usersArrayAdapter_.GetInfoString();
            if (infoStr != null) {
                Resources res = getResources();
                if (infoStr.equals(res.getString(R.string.network_not_available)))
                    usersArrayAdapter_.ClearInfoString();
            }
            if (bForce == true || bGetMyServersRequested_ == false) {
                if (JoboCallback.jobo_tv_auth_access_token_ == null) {
                    usersArrayAdapter_.ClearPublicServers();
                    usersArrayAdapter_.ClearDevices();
                    String publicUrl = JoboReceiver.getLocalIpAddress();
                    if (publicUrl != null && JoboCallback.Freeware_ == false) {
                        publicUrl = "https://" + publicUrl;
                        publicUrl += ":";
                        publicUrl += JoboCallback.SSLPort_;
                        publicUrl += "/";
                        usersArrayAdapter_.AddPublicServer(null, JoboCallback.Name_, "Local network", "Android", publicUrl,
                                "", true);
                    }
                    usersArrayAdapter_.AddPublicServer(null, JoboCallback.Name_, "Localhost", "Android", "http://127.0.0.1:" + JoboCallback.Port_ + "/",
                            "", true);
                } else {
                    usersArrayAdapter_.ClearInfoString();

                    if (getMyServersTask_ != null) {
                        getMyServersTask_.cancel(false);
                        getMyServersTask_ = null;
                    }
                    try {
                        // The flag is set when the request starts and stays true even if the
                        // request fails, until the next onResume.
                        bGetMyServersRequested_ = true;
                        String url = JoboCallback.jobo_tv_elrarex_tv_api_ + "/servers/get_servers";
                        getMyServersTask_ = new GetMyServersTask();
                        getMyServersTask_.execute(url, "");
                        // Pending access requests are refreshed together with every account-server
                        // fetch.
                        GetPendingUsers(true);
                    } catch (Exception e) {
                        Logger.e("JoboActivity.GetMyServers : ", e);
                    }
                }
            }
        }
    }

    /**
     * Set when the user turns public devices on; the next parsed result with a "result" array
     * consumes it and scrolls the list once.
     */
    private boolean scrollToPublic_ = false;

    /**
     * Caches the raw text (even a null one) for replay in onCreate, and clears the section first
     * so that any failure leaves it empty. A usable reply looks like
     * {"OK":true,"Info":...,"Data":{"result":[...]}}; a missing OK, Info or Data key throws, which
     * is caught and logged.
     */
    protected void OnGetPublicServersTask(String result) {
        usersArrayAdapter_.ClearPublicDevices();

        lastOnGetPublicServersTask = result;
        if (result == null)
            Logger.e("JoboActivity.OnGetPublicServersTask : No result from query!");
        else {
            try {
                JSONObject json = new JSONObject(result);

                boolean OK = json.getBoolean("OK");
                if (OK == false)
                    Logger.w("JoboActivity.OnGetPublicServersTask : returned false!");
                else {
                    String Info = json.getString("Info");
                    JSONObject Data = json.getJSONObject("Data");
                    if (Info == null || Data == null)
                        return;

                    JSONArray servers = Utils.getJSONArray(Data, "result");
                    if (servers != null) {
                        int length = servers.length();
                        if (length > 0)
                            usersArrayAdapter_.ClearPublicDevices();
                        for (int i = 0; i < length; i++) {
                            JSONObject jsonDev = servers.getJSONObject(i);
                            // "id" is required: getString throws when it is missing, which ends
                            // the loop, while devices already added stay. The other fields fall
                            // back to the defaults shown.
                            String devId = jsonDev.getString("id");
                            String devName = Utils.getString(jsonDev, "name", "No name");
                            String devDesc = Utils.getString(jsonDev, "description", "");
                            String devOS = Utils.getString(jsonDev, "os", "Windows");
                            String first_connected = Utils.getString(jsonDev, "first_connected", "");
                            String last_connected = Utils.getString(jsonDev, "last_connected", "");
                            boolean connected = Utils.getBool(jsonDev, "connected", false);
                            usersArrayAdapter_.AddPublicDevice(devId, devName, devDesc, devOS, first_connected, last_connected, connected);
                        }
                        if (scrollToPublic_) {
                            scrollToPublic_ = false;
                            if (JoboSettings.SHOW_PUBLIC_DEVICES && length > 0) {
                                int pos = usersArrayAdapter_.getPublicDevicesPos();
                                if (pos >= 0) {
                                    final ListView listview = (ListView) findViewById(R.id.eventsList);
                                    // Brings the public section to the top of the list over 200
                                    // ms.
                                    listview.smoothScrollToPositionFromTop(pos, 0, 200);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("JoboActivity.OnGetPublicServersTask : ", e);
            }
        }
    }

    /**
     * Rebuilds the account section from a response, whether fresh or cached. The offline toggle
     * and onCreate replay the cached text, so the filtering by SHOW_MY_OFFLINE_SERVERS happens
     * here and not in the request. Signed out, the sections are left cleared, and GetMyServers
     * adds the local entries itself.
     */
    protected void OnGetMyServersResult(String result) {
        usersArrayAdapter_.ClearDevices();
        usersArrayAdapter_.ClearPublicServers();

        lastOnGetMyServersResult = result;

        if (isNetworkAvailable() == false) {
            Resources res = getResources();
            usersArrayAdapter_.SetInfoString(res.getString(R.string.network_not_available));
        } else {
            String infoStr = usersArrayAdapter_.GetInfoString();
            if (infoStr != null) {
                Resources res = getResources();
                if (infoStr.equals(res.getString(R.string.network_not_available)))
                    usersArrayAdapter_.ClearInfoString();
            }
            if (JoboCallback.jobo_tv_auth_access_token_ != null) {
                if (result == null)
                    Logger.e("JoboActivity.OnGetMyServersResult : No result from query!");
                else {
                    try {
                        JSONObject json = new JSONObject(result);

                        boolean OK = json.getBoolean("OK");
                        if (OK == false)
                            Logger.w("JoboActivity.OnGetMyServersResult : returned false!");
                        else {
                            String Info = json.getString("Info");
                            JSONObject Data = json.getJSONObject("Data");
                            if (Info == null || Data == null)
                                return;

                            JSONArray servers = Utils.getJSONArray(Data, "result");
                            if (servers != null) {
                                usersArrayAdapter_.ClearDevices();
                                usersArrayAdapter_.ClearPublicServers();
                                int length = servers.length();
                                // The id "Jobo.TV" is what openDeviceUrl recognizes to open the
                                // web site.
                                usersArrayAdapter_.AddPublicServer("Jobo.TV", "Jobo.TV", "Media Streaming network", "Jobo.TV", JoboCallback.jobo_tv_elrarex_tv_www_,
                                        "", true);
                                // The LAN entry is shown only when the account has no servers; the
                                // localhost entry below is added in either case.
                                if (length == 0) {
                                    String publicUrl = JoboReceiver.getLocalIpAddress();
                                    if (publicUrl != null && JoboCallback.Freeware_ == false) {
                                        publicUrl = "https://" + publicUrl;
                                        publicUrl += ":";
                                        publicUrl += JoboCallback.SSLPort_;
                                        publicUrl += "/";
                                        usersArrayAdapter_.AddPublicServer(null, JoboCallback.Name_, "Local network", "Android", publicUrl,
                                                "", true);
                                    }
                                }

                                usersArrayAdapter_.AddPublicServer(null, JoboCallback.Name_, "Localhost", "Android", "http://127.0.0.1:" + JoboCallback.Port_ + "/",
                                        "", true);

                                // Example: with SHOW_MY_OFFLINE_SERVERS false, an entry with
                                // "connected":false is skipped, and one without the key counts as
                                // offline.
                                for (int i = 0; i < length; i++) {
                                    JSONObject jsonDev = servers.getJSONObject(i);

                                    String devId = jsonDev.getString("id");
                                    String devName = Utils.getString(jsonDev, "name", "No name");
                                    String devDesc = Utils.getString(jsonDev, "description", "");
                                    String devOS = Utils.getString(jsonDev, "os", "Windows");
                                    String first_connected = Utils.getString(jsonDev, "first_connected", "");
                                    String last_connected = Utils.getString(jsonDev, "last_connected", "");
                                    boolean connected = Utils.getBool(jsonDev, "connected", false);

                                    if (JoboSettings.SHOW_MY_OFFLINE_SERVERS == true || connected == true) {
                                        usersArrayAdapter_.AddMyDevice(devId, devName, devDesc, devOS, first_connected, last_connected, connected);
                                    }

                                }

                            }
                        }

                    } catch (Exception e) {
                        Logger.e("JoboActivity.OnGetMyServersResult : ", e);
                    }
                }
            }
        }
    }

    /**
     * The id selects one of three cases. A null id means a local entry whose URL is read back from
     * the first-connected field. "Jobo.TV" opens the site. Any other id opens that device's page
     * on the site.
     */
    private void openDeviceUrl(UsersArrayAdapter.Device dev) {
        String devId = dev.getId();
        if (devId == null) {
            String url = dev.getFirstConnected();
            if (url.indexOf("http://127.0.0.1") == 0) {
                url = "http://127.0.0.1:" + JoboCallback.Port_ + "/admin/index.jobo?session=" + JoboCallback.Session_;
                openChromeBrowser(url);
            } else
                openChromeBrowser(url);
        } else if ("Jobo.TV".equals(devId)) {
            if (isNetworkAvailable() == false)
                Logger.w("JoboActivity.openDeviceUrl: No network");
            else {
                String url = JoboCallback.jobo_tv_elrarex_tv_www_;

                // When signed in, the token goes through auth.jsp so the browser opens the site
                // already signed in.
                if (JoboCallback.jobo_tv_auth_access_token_ != null) {
                    url += "/auth.jsp?accessToken=";
                    url += JoboCallback.jobo_tv_auth_access_token_;
                }
                openChromeBrowser(url);
            }
        } else {
            if (isNetworkAvailable() == false)
                Logger.w("JoboActivity.openDeviceUrl: No network, but we somehow managed to select that user...");
            else {
                String url = JoboCallback.jobo_tv_elrarex_tv_www_;

                // Signed in, auth.jsp receives the token plus devid; signed out, the public device
                // page "/d/<id>" is opened.
                if (JoboCallback.jobo_tv_auth_access_token_ != null) {
                    url += "/auth.jsp?accessToken=";
                    url += JoboCallback.jobo_tv_auth_access_token_;
                    url += "&devid=";
                    url += devId;
                } else {
                    url += "/d/";
                    url += devId;
                }

                openChromeBrowser(url);
            }
        }
    }

    /**
     * Shows the request in a dialog whose three buttons send AccessManager.SetPendingUser with the
     * action AddContact, Dismiss or Ban for the user's e-mail. Each button closes the dialog
     * whether or not Event reached the service.
     */
    private void openPendingUserUrl(final UsersArrayAdapter.PendingUser usr) {
        if (isNetworkAvailable() == false)
            Logger.w("JoboActivity.openPendingUserUrl: No network, but we somehow managed to select that user...");
        else {
            final Dialog dialog = new Dialog(this);
            dialog.setTitle(R.string.pending_requests);
            dialog.setContentView(R.layout.request_user_dialog);

            final RoundedImageView img = dialog.findViewById(R.id.userPendingImage);
            TextView userPendingTitle = dialog.findViewById(R.id.userPendingTitle);
            TextView userPendingSubtitle = dialog.findViewById(R.id.userPendingSubtitle);
            Button user_pending_accept_btn = dialog.findViewById(R.id.user_pending_accept_btn);
            Button user_pending_dismiss_btn = dialog.findViewById(R.id.user_pending_dismiss_btn);
            Button user_pending_ban_btn = dialog.findViewById(R.id.user_pending_ban_btn);

            userPendingTitle.setText(usr.getName());
            userPendingSubtitle.setText(usr.getEmail());

            // Without a decoded picture, the image view keeps whatever the dialog layout sets.
            Bitmap bm = usr.getPicture();
            if (bm != null)
                img.setImageBitmap(bm);

            // The e-mail is quoted so that it cannot alter the JSON command
            user_pending_accept_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event("{\"Type\":\"AccessManager.SetPendingUser\", \"Action\":\"AddContact\" ,\"Email\":" + JSONObject.quote(usr.getEmail()) + "}");
                    dialog.dismiss();
                }
            });
            user_pending_dismiss_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event("{\"Type\":\"AccessManager.SetPendingUser\", \"Action\":\"Dismiss\", \"Email\":" + JSONObject.quote(usr.getEmail()) + "}");
                    dialog.dismiss();
                }
            });
            user_pending_ban_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event("{\"Type\":\"AccessManager.SetPendingUser\", \"Action\":\"Ban\", \"Email\":" + JSONObject.quote(usr.getEmail()) + "}");
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Disconnect sends the connection id; for a restricted user the chat button is made INVISIBLE,
     * which keeps its place in the layout.
     */
    private void ShowUserDialog(UsersArrayAdapter.ConnectedUser usr) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.connected_users);
        dialog.setContentView(R.layout.disconnect_user_dialog);

        final RoundedImageView img = dialog.findViewById(R.id.userDisconnectImage);
        TextView userDisconnectTitle = dialog.findViewById(R.id.userDisconnectTitle);
        TextView userDisconnectSubtitle = dialog.findViewById(R.id.userDisconnectSubtitle);
        Button user_disconnect_disconnect_btn = dialog.findViewById(R.id.user_disconnect_disconnect_btn);
        Button user_disconnect_chat_btn = dialog.findViewById(R.id.user_disconnect_chat_btn);

        Bitmap bm = usr.getBitmap();
        if (bm != null)
            img.setImageBitmap(bm);

        userDisconnectTitle.setText(usr.getName());
        userDisconnectSubtitle.setText(usr.getEMail());

        user_disconnect_disconnect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id goes in as a bare JSON value: an id of 7 gives
                // {"Type":"ConnectionManager.Disconnect", "Id":7}.
                Event("{\"Type\":\"ConnectionManager.Disconnect\", \"Id\":" + usr.getId() + "}");
                dialog.dismiss();
            }
        });
        if (usr.isRestricted()) {
            user_disconnect_chat_btn.setVisibility(View.INVISIBLE);
        } else {

            user_disconnect_chat_btn.setVisibility(View.VISIBLE);
            user_disconnect_chat_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chat opening is requested from the service by connection id; this activity
                    // does not open any chat view itself.
                    Event("{\"Type\":\"Chat_openUI\", \"Data\": { \"ConnectionId\":" + usr.getId( ) + "}}");
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * These three ids are handled here; the default branch of onContextItemSelected passes any
     * other id to the panels.
     */
    private static final int SEARCH_MENU_PUBLIC_SERVERS = 1105;
    private static final int SEARCH_MENU_QUICK_LINKS = 1106;
    private static final int SEARCH_MENU_MY_OFFLINE_SERVERS = 1107;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The main-menu button gets three checkable items that mirror the static JoboSettings
        // flags; menus for other views are built by whichever panel claims them.
        View buttonMainMenu = findViewById(R.id.main_menu);
        if (v.equals(buttonMainMenu)) {
            MenuItem quick_links = menu.add(0, SEARCH_MENU_QUICK_LINKS, 0, R.string.quick_links);
            MenuItem public_servers = menu.add(0, SEARCH_MENU_PUBLIC_SERVERS, 0, R.string.show_public_servers);
            MenuItem offline_servers = menu.add(0, SEARCH_MENU_MY_OFFLINE_SERVERS, 0, R.string.show_offline_servers);

            quick_links.setCheckable(true);
            quick_links.setChecked(JoboSettings.SHOW_QUICK_LINKS);

            public_servers.setCheckable(true);
            public_servers.setChecked(JoboSettings.SHOW_PUBLIC_DEVICES);

            offline_servers.setCheckable(true);
            offline_servers.setChecked(JoboSettings.SHOW_MY_OFFLINE_SERVERS);
        } else {
            mainSettings_.onCreateContextMenu(menu, v, menuInfo);
            mainSearch_.onCreateContextMenu(menu, v, menuInfo);
            mainUsers_.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Each item flips a static JoboSettings flag and refreshes only what that flag affects; the
     * super result is returned in every case, including the ones handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case SEARCH_MENU_PUBLIC_SERVERS:
                // Turning public devices on asks for a scroll to them once loaded; turning them
                // off leads GetPublicDevices to clear the section.
                JoboSettings.SHOW_PUBLIC_DEVICES = !JoboSettings.SHOW_PUBLIC_DEVICES;
                if (JoboSettings.SHOW_PUBLIC_DEVICES == true)
                    scrollToPublic_ = true;
                GetPublicDevices();
                break;

            case SEARCH_MENU_QUICK_LINKS:
                JoboSettings.SHOW_QUICK_LINKS = !JoboSettings.SHOW_QUICK_LINKS;
                usersArrayAdapter_.Update();
                break;

            case SEARCH_MENU_MY_OFFLINE_SERVERS:
                JoboSettings.SHOW_MY_OFFLINE_SERVERS = !JoboSettings.SHOW_MY_OFFLINE_SERVERS;
                // Re-filtering the cached response avoids a network call; only when nothing is
                // cached is a fetch forced.
                if (lastOnGetMyServersResult != null)
                    OnGetMyServersResult(lastOnGetMyServersResult);
                else
                    GetMyServers(true);
                break;

            default:
                // Every panel receives the item, and each acts only on ids it knows.
                mainSettings_.onContextItemSelected(item);
                mainSearch_.onContextItemSelected(item);
                mainUsers_.onContextItemSelected(item);
                break;
        }

        return super.onContextItemSelected(item);
    }

    public void StartSettings() {
        usersArrayAdapter_.ClearInfoString();
        String url = "http://127.0.0.1:";
        url += JoboCallback.Port_;
        url += "/admin/setup/settings/index.jobo?session=";
        url += JoboCallback.Session_;
        openChromeBrowser(url);
    }

    ///////////////////////// GetMyServersTask ! //////////////////////////
    private class GetMyServersTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                // The token is read when the task runs, not when it was queued, and the header is
                // sent only while signed in.
                if (JoboCallback.jobo_tv_auth_access_token_ != null)
                    conn.setRequestProperty("Authorization", "Bearer " + JoboCallback.jobo_tv_auth_access_token_);

                response = Utils.httpPost(conn, params[1]);
            } catch (Exception ex) {
                Logger.e("JoboActivity.GetMyServersTask.doInBackground :", ex);
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result reaches the handler too, which logs it and leaves the sections
            // cleared.
            OnGetMyServersResult(result);
        }
    }

    ///////////////////////// GetPublicServersTask ! //////////////////////////
    private class GetPublicServersTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                if (JoboCallback.jobo_tv_auth_access_token_ != null)
                    conn.setRequestProperty("Authorization", "Bearer " + JoboCallback.jobo_tv_auth_access_token_);

                response = Utils.httpPost(conn, params[1]);
            } catch (Exception ex) {
                Logger.e("JoboActivity.GetPublicServersTask.doInBackground :", ex);
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skipped when the task was cancelled, so a replaced or destroyed request never
            // overwrites the list.
            OnGetPublicServersTask(result);
        }
    }

    ///////////////////////// ActivityCallback ! //////////////////////////
    private class ActivityCallback implements IJoboCallback {
        private void OnStdOut(String msg) {
        }

        private void OnStdErr(String err) {
        }

        /**
         * Only COMMAND events are treated as JSON commands. Other ids are dropped.
         */
        private void OnEvent(int id, String data) {
            switch (id) {
                case COMMAND:
                    OnCommand(data);
                    break;
            }
        }

        /**
         * After every command the header is refreshed with bNow false, which can schedule the 30 s
         * connect hint while not signed in.
         */
        private void OnCommand(final String data) {
            JoboActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnEventCommand(data);
                    setHeaderInfo(false);
                }
            });
        }

        /**
         * synchronized only orders the posting between service threads; the posted work runs later
         * on the UI thread.
         */
        @Override
        public synchronized void StdOut(final String msg) {
            JoboActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnStdOut(msg);
                }
            });
        }

        @Override
        public synchronized void StdErr(final String err) {
            JoboActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnStdErr(err);
                }
            });
        }

        @Override
        public synchronized void Event(final int id, final String data) {
            JoboActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnEvent(id, data);
                }
            });
        }
    }
}
