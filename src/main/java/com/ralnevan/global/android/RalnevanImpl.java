/*
 * Implements the public framework API as one eagerly created singleton, which the static block
 * registers with Ralnevan when the class loads. initialize must run first. It keeps the
 * application context, fills the StringHolder config and shared credentials, and builds the event
 * reporter factory, session and "Game" analytics activity in static fields that later calls reuse.
 * It also sets up the heartbeat tracker, C2DM registration, the OAuth client factory provider and
 * one set of login observers. Lifecycle callbacks forward to AnalyticsActivityManager and the
 * heartbeat. The static report methods, newClientFactory and tryReestablishSession all depend on
 * that initialized state.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.android.analytics.ErrorEvent;
import com.ralnevan.android.analytics.GameEvent;
import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.ActivityEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsActivityManager;
import com.ralnevan.android.analytics.internal.ClientErrorEvent;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.StringHolder;
import com.ralnevan.ww.android.analytics.AppHeartbeatControl;
import com.ralnevan.ww.android.analytics.HeartbeatControl;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.ClientFactoryProvider;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.OAuthClientFactory;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.CryptoUtils;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description
 * 
 * Implementation class for the RalnevanApi interface
 */

@PublicAPI
public class RalnevanImpl implements RalnevanApi {
    /**
     * Log tag passed to DebugLog by this class and by its observers.
     */
    public static final String TAG = "RalnevanImpl";

    /**
     * Built when the class loads, so getInstance never returns null, even before initialize.
     */
    private static RalnevanImpl instance = new RalnevanImpl();

    /**
     * The application context
     */
    private Context context = null;

    /**
     * Server used
     */
    private ServerMode serverMode;

    /**
     * AppConfig as required by the client code.
     */
    private StringHolder appConfig = null;

    /**
     * Static and created only when null, so the first successful initialize fixes the target
     * server, app key and version for the whole process. Later calls reuse it even with other
     * arguments.
     */
    private static EventReporterSessionFactory reporterFactory;

    /**
     * Supplies OAuthClientFactory instances to newClientFactory. It is set once by the first
     * initialize.
     */
    private static ClientFactoryProvider clientFactory;

    /**
     * Current event reporter session.
     */
    private static IEventReporterSession eventReporterSession;

    /**
     * Analytics activity for the game.
     */
    private static IAnalyticsActivity analyticsActivity;

    /**
     * Heartbeat is started by onResume and stopped by onPause. Each initialize replaces it with a
     * new instance.
     */
    private static HeartbeatControl analyticsTracker;

    /**
     * Guards the observer registration at the end of initialize, so repeated initialize calls do
     * not add duplicate observers.
     */
    private static boolean loginObserversAdded = false;

    static {
        // Registers this instance with Ralnevan.
        Ralnevan.setRalnevanImpl(instance);
    }

    /**
     * Initializes the Ralnevan services: app configuration, credentials,
     * analytics, push registration and login observers.
     * 
     * @param activity
     *            - activity whose application context is used
     * @param serverMode
     *            - server to which requests should be sent
     * @param appKey
     *            - uriname of current App as registered with Ralnevan
     * @param appVersion
     *            - version of App
     * @param consumerKey
     *            - consumer key
     * @param consumerSecret
     *            - consumer secret
     */
    public void initialize(final Activity activity, final ServerMode serverMode,
                           String appKey, String appVersion, String consumerKey, String consumerSecret) {
        // Only the application context is stored, not the activity, and every later lookup uses
        // it.
        this.context = activity.getApplicationContext();
        DebugLog.logInfo(TAG, "Initializing ralnevan NDK version: " + getSDKVersion());
        ErrorMap.Init(this.context);
        this.serverMode = serverMode;
        // Config slots are: first the social URL, second the bank URL, third the app key, fourth
        // the app version, fifth and sixth the consumer key and secret. isInitialized turns true
        // as soon as this is assigned, even if later steps fail.
        this.appConfig = new StringHolder();
        appConfig.setThird(appKey);
        appConfig.setFourth(appVersion);
        // These URLs come from the ServerMode getters, so the ralnevan.server system property can
        // replace both.
        appConfig.setFirst(getServerMode().getSocialServerUrl());
        appConfig.setSecond(getServerMode().getBankServerUrl());

        appConfig.setFifth(consumerKey);
        appConfig.setSixth(consumerSecret);
        // The consumer key and secret are written into the shared credentials before any client
        // factory reads them.
        SessionCredentials credentials = SessionCredentials.getInstance(context);
        credentials.setConsumerKey(consumerKey);
        credentials.setConsumerSecret(consumerSecret);


        try {
            // event reporter stuff
            final String appKey_ = appConfig.getThird();
            final String appVersion_ = appConfig.getFourth();

            EventReporterSessionFactory.TargetServer target;
            ServerMode currentMode = getInstance().getServerMode();
            // Maps the mode to a reporter target, and both staging modes share the staging target.
            // TESTING, PRODUCTION_WITHOUT_SSL, SANDBOX_TESTING and SANDBOX_DEVELOPMENT throw here.
            // The catch at 292 swallows that, so the factory, session and activity below are not
            // built and initialize goes on.
            if (currentMode == ServerMode.SANDBOX) {
                target = EventReporterSessionFactory.TargetServer.sandbox;
            } else if (currentMode == ServerMode.SANDBOX_STAGING) {
                target = EventReporterSessionFactory.TargetServer.staging;
            } else if (currentMode == ServerMode.PRODUCTION_STAGING) {
                target = EventReporterSessionFactory.TargetServer.staging;
            } else if (currentMode == ServerMode.PRODUCTION) {
                target = EventReporterSessionFactory.TargetServer.production;
            } else {
                throw new InvalidParameterException(RalnevanResource.getStringId("ralnevan_invalid_server_mode"));
            }

            // Kept from an earlier call when present. A second initialize with a new key therefore
            // still reports under the first key.
            if (reporterFactory == null) {
                reporterFactory = new EventReporterSessionFactory(
                        target, "US", appKey_, appVersion_,
                        getInstance().getSDKVersion(), "", this.context);
            }

            if (eventReporterSession == null) {
                // The session is created once per process, so the "ralnevanBoot" event is reported
                // only on the first successful initialize.
                eventReporterSession = reporterFactory.createSession("Ralnevan");
                eventReporterSession.report(new ClientErrorEvent("ralnevanBoot"));
            }

            if (analyticsActivity == null) {
                // This must follow the factory setup, because newAnalyticsActivityInternal throws
                // while reporterFactory is null.
                analyticsActivity = getInstance().newAnalyticsActivity("Game");
                analyticsActivity.onStart();
            }
        } catch (IEventReporter.EventReportException e) {
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }

        // The cast requires the stored application context to be an Application instance.
        analyticsTracker = new AppHeartbeatControl((Application)getInstance().getApplicationContext());

        // register for C2DM push notifications
        Context appContext = this.context;
        // ECLAIR_MR1 is API level 7, so registration is attempted only on level 8 and above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            DebugLog.logError("C2DMReceiver", "Android API Level needs to be 8 or higher for push notifications to work - disabeling");
        } else if (appContext.getPackageManager().checkPermission("com.google.android.c2dm.permission.RECEIVE",
                appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // The registration service belongs to Google Services Framework; naming its package
            // keeps the service intent explicit.
            registrationIntent.setPackage("com.google.android.gsf");
            // The broadcast PendingIntent is the C2DM "app" extra, which identifies this package
            // to the registration service.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(appContext, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
            appContext.startService(registrationIntent);
            DebugLog.logDebug("C2DMReceiver", "Started registration intent");
        } else {
            DebugLog.logError("C2DMReceiver", "Expected to have permission com.google.android.c2dm.permission.RECEIVE");
        }

        // The provider is anonymous, so each factory it creates is an OAuthClientFactory built
        // from the given arguments.
        if (clientFactory == null) {
            clientFactory = new ClientFactoryProvider() {
                @Override
                public ClientFactory createClientFactory(SessionCredentials credentials,
                                                         String ralnevanSessionGuid, String bankStorePurchaseVisitId, String appKey,
                                                         String appVersion, String sdkVersion) {
                    return new OAuthClientFactory(credentials, ralnevanSessionGuid,
                            bankStorePurchaseVisitId, appKey, appVersion, sdkVersion);
                }
            };
        }

        // The login observers below are added by the first initialize only; they stay for the
        // process.
        if (loginObserversAdded) {
            return;
        }
        loginObserversAdded = true;

        // hook up analytic user login callback
        AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification notice) {
                // Credentials are read when the notification arrives, not at registration. A null
                // or empty user id is ignored. A non-numeric id such as "abc" makes Long.parseLong
                // throw, and that is only logged.
                SessionCredentials sc = SessionCredentials.getInstance(context);

                if (sc.getUserId() == null || sc.getUserId().length() == 0) {
                    return;
                }

                try {
                    long userId = Long.parseLong(sc.getUserId());
                    RalnevanImpl.reporterFactory.login(userId, sc.getNickname());
                } catch (NumberFormatException e) {
                    DebugLog.logErrorWithThrowable(TAG, "Cannot parse user Id : " + sc.getUserId(), e);
                }
            }
        });

        AuthNotifications.UserLogout.addObserver(new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification notice) {
                // Ends the reporter factory's logged-in user when the app user logs out.
                RalnevanImpl.reporterFactory.logout();
            }
        });

        AuthNotifications.UserSessionReestablished.addObserver(new NotificationCenter.INotificationCenterCallback(){
            @Override
            public void onNotificationReceived(Notification notice) {
                // A restored session re-logs the reporter with the same checks as a fresh login,
                // so analytics follow the current credentials.
                SessionCredentials sc = SessionCredentials.getInstance(context);

                if (sc.getUserId() == null || sc.getUserId().length() == 0) {
                    return;
                }

                try {
                    long userId = Long.parseLong(sc.getUserId());
                    RalnevanImpl.reporterFactory.login(userId, sc.getNickname());
                } catch (NumberFormatException e) {
                    DebugLog.logErrorWithThrowable(TAG, "Cannot parse user Id : " + sc.getUserId(), e);
                }
            }
        });

        AuthNotifications.UserGradeUpgrade.addObserver(new NotificationCenter.INotificationCenterCallback(){
            @Override
            public void onNotificationReceived(Notification notice) {
                // A grade upgrade also re-sends the user id and nickname to the reporter factory,
                // with the same empty-id and parse handling.
                SessionCredentials sc = SessionCredentials.getInstance(context);

                if (sc.getUserId() == null || sc.getUserId().length() == 0) {
                    return;
                }

                try {
                    long userId = Long.parseLong(sc.getUserId());
                    RalnevanImpl.reporterFactory.login(userId, sc.getNickname());
                } catch (NumberFormatException e) {
                    DebugLog.logErrorWithThrowable(TAG, "Cannot parse user Id : " + sc.getUserId(), e);
                }
            }
        });
    }

    /**
     * Called when the app activity has been paused.
     */
    public void onPause() {
        // Every lifecycle callback checks Ralnevan.isInitialized first and only logs when it is
        // false.
        if (!Ralnevan.isInitialized()) {
            DebugLog.logInfo(TAG, "Ralnevan has not been initialized yet.");
        } else {
            // Pauses every registered analytics activity, then stops the heartbeat if one exists.
            AnalyticsActivityManager.getInstance().pauseAll();

            if (analyticsTracker != null) {
                analyticsTracker.stop();
            }
        }
    }

    /**
     * Called when the app activity has been resumed.
     */
    public void onResume() {
        if (!Ralnevan.isInitialized()) {
            DebugLog.logInfo(TAG, "Ralnevan has not been initialized yet.");
        } else {
            AnalyticsActivityManager.getInstance().resumeAll();

            // Recreates the tracker if none exists, so resume always leaves a running heartbeat.
            if (analyticsTracker == null) {
                analyticsTracker = new AppHeartbeatControl((Application)getInstance().getApplicationContext());
            }

            analyticsTracker.start();
        }
    }

    /**
     * Called when the app activity has been started.
     */
    public void onStart() {
    }

    /**
     * Called when the app activity has been stopped.
     */
    public void onStop() {
        if (!Ralnevan.isInitialized()) {
            DebugLog.logInfo(TAG, "Ralnevan has not been initialized yet.");
        } else {
            // Stops all registered analytics activities. onDestroy does the same.
            AnalyticsActivityManager.getInstance().stopAll();
        }
    }

    /**
     * Called when the app activity has been destroyed.
     */
    public void onDestroy() {
        if (!Ralnevan.isInitialized()) {
            DebugLog.logInfo(TAG, "Ralnevan has not been initialized yet.");
        } else {
            AnalyticsActivityManager.getInstance().stopAll();
        }

        // This runs whether or not the framework is initialized. A web flow still running is
        // resolved with a null result and a false flag.
        if(RalnevanWebManager.isRunning()) {
            RalnevanWebManager.handleResult(null,
                    false);
        }
    }

    /**
     * Called when the app activity has been restarted.
     */
    public void onRestart() {
        if (!Ralnevan.isInitialized()) {
            DebugLog.logInfo(TAG, "Ralnevan has not been initialized yet.");
        } else {
            AnalyticsActivityManager.getInstance().startAll();
        }
    }

    /**
     * Called when the app activity has been created.
     */
    public void onCreate() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnevan.global.android.RalnevanApi#getSDKVersion()
     */
    public String getSDKVersion() {
        // The version is read from the string resource by name, which needs the context set by
        // initialize.
        return RalnevanResource.getString(RalnevanResource
                .getStringId("ralnevan_sdkVersion"));
    }

    /**
     * This callback form always reports success with a null error.
     */
    public static void getSDKVersion(IGetSDKVersionCallback callback) {
        callback.onResult(SimpleAPIStatus.success,
                null,
                getInstance().getSDKVersion());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnevan.global.android.RalnevanApi#getAppVersion()
     */
    public String getAppVersion() {
        // Needs initialize first, because appConfig is assigned only there.
        return appConfig.getFourth();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnevan.global.android.RalnevanApi#getAppKey()
     */
    public String getAppKey() {
        return appConfig.getThird();
    }

    /**
     * Returns the singleton RalnevanImpl.
     * 
     * @return returns the RalnevanImpl instance
     */
    public static RalnevanImpl getInstance() {
        return instance;
    }

    /**
     * Returns whether the Ralnevan Framework has been properly initialized.
     * 
     * @return whether the Ralnevan Framework has been properly initialized
     */
    public boolean isInitialized() {
        // This checks only that appConfig exists, not that the reporter or session setup
        // succeeded.
        if (appConfig == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates a new {@link IAnalyticsActivity} with an empty name.
     * 
     * @return The analytics activity.
     */
    public IAnalyticsActivity newAnalyticsActivity() {
        // Delegates with an empty name, so the activity is still registered with the manager.
        return newAnalyticsActivity("");
    }

    /**
     * Creates a new {@link IAnalyticsActivity}.
     * 
     * @param activityName
     *            Name from the game activity
     * @return The analytics activity.
     */
    public IAnalyticsActivity newAnalyticsActivity(String activityName) {
        return newAnalyticsActivityInternal(activityName);
    }

    public ServerMode getServerMode() {
        return serverMode;
    }

    /**
     * Returns Android's Ralnevan vendor identifier, a hash of the lower case MAC
     * address on Wi-Fi.
     */
	public String getRalnevanVendorId() {
        // Starts empty, so a missing Wi-Fi manager, connection info or MAC address leads to
        // hashing an empty string rather than failing.
        String identifier = "";
        
		// Uses the context stored by initialize.
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	if (manager != null) {
    		WifiInfo info = manager.getConnectionInfo();
    		if (info != null) {
    			identifier = info.getMacAddress();
                if (identifier == null) {
                	identifier = "";
                }
    		}
        }
        
        // Lowercasing under a fixed English locale keeps the hash independent of the device
        // language.
        return CryptoUtils.sha1(identifier.toLowerCase(Locale.ENGLISH));
	}

    public static void getRalnevanVendorId(IGetRalnevanVendorIdCallback callback) {
      // Always reports success with a null error.
      callback.onResult(SimpleAPIStatus.success,
                        null,
                        getInstance().getRalnevanVendorId());
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // Returns whether RalnevanWebManager handled the result. The caller can use that to skip
        // its own handling.
        return RalnevanWebManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the application context as an Android Context object
     * @return
     */
    public Context getApplicationContext() {
        return context;
    }

	/**
	 * The raw string goes to the shared session built by initialize. Report failures are logged,
	 * not rethrown.
	 */
	public static void reportAnalyticsEvent(String event) {
    	try {
    		eventReporterSession.reportRaw(event);	    		
    	} catch (IEventReporter.EventReportException e) {
    		DebugLog.logErrorWithThrowable(TAG, "Event could not be recorded.", e);
    	}
	}
	
	public static void reportGameEvent(String key, String extra, String map) {
    	try {
    		// Null or empty extra and map become empty JSON objects. For example, extra
    		// "{\"lvl\":3}" is parsed, while malformed JSON is logged and no event is sent.
    		JSONObject extraObj = new JSONObject();
    		JSONObject mapObj = new JSONObject();
    		if (extra != null && extra.length() > 0) {
    			extraObj = new JSONObject(extra);
    		}
    		if (map != null && map.length() > 0) {
    			mapObj = new JSONObject(map);
    		}
    		eventReporterSession.report(new GameEvent(key, extraObj, mapObj));	    		
    	} catch (IEventReporter.EventReportException e) {
    		DebugLog.logErrorWithThrowable(TAG, "Game event could not be recorded", e);
    	} catch (JSONException e) {
    		DebugLog.logErrorWithThrowable(TAG, "JSON error when reporting Game event", e);
		}
	}
	
	public static void reportErrorEvent(String key) {
		try {
			// Wraps the key in an ErrorEvent on the shared session. Report failures are only
			// logged.
			eventReporterSession.report(new ErrorEvent(key));
		} catch (IEventReporter.EventReportException e) {
			DebugLog.logErrorWithThrowable(TAG, "Error event could not be recorded", e);
		}
	}


    public Context getContext() {
        return context;
    }

    /**
     * Returns app configuration information as a StringHolder.
     *
     * @return Configuration information as a StringHolder
     */
    public StringHolder getAppConfig() {
        // Returns null until initialize has run.
        return appConfig;
    }

	/**
	 * Creates a new client factory for the SDK.
	 * 
	 * @return The new client factory.
	 */
	public ClientFactory newClientFactory(String bankStorePurchaseVisitId) {
		// Combines the shared credentials, the reporter session id as the session GUID, the
		// purchase visit id and the app and SDK versions. Both clientFactory and
		// eventReporterSession must have been created by initialize.
		return clientFactory.createClientFactory(
				SessionCredentials.getInstance(context),
				eventReporterSession.getSessionId(),
				bankStorePurchaseVisitId,
				getInstance().getAppKey(),
				getInstance().getAppVersion(),
				getInstance().getSDKVersion());
	}

	public ClientFactory newClientFactory() {
		// Passes a null purchase visit id.
		return newClientFactory(null);
	}

	/**
	 * Gets the Ralnevan Event Reporter session.
	 * 
	 * @return The SDK's event reporter.
	 */
	public IEventReporterSession getRalnevanEventReporter() {
		return eventReporterSession;
	}
	
	/**
	 * Creates an analytics activity and registers it with the activity manager.
	 */
	public static ActivityEventReporter newAnalyticsActivityInternal(String activityName) {
        // Throws until initialize has built the factory. An unsupported server mode keeps it null.
        if (reporterFactory == null) {
            throw new RuntimeException("Ralnevan is not fully initialized.");
        }

		ActivityEventReporter aer = new ActivityEventReporter(activityName,
				reporterFactory);

		// Registering the activity lets the lifecycle callbacks pause, resume, start and stop it
		// along with the others.
		AnalyticsActivityManager.getInstance().addActivity(aer);

		return aer;
	}

    /**
     * Stored username and password take precedence over a stored auth token. All tokens and the
     * cookie are blanked and saved before the attempt, and this happens even when no login data
     * exists.
     */
    public void tryReestablishSession(final SessionCallback callback) throws JSONException, InvalidCredentialsConfigurationException {
    	String username = MBUUser.getStoredUsername(context);
    	String password = MBUUser.getStoredPassword(context);
    	
    	SessionCredentials creds = SessionCredentials.getInstance(context);
    	String storedAuthToken = creds.getAuthToken();
    	creds.setAuthToken("");
    	creds.setOAuthToken("");
    	creds.setOAuthSecret("");
    	creds.setOAuth2Token("");
    	creds.setCookie("");
    	creds.save(context);

    	JSONObject deviceSpecJSON = new JSONObject();
    	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	deviceSpecJSON.put("id", "aid:" + androidId);
        deviceSpecJSON.put("device_type", Build.MODEL);
        deviceSpecJSON.put("os_version", Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        // The offset is in seconds. For example, UTC+9 gives 32400000 ms / 1000 = 32400.
        deviceSpecJSON.put("timezone", TimeZone.getDefault().getDisplayName(Locale.getDefault())
                + " offset " + (TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000));
        deviceSpecJSON.put("locale", Locale.getDefault().toString());
        
        boolean haveToken = false;
        
        if (username != null && password != null && username.length() > 0
        		&& password.length() > 0) {
        	deviceSpecJSON.put("gamertag", username);
        	deviceSpecJSON.put("password", password);
        	haveToken = true;
        } else if (storedAuthToken != null && storedAuthToken.length() > 0) {
        	deviceSpecJSON.put("auth_token", storedAuthToken);
        	haveToken = true;
        }
        
        // With no usable login data, failure is reported right away and no request is built.
        if(!haveToken) {
        	callback.onSessionFailed();
        	return;
        }
        
        String SESSION_PATH = "session";
        
        OAuthHttpClient client = newClientFactory().createClient(1);
        // The base URL is built from the bank server URL in config slot two plus the app key.
        client.setBaseUrl(ServiceUrls.rootUrl(getAppConfig().getSecond(), getAppKey()));
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setPath(SESSION_PATH);
        // Each device-spec entry becomes a POST query parameter, with getString turning values
        // into strings.
        for (java.util.Iterator<String> it = deviceSpecJSON.keys(); it.hasNext();) {
            String k = it.next();
            request.addQueryParam(k, deviceSpecJSON.getString(k));
        }
        JsonResponseHandler responseHandler = new JsonResponseHandler(client) {
            @Override
            public void handleObject(JSONObject response, String cookie) {
                try {
                    SessionCredentials creds = SessionCredentials.getInstance(context);
                    // All four tokens must be present. If one is missing, a JSONException reaches
                    // onSessionFailed. Tokens set before it stay on the credentials object, but
                    // save is skipped.
                    creds.setAuthToken(response.getString("auth_token"));
                    creds.setOAuthToken(response.getString("oauth_token"));
                    creds.setOAuthSecret(response.getString("oauth_secret"));
                    creds.setOAuth2Token(response.getString("oauth2_token"));
                    creds.setCookie(cookie);
                    creds.save(context);
                    callback.onSessionEstablished(creds);
                } catch (JSONException ex) {
                    callback.onSessionFailed();
                }
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error, JSONObject json) {
                // Any server or transport error is logged and turned into a plain session failure.
                DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "session - error", error);
                callback.onSessionFailed();
            }
        };
        
        // Signs the request and passes it on with the handler above, which receives the response
        // or the error.
        client.signRequest(request, responseHandler);
    }

    /**
     * Exactly one of these methods is called for each tryReestablishSession attempt.
     */
    public static interface SessionCallback {
        public void onSessionEstablished(SessionCredentials creds);
        public void onSessionFailed();
    }

    /**
     * Turns on debug logging in Ralnevan Framework.
     */
    public static void setDebugLogEnabled(boolean enable) {
        DebugLog.setDebugEnabled(enable);
    }

    /**
     * Turns on verbose logging in Ralnevan Framework.
     */
    public static void setVerboseLogEnabled(boolean enable) {
        DebugLog.setVerboseEnabled(enable);
    }

    /**
     * Callback used by the static getRalnevanVendorId. The shown caller always passes success and
     * a null error.
     */
    @PrivateAPI
    public static interface IGetRalnevanVendorIdCallback {  
         public void onResult(SimpleAPIStatus origin, com.ralnevan.global.android.lang.Error error, String vendorId);  
       }  

   @PrivateAPI
   public static interface IGetSDKVersionCallback {
        public void onResult(SimpleAPIStatus origin, com.ralnevan.global.android.lang.Error error, String version);
   }
}
