/*
 * Adds nothing to ContextWrapper: every call goes to the wrapped base context, and only the type
 * differs.
 */
package com.cyvanor.hearts.utils;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context given to the custom toast view, so the view no longer holds the activity.
 */
public class ToastContextWrapper extends ContextWrapper {
	public ToastContextWrapper(Context base) {
		super(base);
	}
}
