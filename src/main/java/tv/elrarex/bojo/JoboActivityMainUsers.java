/*
 * Handles the users page in the main activity's view flipper. Every flipper callback is empty, and
 * the constructor only wires the back button.
 */
package tv.elrarex.bojo;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONObject;

public class JoboActivityMainUsers implements JoboActivityPermissions.IFlipper {
  private final JoboActivity ctx_;
  @Override
  public void onViewShow(String url) {}
  @Override
  public void onViewDestroy() {}
  @Override
  public void onViewHide() {}
  @Override
  public void Jobo_TV_OnDisconnect(JSONObject json) {
  }
  @Override
  public void UpdateViewControls() {
    boolean bEnabled = ctx_.isNetworkAvailable();
  }
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
  }
  public boolean onContextItemSelected(final MenuItem item) {
    return false;
  }
  @Override
  public void Jobo_TV_OnUpdate(JSONObject json) {
  }
  JoboActivityMainUsers(final JoboActivity context) {
    ctx_ = context;
    // The back button shows flipper child 0, sliding it in from the right, the opposite direction
    // to the settings page's goHome.
    ImageButton buttonUsersGoBack = (ImageButton)context.findViewById(R.id.users_go_back);
    buttonUsersGoBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        context.viewFlipper_.setInAnimation(v.getContext(), R.anim.slide_in_from_right);
        context.viewFlipper_.setOutAnimation(v.getContext(), R.anim.slide_out_to_left);
        context.viewFlipper_.setDisplayedChild(0);
      }
    });
  }
}
