/*
 * Shared helpers: a calculation that places a rectangle of a given aspect ratio inside another and
 * returns its position as fractions, blocking HTTP GET and form POST calls that return the body as
 * text, and JSON readers that give a default instead of throwing. Each helper catches its own
 * exceptions, logs them through Logger and returns null or the default, so callers check the
 * result rather than handle errors.
 */
package tv.elrarex.bojo;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public enum Alignment {
        Center,
        TopRight,
        TopLeft,
        BottomRight,
        BottomLeft,
    }
    
    //return relative portion of rect
    //rectOuter - bounding rectangle
    //ratioInner - aspect ratio of the inner rectangle
    public static RectF CalculateRelativeRect(Rect rectOuter, double ratioInner, Alignment alignment) {
        // Starts as the full unit rectangle, which is returned unchanged when both aspect ratios
        // are equal.
        RectF retVal = new RectF(0f, 0f, 1f, 1f);
        
        double ratioOuter = (double)rectOuter.width() / (double)rectOuter.height();
        
        if(ratioOuter > ratioInner) {
        	// The outer box is wider, so the inner one fills its height and offset is the unused
        	// width as a fraction. For a 200 by 100 box and ratio 1: offset = (200 - 100) / 200 =
        	// 0.5, so Center gives 0.25 to 0.75, right alignments 0.5 to 1 and left ones 0 to 0.5.
        	float offset = (float)((rectOuter.width() - rectOuter.height() * ratioInner) / rectOuter.width());
            //horizontal placement
            switch(alignment) {
            case TopRight:
            case BottomRight:
            	retVal.left = offset;
            	retVal.right = 1f;
            	break;
            case TopLeft:
            case BottomLeft:
            	retVal.left = 0f;
            	retVal.right = 1 - offset;
            	break;
            default:
            	retVal.left = offset/2f;
            	retVal.right = 1f - retVal.left;
            	break;
            }
            retVal.top = 0f;
            retVal.bottom = 1f;
        } else if(ratioOuter < ratioInner) {
        	// The outer box is taller, so the inner one fills its width. For a 100 by 200 box and
        	// ratio 1: offset = 0.5, so top alignments give 0 to 0.5, bottom ones 0.5 to 1 and
        	// Center 0.25 to 0.75.
        	float offset = (float)((rectOuter.height() - rectOuter.width() / ratioInner) / rectOuter.height());
        	switch(alignment) {
				case TopRight:
				case TopLeft:
	            	retVal.top = 0f;
	            	retVal.bottom = 1f - offset;
	            	break;
				case BottomRight:
				case BottomLeft:
	            	retVal.top = offset;
	            	retVal.bottom = 1f;
	            	break;
	            default:
	            	retVal.top = offset/2f;
	            	retVal.bottom = 1f - retVal.top;
	            	break;
        	}
            retVal.left = 0f;
            retVal.right = 1f;
        }
        
        return retVal;
    }
    
	public static String httpGet(String url) {
		String s;
		try {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					c.getInputStream()));
			StringBuffer b = new StringBuffer();
			String inputLine;
			while ((inputLine = in.readLine()) != null)
				b.append(inputLine + "\n");
			in.close();
			s = b.toString();
		} catch (Exception e) {
			Logger.e("Utils.httpGet failed: ", e);
			s = null;
		}
		return s;
	}

	public static String httpPost(String url, String data) {
		String s;
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)u.openConnection();
			// Opening the connection can fail before the overload below runs; either way a failure
			// gives null.
			s =  httpPost(conn, data);
		} catch (Exception e) {
			Logger.e("Utils.httpPost failed: ", e);
			s = null;
		}		
		return s;
	}
    
	public static String httpPost(HttpURLConnection conn, String data) {
		String s;
		try {
			// Content-Length counts UTF-8 bytes, not characters: "é" is one char but two bytes.
			// Null data throws here, and the method returns null.
			int length = data.getBytes("UTF-8").length;
			
        	// All request settings come before getOutputStream, which connects; HttpURLConnection
        	// rejects changes after that point.
        	conn.setDoOutput(true);
        	conn.setDoInput(true);
        	conn.setRequestMethod("POST");
        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        	conn.setRequestProperty("Content-Length", Integer.toString(length));
        	conn.setUseCaches(false);
        	
			OutputStream outStream = conn.getOutputStream();
			OutputStreamWriter osf = new OutputStreamWriter(outStream, "UTF-8");
			BufferedWriter out = new BufferedWriter(osf);

			// post data
			out.write(data);
			out.flush();
			out.close();

			// The writer is closed first so the whole body is sent; a non-success status makes
			// getInputStream throw, which gives null.
			InputStream inStream = conn.getInputStream();
			InputStreamReader inStreamReader = new InputStreamReader(inStream, "UTF-8");
			BufferedReader in = new BufferedReader(inStreamReader);
			StringBuffer strBuf = new StringBuffer();
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				strBuf.append(inputLine + "\n");
			}
			in.close();
			s = strBuf.toString();
		} catch (Exception e) {
			Logger.e("Utils.httpPost failed: ", e);
			s = null;
		}
		return s;
	}
	
	public static final String getString(JSONObject json, String Name, String Default) {
		String retVal = Default;
		try {
			if(json.has(Name)) {
				if(!json.isNull(Name)) {
					// The value is cast, not converted, so a number or boolean throws
					// ClassCastException, which is logged and leaves the default.
					retVal = (String)json.get(Name);
				}
			}
		} catch(Exception e) {
			Logger.e("Utils.getString(" + Name + ") exception :", e);
		}
		return retVal;
	}
	
	public static final String getString(JSONObject json, String Name) {
		return getString(json, Name, null);
	}
	
	public static final boolean getBool(JSONObject json, String Name, boolean Default) {
		boolean retVal = Default;
		try {
			if(json.has(Name)) {
				if(!json.isNull(Name)) {
					retVal = (Boolean)json.get(Name);
				}
			}
		} catch(Exception e) {
			Logger.e("Utils.getBool(" + Name + ") exception :", e);
		}
		return retVal;
	}

	public static final boolean getBool(JSONObject json, String Name) {
		return getBool(json, Name, false);
	}
	
	public static final long getLong(JSONObject json, String Name, long Default) {
		long retVal = Default;
		try {
			if(json.has(Name)) {
				if(!json.isNull(Name)) {
					// Unlike the string and boolean readers, getLong converts, so a numeric string
					// such as "42" is accepted.
					retVal = json.getLong(Name);
				}
			}
		} catch(Exception e) {
			Logger.e("Utils.getLong(" + Name + ") exception : ", e);
		}
		return retVal;
	}
	
	public static final long getLong(JSONObject json, String Name) {
		return getLong(json, Name, 0L);
	}
	
	public static final JSONObject getJSONObject(JSONObject json, String Name) {
		JSONObject retVal = null;
		try {
			if(json.has(Name)) {
				if(!json.isNull(Name)) {
					retVal = json.getJSONObject(Name);
				}
			}
		} catch(Exception e) {
			Logger.e("Utils.getJSONObject(" + Name + ") exception : ", e);
		}
		return retVal;
	}

	public static final JSONArray getJSONArray(JSONObject json, String Name) {
		JSONArray retVal = null;
		try {
			if(json.has(Name)) {
				if(!json.isNull(Name)) {
					// A value that is not an array throws inside getJSONArray and is logged,
					// giving null just as a missing or JSON-null key does.
					retVal = json.getJSONArray(Name);
				}
			}
		} catch(Exception e) {
			Logger.e("Utils.getJSONArray(" + Name + ") exception : ", e);
		}
		return retVal;
	}
	
}
