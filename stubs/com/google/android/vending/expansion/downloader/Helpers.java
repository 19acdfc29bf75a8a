/*
 * Stand-in for Google's APK expansion downloader library (not served by any registry here):
 * only the members this project calls, doing the real naming and file checks.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

	/**
	 * main.&lt;versionCode&gt;.&lt;package&gt;.obb, or patch. for the patch file
	 */
	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	/**
	 * The file in the app's folder of external storage's Android/obb.
	 */
	public static String generateSaveFileName(Context context, String fileName) {
		File obbDir = new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "obb"), context.getPackageName());
		return new File(obbDir, fileName).getPath();
	}

	/**
	 * True when the file is there with the given size; a file of another size is deleted when
	 * deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(context, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}
}
