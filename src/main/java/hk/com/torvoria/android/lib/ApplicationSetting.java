/*
 * Holds the application's settings, read once from an init XML file under ANDROID_RESOURCE_PREFIX,
 * and is reached mainly through the lazily created shared instance. Call setupParameters before
 * reading any config-backed getter: it parses the file into the fields and, outside debug mode and
 * asset loading, compares the resource directory sizes against expected checksums. Some values
 * live in java.util.prefs nodes instead of fields, so they outlive the instance: the language UID,
 * the public-machine flag and a check-digit-guarded server time. The user token is stored split
 * into parts and re-encrypted with fresh random fields whenever it is read back.
 */
package hk.com.torvoria.android.lib;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.logic.NativeApiChecksum;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ApplicationSetting {
    public static final String ASSETS_RESOURCES_PATH = "/android_asset";
    public static final String HTTPS_ENCRYPT = "HTTPS";
    public static final String RSA_ENCRYPT = "RSA";

    /**
     * Source codes for RESOURCES_TYPE; the shown code only tests for RESOURCES_FROM_ASSETS, and
     * every other value is treated the same way.
     */
    public static final int RESOURCES_FROM_ASSETS = 1;
    public static final int RESOURCES_FROM_WEB = 2;
    public static final int RESOURCES_FROM_APK_EXPANSION = 3;
    public static final int RESOURCES_FROM_SD_CARD = 4;
    /**
     * Root of init.xml and initAba.xml, and the path the shared instance is built with, so it must
     * be set before the first getInstance or setupParameters call.
     */
    public static String ANDROID_RESOURCE_PREFIX = "/sdcard/.Abacus";
    public static int RESOURCES_TYPE = RESOURCES_FROM_ASSETS;

    public static long APK_EXPANSION_SIZE = 0;
    private static ApplicationSetting appSetting = null;

    /**
     * Mode codes matched against the config's mode text; only STUDENT_MODE is compared in this
     * class, and mode stays STUDENT_MODE until a config is read.
     */
    public static String EDITOR_MODE = "54321";
    public static String TEACHER_MODE = "99999";
    public static String STUDENT_CD_MODE = "9999";
    public static String STUDENT_MODE = "1";

    private String domain = "";
    private String appname = "";
    private String displayname = "";
    private String localresource = "";
    private String groupdirectory = ".";
    private String resourcesdirectory = ".";
    private String bookDirectory = ".";
    private String bookResourceDirectory = ".";
    private String mode = STUDENT_MODE;
    private String appVersion;
    private int width = 1024;
    private int height = 728;
    private int minWidth = 1;
    private int minHeight = 1;
    private String machineCode = "";
    private String subjectList = "";
    private String gradeList = "";
    private String originalXML;
    private boolean isAbacusDebugMode = false;
    private String selectableLanguage = "";
    private boolean defaultCacheFile = false;
    private boolean isDoubleBlind = false;
    private boolean isDashBoardMode = false;
    /**
     * Parts of the decrypted token split on "_"; getUserToken reads indexes 1 and 3, so it needs
     * at least four parts.
     */
    private String[] userToken = null;

    /*
     * The encrypt type. It can be set to either "HTTPS" or "RSA"
     */
    private String encryptType = RSA_ENCRYPT;

    /**
     * Shared by every caller of getWorkingThreadPool; a cached pool reuses idle threads and
     * creates new ones as needed.
     */
    private final ExecutorService workingThreadPool = Executors
            .newCachedThreadPool();

    /**
     * Built on first call from the RESOURCES_TYPE and ANDROID_RESOURCE_PREFIX values in effect at
     * that moment; changing them afterwards does not affect the existing instance.
     */
    public static ApplicationSetting getInstance() {
        if (appSetting == null)
            appSetting = new ApplicationSetting(ANDROID_RESOURCE_PREFIX);
        return appSetting;
    }

    /**
     * @param additionalPath directory used for books, and for resources unless they are loaded
     *                       from assets ({@link #ASSETS_RESOURCES_PATH})
     */
    public ApplicationSetting(String additionalPath) {
        // Asset loading points group and resource lookups at the asset path, but books always use
        // additionalPath; for example, with the default prefix and asset mode, resources resolve
        // to "/android_asset" and books to "/sdcard/.Abacus".
        if (RESOURCES_TYPE == RESOURCES_FROM_ASSETS) {
            groupdirectory = ASSETS_RESOURCES_PATH;
            resourcesdirectory = ASSETS_RESOURCES_PATH;
        } else {
            resourcesdirectory = additionalPath;
            groupdirectory = additionalPath;
        }
        bookDirectory = additionalPath;
        bookResourceDirectory = additionalPath;
    }

    /**
     * The config must be read first because it sets the debug flag and mode that later steps
     * depend on.
     */
    public void setupParameters() throws Exception {
        //Get the configuration file first
        readInitConfigFile();

        // Integrity checks use the shared instance's debug flag and resource directory, and they
        // are skipped in asset mode because those files are not on disk.
        if (!ApplicationSetting.getInstance().isAbacusDebugMode() && RESOURCES_TYPE != RESOURCES_FROM_ASSETS)
            checkFileIsCorrupted();
    }

    public String getDomain() {
        return domain;
    }

    public String getSelectableLanguage() {
        return selectableLanguage;
    }

    public void setSelectableLanguage(String languageXML) {
        this.selectableLanguage = languageXML;
    }

    public String getIsUseLocalResource() {
        return localresource;
    }

    public String getGroupDirectory() {
        return groupdirectory;
    }

    public String getResourcesDirectory() {
        return resourcesdirectory;
    }

    public String getBookDirectory() {
        return bookDirectory;
    }

    public String getBookResourcesDirectory() {
        return bookResourceDirectory;
    }

    public String getAppName() {
        return appname;
    }

    public String getDisplayName() {
        return displayname;
    }

    public void setDisplayName(String appName) {
        this.displayname = appName;
    }

    public String getMode() {
        return mode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMachineCode() {
        return machineCode;
    }

    public void setMachineCode(String machine) {
        this.machineCode = machine;
    }

    public boolean getDefaultCacheFile() {
        return defaultCacheFile;
    }

    public void setDefaultCacheFile(boolean cacheFile) {
        this.defaultCacheFile = cacheFile;
    }

    public boolean isDoubleBlind() {
        return isDoubleBlind;
    }

    public void setDoubleBlind(boolean doubleBlind) {
        this.isDoubleBlind = doubleBlind;
    }

    public boolean isDashBoardMode() {
        return isDashBoardMode;
    }

    /**
     * Defaults to 1 when nothing is stored; a stored value that is not numeric makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getDefaultLanguageUID() {
        Preferences language = Preferences.userRoot().node(
                "abacus/language client");
        String languageUID = language.get("languageUID", "1");
        return Integer.valueOf(languageUID);
    }

    public void setDefaultLanguageUID(int languageUID) {
        Preferences language = Preferences.userRoot().node(
                "abacus/language client");
        language.put("languageUID", String.valueOf(languageUID));
    }

    /**
     * Only student mode consults the stored flag; every other mode reports false, and the setter
     * below ignores writes outside student mode.
     */
    public boolean getIsPublicMachine() {
        boolean booleanValue = false;
        if (getMode().equals(ApplicationSetting.STUDENT_MODE)) {
            Preferences language = Preferences.userRoot().node(
                    "abacus/publicmachine client");
            String isPublicMachine = language.get("isPublicMachine", "false");
            booleanValue = Boolean.valueOf(isPublicMachine);
        }
        return booleanValue;
    }

    public void setIsPublicMachine(boolean isPublicMachine) {
        if (getMode().equals(ApplicationSetting.STUDENT_MODE)) {
            Preferences language = Preferences.userRoot().node(
                    "abacus/publicmachine client");
            language.put("isPublicMachine", String.valueOf(isPublicMachine));
        }
    }

    /**
     * Stores a value only when it is later than the one currently readable, so the stored time
     * never moves backwards; an unreadable stored value reads as 0, so any positive time replaces
     * it.
     */
    public void setServerTime(long time) {
        Preferences serverTime = Preferences.userRoot().node(
                "abacus/server client");
        long regTime = getServerTime();
        if (regTime < time) {
            String encodeStr = AbacusEncryptionEngine
                    .encyptAbacusMessage(String.valueOf(time));
            // The check digit is the sum of the encoded string's char codes mod 10, appended as
            // one extra character; for example, "AB" sums to 65+66=131 and is stored as "AB1".
            int uniqueID = 0;
            for (char c : encodeStr.toCharArray()) {
                uniqueID += (int) c;
            }
            int checkDigit = uniqueID % 10;
            serverTime.put("serverTime", encodeStr + checkDigit);
        }
    }

    public boolean isAbacusDebugMode() {
        return isAbacusDebugMode;
    }

    /**
     * Returns 0 when nothing is stored, when the check digit does not match, or when any parse or
     * decryption step throws.
     */
    public long getServerTime() {
        long serverTimeValue = 0;
        try {
            Preferences serverTime = Preferences.userRoot().node(
                    "abacus/server client");
            String time = serverTime.get("serverTime", "");
            if (!time.equals("")) {
                // Splits off the last character as the check digit and recomputes it from the
                // rest; "AB1" gives "AB" with digit 1, which matches 131 % 10.
                String firstPart = time.substring(0, time.length() - 1);
                int checkDigit = Integer.valueOf(time.substring(time.length() - 1));
                int uniqueID = 0;
                for (char c : firstPart.toCharArray()) {
                    uniqueID += (int) c;
                }
                int lastDigit = uniqueID % 10;
                if (lastDigit == checkDigit) {
                    serverTimeValue = Long.valueOf(AbacusEncryptionEngine
                            .decryptAbacusMessage(firstPart));
                }
            }
        } catch (Exception e) {
        }
        return serverTimeValue;
    }

    /*
     * check the network connection to the server at the configured domain
     */
    public boolean isConnectedToInternet() {
        boolean connected = false;
        if (isAbacusDebugMode) {
            connected = true;
        } else {
            try {
                String testinURL = "http://" + this.getDomain();
                URL url = new URL(testinURL);
                HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
                urlConnect.setConnectTimeout(5000);
                urlConnect.setRequestMethod("HEAD");
                urlConnect.connect();
                // Any HTTP status, including error codes, counts as connected; only an exception
                // (unknown host, timeout, refused connection) yields false.
                urlConnect.getResponseCode();
                connected = true;
            } catch (Exception e) {
                connected = false;
            }

        }
        return connected;
    }

    public String getSubjectList() {
        return subjectList;
    }

    public String getGradeList() {
        return gradeList;
    }

    public void setSubjectList(String sub) {
        subjectList = sub;
    }

    public void setGradeList(String grade) {
        gradeList = grade;
    }

    public String getBookselfVersionNo() {
        return "2";
    }

    public String getBookselfSubVersionNo() {
        // Yields "3.1.6".
        return "3.1." + 6;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public String getOriginalXML() {
        return originalXML;
    }

    public String getEncryptType() {
        return this.encryptType;
    }

    public void setDashBoardMode(boolean isDashBoardMode) {
        this.isDashBoardMode = isDashBoardMode;
    }

    /**
     * Reverses getUserToken's encoding: Base64 decode, binary decryption, UTF-8 text, scheme-2
     * decryption, then a split on "_". An empty string clears the token.
     */
    public void setUserToken(String userToken) throws Exception {
        if (!userToken.equals("")) {
            byte[] userTokenByte = Base64Coder.decode(userToken);
            userTokenByte = AbacusEncryptionEngine
                    .decryptAbacusBinaryMessage(userTokenByte);
            String decodedToken = new String(userTokenByte, "UTF-8");
            this.userToken = AbacusEncryptionEngine.decryptAbacusMessageScheme2(
                    decodedToken).split("_");
        } else {
            this.userToken = null;
        }

    }

    /**
     * Returns "" when no token is set; otherwise it re-encodes through the reverse of
     * setUserToken's steps.
     */
    public String getUserToken() throws Exception {
        String token = "";
        if (userToken != null) {
            Random ran = new Random();
            // Parts 0 and 2 are replaced by fresh random ints, so two calls give different tokens
            // while parts 1 and 3 stay the same.
            String userKey = ran.nextInt() + "_" + userToken[1] + "_"
                    + ran.nextInt() + "_" + userToken[3];
            byte[] userTokenByte = AbacusEncryptionEngine
                    .encryptAbacusBinaryMessage(AbacusEncryptionEngine
                            .encyptAbacusMessageScheme2(userKey).getBytes(
                                    "UTF-8"));
            token = new String(Base64Coder.encode(userTokenByte));
        }

        return token;
    }

    public ExecutorService getWorkingThreadPool() {
        return workingThreadPool;
    }

    /**
     * Throws unless at least one of the two files exists, and throws unless domain, appname,
     * localresource and mode are all present; the other elements are optional and keep their field
     * defaults when missing.
     */
    private void readInitConfigFile() throws Exception {
        File configFile = new File(ANDROID_RESOURCE_PREFIX + "/init.xml");
        File abaConfigFile = new File(ANDROID_RESOURCE_PREFIX + "/initAba.xml");
        // Any language UID other than 1 selects the alternate-language error text.
        boolean isChinese = (getDefaultLanguageUID() != 1);
        if (!configFile.exists() && !abaConfigFile.exists()) {
            if (isChinese) {
                throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
            }
            throw new Exception("The configuration file contains errors! [ Code: 8 ]");
        }

        byte[] readedContent = null;
        // The plain initAba.xml wins over init.xml when both exist, and its presence alone
        // switches on debug mode; init.xml is binary-decrypted, scheme-2 decrypted, then
        // Base64-decoded.
        if (abaConfigFile.exists()) {
            originalXML = FileUtils.readFileContent(abaConfigFile);
            isAbacusDebugMode = true;
        } else {
            readedContent = AbacusEncryptionEngine
                    .decryptAbacusBinaryMessage(FileUtils
                            .readFileContentBinary(configFile));
            originalXML = new String(readedContent);
            originalXML = AbacusEncryptionEngine
                    .decryptAbacusMessageScheme2(originalXML);
            originalXML = Base64Coder.decodeString(originalXML);
            isAbacusDebugMode = false;
        }


        // Wrapping gives the parser a single root, so the file may hold several top-level elements
        // side by side.
        String configXML = "<config>" + originalXML + "</config>";
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        Document doc = docBuilder
                .parse(new InputSource(new StringReader(configXML)));
        doc.getDocumentElement().normalize();

        // Only the first element with each tag name is used, wherever it sits in the tree.
        NodeList domainNodes = doc.getElementsByTagName("domain");
        if (domainNodes.getLength() > 0) {
            domain = domainNodes.item(0).getTextContent().trim();
        } else {
            if (isChinese) {
                throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
            }
            throw new Exception("The configuration file contains errors! [ Code: 8 ]");
        }

        NodeList appnameNode = doc.getElementsByTagName("appname");
        if (appnameNode.getLength() > 0) {
            appname = appnameNode.item(0).getTextContent().trim();
        } else {
            if (isChinese) {
                throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
            }
            throw new Exception("The configuration file contains errors! [ Code: 8 ]");
        }

        NodeList displaynameNode = doc.getElementsByTagName("displayname");
        if (displaynameNode.getLength() > 0) {
            displayname = displaynameNode.item(0).getTextContent().trim();
        } else {
            // With no displayname element, the display name falls back to the already-read
            // appname.
            displayname = appname;
        }

        NodeList localresourceNode = doc.getElementsByTagName("localresource");
        if (localresourceNode.getLength() > 0) {
            localresource = localresourceNode.item(0).getTextContent().trim();
        } else {
            if (isChinese) {
                throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
            }
            throw new Exception("The configuration file contains errors! [ Code: 8 ]");
        }

        NodeList modeNode = doc.getElementsByTagName("mode");
        if (modeNode.getLength() > 0) {
            mode = modeNode.item(0).getTextContent().trim();
        } else {
            if (isChinese) {
                throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
            }
            throw new Exception("The configuration file contains errors! [ Code: 8 ]");
        }

        NodeList selectableLanguageNodeList = doc
                .getElementsByTagName("selectablelanguage");
        if (selectableLanguageNodeList.getLength() > 0) {
            // Unlike the other values, this text is kept untrimmed.
            selectableLanguage = selectableLanguageNodeList.item(0)
                    .getTextContent();
        }

        NodeList cacheFileNodeList = doc
                .getElementsByTagName("defaultcachefile");
        if (cacheFileNodeList.getLength() > 0) {
            // parseBoolean returns true only for "true" in any letter case; any other text,
            // including "yes" or "1", gives false.
            defaultCacheFile = Boolean.parseBoolean(cacheFileNodeList.item(0)
                    .getTextContent().trim());
        }

        NodeList doubleBlindList = doc.getElementsByTagName("doubleblind");
        if (doubleBlindList.getLength() > 0) {
            isDoubleBlind = Boolean.parseBoolean(doubleBlindList.item(0)
                    .getTextContent().trim());
        }

        NodeList dashboardmodeList = doc.getElementsByTagName("dashboardmode");
        if (dashboardmodeList.getLength() > 0) {
            isDashBoardMode = Boolean.parseBoolean(dashboardmodeList.item(0)
                    .getTextContent().trim());
        }

        NodeList encrypttypeNodeList = doc.getElementsByTagName("encrypttype");
        if (encrypttypeNodeList.getLength() > 0) {
            encryptType = encrypttypeNodeList.item(0).getTextContent().trim();
        }
    }

    /**
     * Any mismatch throws the same code-15 exception, so the message does not say which part
     * failed; the checks run in order lib, CSS, JavaScript, index.html, then blank.html, stopping
     * at the first failure.
     */
    private void checkFileIsCorrupted() throws Exception {
        final ApplicationSetting appSetting = ApplicationSetting.getInstance();
        final File currentResourceDir = new File(appSetting.getResourcesDirectory());

        // The expected sums come from NativeApiChecksum for the current version.
        final NativeApiChecksum nativeApiChecksum = NativeApiChecksum.getChecksumByVersion();

        // Directories are measured by total size through FileUtils, while the two HTML files are
        // checked by their own length; a missing file has length 0.
        final long librarySum = FileUtils.sumDirectoriesSize(new File(currentResourceDir, "lib"));
        if (librarySum != nativeApiChecksum.LIB_SUM) throw new Exception("Error [Code : 15]");

        //a CSS directory size of 3936 is accepted as well
        final long cssSum = FileUtils.sumDirectoriesSize(new File(currentResourceDir, "CSS"));
        if (cssSum != nativeApiChecksum.CSS_SUM && cssSum != 3936)
            throw new Exception("Error [Code : 15]");

        final long javascripSum = FileUtils.sumDirectoriesSize(new File(currentResourceDir, "JavaScript"));
        if (javascripSum != nativeApiChecksum.JAVASCRIPT_SUM) throw new Exception("Error [Code : 15]");

        final long indexSum = new File(currentResourceDir, "index.html").length();
        if (indexSum != nativeApiChecksum.INDEX_SUM) throw new Exception("Error [Code : 15]");

        final long blankSum = new File(currentResourceDir, "blank.html").length();
        if (blankSum != nativeApiChecksum.BLANK_SUM) throw new Exception("Error [Code : 15]");

    }
}
