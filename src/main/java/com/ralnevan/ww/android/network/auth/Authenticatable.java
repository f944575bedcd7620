/*
 * Empty marker interface; JsonResponseHandler.onFinish tests its requester against it.
 */
package com.ralnevan.ww.android.network.auth;

public abstract interface Authenticatable
{
}
