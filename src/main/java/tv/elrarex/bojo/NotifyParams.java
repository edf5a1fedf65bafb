/*
 * Holds the settings of one notification, read once from a JSON object and kept in public final
 * fields. A null object gives an empty Type and leaves every other field null or false. Otherwise
 * each field comes from the key of the same name through the Utils readers, so a missing,
 * JSON-null or wrongly typed key also yields null for text and false for flags.
 */
package tv.elrarex.bojo;

import org.json.JSONObject;

public class NotifyParams {
	
	public final String Type;
	public final String Id;              
	public final String Name;            
	public final String Desc;            
	public final String Img;             
	public final String Button1Text;     
	public final String Button2Text;     
	public final String Button3Text;    
	public final String Button1EventType;
	public final String Button2EventType;
	public final String Button3EventType;
	public final String TimeoutEventType;
	public final String CloseEventType;
	public final String Ring;            
	public final boolean RingOnce;         
	public final boolean Remember;         
	public final boolean RememberInit;     
	public final boolean Sticky;           
	public final boolean ShowNotify;       
	public final String RememberText;    

	public NotifyParams(JSONObject json) {
		// Type becomes an empty string here, unlike the parsed branch, where a missing Type key
		// gives null.
		if(json == null) {
			Type 				= "";
			Id                  = null;
			Name                = null;
			Desc                = null;
			Img                 = null;
			Button1Text         = null;
			Button2Text         = null;
			Button3Text         = null;
			Button1EventType    = null;
			Button2EventType    = null;
			Button3EventType    = null;
			TimeoutEventType    = null;
			CloseEventType      = null;
			Ring                = null;
			RingOnce            = false;
			Remember            = false;
			RememberInit        = false;
			Sticky              = false;
			ShowNotify          = false;
			RememberText        = null;
		} else {
			// Each key is read on its own; a bad value is logged by Utils and falls back to its
			// default without stopping the others.
			Type 				= Utils.getString(json, "Type");
			Id                  = Utils.getString(json, "Id");
			Name                = Utils.getString(json, "Name");
			Desc                = Utils.getString(json, "Desc");
			Img                 = Utils.getString(json, "Img");
			Button1Text         = Utils.getString(json, "Button1Text");
			Button2Text         = Utils.getString(json, "Button2Text");
			Button3Text         = Utils.getString(json, "Button3Text");
			Button1EventType    = Utils.getString(json, "Button1EventType");
			Button2EventType    = Utils.getString(json, "Button2EventType");
			Button3EventType    = Utils.getString(json, "Button3EventType");
			TimeoutEventType    = Utils.getString(json, "TimeoutEventType");
			CloseEventType      = Utils.getString(json, "CloseEventType");
			Ring                = Utils.getString(json, "Ring");
			// Flags must be JSON booleans: a string such as "true" fails the cast inside
			// Utils.getBool and reads as false.
			RingOnce            = Utils.getBool(json, "RingOnce");
			Remember            = Utils.getBool(json, "Remember");
			RememberInit        = Utils.getBool(json, "RememberInit");
			Sticky              = Utils.getBool(json, "Sticky");
			ShowNotify          = Utils.getBool(json, "ShowNotify");
			RememberText        = Utils.getString(json, "RememberText");
		}
	}
}
