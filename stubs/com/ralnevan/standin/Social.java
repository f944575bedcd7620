/*
 * Stand-in for the platform's social endpoints (/1/<appKey>/opensocial/..., oauth/authorize, registration and friends), part of the PlatformServer stand-in.
 */
package com.ralnevan.standin;

public class Social {
    Social(PlatformServer server) {
    }
}
