/*
 * Stand-in for the platform's bank endpoints (/1/<appKey>/bank/...), part of the PlatformServer stand-in.
 */
package com.ralnevan.standin;

public class Bank {
    Bank(PlatformServer server) {
    }
}
