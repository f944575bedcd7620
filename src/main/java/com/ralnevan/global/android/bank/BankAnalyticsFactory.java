/*
 * Hands out one shared provider, created lazily on first call. Each manager it creates is a
 * BankAnalyticsManager with the given enabled flag and a fixed false second argument.
 */
package com.ralnevan.global.android.bank;

public final class BankAnalyticsFactory implements AnalyticsManagerProvider {

	private static AnalyticsManagerProvider instance = null;
	
	
	public final IBankAnalyticsManager createAnalyticsManager(boolean enabled) {
		return new BankAnalyticsManager(enabled, false);
	}
	
	
	public static AnalyticsManagerProvider getInstance() {
		if (instance == null) {
			instance = new BankAnalyticsFactory();
		}
		return instance;
	}
	
}
