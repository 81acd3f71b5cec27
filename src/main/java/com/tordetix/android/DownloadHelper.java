/*
 * An empty public class with no fields or methods.
 */
package com.tordetix.android;

public class DownloadHelper{
}
