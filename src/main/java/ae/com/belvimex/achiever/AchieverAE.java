/*
 * Points shared settings at a hidden external-storage folder, selects SD-card resources, and sets
 * dialog texts and the app name before the inherited activity starts.
 */
package ae.com.belvimex.achiever;

import android.os.Bundle;
import android.os.Environment;

import hk.com.torvoria.android.lib.AbacusWebViewActivity;
import hk.com.torvoria.android.lib.ApplicationSetting;

import java.io.File;

public class AchieverAE extends AbacusWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ApplicationSetting.ANDROID_RESOURCE_PREFIX= new File(Environment.getExternalStorageDirectory(), ".ABA_AchieverAE").getPath();
		ApplicationSetting.RESOURCES_TYPE= ApplicationSetting.RESOURCES_FROM_SD_CARD;
		
		BEGINNING_DOWNLOAD_MESSAGE= "Downloading...";
		BEGINNING_UNZIPPING_MESSAGE= "Unzipping...";
		BEGINNING_OK_BUTTON_TEXT= "OK";
		
		setAppName("Oxford Achiever");
		// Assignments come first so the inherited onCreate already sees them.
		super.onCreate(savedInstanceState);
	}
}
