/*
 * Drives the settings page shown as one child of the main activity's view flipper. The constructor
 * looks up the account views and wires each button to a private handler, then refreshes the page
 * once. The update and disconnect flipper callbacks refresh it again. UpdateViewControls reads the
 * shared static session and login fields on JoboCallback to enable, dim and fill in the controls.
 * Most buttons open JoboSetupActivity on a page served by the local service. The shutdown button
 * stops the service, and a long press on it reinstalls resources and restarts the service.
 */
package tv.elrarex.bojo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class JoboActivityMainSettings implements JoboActivityPermissions.IFlipper {
  private final JoboActivity ctx_;
  /**
   * URL of the profile picture last loaded into both image views. Comparing against it keeps
   * UpdateViewControls from reloading the same picture on every refresh, and null forces the next
   * refresh to load or reset it.
   */
  private String Image_;
  private RoundedImageView imageView_;
  private TextView AccountEmail_;
  private TextView TextAccountSubtitle_;

  public void onViewShow(String url) {}
  public void onViewDestroy() {}
  public void onViewHide() {}
  @Override
  public void Jobo_TV_OnDisconnect(JSONObject json) {
    // Forgets the cached picture so a later login shows a picture again, even when its URL matches
    // the previous one.
    Image_ = null;
    UpdateViewControls();
  }
  private void goHome() {
    // Child 0 of the flipper is the main page; it slides in from the left while this page leaves
    // to the right.
    ctx_.viewFlipper_.setInAnimation(ctx_, R.anim.slide_in_from_left);
    ctx_.viewFlipper_.setOutAnimation(ctx_, R.anim.slide_out_to_right);
    ctx_.viewFlipper_.setDisplayedChild(0);
  }
  @Override
  public void UpdateViewControls() {
    // Three independent levels: bEnabled needs only the network, bStarted needs a non-empty
    // service session, and bConnected needs the network plus an access token. The session check
    // ignores the network, so the plugins controls stay usable offline while a session exists.
    boolean bEnabled = ctx_.isNetworkAvailable();
    boolean bStarted = JoboCallback.Session_ != null && !JoboCallback.Session_.isEmpty();
    boolean bConnected = bEnabled && JoboCallback.jobo_tv_auth_access_token_ != null;
    // Disabled controls are drawn at 30% opacity rather than hidden.
    float alpha = bEnabled ? 1.0f : 0.3f;
    float connectedAlpha = bConnected ? 1.0f : 0.3f;
    float startedAlpha = bStarted ? 1.0f : 0.3f;
    // The connections and chat buttons are not looked up here, so their enabled state and opacity
    // stay as the layout sets them.
    View textAccountEMail = ctx_.findViewById(R.id.textAccountEMail);
    View TextAccountSubtitle = ctx_.findViewById(R.id.TextAccountSubtitle);
    View accountImage = ctx_.findViewById(R.id.accountImage);
    View plugins_button = ctx_.findViewById(R.id.plugins_button);
    View PluginsTextTitle = ctx_.findViewById(R.id.PluginsTextTitle);
    View PluginsTextSubtitle = ctx_.findViewById(R.id.PluginsTextSubtitle);
    View users_button = ctx_.findViewById(R.id.users_button);
    View UsersTitle = ctx_.findViewById(R.id.UsersTitle);
    View UsersSubtitle = ctx_.findViewById(R.id.UsersSubtitle);
    View help_button = ctx_.findViewById(R.id.help);
    View helpTextTitle = ctx_.findViewById(R.id.helpTextTitle);
    View helpTextSubtitle = ctx_.findViewById(R.id.helpTextSubtitle);
    textAccountEMail.setEnabled(bEnabled);
    TextAccountSubtitle.setEnabled(bEnabled);
    accountImage.setEnabled(bEnabled);
    plugins_button.setEnabled(bStarted);
    PluginsTextTitle.setEnabled(bStarted);
    PluginsTextSubtitle.setEnabled(bStarted);
    // give transparency to disabled items
    textAccountEMail.setAlpha(alpha);
    TextAccountSubtitle.setAlpha(alpha);
    accountImage.setAlpha(alpha);
    plugins_button.setAlpha(startedAlpha);
    PluginsTextTitle.setAlpha(startedAlpha);
    PluginsTextSubtitle.setAlpha(startedAlpha);
    help_button.setAlpha(connectedAlpha);
    helpTextTitle.setAlpha(connectedAlpha);
    helpTextSubtitle.setAlpha(connectedAlpha);
    users_button.setEnabled(bConnected);
    UsersTitle.setEnabled(bConnected);
    UsersSubtitle.setEnabled(bConnected);
    users_button.setAlpha(connectedAlpha);
    UsersTitle.setAlpha(connectedAlpha);
    UsersSubtitle.setAlpha(connectedAlpha);
    help_button.setEnabled(bConnected);
    helpTextTitle.setEnabled(bConnected);
    helpTextSubtitle.setEnabled(bConnected);

    // Without a token the page shows the offline texts and the default picture, both here and on
    // the main page's user icon, even if the name or email fields still hold values.
    if(JoboCallback.jobo_tv_auth_access_token_ == null) {
      Image_ = null;
      this.imageView_.setImageResource(R.drawable.user);
      ctx_.loggedUser_.setImageResource(R.drawable.user);
      AccountEmail_.setText(R.string.offline);
      TextAccountSubtitle_.setText(R.string.offline_subtitle);
    }
    else {
        // A null name or email leaves the previous text in place rather than clearing it.
        if(JoboCallback.jobo_tv_auth_accountName_ != null) {
          AccountEmail_.setText(JoboCallback.jobo_tv_auth_accountName_);
        }
        if(JoboCallback.jobo_tv_auth_email_ != null) {
          TextAccountSubtitle_.setText(JoboCallback.jobo_tv_auth_email_);
        }
        if(JoboCallback.jobo_tv_auth_img_ != null) {
          // equalsIgnoreCase with a null Image_ returns false, so the first picture after startup
          // or a disconnect always loads. Example: a token arrives with an image URL while Image_
          // is null, so both views load it; the next update with the same URL skips the load.
          if(!JoboCallback.jobo_tv_auth_img_.equalsIgnoreCase(Image_)) {
            Image_ = JoboCallback.jobo_tv_auth_img_;
            this.imageView_.loadUrl(Image_);
            ctx_.loggedUser_.loadUrl(Image_);
          }
        } else {
          Image_ = null;
          this.imageView_.setImageResource(R.drawable.user);
          ctx_.loggedUser_.setImageResource(R.drawable.user);
        }
    }
  }
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
  }
  public boolean onContextItemSelected(final MenuItem item) {
    return false;
  }
  @Override
  public void Jobo_TV_OnUpdate(JSONObject json) {
    UpdateViewControls();
  }

  /**
   * The views are looked up on the activity, so its layout must already be set and must contain
   * every id used here. A missing id makes the following setOnClickListener or UpdateViewControls
   * call throw.
   */
  public JoboActivityMainSettings(final JoboActivity context) {
    ctx_ = context;
    AccountEmail_ = (TextView)context.findViewById(R.id.textAccountEMail);
    TextAccountSubtitle_ = (TextView)context.findViewById(R.id.TextAccountSubtitle);
    imageView_ = (RoundedImageView)context.findViewById(R.id.accountImage);

    ImageButton buttonSettingsGoBack = (ImageButton)context.findViewById(R.id.settings_go_back);
    buttonSettingsGoBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goHome();
      }
    });
    View.OnClickListener onSettingsClick = new View.OnClickListener() {
      public void onClick(View v) {
        StartSettings();
      }
    };

    // Tapping the account picture opens the activity's own settings, not a setup page.
    this.imageView_.setOnClickListener(onSettingsClick);

    View.OnClickListener onPluginsClick = new View.OnClickListener() {
      public void onClick(View v) {
        StartPlugins();
      }
    };
    ImageButton buttonPlugins = (ImageButton)context.findViewById(R.id.plugins_button);
    buttonPlugins.setOnClickListener(onPluginsClick);

    View.OnClickListener onUsersClick = new View.OnClickListener() {
      public void onClick(View v) {
        StartUsersManager();
      }
    };
    ImageButton buttonUsers = (ImageButton)context.findViewById(R.id.users_button);
    buttonUsers.setOnClickListener(onUsersClick);

    View.OnClickListener onConnectionsClick = new View.OnClickListener() {
      public void onClick(View v) {
        StartConnections();
      }
    };
    ImageButton buttonConnections = (ImageButton)context.findViewById(R.id.connections_button);
    buttonConnections.setOnClickListener(onConnectionsClick);

    View.OnClickListener onChatClick = new View.OnClickListener() {
      public void onClick(View v) {
        StartChatHistory();
      }
    };
    ImageButton buttonChat = (ImageButton)context.findViewById(R.id.chat_button);
    buttonChat.setOnClickListener(onChatClick);

    ImageButton buttonHelp = (ImageButton)context.findViewById(R.id.help);
    buttonHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StartHelpPage();
      }
    });
    ImageButton buttonShutdown = (ImageButton)context.findViewById(R.id.shutdown);
    buttonShutdown.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ShutdownService();
      }
    });

    // Returning true consumes the long press, so the short-press shutdown dialog does not also
    // open.
    buttonShutdown.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        CopyResources();
        return true;
      }
    });

    // Runs last because it uses the three view fields assigned at the top.
    UpdateViewControls();
  }
  private void StartSettings() {
    ctx_.StartSettings();
  }
  private void StartPlugins() {
    // Nothing happens while a JoboSetupActivity instance exists, so the tap is ignored instead of
    // replacing that activity's page.
    if(JoboSetupActivity.Singleton_ == null) {
      String url = "http://127.0.0.1:";
      url += JoboCallback.Port_;
      url += "/admin/setup/plugins/plugins.jobo?session=";
      url += JoboCallback.Session_;
      Intent intent = new Intent(ctx_, JoboSetupActivity.class);
      intent.putExtra("Url", url);

      Resources res = ctx_.getResources();
      String title = res.getString(R.string.plugins);
      String subTitle = res.getString(R.string.plugins_subtitle);
      intent.putExtra("Title", title);
      intent.putExtra("Subtitle", subTitle);

      ctx_.startActivity(intent);
    }
  }
  private void StartUsersManager() {
    // Same pattern as StartPlugins but for the accounts page. Its button is enabled by a token,
    // not by a session.
    if(JoboSetupActivity.Singleton_ == null) {
      String url = "http://127.0.0.1:";
      url += JoboCallback.Port_;
      url += "/admin/setup/accounts/accounts.jobo?session=";
      url += JoboCallback.Session_;
      Intent intent = new Intent(ctx_, JoboSetupActivity.class);
      intent.putExtra("Url", url);
      Resources res = ctx_.getResources();
      String title = res.getString(R.string.users);
      String subTitle = res.getString(R.string.users_subtitle);
      intent.putExtra("Title", title);
      intent.putExtra("Subtitle", subTitle);
      ctx_.startActivity(intent);
    }
  }
  private void StartHelpPage() {
    // Uses the web address the service has sent, with /help/ appended; when none has arrived, a
    // fixed help site is used instead.
    if(JoboCallback.jobo_tv_elrarex_tv_www_ != null) {
      startHelpPage(ctx_, JoboCallback.jobo_tv_elrarex_tv_www_ + "/help/");
    }
    else {
      startHelpPage(ctx_, "https://www.vidora.example/help/");
    }
  }
  public static void startHelpPage(Context ctx, String url) {
    Resources res = ctx.getResources();
    String title = res.getString(R.string.help_title);
    String subTitle = res.getString(R.string.help_subtitle);
    // Unlike the other setup pages, an open JoboSetupActivity is reused: Show switches it to the
    // help page instead of the request being dropped.
    if(JoboSetupActivity.Singleton_ == null) {
      Intent intent = new Intent(ctx, JoboSetupActivity.class);
      // The service calls this too, and a service can start an activity only in a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("Url", url);
      intent.putExtra("Title", title);
      intent.putExtra("Subtitle", subTitle);
      ctx.startActivity(intent);
    }
    else {
      JoboSetupActivity.Singleton_.Show(title, subTitle, url);
    }
  }

  private boolean ShutdownService() {
    // Only asks here, and all shutdown work happens in the Yes handler. The dialog is not
    // cancelable, so it closes only through Yes or No.
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx_);
    builder.setMessage(R.string.exit_question)
      .setCancelable(false)
      .setTitle("Vidora")
      .setIcon(R.drawable.exit)
      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          // Unbinding comes before stopService because a service that still has bound clients
          // keeps running after a stop request.
          ImageCache.getInstance().Flush();
          JoboSvc.RESTART_SERVICE = false;
          ctx_.doUnbindService();
          ctx_.stopService(new Intent(ctx_, JoboSvc.class));
          ctx_.finish();
        }
      })
      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.cancel();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
    return true;
  }
  private boolean CopyResources() {
    // Reached by long-pressing the shutdown button.
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx_);
    builder.setMessage(R.string.restart)
      .setCancelable(false)
      .setTitle("Vidora")
      .setIcon(R.drawable.exit)
      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          // Stops the service the same way as shutdown, but keeps the activity open so the service
          // can be started again afterwards.
          JoboSvc.RESTART_SERVICE = false;
          ImageCache.getInstance().Flush();
          Intent intent = new Intent(ctx_, JoboSvc.class);
          ctx_.doUnbindService();
          ctx_.stopService(intent);
          System.gc();
          JoboRsrc rsrc = new JoboRsrc(ctx_);
          // Setup(true) runs while the service is stopped. On failure the service stays stopped
          // and unbound, and only a toast reports it. On success the service is started and
          // rebound, and the flipper returns to the main page.
          if(!rsrc.Setup(true)) {
            Toast.makeText(ctx_, R.string.reset_failed, Toast.LENGTH_SHORT).show();
          }
          else {
            ctx_.startService(intent);
            ctx_.doBindService();
            Toast.makeText(ctx_, R.string.reset_success, Toast.LENGTH_SHORT).show();
            goHome();
          }
        }
      })
      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.cancel();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
    return true;
  }
  private void StartConnections() {
    // Same pattern for the connection history page, whose button UpdateViewControls never
    // disables.
    if(JoboSetupActivity.Singleton_ == null) {
      String url = "http://127.0.0.1:";
      url += JoboCallback.Port_;
      url += "/admin/setup/history/connections.jobo?session=";
      url += JoboCallback.Session_;
      Intent intent = new Intent(ctx_, JoboSetupActivity.class);
      intent.putExtra("Url", url);

      Resources res = ctx_.getResources();
      String title = res.getString(R.string.connections_history);
      String subTitle = res.getString(R.string.connections_history_subtitle);
      intent.putExtra("Title", title);
      intent.putExtra("Subtitle", subTitle);

      ctx_.startActivity(intent);
    }
  }
  private void StartChatHistory() {
    // Chat history page, built the same way as the other local setup pages.
    if(JoboSetupActivity.Singleton_ == null) {
      String url = "http://127.0.0.1:";
      url += JoboCallback.Port_;
      url += "/admin/setup/history/chat.jobo?session=";
      url += JoboCallback.Session_;
      Intent intent = new Intent(ctx_, JoboSetupActivity.class);
      intent.putExtra("Url", url);

      Resources res = ctx_.getResources();
      String title = res.getString(R.string.chat_history);
      String subTitle = res.getString(R.string.chat_history_subtitle);
      intent.putExtra("Title", title);
      intent.putExtra("Subtitle", subTitle);

      ctx_.startActivity(intent);
    }
  }
}
