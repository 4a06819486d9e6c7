/*
 * Holds one process-wide flag, showToasts, which any class can change and which starts as true.
 */
package com.fenvalia.engine;

public class AppConfig {
	public static boolean showToasts = true;
}
