/*
 * Pairs a product id with a file name; both fields start as null.
 */
package com.fenvalia.engine;

public class FilenameEntry {
	String productID;
	String filename;
}
