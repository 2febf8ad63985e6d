/*
 * One-method contract for screens that consume the back key or pass it on.
 */
package com.cyvanor.hearts.utils;

/**
 * A screen that handles the back key itself. MainActivity asks the visible screen first; false
 * lets the activity pop its back stack or finish.
 */
public interface BackHandler {
	boolean onBackPressed();
}
