/*
 * Holds the user's profile, session and subscription fields, plus the per-download maps, as static
 * state shared across the app. SessionStore writes and restores these fields. reset clears them
 * together with related Global and Const state.
 */
package com.zalritro.afltv;

import java.util.HashMap;

import org.json.JSONObject;

public class Userdata {
	private static Userdata instance;
    public static String sessionId = "";
    public static String subscriptionName = "";
    public static String subscriptionExp = "";
    public static String email = "";
    public static String password = "";
    public static String teamName = "";
    /**
     * -1 means no team, and SessionStore does not store that value.
     */
    public static int teamId = -1;
    public static String timezone = "Local";
    public static int subscription;
    
    public static String firstname ="";
    public static String lastname ="";
    public static String provider ="";
    public static String provider_uid="";
    

    public static boolean logged = false;
    public static boolean auto_login = false;
    /**
     * These static maps are created by the private constructor, so they stay null until
     * getInstance is first called. videoinfo is keyed by download key, such as "123_2".
     */
    public static HashMap<String, JSONObject> videoinfo;
    public static HashMap<String, String> videourls;
    
    /**
     * synchronized so that concurrent first calls create only one instance and the maps are not
     * replaced.
     */
    public static synchronized Userdata getInstance() {
        if (instance == null) {
            instance = new Userdata();
        }
        return instance;
    }
    private Userdata() {
    	videoinfo = new HashMap<String, JSONObject>();
    	videourls = new HashMap<String, String>();
    }

    public static void reset() {
    	
    	// An empty session id is what SplashActivity treats as not logged in.
    	sessionId = "";
    	
    	Global.curRound = 0;
		Global.curButtonIndex = -1;
		Global.viewSchedulebyRounds = false;
		Global.lives.clear();
		Global.groups.clear();
		Global.fixtures = null;
		Global.livevideo = null;
		Global.maches = null;
		Global.hightlights = null;
		Global.last_refresh_time = 0;
		Global.auth = "";
		Global.finish = false;
		Global.cal_first_timeInMillis = 0L;
		Global.cal_last_timeInMillis = 0L;
		Const.mCurTab = 0;
		
		System.out.println("provider "+provider);
		
		// The provider is checked before it is cleared below. Only the listed providers also lose
		// email and password; other accounts keep the email.
		if(provider != null)
			if(			provider.equals("Facebook") ||
						provider.equals("Google") ||
						provider.equals("Twitter") ||
						provider.equals("Yahoo") ||
						provider.equals("Paypal")		)
				{
				
					
					email = "";
					password = "";
				}
	 
		
		teamName = "";


		firstname ="";
		lastname ="";
		provider ="";
		provider_uid="";
		

		subscriptionExp = "";
		subscriptionName = "";
		logged = false;
		auto_login = false;
		
		System.out.println("Userdata " + email);
		
    }
}
