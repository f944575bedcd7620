/*
 * Lists the server environments. Each constant carries four host names: social, bank, assets and
 * web view. Only the first four constants have hosts. The others have empty ones, and
 * RalnevanImpl.initialize rejects them when it picks an event reporting target. A single
 * ralnevan.server property, when set, takes the place of all four hosts for every mode.
 */
package com.ralnevan.global.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 *  Server Environment that the Framework will connect against
 */
@PublicAPI
public enum ServerMode {
	PRODUCTION("app.gameplatform.example", "bank.gameplatform.example", "assets.gameplatform.example", "prod.web.gameplatform.example"), 
	SANDBOX("app-sandbox.gameplatform.example", "bank-sandbox.gameplatform.example", "assets-sandbox.gameplatform.example", "sandbox.web.gameplatform.example"), 
	PRODUCTION_STAGING("app.staging.gameplatform.example", "bank.staging.gameplatform.example", "assets.staging.gameplatform.example", "staging.web.gameplatform.example"),
	SANDBOX_STAGING("app-sandbox.staging.gameplatform.example", "bank-sandbox.staging.gameplatform.example", "assets-sandbox.staging.gameplatform.example", "staging.web.gameplatform.example"), 
	/**
	 * These modes carry empty hosts, so without the ralnevan.server property their getters return
	 * empty strings.
	 */
	TESTING("", "", "", ""), 
	PRODUCTION_WITHOUT_SSL("", "", "", ""),
	SANDBOX_TESTING("", "", "", ""), 
	SANDBOX_DEVELOPMENT("", "", "", "");

	// social server url
	private String socialServerUrl;

	// bank server url
	private String bankServerUrl;

	// assets server url
	private String assetsServerUrl;

	private String webviewUrl;

	// Each getter answers the ralnevan.server setting (host:port) instead, when it is set.

	private ServerMode(String socialServerUrl, String bankServerUrl,
			String assetsServerUrl, String webviewUrl) {
		this.socialServerUrl = socialServerUrl;
		this.bankServerUrl = bankServerUrl;
		this.assetsServerUrl = assetsServerUrl;
		this.webviewUrl = webviewUrl;
	}

	public final String getSocialServerUrl() {
		// The same property key is used by all four getters, so one setting points social, bank,
		// assets and web view at the same server.
		return System.getProperty("ralnevan.server", socialServerUrl);
	}

	public final String getBankServerUrl() {
		return System.getProperty("ralnevan.server", bankServerUrl);
	}

	public final String getAssetsServerUrl() {
		return System.getProperty("ralnevan.server", assetsServerUrl);
	}

	/**
	 * The result depends only on the property and the stored host.
	 */
	public final String getWebviewUrl(Context context) {
		return System.getProperty("ralnevan.server", webviewUrl);
	}
}
