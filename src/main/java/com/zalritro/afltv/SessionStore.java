/*
 * Persists the account fields held in Userdata, Global and Const to the private "account"
 * preferences and loads them back. Loading also rebuilds Userdata.videoinfo from the separate
 * "videoinfo" preferences. save writes the current static values, restore copies them back into
 * those statics, and clear wipes only the account file.
 */
package com.zalritro.afltv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {
	private static final String KEY = "account";

	public static boolean save(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("email", Userdata.email);
		// The password is not kept on the device: the session id restores the session.
		editor.remove("password");
		editor.putString("firstname", Userdata.firstname);
		editor.putString("lastname", Userdata.lastname);
		editor.putString("provider", Userdata.provider);
		editor.putString("provider_uid", Userdata.provider_uid);
		editor.putString("sessionId",Userdata.sessionId);
		editor.putString("subscriptionName", Userdata.subscriptionName);
		editor.putString("subscriptionExp", Userdata.subscriptionExp);
		
		
		// A null team name or a teamId of -1 is removed rather than stored.
		if(Userdata.teamName != null)
			editor.putString("teamName", Userdata.teamName);
		else
			editor.remove("teamName");

		editor.putString("timezone", Userdata.timezone);

		if(Userdata.teamId != -1)
			editor.putString("teamId",Integer.toString(Userdata.teamId));
		else
			editor.remove("teamId");

		editor.putString("auth", Global.auth);
		editor.putInt("curtab", Const.mCurTab);

		editor.commit();
		// Returns whether the final commit succeeded.
		return editor.commit();
	}

	public static void restore(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		Userdata.subscriptionExp = pref.getString("subscriptionExp", null);
		Userdata.subscriptionName = pref.getString("subscriptionName", null);
		Userdata.teamName = pref.getString("teamName", null);
		// teamId is stored as a string and parsed only when present; otherwise Userdata.teamId
		// keeps its current value.
		if(pref.getString("teamId", null)!=null )
			Userdata.teamId = Integer.parseInt(pref.getString("teamId", null));
		Userdata.sessionId = pref.getString("sessionId", null);

		Userdata.password = pref.getString("password", null);
		Userdata.email = pref.getString("email", null);
		Userdata.firstname = pref.getString("firstname", null);
		Userdata.lastname = pref.getString("lastname", null);
		Userdata.provider = pref.getString("provider", null);
		Userdata.provider_uid = pref.getString("provider_uid", null);

		Userdata.timezone = pref.getString("timezone", null);

		Global.auth = pref.getString("auth", null);
		Const.mCurTab = pref.getInt("curtab", 0);
		// A missing timezone falls back to "Local", the same default Userdata starts with.
		if(Userdata.timezone == null)
			Userdata.timezone = "Local";
		
		// getInstance must run first because its constructor creates the videoinfo map that is
		// cleared and refilled here.
		Userdata ud = Userdata.getInstance();
		ud.videoinfo.clear();
		
		pref = context.getSharedPreferences("videoinfo",
				Context.MODE_PRIVATE);
		
		// Each stored entry is a JSON string under its download key. Entries that fail to parse
		// are skipped after the error is printed.
		TreeMap<String, ?> keys = new TreeMap(pref.getAll());
		
		for(Map.Entry<String,?> _entry : keys.entrySet()){
			String objstr = pref.getString(_entry.getKey(), null);
			
			try {
				JSONObject obj = new JSONObject(objstr);
				ud.videoinfo.put(_entry.getKey(), obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}

	public static void clear(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Only the account file is cleared; the stored videoinfo entries remain.
		editor.clear();
		editor.commit();
	}

}
