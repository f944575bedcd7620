/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.ralnevan.ww.android.social;

public abstract class AbstractSocialService {
}
