/*
 * Feeds a list view with a flat run of rows: one header, then each user followed by that user's
 * devices, built from a server JSON reply. parseJSON turns the reply's "result" array into users
 * that carry device lists, filtered and sorted online first. ParseSearchJSON and
 * ParseConnectionHistoryJSON flatten those users into rows and swap the shown list. The adapter
 * keeps two lists, the shown one and the last connection history, and Clear returns the view to
 * the history. Row views are recycled by row type, and missing user pictures are fetched on
 * background tasks that redraw the list when they finish.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchArrayAdapter extends BaseAdapter {
	/**
	 * Rows currently shown; this is either a search result list or the very same object as
	 * itemsConnectionHistoryArray_.
	 */
	private ArrayList<Item> itemsArray_ = new ArrayList<Item>();
	/**
	 * Last list built by ParseConnectionHistoryJSON; it stays empty until that succeeds, so a
	 * Clear before then shows an empty list.
	 */
	private ArrayList<Item> itemsConnectionHistoryArray_ = new ArrayList<Item>();
	private final Context ctx_;
	
	public SearchArrayAdapter(Context ctx) {
		ctx_ = ctx;
	}

	@Override
	public int getCount() {
		return itemsArray_.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing; isEnabled and getItemViewType
		// depend on this.
		Item itm = null;
		if(position >= 0 && position < itemsArray_.size())
			itm = itemsArray_.get(position);
		return itm;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override public boolean isEnabled(int position) {
		Item itm = (Item)this.getItem(position);
		// Users and online devices are clickable. Headers, null rows and offline devices are not.
		return itm != null && 
				Type.HEADER != itm.getType() && 
				(
					Type.DEVICE == itm.getType() ?
					((Device)itm).isOnline() :
					true
				);
	}
	
	@Override public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 to 2, so the list only hands back a
		// recycled view inflated from the matching layout.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// A null item falls back to 0, the header type.
		int type = 0;
		Item itm = (Item)this.getItem(position);
		if(itm != null) {
			switch(itm.getType()) {
			case HEADER:
				type = 0;
				break;
			case USER:
				type = 1;
				break;
			case DEVICE:
				type = 2;
				break;
			}
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike getItem, this indexes the list directly, so the position must be in range.
		Item itm = itemsArray_.get(position);
		if(itm == null)
			convertView = null;
		else
			switch(itm.getType()) {
			case HEADER:
				convertView = getHeaderView((Header)itm, convertView, parent);
				break;
			case USER:
				convertView = getUserView((User)itm, convertView, parent);
				break;
			case DEVICE:
				convertView = getDeviceView((Device)itm, convertView, parent);
				break;
			}
		return convertView;
	}
	
	private View getHeaderView(Header hdr, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater)ctx_
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.search_header_view, parent, false);
		}
		
		TextView textHeaderTitle = (TextView)convertView.findViewById(R.id.textHeaderTitle);
		textHeaderTitle.setText(hdr.getHeader());
		textHeaderTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

		return convertView;
	}
	
	private View getUserView(User usr, View convertView, ViewGroup parent) {
		
		// convertView is null only when no recycled row of this type is available; otherwise its
		// child views are reused and rebound below.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater)ctx_
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.search_user_view, parent, false);
		}
		
		TextView userSeachTitle = (TextView)convertView.findViewById(R.id.userSeachTitle);
		TextView userSearchSubtitle = (TextView)convertView.findViewById(R.id.userSearchSubtitle);
		ImageView userSearchStatus = (ImageView)convertView.findViewById(R.id.userSearchStatus);

		Bitmap picture = usr.getPicture();

		// With no picture yet, the placeholder shows and a download starts. When it succeeds the
		// picture is stored on the user and the list redraws, so this row is bound again with the
		// picture set.
		if(picture == null) {
			((RoundedImageView)convertView.findViewById(R.id.userSearchImage)).setImageResource(R.drawable.user);
			String imageUrl = usr.getImage();
			new DownloadImageTask(usr).execute(imageUrl);
		} else {
			RoundedImageView userSearchImage = (RoundedImageView)convertView.findViewById(R.id.userSearchImage);
			userSearchImage.setImageBitmap(picture);
		}
		
		userSeachTitle.setText(usr.getName());
		userSearchSubtitle.setText("");
		
		// Enabled users start with the online icon and disabled ones with offline; the permission
		// check below can override either.
		int statusImage = usr.getEnabled() ? 
				R.drawable.user_online :
				R.drawable.user_offline;
				
		String perm = usr.getPermission();
		
		// "0" = banned, "1" = allowed (keeps online/offline status), anything else = unknown
		if(perm == null)
			statusImage = R.drawable.user_unknown;
		else {
			if(perm.equals("0"))
				statusImage = R.drawable.user_banned;
			else if(!perm.equals("1")) {
				statusImage = R.drawable.user_unknown;
			}
		}
		
		userSearchStatus.setImageResource(statusImage);
		
		if(convertView != null) {
			// Disabled users are dimmed to 70% opacity; alpha is set on every bind because a
			// recycled row keeps its previous value.
			convertView.setAlpha(usr.getEnabled() ? 1f : 0.7f);
		}
		
		return convertView;
	}
	
	private View getDeviceView(Device dev, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater)ctx_
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.search_device_view, parent, false);
		}
		
		TextView textHeaderDeviceTitle = (TextView)convertView.findViewById(R.id.textHeaderDeviceTitle);
		TextView textHeaderDeviceSubtitle = (TextView)convertView.findViewById(R.id.textHeaderDeviceSubtitle);
		TextView textHeaderDeviceStatus = (TextView)convertView.findViewById(R.id.textHeaderDeviceStatus);
		ImageView imageDeviceOs = (ImageView)convertView.findViewById(R.id.imageDeviceOs);
		
		textHeaderDeviceTitle.setText(dev.getName());
		textHeaderDeviceSubtitle.setText(dev.getDescription());
		// Offline devices show their last-connected text in red; online ones get an empty status
		// so a recycled row drops the old text.
		if(dev.isOnline()) {
			textHeaderDeviceStatus.setTextColor(Color.WHITE);
			textHeaderDeviceStatus.setText("");
		} else {
			textHeaderDeviceStatus.setTextColor(Color.RED);
			textHeaderDeviceStatus.setText("Last online : " + dev.getLastConnected());
		}
		
		// The match ignores case, so "windows" also picks the laptop icon; any other OS, null
		// included, gets the smartphone.
		if("Windows".equalsIgnoreCase(dev.getOs()))
			imageDeviceOs.setImageResource(R.drawable.laptop);
		else
			imageDeviceOs.setImageResource(R.drawable.smartphone);
		
		// Offline devices are drawn at 30% opacity; both branches set every view, so recycled rows
		// never keep a stale alpha.
		if(dev.isOnline()) {
			textHeaderDeviceTitle.setAlpha(1f);
			textHeaderDeviceSubtitle.setAlpha(1f);
			textHeaderDeviceStatus.setAlpha(1f);
			imageDeviceOs.setAlpha(1f);
		} else {
			textHeaderDeviceTitle.setAlpha(0.3f);
			textHeaderDeviceSubtitle.setAlpha(0.3f);
			textHeaderDeviceStatus.setAlpha(0.3f);
			imageDeviceOs.setAlpha(0.3f);
		}
		
		return convertView;
	}
	
	/**
	 * When search results are shown they are emptied and the view switches back to the history
	 * list object itself. When the history is already shown it is left intact, because clearing it
	 * would also erase the stored history.
	 */
	public void Clear() {
		if(itemsArray_ != itemsConnectionHistoryArray_)
			itemsArray_.clear();
		itemsArray_ = itemsConnectionHistoryArray_;
		notifyDataSetChanged();
	}
	
	/**
	 * Loads one user's picture: doInBackground runs off the UI thread and checks ImageCache by URL
	 * before downloading. onPostExecute runs on the UI thread, where it stores the bitmap on the
	 * user and redraws the list.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Kept as a field so that onCancelled can disconnect a download still in progress.
		 */
		HttpURLConnection conn_ = null;
		final User usr_;
		
		public DownloadImageTask(User usr) {
			usr_ = usr;
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                String url = urls[0];
                ImageCache cache = ImageCache.getInstance();
            	bitmap = cache.get(url);

            	if(bitmap == null) {
	            	URL u = new URL(url);
	            	conn_ = (HttpURLConnection)u.openConnection();
	            	// Connecting and reading each time out after 7000 ms; the exception path then
	            	// returns null.
	            	conn_.setConnectTimeout(7000);
	            	conn_.setReadTimeout(7000);
	            	conn_.connect();
	                InputStream is = conn_.getInputStream();		            
	        		BufferedInputStream bis = new BufferedInputStream(is);
	        	    // decodeStream gives null for data it cannot decode; the scaling call then
	        	    // throws and the catch below returns null.
	        	    Bitmap bmp = BitmapFactory.decodeStream(bis);
	        	    bis.close();
	        	    is.close();
	        	    // Every picture is scaled to 256 by 256 pixels, stretching non-square images,
	        	    // and the scaled copy is the one cached.
	        	    bitmap = Bitmap.createScaledBitmap(bmp, 256, 256, true);
	        	    cache.set(url, bitmap);
            	}
            } catch (Exception e) {
				Logger.e("SearchArrayAdapter.DownloadImageTask : ", e);
            	bitmap = null;
            }
            
            return bitmap;
		}

		@Override
	    protected void onPostExecute(Bitmap bmp) {  
			// A failed download leaves the user without a picture, so the placeholder stays and
			// the next bind of that row starts another task.
			if(bmp != null) {
				usr_.setPicture(bmp);
				notifyDataSetChanged();
			}
	    }
		
		@Override
		protected void onCancelled() {
			try {
				if(conn_ != null) {
					conn_.disconnect();
					conn_ = null;
				}
			} catch (Exception e) {
				Logger.e("SearchArrayAdapter.DownloadImageTask.onCancelled : ", e);
			}
		}
	}
	
	public enum Type {
		HEADER,
		USER,
		DEVICE
	}
	
	/**
	 * Base of every row; the Type fixed at construction decides which view getView builds and
	 * which cast it makes. As an inner class, each instance needs an enclosing adapter.
	 */
	public class Item {
		private final Type type_;
		public Item(Type t) { type_ = t; }
		public final Type getType() { return type_; }
	}
	
	public class Header extends Item {
		private final String header_;
		public Header(String header) {
			super(Type.HEADER);
			header_ = header;
		}
		public String getHeader() { return header_; }
	}
	
	public class User extends Item {
		/**
		 * Starts true; parseJSON changes it only when the user has a "servers" array.
		 */
		private boolean enabled_ = true;
		private final String usrId_;
		private final String name_;
		private final String image_;
		private final String gender_;
		private final String perm_;
		/**
		 * Null until a DownloadImageTask delivers a bitmap; getUserView shows a placeholder
		 * meanwhile.
		 */
		private Bitmap picture_;
		
		public User(String usrId, String name, String image, String gender, String perm) {
			super(Type.USER);
			usrId_ = usrId;
			name_ = name;
			image_ = image;
			gender_ = gender;
			perm_ = perm;
			picture_ = null;
		}
		
		public String getUsrId() { return usrId_; }
		public String getName() { return name_; }
		public String getImage() { return image_; }
		public String getGender() { return gender_; }
		public String getPermission() { return perm_; }
		public Bitmap getPicture() { return picture_; }
		public void setPicture(Bitmap bmp) {
			picture_ = bmp;
		}
		public boolean getEnabled() { return enabled_; }
		public void setEnabled(boolean enabled) { enabled_ = enabled; }
	}
	
	/**
	 * Carries the device list only while parsing: the Parse methods copy the devices into rows and
	 * then set the list to null.
	 */
	class UserEx extends User {
		private ArrayList<Device> devices_ = new ArrayList<Device>();
		
		public UserEx(String usrId, String name, String image, String gender, String perm) {
			super(usrId, name, image, gender, perm);
		}

		public void setDevices(ArrayList<Device> devices) {
			devices_ = devices;
		}
		public ArrayList<Device> getDevices() {
			return devices_;
		}
	}
	
	public class Device extends Item {
		private final String devId_;
		private final String name_;
		private final String desc_;
		private final String os_;
		private final String first_connected_;
		private final String last_connected_;
		private final boolean online_;
		
		public Device(String devId, String name, String desc, String os, 
				String first_connected,
				String last_connected, boolean online) {
			super(Type.DEVICE);
			devId_ = devId;
			name_ = name;
			desc_ = desc;
			os_ = os;
			first_connected_ = first_connected;
			last_connected_ = last_connected;
			online_ = online;
		}
		
		public String getId() { return devId_; }
		public String getName() { return name_; }
		public String getDescription() { return desc_; }
		public String getOs() { return os_; }
		public String getLastConnected() { return last_connected_; }
		public String getFirstConnected() { return first_connected_; }
		public boolean isOnline() { return online_; }
	}
	
	/**
	 * Returns the users in the reply's "result" array, or null if anything throws, such as a
	 * missing "result" or a user or device without "id". A user counts as connected when any
	 * device is, including devices hidden by the offline filter. For example, with
	 * SHOW_OFFLINE_SERVERS false, a user whose only device is offline gets no device rows and is
	 * disabled.
	 */
	public ArrayList<UserEx> parseJSON(JSONObject json) {
		ArrayList<UserEx> users;
		try {
			users = new ArrayList<UserEx>();
			JSONArray result = json.getJSONArray("result");
			for(int i = 0; i < result.length(); i++) { 
				JSONObject jsonUsr = result.getJSONObject(i);
				String id = jsonUsr.getString("id");
				String picture = Utils.getString(jsonUsr, "img");
				String name = Utils.getString(jsonUsr, "name");
				String gender = Utils.getString(jsonUsr, "gender");
				String perm = Utils.getString(jsonUsr, "perm");
				// A user without a "servers" array keeps the default enabled state and an empty
				// device list.
				JSONArray servers = Utils.getJSONArray(jsonUsr, "servers");
				UserEx newUsr = new UserEx(id, name, picture, gender, perm);
				boolean isConnected = false;
				if(servers != null) {
					ArrayList<Device> devices = new ArrayList<Device>();
					for(int j = 0; j < servers.length(); j++) {
						JSONObject jsonDev = servers.getJSONObject(j);
						String devId = jsonDev.getString("id");
						// Missing device fields get display defaults; a missing "os" counts as
						// Windows and so shows the laptop icon.
						String devName = Utils.getString(jsonDev, "name", "No name");
						String devDesc = Utils.getString(jsonDev, "description", "");
						String devOS = Utils.getString(jsonDev, "os", "Windows");
						String first_connected = Utils.getString(jsonDev, "first_connected", "");
						String last_connected = Utils.getString(jsonDev, "last_connected", "");
						boolean connected = Utils.getBool(jsonDev, "connected");
						if(connected)
							isConnected = true;
						Device dev = new Device(devId, 
								devName, 
								devDesc, 
								devOS,
								first_connected,
								last_connected,
								connected);
						if(JoboSettings.SHOW_OFFLINE_SERVERS) {
							devices.add(dev);
						} else {
							if(connected)
								devices.add(dev);
						}
					}
					
					class DeviceComparator implements Comparator<Device> {
						@Override
						public int compare(Device p1, Device p2) {
							// Puts online devices before offline ones and treats two devices in
							// the same state as equal; Collections.sort is stable, so the reply's
							// order holds within each group.
							if(!p1.online_ || !p2.online_) {
								return p1.online_ && !p2.online_ ? -1 : !p1.online_ && p2.online_ ? 1 : 0;
							}
							return 0;
						}
					}
					
					Collections.sort(devices, new DeviceComparator());
					
					// isConnected only reflects this user's "servers" array; a user without that
					// array keeps enabled true, yet still counts as not connected for the
					// SHOW_OFFLINE_USERS filter below.
					newUsr.setEnabled(isConnected);
					newUsr.setDevices(devices);
				}
				
				if(JoboSettings.SHOW_OFFLINE_USERS) {
					users.add(newUsr);
				} else {
					if(isConnected)
						users.add(newUsr);
				}
			}
			
			class UserExComparator implements Comparator<UserEx> {
				@Override
				public int compare(UserEx p1, UserEx p2) {
					// Same ordering as for devices: enabled users first, with reply order kept
					// within each group.
					if(!p1.getEnabled() || !p2.getEnabled()) {
						return p1.getEnabled() && !p2.getEnabled() ? -1 : !p1.getEnabled() && p2.getEnabled() ? 1 : 0;
					}
					return 0;
				}
			}
			
			Collections.sort(users, new UserExComparator());

		} catch (Exception e) {
			users = null;
		}
		return users;
	}

	public boolean ParseSearchJSON(JSONObject json) {
		try {
			ArrayList<Item> newArray = new ArrayList<Item>();
			String title = ctx_.getResources().getString(R.string.search_results);
			Header hdr = new Header(title);
			newArray.add(hdr);
			ArrayList<UserEx> arrayUsersEx = parseJSON(json);
			// If parseJSON returned null, this loop throws, the catch logs it and the shown list
			// stays as it was.
			for(UserEx usr : arrayUsersEx) {
				newArray.add(usr);
				for(Device dev : usr.getDevices())
					newArray.add(dev);
				// Each device now sits in the row list, so the user's own list is dropped.
				usr.setDevices(null);
			}
			// The new list replaces the old one only once it is complete, so a failure part way
			// leaves the old rows shown.
			itemsArray_ = newArray;
			this.notifyDataSetChanged();
		} catch(Exception ex) {
			Logger.e("SearchArrayAdapter.ParseSearchJSON :", ex);
		}
		// True is returned whether or not parsing succeeded; failures appear only in the log.
		return true;
	}
	
	public boolean ParseConnectionHistoryJSON(JSONObject json) {
		try {
			ArrayList<Item> newArray = new ArrayList<Item>();
			String title = ctx_.getResources().getString(R.string.connections_history);
			Header hdr = new Header(title);
			newArray.add(hdr);
			ArrayList<UserEx> arrayUsersEx = parseJSON(json);
			for(UserEx usr : arrayUsersEx) {
				newArray.add(usr);
				for(Device dev : usr.getDevices())
					newArray.add(dev);
				usr.setDevices(null);
			}
			// Stored as both the history and the shown list, the same object, so a later Clear
			// will not empty it.
			itemsConnectionHistoryArray_ = newArray;
			itemsArray_ = newArray;
			this.notifyDataSetChanged();
		} catch(Exception ex) {
			Logger.e("SearchArrayAdapter.ParseConnectionHistoryJSON :", ex);
		}
		return true;
	}
}
