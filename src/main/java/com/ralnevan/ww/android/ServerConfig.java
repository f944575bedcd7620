/*
 * Holds the server connection settings and app credentials as a mutable bean with plain accessors
 * and no checks. Every field stays null, or 0 for the port, until its setter runs.
 */
package com.ralnevan.ww.android;

public final class ServerConfig {
	
	private String userAgent;
    private String host;
    private int port;
    private String path;
    private String query;
    private String appId;
    /**
     * Secret and token are kept as plain strings. The setters store whatever reference they are
     * given, including null.
     */
    private String secret;
    private String token;

    public final String getAppId() {
        return appId;
    }

    public final String getHost() {
        return host;
    }

    public final String getPath() {
        return path;
    }

    public final String getQuery() {
        return query;
    }


    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setQuery(String query) {
        this.query = query;
    }

    public final String getSecret() {
        return secret;
    }

    public final void setSecret(String secret) {
        this.secret = secret;
    }

    public final void setPort(int port) {
        this.port = port;
    }

	public final String getToken() {
		return token;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final String getUserAgent() {
		return userAgent;
	}

	public final void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
    
    

}
