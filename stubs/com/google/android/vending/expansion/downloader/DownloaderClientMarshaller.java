/*
 * Stand-in for Google's APK expansion downloader library (not served by any registry here).
 * It stands for Google Play's licensed download, which can't be had here: it never downloads
 * and always answers that the download is required.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

public class DownloaderClientMarshaller {

	public static final int DOWNLOAD_REQUIRED = 2;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return DOWNLOAD_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return DOWNLOAD_REQUIRED;
	}
}
