package hk.com.torvoria.android.lib.logic;

import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The controller to handle the resource data.
 */
public class ResourceLogicController {

	private static final String LOCAL_RESOURCES_FOLDER = "localResources";

	private static ResourceLogicController logicController;

	/**
	 * When false, every read decrypts the resource file again.
	 */
	public static boolean CACHE_DATA = true;

	private HashMap<String, ResourceInfo> resourceMap;

	/**
	 * Decoded item contents keyed by resource name. Nothing here removes entries, and rebuilding
	 * resourceMap does not clear it.
	 */
	private final HashMap<String, String> cachedDataMap = new HashMap<String, String>();

	/**
	 * Where one item lives: the file, and its position among the comma-separated values of that
	 * file's decrypted content.
	 */
	private class ResourceInfo {

		final File resourceFile;
		final int index;

		public ResourceInfo(File resourceFile, int index) {
			this.resourceFile = resourceFile;
			this.index = index;
		}

	}

	/**
	 * static method so that other classes can get ResourceLogicController
	 * instance easily.
	 * 
	 * @return The controller for resource data.
	 */

	public static ResourceLogicController getInstance() {
		if (logicController == null) {
			logicController = new ResourceLogicController();
		}
		return logicController;
	}

	/**
	 * Read and get the content of the resource item.
	 * The resource items are listed in resource.acfg files. Individual resource item
	 * content is stored in the listed files.
	 *
	 * @param requireResouceName
	 *        The resource item name.
	 * @return The content of the resource item.
	 */
	public String readResourceContent(String requireResouceName) throws Exception {

		// The map is built on first use.
		if (this.resourceMap == null) {
			this.initializeResourceMap();
		}

		// Unknown names and missing files both give an empty string.
		String resourceContent = "";

		if (this.cachedDataMap.containsKey(requireResouceName)) {
			resourceContent = this.cachedDataMap.get(requireResouceName);
		} else if (this.resourceMap.containsKey(requireResouceName)) {
			ResourceInfo info = this.resourceMap.get(requireResouceName);
			File resourceFile = info.resourceFile;
			if (resourceFile.exists()) {
				byte[] readedByte = FileUtils.readFileContentBinary(resourceFile);
				readedByte = AbacusEncryptionEngine.decryptAbacusBinaryMessage(readedByte);
				String readedMessage = new String(readedByte);
				// The whole file is decrypted and split on ",", and only the entry at index is
				// kept. A comma inside item content would shift the entries.
				resourceContent = AbacusEncryptionEngine.decryptAbacusMessageScheme2(readedMessage).split(",")[info.index];
				if (ResourceLogicController.CACHE_DATA) {
					this.cachedDataMap.put(requireResouceName, resourceContent);
				}
			}
		}

		return resourceContent;
	}

	/**
	 * Initialize the resource item - filename mapping.
	 */
	public void initializeResourceMap() {

		// Parse all resource file
		// Initialize the resource loader map
		this.resourceMap = new HashMap<String, ResourceInfo>();
		final ApplicationSetting appSetting = ApplicationSetting.getInstance();

		// Scans the localResources folder itself plus its direct subfolders. listFiles returns
		// null if the folder is missing, so then only the root is tried.
		File resourceDir = new File(appSetting.getResourcesDirectory(), LOCAL_RESOURCES_FOLDER);
		File[] moduleDirs = resourceDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		List<File> resourceFileList = new ArrayList<File>();
		resourceFileList.add(resourceDir);
		if (moduleDirs != null) {
			for (File moduleDir : moduleDirs) {
				resourceFileList.add(moduleDir);
			}
		}
		for (File moduleDir : resourceFileList) {
			File resourceFile = new File(moduleDir, "resource.acfg");
			if (resourceFile.exists()) {
				try {
					byte[] acfgBytes = AbacusEncryptionEngine
							.decryptAbacusBinaryMessage(FileUtils.readFileContentBinary(resourceFile));
					String content = AbacusEncryptionEngine.decryptAbacusMessageScheme2(new String(acfgBytes));
					String[] readedString = content.split("\n");
					for (String readLine : readedString) {
						// Each line has the form "file=name1,name2". For "a.asrc=x,y", x maps to
						// entry 0 and y to entry 1 of a.asrc. A line without "=" throws, and the
						// catch skips the rest of that file. A later duplicate name overwrites the
						// earlier one.
						String[] line = readLine.split("=");
						String[] rec = line[1].split(",");
						for (int i = 0; i < rec.length; i++) {
							File asrcFile = new File(moduleDir, line[0]);
							ResourceInfo info = new ResourceInfo(asrcFile, i);
							this.resourceMap.put(rec[i], info);
						}
					}
				} catch (Exception ex) {
					// Ignore the unreadable resource file.
				}
			}
		}

	}
}
