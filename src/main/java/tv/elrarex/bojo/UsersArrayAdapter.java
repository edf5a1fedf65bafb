/*
 * Flattens several separately kept groups (connected users, pending requests, public servers, own
 * devices and public devices) into one list of rows for a ListView. Every Add, Clear, Update and
 * JSON event method changes a source list and then calls UpdateItems, which builds a new flat list
 * with a header row before each non-empty group, records where each header landed, swaps the list
 * in and notifies the view. getView picks one of four row builders by item type, and each builder
 * reuses the recycled view it is handed. Pictures and plugin icons start as placeholders and are
 * filled in by AsyncTasks that read ImageCache or download and scale the image, then store it on
 * the item so later binds show it directly.
 */
package tv.elrarex.bojo;

import android.content.Context;
import android.content.res.Resources;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersArrayAdapter extends BaseAdapter
{
private final Context ctx_;

/**
 * The flat list that getCount, getItem and getView read. UpdateItems replaces it with a new list
 * rather than editing it. Its rows are the same objects held in the source lists, so changing a
 * ConnectedUser or PendingUser changes the displayed row too.
 */
private ArrayList<Item> itemsArray_=new ArrayList<Item>();

/**
 * Source lists, one per group. A change to one of them appears on screen only after the next
 * UpdateItems.
 */
private ArrayList<Item> pendingRequests_=new ArrayList<Item>();
private ArrayList<Item> connectedUsers_=new ArrayList<Item>();
private ArrayList<Item> publicDevicesArray_=new ArrayList<Item>();
private ArrayList<Item> myDevicesArray_=new ArrayList<Item>();
private ArrayList<Item> publicServersArray_=new ArrayList<Item>();

/**
 * Index of each group's header row in itemsArray_, or -1 when that group is empty or hidden. For
 * example, with an info string, two connected users and one pending request, the info header is
 * row 0, the connected header is row 1, the users are rows 2 and 3, and the pending header is row
 * 4.
 */
private int connectedUserPos_=-1;
private int pendingRequestPos_=-1;
private int quickLinkPos_=-1;
private int myDevicesPos_=-1;
private int publicDevicesPos_=-1;


/**
 * Becomes a header row at the top, but only on the next rebuild. A null or empty value gives no
 * such row.
 */
private String infoString_=null;

@Override
public int getCount()
	{
	return(itemsArray_.size());
	}

@Override
public Object getItem(int position)
	{
	// Returns null for an out-of-range position; isEnabled and getItemViewType rely on this
	// instead of checking bounds themselves.
	Item itm=null;
	if(position>=0 && position<itemsArray_.size())
		{
		itm= itemsArray_.get(position);
		}
	return itm;
	}

@Override
public long getItemId(int position)
	{
	// The id is just the position, so ids shift whenever a rebuild inserts or removes rows above.
	return position;
	}

public boolean isEnabled(int position)
	{
	Item itm=(Item)getItem(position);
	
	// Headers and missing rows are never clickable. Pending users and connected users always are,
	// and devices only while online, so an offline device row ignores taps.
	return itm!=null && Type.HEADER!=itm.getType() ? (Type.USER==itm.getType() ? true : (Type.DEVICE==itm.getType() ? ((Device)itm).isOnline() : (Type.CONNECTED_USER==itm.getType()))) : false;
	}

@Override
public boolean areAllItemsEnabled()
	{
	// Returning false makes the list ask isEnabled row by row, which is how header rows become
	// non-clickable.
	return false;
	}

@Override
public int getViewTypeCount()
	{
	// Must match the values 0 to 3 returned by getItemViewType, so a recycled view is only handed
	// back to the builder for the same layout.
	return 4;
	}

public int getItemViewType(int position)
	{
	// Headers, and positions with no item, share type 0.
	int type=0;
	Item itm=(Item)getItem(position);
	if(itm!=null)
		{
		switch(itm.getType())
			{
			case USER:
				type=1;
			    break;
			case DEVICE:
				type=2;
			    break;
			case CONNECTED_USER:
				type=3;
			break;
			case HEADER:
				break;
			}
		}
	return type;
	}


public View getView(int position, View convertView, ViewGroup parent)
	{
	// Positions come from the range given by getCount, so a direct get is used here. Each case
	// below receives a convertView of the matching layout because of getItemViewType.
	Item itm= itemsArray_.get(position);
	
	if(itm==null)
		{
		convertView=null;
		}
	else
		{
		switch(itm.getType())
			{
			case HEADER:
				convertView=getHeaderView((Header)itm,convertView, parent);
				break;
			case USER:
				convertView=getPendingUserView((PendingUser)itm,convertView, parent);
				break;
			case DEVICE:
				convertView=getDeviceView((Device)itm,convertView, parent);
				break;
			case CONNECTED_USER:
				convertView=getConnectedUserView((ConnectedUser)itm,convertView, parent);
				break;
			}
		}
	return(convertView);
	}

private View getHeaderView(Header hdr,View convertView, ViewGroup parent)
	{
	if(convertView==null)
		{
		LayoutInflater inflater = (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.search_header_view, parent, false);
		}
	
	// Header rows reuse one layout and only change their text, which is centred both ways.
	TextView textHeaderTitle = (TextView)convertView.findViewById(R.id.textHeaderTitle);
	textHeaderTitle.setText(hdr.getHeader());
	textHeaderTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	return convertView;
	}

private View getPendingUserView(PendingUser usr,View convertView, ViewGroup parent)
	{
	if(convertView==null)
		{
		LayoutInflater inflater = (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.pending_user_view, parent, false);
		}
	
	TextView userPendingTitle = (TextView)convertView.findViewById(R.id.userPendingTitle);
	TextView userPendingSubtitle = (TextView)convertView.findViewById(R.id.userPendingSubtitle);
	TextView userPendingDate = (TextView)convertView.findViewById(R.id.userPendingDate);
	TextView userPendingRequest = (TextView)convertView.findViewById(R.id.userPendingRequest);
	Bitmap picture=usr.getPicture();
	// The picture is read from the item on every bind, so once a download has stored it, recycled
	// views show it without a network call.
	if(null==picture)
		{
		// The placeholder shows while the picture is still null, and a new download task starts on
		// every bind. When one finishes, onPostExecute stores the picture and refreshes the list,
		// so the next bind takes the else branch.
		((RoundedImageView)convertView.findViewById(R.id.userPendingImage)).setImageResource(R.drawable.user);
		String imageUrl=usr.getImage();
		new DownloadImageUserTask(usr).execute(imageUrl);
		}
	else
		{
		RoundedImageView userPendingImage=(RoundedImageView)convertView.findViewById(R.id.userPendingImage);
		userPendingImage.setImageBitmap(picture);
		}

	// Turns the ISO-style timestamp with a 'T' separator into a space-separated one. parse stops
	// after the seconds field, so any trailing text, such as a fraction or zone, is dropped. On a
	// parse failure the trimmed raw string is shown and the error is logged.
	String request_date=usr.getDate().trim();
	try
		{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		Date parsed = fmt.parse(request_date);
		SimpleDateFormat pfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		request_date = pfmt.format(parsed);
		}
		catch(Exception ex)
			{
			Logger.e("UsersArrayAdapter.getPendingUserView :", ex);
			}

	userPendingTitle.setText(usr.getName());
	userPendingSubtitle.setText(usr.getEmail());
	userPendingDate.setText(request_date);
	userPendingRequest.setText(usr.getRequest());
	
	return convertView;
	}

/**
 * Binds a connected user's picture and, if one is set, the icon of that user's active plugin. Each
 * ImageView's tag is set to the object it now shows, and download tasks check that tag before
 * drawing.
 */
private View getConnectedUserView(ConnectedUser usr, View convertView, ViewGroup parent) 
	{
	if(convertView==null)
		{
		LayoutInflater inflater = (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.user_list_view, parent, false);
		}
	
	ImageView userImage = (ImageView)convertView.findViewById(R.id.userImage);
	TextView textTitle = (TextView)convertView.findViewById(R.id.textTitle);
	TextView textSubtitle = (TextView)convertView.findViewById(R.id.textSubtitle);
	ImageView pluginImage=(ImageView)convertView.findViewById(R.id.pluginImage);

	textTitle.setText(usr.getName());
	textSubtitle.setText(usr.getEMail());
	// A download only fills the view while it still shows the item it was started for.
	userImage.setTag(usr);

	Bitmap userBitmap=usr.getBitmap();
	if(userBitmap==null)
		{
		userImage.setImageResource(R.drawable.user);
		String imgUrl=usr.getImage();
		// With no image URL the placeholder stays and no task starts.
		if(imgUrl!=null)
			{
			try
				{
				URL url=new URL(imgUrl);
				new DownloadImageConnectedUserTask(userImage,usr,imgUrl).execute(url);
				}
			catch(Exception ex)
				{
				Logger.e("UsersArrayAdapter.getConnectedUserView", ex);
				}
			}
		}
	else
		{
		userImage.setImageBitmap(userBitmap);
		}

	Plugin activePlugin=usr.getActivePlugin();
	// Tagging with the plugin, or with null, means a late icon download for an earlier row no
	// longer matches and is not drawn.
	pluginImage.setTag(activePlugin);
	if(activePlugin==null)
		{
        // A user with no active plugin shows an empty icon slot.
        pluginImage.setImageDrawable(null);
		}
	else
		{
		Bitmap pluginBitmap=activePlugin.getBitmap();
		if(pluginBitmap==null)
			{
			pluginImage.setImageResource(R.drawable.services);
			String imgUrl=activePlugin.getImage();
			if(imgUrl!=null)
				{
				try
					{
					URL url=new URL(imgUrl);
					new DownloadImageConnectedUserTask(pluginImage,activePlugin,imgUrl).execute(url);
					}
				catch(Exception ex)
					{
                    pluginImage.setImageDrawable(null);
					Logger.e("UsersArrayAdapter.getConnectedUserView ", ex);
					}
				}
			}
		else
			{
			pluginImage.setImageBitmap(pluginBitmap);
			}
		}
	return convertView;
	}

/**
 * Status text and icon depend on the device: a device with no id shows its first-connected text in
 * white and the smartphone1 icon. An online device shows empty white status. An offline device
 * shows a red "Last online" line. Offline rows are faded to 30% opacity.
 */
private View getDeviceView(Device dev,View convertView, ViewGroup parent)
	{
	if(convertView==null)
		{
		LayoutInflater inflater = (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.search_device_view, parent, false);
		}
	
	TextView textHeaderDeviceTitle = (TextView)convertView.findViewById(R.id.textHeaderDeviceTitle);
	TextView textHeaderDeviceSubtitle = (TextView)convertView.findViewById(R.id.textHeaderDeviceSubtitle);
	TextView textHeaderDeviceStatus= (TextView)convertView.findViewById(R.id.textHeaderDeviceStatus);
	ImageView imageDeviceOs= (ImageView)convertView.findViewById(R.id.imageDeviceOs);
	
	textHeaderDeviceTitle.setText(dev.getName());
	textHeaderDeviceSubtitle.setText(dev.getDescription());
	
	if(dev.getId()==null)
		{
		textHeaderDeviceStatus.setTextColor(Color.WHITE);
		textHeaderDeviceStatus.setText(dev.getFirstConnected());
		}
		else
		{
		if(dev.isOnline())
			{
			textHeaderDeviceStatus.setTextColor(Color.WHITE);
			textHeaderDeviceStatus.setText("");
			}
			else
			{
			textHeaderDeviceStatus.setTextColor(Color.RED);
			textHeaderDeviceStatus.setText("Last online : " + dev.getLastConnected());
			}
		}
	
	if(dev.getId()==null)
		{
		imageDeviceOs.setImageResource(R.drawable.smartphone1);
		}
		else
		{
		// The OS check ignores case, so "windows" also gets the laptop icon.
		if("Windows".equalsIgnoreCase(dev.getOs()))
			{
			imageDeviceOs.setImageResource(R.drawable.laptop);
			}
		else if("Jobo.TV".equalsIgnoreCase(dev.getOs()))
			{
			imageDeviceOs.setImageResource(R.drawable.icon);
			// Replaces the status text chosen above but keeps its colour, so an offline device of
			// this kind shows its first-connected text in red.
			textHeaderDeviceStatus.setText(dev.getFirstConnected());
			}
		else
			{
			imageDeviceOs.setImageResource(R.drawable.smartphone);
			}
		}    
	    
	// Fading is applied on every bind because a recycled view may still carry the other alpha from
	// its previous row.
	if(dev.isOnline())
		{
		textHeaderDeviceTitle.setAlpha(1.0f);
		textHeaderDeviceSubtitle.setAlpha(1.0f);
		textHeaderDeviceStatus.setAlpha(1.0f);
		imageDeviceOs.setAlpha(1.0f);
		}
	else
		{
		textHeaderDeviceTitle.setAlpha(0.3f);
		textHeaderDeviceSubtitle.setAlpha(0.3f);
		textHeaderDeviceStatus.setAlpha(0.3f);
		imageDeviceOs.setAlpha(0.3f);
		}
	    
	return convertView;
	}

/**
 * The context supplies the layout inflater and the group header strings. All lists start empty, so
 * getCount is 0 until something is added.
 */
public UsersArrayAdapter(Context ctx)
	{
	ctx_=ctx;
	}

/**
 * Does not rebuild the list. Call Update, or any Add or Clear method, for the header to appear.
 */
public void SetInfoString(String info)
	{
	infoString_=info;
	}

public String GetInfoString()
	{
	return infoString_;
	}

public void ClearInfoString()
	{
	infoString_=null;
	}

/**
 * Replaces the whole connected-user group from a {"Data":{"OK":...,"Active":[...]}} reply. The
 * list is cleared before OK is checked, but only a successful parse calls UpdateItems. On failure
 * the screen keeps the old rows until some other call rebuilds.
 */
public void OnGetUsers(JSONObject json)
	{
	try
		{
		connectedUsers_.clear();
		JSONObject data=json.getJSONObject("Data");
		boolean bOK=Utils.getBool(data, "OK"); 
		if(!bOK)
			{
			Logger.w("UsersArrayAdapter.OnGetUsers - did not succeed!");
			}
		else
			{
			JSONArray active = data.getJSONArray("Active");
			for(int i=0;i<active.length();i++)
				{
				JSONObject userObj = active.getJSONObject(i);
				long Id=userObj.getLong("Id");
				String Email=userObj.getString("Addr"); 
				String Name=userObj.getString("Name"); 
				String Img=userObj.getString("Img"); 
				boolean Restricted=userObj.getBoolean("Restricted"); 
				ConnectedUser usr=new ConnectedUser(Id,Name,Email,Img,Restricted);
				
				// A null result leaves the user with no plugin. A plugin present without Name or
				// Image throws, and the catch below ends the whole parse without a rebuild.
				JSONObject pluginJson=Utils.getJSONObject(userObj, "ActivePlugin");
				if(pluginJson!=null)
					{
					String name = pluginJson.getString("Name");
					String image = pluginJson.getString("Image");
					Plugin plugin=new Plugin(name, image);
					usr.setActivePlugin(plugin);
					}
				else
					{
					usr.setActivePlugin(null);
					}
				connectedUsers_.add(usr);
				}
			UpdateItems();
			}
		}
	catch(Exception ex)
		{
		Logger.e("UsersArrayAdapter.OnGetUsers: ", ex);
		}
	}

/**
 * Appends one user without checking for an existing entry with the same Id, so a repeated event
 * adds a second row. No plugin is read here; it stays null until OnActivePluginChanged.
 */
public void OnUserConnected(JSONObject json)
	{
	try
		{
		JSONObject userObj=json.getJSONObject("Data");
		long Id=userObj.getLong("Id");
		String Email=userObj.getString("Addr"); 
		String Name=userObj.getString("Name"); 
		String Img=userObj.getString("Img"); 
		boolean Restricted=userObj.getBoolean("Restricted"); 

		connectedUsers_.add(new ConnectedUser(Id,Name,Email,Img,Restricted));
		UpdateItems();
		}
	catch(Exception ex)
		{
		Logger.e("UsersArrayAdapter.OnUserConnected: ", ex);
		}
	}

/**
 * Removes only the first user whose Id matches and then rebuilds. An unknown Id changes nothing
 * and triggers no rebuild.
 */
public void OnUserDisconnected(JSONObject json)
	{
	try
		{
		long Id=json.getJSONObject("Data").getLong("Id");
	
		for(int i=0;i<connectedUsers_.size();i++)
			{
			Item itm=connectedUsers_.get(i);
			if(itm.getType()==UsersArrayAdapter.Type.CONNECTED_USER)
				{
				ConnectedUser usr=(ConnectedUser)itm;
				if(usr.getId()==Id)
					{
					connectedUsers_.remove(i);
					UpdateItems();
					return;
					}
				}
			}
		}
	catch(Exception ex)
		{
		Logger.e("UsersArrayAdapter.OnUserDisconnected: ", ex);
		}
	}

/**
 * Finds the user among the displayed rows and changes it in place. Because that object is shared
 * with connectedUsers_, a notify is enough and no rebuild is needed. The new Plugin has no bitmap,
 * so the next bind starts its icon download.
 */
public void OnActivePluginChanged(JSONObject json)
	{
	try
		{
		JSONObject userObj=json.getJSONObject("Data");
		long Id=userObj.getLong("Id");
		JSONObject pluginJson=Utils.getJSONObject(userObj, "ActivePlugin");
		for(int i=0;i<itemsArray_.size();i++)
			{
			Item itm=itemsArray_.get(i);
			if(itm.getType()==UsersArrayAdapter.Type.CONNECTED_USER)
				{
				ConnectedUser usr=(ConnectedUser)itm;
				if(usr.getId()==Id)
					{
					if(pluginJson!=null)
						{
						String name = pluginJson.getString("Name");
						String image = pluginJson.getString("Image");
						Plugin plugin=new Plugin(name, image);
						usr.setActivePlugin(plugin);
						}
					else
						{
						usr.setActivePlugin(null);
						}
					notifyDataSetChanged();
					return;
					}
				}
			}
		}
	catch(Exception ex)
		{
		Logger.e("UsersArrayAdapter.OnActivePluginChanged: ", ex);
		}
	}

/**
 * Each call rebuilds the whole flat list, so adding n requests one by one costs n rebuilds.
 */
public void AddPendingRequest(String name,String email,String img,String request,String date)
	{
	PendingUser usr=new PendingUser(name,email,img,request,date);
	pendingRequests_.add(usr);
	UpdateItems();
	}

public void ClearPendingRequests()
	{
	pendingRequests_.clear();
	UpdateItems();
	}

/**
 * Devices are immutable, so an online-state change means clearing the group and adding its devices
 * again.
 */
public void AddPublicDevice(String devId,String name,String desc,String os,String first_connected,String last_connected,boolean online)
	{
	publicDevicesArray_.add(new Device(devId,name,desc,os,first_connected,last_connected,online));
	UpdateItems();
	}

public void ClearPublicDevices()
	{
	publicDevicesArray_.clear();
	UpdateItems();
	}

public void AddPublicServer(String devId,String name,String desc,String os,String first_connected,String last_connected,boolean online)
	{
	publicServersArray_.add(new Device(devId,name,desc,os,first_connected,last_connected,online));
	UpdateItems();
	}

public void ClearPublicServers()
	{
	publicServersArray_.clear();
	UpdateItems();
	}

public void AddMyDevice(String devId,String name,String desc,String os,String first_connected,String last_connected,boolean online)
	{
	myDevicesArray_.add(new Device(devId,name,desc,os,first_connected,last_connected,online));
	UpdateItems();
	}

public void ClearDevices()
	{
	myDevicesArray_.clear();
	UpdateItems();
	}

/**
 * Rebuilds from the current source lists, for example after SetInfoString or ClearInfoString.
 */
public void Update()
	{
	UpdateItems();
	}


/**
 * Groups are always laid out in this order: info, connected users, pending requests, quick links,
 * own devices, public devices. The result is built in a fresh list and swapped in at the end, so
 * the view never reads a half-built list.
 */
private void UpdateItems()
	{
	Resources res=ctx_.getResources();
	
	ArrayList<Item> newItemsArray=new ArrayList<Item>();
	
	int connectedUserCount;
	int pendingRequestCount;
	int svrCount;
	int devCount;
	int publicDevCount;
	
	int connectedUserPos=-1;
	int pendingRequestPos=-1;
	int quickLinkPos=-1;
	int myDevicesPos=-1;
	int publicDevicesPos=-1;

	if(infoString_!=null && infoString_.length()>0)
		{
		newItemsArray.add(new Header(infoString_));
		}
	
	if((connectedUserCount=connectedUsers_.size())>0)
		{
		connectedUserPos=newItemsArray.size();
		String connected_users=res.getString(R.string.connected_users);
		newItemsArray.add(new Header(connected_users));
		for(int i=0;i<connectedUserCount;i++)
			{
			Item it=connectedUsers_.get(i);
			newItemsArray.add(it);
			}
		}
	
	if((pendingRequestCount=pendingRequests_.size())>0)
		{
		pendingRequestPos=newItemsArray.size();
		String pending_requests=res.getString(R.string.pending_requests);
		newItemsArray.add(new Header(pending_requests));
		for(int i=0;i<pendingRequestCount;i++)
			{
			Item it=pendingRequests_.get(i);
			newItemsArray.add(it);
			}
		}

	// When this setting is off, servers are still kept but not shown, and quickLinkPos_ stays -1.
	if(JoboSettings.SHOW_QUICK_LINKS)
		{
		if((svrCount=publicServersArray_.size())>0)
			{
			quickLinkPos=newItemsArray.size();
			String quick_links=res.getString(R.string.quick_links);
			newItemsArray.add(new Header(quick_links));
			for(int i=0;i<svrCount;i++)
				{
				Item it=publicServersArray_.get(i);
				newItemsArray.add(it);
				}
			}
		}
	
	// private devices
	if((devCount=myDevicesArray_.size())>0)
		{
		myDevicesPos=newItemsArray.size();
		String my_devices=res.getString(R.string.my_devices);
		newItemsArray.add(new Header(my_devices));
		for(int i=0;i<devCount;i++)
			{
			Item it=myDevicesArray_.get(i);
			newItemsArray.add(it);
			}
		}

	// As with quick links, public devices are kept when hidden and only left out of the flat list.
	if(JoboSettings.SHOW_PUBLIC_DEVICES)
		{
		// public devices
		if((publicDevCount=publicDevicesArray_.size())>0)
			{
			publicDevicesPos=newItemsArray.size();
			String public_devices=res.getString(R.string.public_devices);
			newItemsArray.add(new Header(public_devices));
			for(int i=0;i<publicDevCount;i++)
				{
				Item it=publicDevicesArray_.get(i);
				newItemsArray.add(it);
				}
			}
		}
	
	// Positions are published together with the new list so they always index into the list being
	// shown.
	connectedUserPos_=connectedUserPos;
	pendingRequestPos_=pendingRequestPos;
	quickLinkPos_=quickLinkPos;
	myDevicesPos_=myDevicesPos;
	publicDevicesPos_=publicDevicesPos;
	
	itemsArray_=newItemsArray;
	notifyDataSetChanged();
	}

/**
 * Returns the header row index of the group, or -1 when it is not shown.
 */
public int getConnectedUserPos()
	{
	return connectedUserPos_;
	}

public int getPendingRequestPos()
	{
	return pendingRequestPos_;
	}

public int getQuickLinkPos()
	{
	return quickLinkPos_;
	}

public int getMyDevicesPos()
	{
	return myDevicesPos_;
	}

public int getPublicDevicesPos()
	{
	return publicDevicesPos_;
	}

/**
 * Gets a pending user's picture: cache hit first, otherwise a download with 7 second connect and
 * read timeouts, decoded and scaled to 256x256 and then cached under the URL string. Any failure,
 * including an image that cannot be decoded and so makes scaling throw, is logged and yields null.
 */
private class DownloadImageUserTask extends AsyncTask<String, Integer, Bitmap>
	{
	/**
	 * Written on the background thread and read by onCancelled on the main thread, hence volatile.
	 */
	volatile HttpURLConnection conn_= null;
	final PendingUser usr_;

	public DownloadImageUserTask(PendingUser usr)
		{
		usr_=usr;
		}

	@Override
	protected Bitmap doInBackground(String... urls)
		{
		Bitmap bitmap=null;
		try
			{
			String url = urls[0];
			ImageCache cache=ImageCache.getInstance();
			bitmap=cache.get(url);
			if(bitmap == null)
				{
				URL u = new URL(url);
				conn_ = (HttpURLConnection) u.openConnection();
				conn_.setConnectTimeout(7000);
				conn_.setReadTimeout(7000);
				conn_.connect();
				InputStream is = conn_.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				Bitmap bmp = BitmapFactory.decodeStream(bis);
				bis.close();
				is.close();
				bitmap = Bitmap
				.createScaledBitmap(bmp, 256, 256, true);
				cache.set(url, bitmap);
				}
			}
		 catch(Exception e)
			{
			Logger.e("UsersArrayAdapter.DownloadImageUserTask : ", e);
			bitmap=null;
			}
		return bitmap;
		}

	@Override
	protected void onPostExecute(Bitmap bmp)
		{
		// A null result leaves the picture unset, so the next bind of this row starts another
		// attempt.
		if(bmp != null)
			{
			usr_.setPicture(bmp);
			// Rebinding every row lets the view holding this user pick up the stored picture,
			// wherever it has moved.
			notifyDataSetChanged();
			}
		}
		
	@Override
 	protected void onCancelled()
		{
		try
			{
			if(conn_!=null)
				{
				conn_.disconnect();
				conn_=null;
				}
			}
		catch(Exception e)
			{
			Logger.e("UsersArrayAdapter.DownloadImageUserTask.onCancelled : ", e);
			}
		}
	 } 
	
	
	/**
	 * One task class serves both user pictures and plugin icons: each constructor sets exactly one
	 * of user_ and plugin_. The bitmap passes from doInBackground to onPostExecute through
	 * bmpImg_. The Long result is always 0 and unused.
	 */
	private class DownloadImageConnectedUserTask extends AsyncTask<URL, Integer, Long>
	{
	private final ImageView userImage_;
	private final ConnectedUser user_;
	private final Plugin plugin_;
	private final String urlString_;
	private Bitmap bmpImg_;
	HttpURLConnection conn_=null;

	public DownloadImageConnectedUserTask(ImageView userImage,ConnectedUser user,String urlString)
		{
		userImage_=userImage;
		plugin_=null;
		user_=user;
		urlString_=urlString;
		}

	public DownloadImageConnectedUserTask(ImageView userImage,Plugin plugin,String urlString)
		{
		userImage_=userImage;
		plugin_=plugin;
		user_=null;
		urlString_=urlString;
		}

     /**
      * Returns null on any failure, and the caller then skips caching, so a later bind retries.
      */
     private Bitmap downloadImage(URL url)
		 {
		 Bitmap bitmap=null;
		 try
	         {
	         conn_ = (HttpURLConnection)url.openConnection();
	         conn_.setConnectTimeout(7000);
	         conn_.setReadTimeout(7000);
	         conn_.connect();
	         InputStream is = conn_.getInputStream();
	         BufferedInputStream bis = new BufferedInputStream(is);
	         Bitmap bmp=BitmapFactory.decodeStream(bis);

	         bis.close();
	         is.close();

	         bitmap= Bitmap.createScaledBitmap(bmp, 256, 256, true);
	         }
	     catch(Exception e)
	         {
	         Logger.e("UsersArrayAdapter.DownloadImageConnectedUserTask.downloadImage :", e);
	         }
	     return(bitmap);
		 }
     
     @Override
     protected Long doInBackground(URL... urls)
		 {
		 ImageCache cache = ImageCache.getInstance();
		 // A cache hit skips the network entirely.
		 bmpImg_=cache.get(urls[0]);
		 if(bmpImg_==null)
		 	{
		 	bmpImg_=downloadImage(urls[0]);
		 	if(bmpImg_!=null)
		 		{
		 		cache.set(urls[0], bmpImg_);
		 		}
		 	}
     	return(0L);
		 }
     
     protected void onProgressUpdate(Integer... progress) 
		 {
		 }

     protected void onPostExecute(Long result) 
		 {
		 // Update the bitmap in the plugin or user object
		 if(bmpImg_!=null)
		 	{
		 	boolean ok=false;
		 	// setBitmap returns false when the object's image URL differs from the one this task
		 	// fetched, and then nothing is drawn.
		 	if(plugin_!=null)
		 		{
		 		ok=plugin_.setBitmap(urlString_, bmpImg_);
		 		}
		 	if(user_!=null)
		 		{
		 		ok=user_.setBitmap(urlString_, bmpImg_);
		 		}
		 	// Compares by identity with the object that started the task. If the row was reused,
		 	// for example for another user, the bitmap is still stored on the original object but
		 	// not drawn here; that object's next bind shows it.
		 	if(ok && userImage_.getTag()==(user_!=null ? user_ : plugin_))
		 		{
		 		userImage_.setImageBitmap(bmpImg_);
		 		}
		 	}
		 }
     
     /**
      * Disconnecting stops a download that is still waiting on the network.
      */
     @Override
 	protected void onCancelled()
		 {
		 try
			 {
			 if(conn_!=null)
				 {
				 conn_.disconnect();
				 }
			 }
     	catch(Exception ex)
		 	{
     		Logger.e("UsersArrayAdapter.DownloadImageConnectedUserTask.onCancelled :", ex);
		 	}
		 }
     } 
	
	/**
	 * Maps to view types in getItemViewType: HEADER 0, USER 1, DEVICE 2, CONNECTED_USER 3. Adding
	 * a value means updating that switch, getView and getViewTypeCount.
	 */
	public enum Type
		{
		HEADER,USER,DEVICE,CONNECTED_USER
		}
	
	/**
	 * Base of every row. These are inner classes, so each instance belongs to an adapter instance.
	 * The type is fixed at construction and getType is final, so the casts in getView match the
	 * type.
	 */
	public class Item
		{
		private final Type type_;
	
		public Item(Type t)
			{
			type_=t;
			}
		
		public final Type getType()
			{
			return type_;
			}
		
		}
	
	public class Header extends Item
		{
		private final String header_;
		
		public Header(String header)
			{
			super(Type.HEADER);
			header_=header;
			}
		
		public String getHeader()
			{
			return header_;
			}
		}

	/**
	 * Only the picture can change after construction; it is set by DownloadImageUserTask.
	 */
	public class PendingUser extends Item
		{
		private final String name_;
		private final String email_;
		private final String image_;
		private final String request_;
		private final String date_;

		private Bitmap picture_=null;

		public PendingUser(String name,String email,String img,String request,String date)
			{
			super(Type.USER);
			name_=name;
			email_=email;
			image_=img;
			request_=request;
			date_=date;
			}
		
		public String getName()
			{
			return name_;
			}
	
		public String getEmail()
			{
			return email_;
			}
	
		public String getImage()
			{
			return image_;
			}
		
		public String getRequest()
			{
			return request_;
			}
		
		public String getDate()
			{
			return date_;
			}
				
		public Bitmap getPicture()
			{
			return picture_;
			}
	
		public void setPicture(Bitmap bmp)
			{
			picture_=bmp;
			}
		}

	/**
	 * The id is the key that OnUserDisconnected and OnActivePluginChanged match on. The plugin and
	 * bitmap change after creation from the main thread and from download tasks.
	 */
	public class ConnectedUser extends Item
		{
		final long id_;
		final String name_;
		final String email_;
		final String image_;
		final boolean restricted_;
		Plugin activePlugin_;
		Bitmap bitmap_;

		public ConnectedUser(long id,String name,String email,String image,boolean restricted)
			{
			super(Type.CONNECTED_USER);
			id_=id;
			name_=name;
			email_=email;
			image_=image;
			restricted_=restricted;
			bitmap_=null;
			}
		
		public long getId()
			{
			return id_;
			}

		public String getName()
			{
			return name_;
			}

		public String getEMail()
			{
			return email_;
			}
		
		public String getImage()
			{
			return image_;
			}

		public Plugin getActivePlugin()
			{
			return activePlugin_;
			}

		public void setActivePlugin(Plugin plugin)
			{
			activePlugin_=plugin;
			}

		public Bitmap getBitmap()
			{
			return bitmap_;
			}
		
		public synchronized boolean setBitmap(String image,Bitmap bitmap)
			{
			// Make sure that we match the image url - since the user/plugin object might have changed in the meantime
			boolean ok=false;
			// image_ is never null here in practice, because getConnectedUserView only starts a
			// task when this URL is non-null.
			if(image_.equals(image))
				{
				bitmap_=bitmap;
				ok=true;
				}
			return(ok);
			}

		public boolean isRestricted()
			{
			return restricted_;
			}
		}
	
	/**
	 * A plugin change always creates a new Plugin, so a pending icon task for the old object fails
	 * the view-tag check and does not draw a stale icon.
	 */
	public class Plugin
		{
		final String name_;
		final String image_;
		Bitmap bitmap_;

		public Plugin(String name,String image)
			{
			name_=name;
			image_=image;
			bitmap_=null;
			}
		
		public String getName()
			{
			return name_;
			}

		public String getImage()
			{
			return image_;
			}

		public Bitmap getBitmap()
			{
			return bitmap_;
			}
		
		public synchronized boolean setBitmap(String image,Bitmap bitmap)
			{
			// Make sure that we match the image url - since the plugin object might have changed in the meantime
			boolean ok=false;
			if(image_.equals(image))
				{
				bitmap_=bitmap;
				ok=true;
				}
			return(ok);
			}
		}

	/**
	 * All fields are final, so a device row shows the state it was added with until its group is
	 * cleared and filled again.
	 */
	public class Device extends Item
		{
		private final String devId_;
		private final String name_;
		private final String desc_;
		private final String os_;
		private final String first_connected_;
		private final String last_connected_;
	
		private final boolean online_;
		
		public Device(String devId,String name,String desc,String os,String first_connected,String last_connected,boolean online)
			{
			super(Type.DEVICE);
			devId_=devId;
			name_=name;
			desc_=desc;
			os_=os;
			first_connected_=first_connected;
			last_connected_=last_connected;
			online_=online;
			}
		
		public String getId()
			{
			return devId_;
			}

		public String getName()
			{
			return name_;
			}
	
		public String getDescription()
			{
			return desc_;
			}
	
		public String getOs()
			{
			return os_;
			}
	
		public String getLastConnected()
			{
			return last_connected_;
			}
		
		public String getFirstConnected()
			{
			return first_connected_;
			}
	
		public boolean isOnline()
			{
			return(online_);
			}
		}

	
}
