/*
 * Static helper that rewrites the literal two-character sequences backslash-n and backslash-t,
 * then normalises line ends; null passes through unchanged.
 */
package com.cyvanor.hearts.utils;

/**
 * Turns the texts of the string resources into display text.
 */
public class TextFormatter {
	/**
	 * Escaped line breaks and tabs become real ones, and Windows line ends become plain ones.
	 */
	public static String format(String text) {
		if (text == null)
			return null;
		return text.replace("\\n", "\n").replace("\\t", "\t").replace("\r\n", "\n");
	}
}
