package com.ralnevan.ww.android.network.auth;

//this class is only for api path generation

public final class ServiceUrls {
	private static Boolean enabled = Boolean.valueOf(true);
	
	public static String sessionUrl(String host, String apiVer) {
		return buildUrl(host, apiVer, "session");
	}
	
	public static String selfPeopleUrl(String host, String apiVer) {
		return buildUrl(host, apiVer, "opensocial/people/@me/@self");
	}
	
	public static String userPeopleUrl(String host, String apiVer, String userId) {
		String url = buildUrl(host, apiVer, "opensocial/people/@userId/@self");
		// replace swaps every occurrence of the token, inserting the id exactly as given.
		return url.replace("@userId", userId);
	}
	
	public static String authorizeUrl(String host, String apiVer) {
		return buildUrl(host, apiVer, "oauth/authorize");
	}
	
	public static String ngWordUrl(String host, String apiVer) {
    	return buildUrl(host, apiVer, "opensocial/ngword");
    }
	
	public static String appDataUrl(String host, String apiVer) {
    	return buildUrl(host, apiVer, "opensocial/appdata/@me/@self/@app");
    }
	
	public static String rootUrl(String host, String apiVer) {
		if (enabled.booleanValue())
		{
		}
		return buildUrl(host, apiVer, "");
	}
	
	public static String remoteNotificationUrl(String host, String apiVer) {
    	return buildUrl(host, apiVer, "opensocial/remote_notification");
    }
    
    public static String leaderboardUrl(String host, String apiVer, String leaderboardId) {
    	String url = buildUrl(host, apiVer, "opensocial/leaderboards/@app/@leaderboardId");
    		return url.replace("@leaderboardId", leaderboardId);
    }

    public static String leaderboardIdsUrl(String host, String apiVer, String leaderboardIds) {
    	// The token here is "@leaderboardIds", so the single-id "@leaderboardId" replacement used
    	// elsewhere is not involved; the ids string is inserted as given.
    	String url = buildUrl(host, apiVer, "opensocial/leaderboards/@app/@leaderboardIds");
    		return url.replace("@leaderboardIds", leaderboardIds);
    }
    
    public static String leaderboardsUrl(String host, String apiVer) {
    	return buildUrl(host, apiVer, "opensocial/leaderboards/@app");
    }
    
    public static String leaderboardScoresUrl(String host, String apiVer, String leaderboardId) {
    	String url = buildUrl(host, apiVer, "opensocial/leaderboards/@app/@leaderboardId/@me/@all");
    		return url.replace("@leaderboardId", leaderboardId);    	
    }
    
    public static String userLeaderboardUrl(String host, String apiVer, String leaderboardId, String userId) {
    	String url = buildUrl(host, apiVer, "opensocial/leaderboards/@app/@leaderboardId/@userId/@self");
    	// @leaderboardId is replaced before @userId, so if a leaderboard id itself contained the
    	// text "@userId", that text would be replaced by the user id as well.
    	url = url.replace("@leaderboardId", leaderboardId);
    	url = url.replace("@userId", userId);
    	return url;
    }
    
    public static String selfLeaderboardUrl(String host, String apiVer, String leaderboardId) {
    	String url = buildUrl(host, apiVer, "opensocial/leaderboards/@app/@leaderboardId/@me/@self");
    	url = url.replace("@leaderboardId", leaderboardId);
    	return url;
    }

    /**
     * Builds the same URL as selfLeaderboardUrl.
     */
    public static String selfLeaderboardUrlAlt(String host, String apiVer, String leaderboardId) {
    	String url = buildUrl(host, apiVer, "opensocial/leaderboards/@app/@leaderboardId/@me/@self");
    	url = url.replace("@leaderboardId", leaderboardId);
    	return url;
    }

    private static String buildUrl(String host, String apiVer, String serviceUrl) {
    	return "https://" + host + "/" + "1" + "/" + apiVer + "/" + serviceUrl;
    }	
}
