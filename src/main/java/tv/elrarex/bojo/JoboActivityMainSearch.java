/*
 * Runs the search page of the activity's view flipper. The constructor wires the back, menu and
 * search buttons, the search field and the result list. Searches and connection-history requests
 * go to the server as background HTTP POSTs, and their JSON replies are handed to
 * SearchArrayAdapter to fill the list. Each request type is kept in its own task field, so
 * starting a new one cancels the one still pending. Tapping a device or user row opens a web page
 * in the browser, and onViewDestroy cancels both tasks.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class JoboActivityMainSearch implements JoboActivityPermissions.IFlipper {

    /**
     * Item ids that onCreateContextMenu assigns and onContextItemSelected switches on to tell the
     * three menu entries apart.
     */
    private static final int SEARCH_MENU_CLEAR = 5002;
	private static final int SEARCH_MENU_OFFLINE_USERS = 5003;
	private static final int SEARCH_MENU_OFFLINE_SERVERS = 5004;
	
	/**
	 * Pending search task, or null. searchJobo cancels and replaces it, so at most one search
	 * reply can reach the list.
	 */
	private volatile SearchJoboTVTask search_ = null;
	/**
	 * Pending history task, or null. It is cancelled and replaced the same way by
	 * getConnectionsHistory.
	 */
	private volatile GetConnectionsHistoryTask history_ = null;
	
	private final JoboActivity ctx_;
	private SearchArrayAdapter searchArrayAdapter_;
	/**
	 * Set true as soon as a history request is started and never reset, so after that only a
	 * forced call sends another request.
	 */
	private boolean bGotHistoryConnections = false;
	
	/**
	 * Looks up views by id in the given activity and uses them without null checks, so the layout
	 * must already contain them.
	 */
	JoboActivityMainSearch(final JoboActivity context) {
		ctx_ = context;
		searchArrayAdapter_ = new SearchArrayAdapter(context);
		
		ImageButton buttonSearchGoBack = (ImageButton) context.findViewById(R.id.search_go_back);
		buttonSearchGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animations are set before switching to child 0 so that the return to the
				// first page slides instead of jumping.
				context.viewFlipper_.setInAnimation(ctx_, R.anim.slide_in_from_right);
				context.viewFlipper_.setOutAnimation(ctx_, R.anim.slide_out_to_left);
				context.viewFlipper_.setDisplayedChild(0);
			}
		});
	
		ImageButton buttonSearchMenu = (ImageButton) context.findViewById(R.id.search_menu);
		// Registering the button lets the plain click below open the menu that onCreateContextMenu
		// builds for it.
		ctx_.registerForContextMenu(buttonSearchMenu);
		buttonSearchMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { ctx_.openContextMenu(v); }
		});
		
		final EditText editSearch = (EditText) context.findViewById(R.id.editSearch);
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a query, and an empty field sends
				// nothing. Returning false leaves the event to the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
					String q = editSearch.getText().toString();
					if( !q.isEmpty() ) {
						searchJobo( q );
					}
	        	}
	        	return false;
			}
		});

		// When the field loses focus, the soft keyboard is hidden using the field's own window
		// token.
		editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v.getId() == R.id.editSearch) {
					if (!hasFocus) {
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		});

		
		ImageButton buttonSearchGo = (ImageButton) context.findViewById(R.id.search_small);
		buttonSearchGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				String q = editSearch.getText().toString();
				if( !q.isEmpty() ) {
					searchJobo( q );
				}
			}
		});
		// A long press resets the page: it clears the text and the list and forces a fresh history
		// load. Returning true consumes the press, so no click follows it.
		buttonSearchGo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				editSearch.getText().clear();
				searchArrayAdapter_.Clear();
				getConnectionsHistory(true);
				return true;
			}
		});
		
		// Unforced first history load. Without network or an access token nothing is sent and the
		// flag stays false, so a later call can still load it.
		getConnectionsHistory(false);
	
		final ListView listview = (ListView) context.findViewById(R.id.usersList);
		listview.setAdapter(searchArrayAdapter_);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	// A null item is ignored. For other item types the keyboard is hidden but nothing
		    	// opens.
		    	SearchArrayAdapter.Item item = (SearchArrayAdapter.Item)listview.getItemAtPosition(position);
		    	
		    	if( item != null ) {
		    		hideKeyboard();
		    		switch( item.getType() ) {
		    			case DEVICE:
		    				// When offline, tapping a row does nothing.
		    				if( context.isNetworkAvailable() ) {
			    				SearchArrayAdapter.Device dev = (SearchArrayAdapter.Device)item;
			    				String devId = dev.getId();
			    				String url = JoboCallback.jobo_tv_elrarex_tv_www_;
			    				// With a token the device opens through the auth page; without one
			    				// it opens the public device path. For id 42 that gives base +
			    				// "/d/42".
			    				if( JoboCallback.jobo_tv_auth_access_token_ != null ) {
									url += "/auth.jsp?accessToken=";
									url += JoboCallback.jobo_tv_auth_access_token_;
									url += "&devid=";
									url += devId;
			    				}
			    				else {
									url += "/d/";
									url += devId;
			    				}
			    				context.openChromeBrowser(url);
		    				}
		    				break;
		    			case USER:
		    				if( context.isNetworkAvailable() ) {
			    				SearchArrayAdapter.User usr = (SearchArrayAdapter.User)item;
			    				String usrid = usr.getUsrId();
			    				String url = JoboCallback.jobo_tv_elrarex_tv_www_;
			    				// Same choice as for devices: with a token, base +
			    				// "/auth.jsp?accessToken=<token>&usrid=<id>"; otherwise the public
			    				// profile page with id=<id>.
			    				if( JoboCallback.jobo_tv_auth_access_token_ != null ) {
									url += "/auth.jsp?accessToken=";
									url += JoboCallback.jobo_tv_auth_access_token_;
									url += "&usrid=";
									url += usrid;
			    				}
			    				else {
									url += "/profile/user.jsp?id=";
									url += usrid;
			    				}
								context.openChromeBrowser(url);
		    				}
		    				break;
		    			default:
		    				break;
		    		}
		    	}
		    }
		});
	}
	
	/**
	 * Hides the soft keyboard for whichever view holds focus; if no view is focused, nothing
	 * happens.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)ctx_.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = ctx_.getCurrentFocus();
		if( view != null )
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Enables or disables the search button, field and list to match network state, dimming them
	 * to 30% alpha when offline.
	 */
	public void UpdateViewControls()
	{
		boolean bEnabled = ctx_.isNetworkAvailable();
		float alpha;
		if( bEnabled ) alpha = 1.0f;
		else alpha = 0.3f;
		
		View btnSearch = ctx_.findViewById(R.id.search_small);
		View editSearch = ctx_.findViewById(R.id.editSearch);
		View usrList = ctx_.findViewById(R.id.usersList);
		
		btnSearch.setEnabled(bEnabled);
		editSearch.setEnabled(bEnabled);
		usrList.setEnabled(bEnabled);
	
		btnSearch.setAlpha(alpha);
		editSearch.setAlpha(alpha);
		usrList.setAlpha(alpha);
		
		// Offline the list goes back to the last history. Online the history is fetched without
		// force, so it loads only if not yet loaded.
		if( !ctx_.isNetworkAvailable() ) {
			searchArrayAdapter_.Clear();
		}
		else {
			getConnectionsHistory(false);
		}
	}
	
	@Override
	public void Jobo_TV_OnUpdate(final JSONObject json) {
		getConnectionsHistory(false); // update connection history
	}
	@Override
	public void Jobo_TV_OnDisconnect(final JSONObject json) { }
	
	/**
	 * cancel(false) does not interrupt a running download, but a cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so a stale reply never reaches the list. When offline,
	 * the old search is still cancelled and nothing new starts.
	 */
	private void searchJobo(final String q) {
		if (search_ != null) {
			search_.cancel(false);
			search_ = null;
		}
		if( ctx_.isNetworkAvailable() ) {
			try {
				String url = JoboCallback.jobo_tv_elrarex_tv_api_ + "/search/query";
		        
				// The query is sent URL-encoded in a form body, e.g. "a b" becomes "query=a+b".
				String post = "query=" + URLEncoder.encode(q, "UTF-8");
				search_ = new SearchJoboTVTask();
				search_.execute(new String[] { url, post });
			}
			catch(Exception e) {
				Logger.e("JoboActivityMainSearch.searchJobo : ", e);
			}
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. A null result means the background POST failed.
	 * When OK is false it only logs a warning and still parses Data. A missing Info or Data key
	 * throws a JSONException, which is caught and logged.
	 */
	private void searchJoboOnResult(final String result) {
		if( result == null ) {
			Logger.e("JoboActivityMainSearch.searchJoboOnResult : No result from query!");
		}
		else {
			try {
				JSONObject json = new JSONObject(result);
				boolean bOK = json.getBoolean("OK");
				if( !bOK ) {
					Logger.w("JoboActivityMainSearch.searchJoboOnResult : returned false!");
				}
			
				String Info = json.getString("Info");
				JSONObject Data = json.getJSONObject("Data");
				if( Info != null && Data != null) {
					if( !searchArrayAdapter_.ParseSearchJSON( Data ) ) {
						Logger.e("searchJoboOnResult : data was not parsed correctly");
					}
				}
			}
			catch(Exception e) {
				Logger.e("JoboActivityMainSearch.searchJoboOnResult : ", e);
			}
		}
	}

	private void getConnectionsHistory(boolean force) {
		// A request goes out only if it is forced or none was started yet, the network is up and
		// an access token exists.
		if ((force || !bGotHistoryConnections) && ctx_.isNetworkAvailable() && JoboCallback.jobo_tv_auth_access_token_ != null) {
			// The flag is set before the request is sent, so a failed unforced load is not retried
			// automatically.
			bGotHistoryConnections = true;

			if (history_ != null) {
				history_.cancel(false);
				history_ = null;
			}
			try {
				String url = JoboCallback.jobo_tv_elrarex_tv_api_ + "/history/connections";

				history_ = new GetConnectionsHistoryTask();
				// Unlike the search, the history request always sends the fixed body "all=1".
				history_.execute(new String[] { url, "all=1" });
			} catch (Exception e) {
				Logger.e("JoboActivityMainSearch.getConnectionsHistory : ", e);
			}
		}
	}

	/**
	 * Handles the history reply the same way searchJoboOnResult handles a search reply, but hands
	 * Data to ParseConnectionHistoryJSON.
	 */
	private void getConnectionsHistoryOnResult(final String result) {
		if( result == null ) {
			Logger.e("JoboActivityMainSearch.getConnectionsHistoryOnResult : No result from query!");
		}
		else {
			try {
				JSONObject json = new JSONObject(result);
				boolean bOK = json.getBoolean("OK");
				if( !bOK ) {
					Logger.w("JoboActivityMainSearch.getConnectionsHistoryOnResult : returned false!");
				}
			
				String Info = json.getString("Info");
				JSONObject Data = json.getJSONObject("Data");
				if( Info != null && Data != null) {
					if( !searchArrayAdapter_.ParseConnectionHistoryJSON( Data ) ) {
						Logger.e("JoboActivityMainSearch.getConnectionsHistoryOnResult : data was not parsed correctly");
					}
				}
			}
			catch(Exception e) {
				Logger.e("JoboActivityMainSearch.getConnectionsHistoryOnResult : ", e);
			}
		}
	}
	
	@Override
	public void onViewShow(String id) {
	}
	
	@Override
	public void onViewHide() {
	}
	
	/**
	 * Cancels both pending tasks when the view goes away, so neither reply can update the list
	 * afterwards.
	 */
	@Override
	public void onViewDestroy() {
		if(history_ != null) {
			history_.cancel(false);
			history_ = null;
		}
		if(search_ != null) {
			search_.cancel(false);
			search_ = null;
		}
	}
	
	/**
	 * Items are added only when the menu belongs to the search menu button. The two offline
	 * toggles show their current JoboSettings values as check marks.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		View buttonSearchMenu = ctx_.findViewById(R.id.search_menu);
		if( v.equals(buttonSearchMenu) ) {
			MenuItem offline_users = menu.add(Menu.NONE, SEARCH_MENU_OFFLINE_USERS, Menu.NONE, R.string.show_offline_users);
			MenuItem offline_servers = menu.add(Menu.NONE, SEARCH_MENU_OFFLINE_SERVERS, Menu.NONE, R.string.show_offline_servers);
			offline_users.setCheckable(true);
			offline_users.setChecked(JoboSettings.SHOW_OFFLINE_USERS);
			offline_servers.setCheckable(true);
			offline_servers.setChecked(JoboSettings.SHOW_OFFLINE_SERVERS);
			menu.add(Menu.NONE, SEARCH_MENU_CLEAR, Menu.NONE, R.string.clear);
		}
	}

	/**
	 * Each offline toggle flips its JoboSettings flag and refreshes the current view: a forced
	 * history load if the field is empty, otherwise a new search for the text. Returns false for
	 * every item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final EditText editSearch = (EditText) ctx_.findViewById(R.id.editSearch);
		String q = editSearch.getText().toString();
		switch(item.getItemId()) {
			case SEARCH_MENU_CLEAR:
				editSearch.getText().clear();
				searchArrayAdapter_.Clear();
				getConnectionsHistory(true);
				break;
				
			case SEARCH_MENU_OFFLINE_USERS:
				JoboSettings.SHOW_OFFLINE_USERS = !JoboSettings.SHOW_OFFLINE_USERS;
				if (q.isEmpty()) getConnectionsHistory(true); // update history, filtered on offline users
				else searchJobo(q); // filter query with offline user
				break;
				
			case SEARCH_MENU_OFFLINE_SERVERS:
				JoboSettings.SHOW_OFFLINE_SERVERS = !JoboSettings.SHOW_OFFLINE_SERVERS;
				if (q.isEmpty()) getConnectionsHistory(true); // update history, filtered on offline servers
				else searchJobo(q); // filter query with offline servers
				break;
		}
		return false;
	}
	
	/**
	 * Posts strs[1] as the body to the URL in strs[0] and returns the reply string from
	 * Utils.httpPost. On any exception it returns null, which searchJoboOnResult logs.
	 */
	private class SearchJoboTVTask extends AsyncTask<String, Integer, String> {
		/**
		 * The connection is kept in a field so that onCancelled can disconnect it.
		 */
		HttpURLConnection conn_ = null;
		@Override
		protected String doInBackground(String... strs) {
			String s = null;
			try {
				URL u = new URL( strs[0] );
				conn_ = (HttpURLConnection)u.openConnection();
				
				// The bearer token is added only when one exists; otherwise the request goes
				// without authorization.
				if( JoboCallback.jobo_tv_auth_access_token_ != null ) {
					conn_.setRequestProperty("Authorization", "Bearer " + JoboCallback.jobo_tv_auth_access_token_ );
				}
				
				s = Utils.httpPost(conn_, strs[1]);
			}
			catch( Exception ex) {
				Logger.e("JoboActivityMainSearch.SearchJoboTVTask.doInBackground :", ex);
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			searchJoboOnResult( result );
		}
		
		@Override
		protected void onCancelled() {
			try {
				if( conn_ != null ) {
					conn_.disconnect();
					conn_ = null;
				}
			}
			catch( Exception ex) {
				Logger.e("JoboActivityMainSearch.SearchJoboTVTask.onCancelled :", ex);
			}
		}
    }

	/**
	 * Identical to SearchJoboTVTask, except that its reply goes to getConnectionsHistoryOnResult.
	 */
	private class GetConnectionsHistoryTask extends AsyncTask<String, Integer, String> {
		HttpURLConnection conn_ = null;
		@Override
		protected String doInBackground(String... strs) {
			String s = null;
			try {
				URL u = new URL( strs[0] );
				conn_ = (HttpURLConnection)u.openConnection();
				
				if( JoboCallback.jobo_tv_auth_access_token_ != null ) {
					conn_.setRequestProperty("Authorization", "Bearer " + JoboCallback.jobo_tv_auth_access_token_);
				}
				
				s = Utils.httpPost(conn_, strs[1]);
			}
			catch( Exception ex) {
				Logger.e("JoboActivityMainSearch.GetConnectionsHistoryTask.doInBackground :", ex);
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			getConnectionsHistoryOnResult( result );
		}
		
		@Override
		protected void onCancelled() {
			try {
				if( conn_ != null ) {
					conn_.disconnect();
					conn_ = null;
				}
			}
			catch( Exception ex) {
				Logger.e("JoboActivityMainSearch.GetConnectionsHistoryTask.onCancelled :", ex);
			}
		}
    }
}
