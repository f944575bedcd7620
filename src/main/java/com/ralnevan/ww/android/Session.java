/*
 * Keeps the state of one login: credentials, HTTP cookie store and signed-in user. Every method is
 * synchronized on the instance, so setSession swaps all three fields in one step that readers
 * never see half done. setUser changes only the user and refuses a user whose id differs from the
 * current one.
 */
package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

public final class Session {
    private Credentials credentials;
    private CookieStore cookieStore;
    private User user;

	/**
	 * A non-static inner class, so an instance can only be created through an existing Session.
	 */
	public class LoggedInWithADifferentUser extends Exception {
		private static final long serialVersionUID = 1L;

		public LoggedInWithADifferentUser(String expectedUserId, String invalidUserId) {
			super("The specified user with id " + invalidUserId + " has not the same id as the user that is currently logged in ("+expectedUserId+") ");
		}
	}

	public synchronized void setSession(Credentials credentials, User user, CookieStore cookieStore) {
		this.credentials = credentials;
		this.user = user;
		this.cookieStore = cookieStore;
	}

	public synchronized void setUser(User user) throws LoggedInWithADifferentUser {
		// The id check runs only when both the current and new user are non-null, so setting the
		// first user or clearing it with null always succeeds. A user with an equal id simply
		// replaces the stored object.
		if (this.user != null && user != null && !this.user.getId().equals(user.getId())) {
			throw new LoggedInWithADifferentUser(this.user.getId(), user.getId());
		}
		this.user = user;
	}

    public synchronized boolean isLoggedIn() {
        // Login depends only on the credentials carrying an OAuth token. A session holding a user
        // but no token reports false.
        if (getCredentials() != null && getCredentials().hasOAuthToken()) {
            return true;
        }

        return false;
    }

    public synchronized Credentials getCredentials() {
        return credentials;
    }

    public synchronized CookieStore getCookieStore() {
        return cookieStore;
    }

    public synchronized User getUser() {
        return user;
    }
}
