/*
 * Integer codes for four system languages, plus message tables that each hold five strings.
 */
package hk.com.torvoria.android.lib.data;

public final class SystemLanguageUID {
	//English System Language
	public static final int ENGLISH = 1;
	
	//Chinese System Language - Traditional Chinese
	public static final int TRADITIONAL_CHINESE = 2;
	
	//Chinese System Language - Simplified Chinese
	public static final int SIMPLIFIED_CHINESE = 3;
	
	//Chinese System Language - Local Chinese
	public static final int LOCAL_CHINESE = 4;
	
	/**
	 * Every table has five entries: 0 and 1 in English, 2 and 4 in traditional Chinese characters
	 * and 3 in simplified, so entry n matches the language constant whose value is n.
	 */
	public static final String[] DISK_WRITE_FAIL_MESSAGE = new String[]{
		"An error occurred while downloading file. (Disk write failed)",
		"An error occurred while downloading file. (Disk write failed)",
		"下載檔案時發生錯誤。（寫入錯誤）",
		"下载档案时发生错误。（写入错误）",
		"下載檔案時發生錯誤。（寫入錯誤）"
	};
	
	public static final String[] CONNECTION_FAIL_MESSAGE = new String[]{
			"Internet connection failure.",
			"Internet connection failure.",
			"連線失敗。",
			"联机失败。",
			"連線失敗。"
	};
		
	public static final String[] ALERT_BUTTON_MESSAGE = new String[]{
		"OK",
		"OK",
		"確定",
		"确认",
		"確定"
	};
	
	public static final String[] CHOOSE_FILE_MESSAGE = new String[]{
		"Choose a file",
		"Choose a file",
		"選擇檔案",
		"选择档案",
		"選擇檔案"
	};
}
