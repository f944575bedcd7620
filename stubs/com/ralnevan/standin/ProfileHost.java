/*
 * Stand-in for the platform's sign-in profile host (GET /me?access_token=), part of the PlatformServer stand-in.
 */
package com.ralnevan.standin;

public class ProfileHost {
    ProfileHost(PlatformServer server) {
    }
}
