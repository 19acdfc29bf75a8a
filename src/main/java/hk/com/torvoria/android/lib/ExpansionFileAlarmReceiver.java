/*
 * Restarts the expansion file download when the download service's alarm broadcast arrives. The
 * received intent goes to DownloaderClientMarshaller with ExpansionFileDownloaderService as the
 * service to start if a download is still needed.
 */
package hk.com.torvoria.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Woken by the download service's alarm: starts the expansion file download service again.
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionFileDownloaderService.class);
		} catch (NameNotFoundException e) {
			// A failed package lookup is only printed, and the broadcast ends without starting the
			// service.
			e.printStackTrace();
		}
	}
}
