/*
 * Lets callers obtain an analytics manager without naming its concrete class.
 */
package com.ralnevan.global.android.bank;

public interface AnalyticsManagerProvider {
	public IBankAnalyticsManager createAnalyticsManager(boolean enabled);
}
