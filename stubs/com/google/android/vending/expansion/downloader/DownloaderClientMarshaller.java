/*
 * Stand-in for Google's APK expansion downloader library (not served by any registry here).
 * It stands for Google Play's licensed download and never downloads: it answers that the
 * download is still required while the app's main expansion file is not in place.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

public class DownloaderClientMarshaller {

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return downloadState(context);
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return downloadState(context);
	}

	private static int downloadState(Context context) throws NameNotFoundException {
		@SuppressWarnings("deprecation")
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		String fileName = Helpers.getExpansionAPKFileName(context, true, versionCode);
		return new java.io.File(Helpers.generateSaveFileName(context, fileName)).exists() ? NO_DOWNLOAD_REQUIRED : DOWNLOAD_REQUIRED;
	}
}
