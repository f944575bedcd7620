/*
 * Abstract base that the social implementations extend; it declares only an empty nested class.
 */
package com.ralnevan.global.android.social.common;

abstract public class SocialBase {
    
	static public class Placeholder {

    }
    
}
