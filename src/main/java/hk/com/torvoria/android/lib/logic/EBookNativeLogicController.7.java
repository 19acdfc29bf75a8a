package hk.com.torvoria.android.lib.logic;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.ErrorDialogCallback;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.ProgressHandler;
import hk.com.torvoria.android.lib.data.ProgressStatusDelegate;
import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class EBookNativeLogicController {
    private static EBookNativeLogicController nativeController;

    private class EBookActiveModeSetting {

        String jsIFrameString = "";

        String bookUID = "";
        EBookNativeApiChecksum bookCheckSum = null;
        int bookNativeVersion = 1;
        String bookJavascriptVersion = "2.0.0.0";

        boolean canEditPageView = true;
        boolean canEditPageResources = true;

        boolean reloadTextSearchView = true;

        HashMap<String, Boolean> loadedToolsMap = new HashMap<>();

        boolean isUsingBookSectionIndex = false;
    }

    public Runnable loadNativeToolsUIV3(final AbacusActivityHandler abacusActivityHandler, final WebView caller, AbacusNativeRequest abacusNativeRequest)
        throws Exception {
        if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.trim().equals("")) {
            throw new Exception("Error on loadNativeToolsUI! ");
        }

        String[] split = abacusNativeRequest.requestData.split("\\|");
        final String firstPart = split[0];
        final String secondPart = split[1];
        final String toolsName = split[2];
        final String onloadAction = split[3];
        Boolean.parseBoolean(split[4]);
        final String width = split[5];
        final String height = split[6];
        final int top = Integer.valueOf(split[7]);
        final int bottom = Integer.valueOf(split[8]);
        final int left = Integer.valueOf(split[9]);
        final int right = Integer.valueOf(split[10]);

        final File toolDir = new File(ApplicationSetting.getInstance().getResourcesDirectory(), "appResources/EBook/ebktoolv3");
        String script = "||";
        EBookActiveModeSetting setting = getActiveModeSetting(abacusActivityHandler, caller);
        boolean firstTimeLoading = setting.loadedToolsMap.isEmpty();
        if (!setting.loadedToolsMap.containsKey(toolsName)) {
            File toolSourceDir = new File(toolDir, "recsrc");
            File toolSourceFile = new File(toolSourceDir, toolsName + ".asrc");
            String toolSourceDirPath = toolSourceDir.getCanonicalPath() + File.separator;
            if (!toolSourceFile.getCanonicalPath().startsWith(toolSourceDirPath)) {
                throw new Exception("Error on loadNativeToolsUI! ");
            }
            byte[] dataByte = FileUtils.readFileContentBinary(toolSourceFile);
            script = AbacusEncryptionEngine.decryptAbacusMessageScheme2(new String(AbacusEncryptionEngine.decryptAbacusBinaryMessage(dataByte)));
            setting.loadedToolsMap.put(toolsName, Boolean.TRUE);
        }
        final String toolScript = abacusActivityHandler.getCurrentSystemLanguageUID() + "|" + toolsName + "|" + script + "|" + onloadAction;
        if (firstTimeLoading) {
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, "toolsDetail", toolScript);
        }
        final File toolsIndexPage = new File(toolDir, "index.html");
        final String toolsIndexPageURL = "file://" + FileUtils.getUrlPath(toolsIndexPage);

        return new Runnable() {

            public void run() {
                try {
                    EBookPageView ebookPageView = abacusActivityHandler.getEBookPageView();
                    WebView toolsView = null;
                    if (ebookPageView.getWebView() == caller) {
                        toolsView = ebookPageView.getToolsWebView();
                    } else {
                        toolsView = ebookPageView.getSplitPaneToolsWebView();
                    }
                    ebookPageView.setNativeToolsPosition(toolsView, width, height, top, bottom, left, right);
                    if (firstTimeLoading) {
                        File resourceDir = new File(ApplicationSetting.getInstance().getResourcesDirectory());
                        String resourceURL = "file://" + FileUtils.getUrlPath(resourceDir);
                        String indexString = "<html>\n" +
                                             "    <head>\n" +
                                             "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                                             "        <meta name=\"viewport\" content=\"height=device-height, width=device-width, user-scalable=no\" />\n" +
                                             "        <link rel=\"stylesheet\" type=\"text/css\" href=\"%RESOURCE%/CSS/resource.css\"/>\n" +
                                             "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusNativeSystem.js\"></script>\n" +
                                             "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusCodec.js\"></script>\n" +
                                             "        <script type=\"text/javascript\" src=\"%RESOURCE%/lib/LoadGo/loadgo-nojquery.min.js\"></script>\n" +
                                             "        <style>\n" +
                                             "            #toolsMainBody {\n" +
                                             "                position: fixed;\n" +
                                             "                height: 100%;\n" +
                                             "                width: 100%;\n" +
                                             "                overflow: hidden;\n" +
                                             "            }\n" +
                                             "        </style>\n" +
                                             "        <script>\n" +
                                             "            function initialize() {\n" +
                                             "                try {\n" +
                                             "                    var returnStr = document.getElementById(\"nativeRespond\").textContent.split(\"|\");\n" +
                                             "                    //set language fonts\n" +
                                             "                    var languageUID = returnStr[0];\n" +
                                             "                    document.getElementById(\"nativeSystemLanguageUID\").innerHTML = languageUID;\n" +
                                             "                    if (languageUID === \"1\") {\n" +
                                             "                        document.getElementsByTagName(\"body\")[0].style.fontFamily = \"Arial, Microsoft JhengHei, sans-serif\";\n" +
                                             "                    } else {\n" +
                                             "                        document.getElementsByTagName(\"body\")[0].style.fontFamily = \"Microsoft JhengHei, Arial, sans-serif\";\n" +
                                             "                    }\n" +
                                             "                    var toolName = returnStr[1];\n" +
                                             "                    var css = returnStr[2];\n" +
                                             "                    var javascript = returnStr[3];\n" +
                                             "                    var html = returnStr[4];\n" +
                                             "                    var action = returnStr[5];\n" +
                                             "                    if (css) {\n" +
                                             "                        var decodeStr = decodeString(css);\n" +
                                             "                        var styleElement = document.createElement(\"style\");\n" +
                                             "                        styleElement.type = \"text/css\";\n" +
                                             "                        styleElement.id = toolName + \"-css\";\n" +
                                             "                        if (styleElement.styleSheet) {\n" +
                                             "                            styleElement.styleSheet.cssText = decodeStr;\n" +
                                             "                        } else {\n" +
                                             "                            styleElement.appendChild(document.createTextNode(decodeStr));\n" +
                                             "                        }\n" +
                                             "                        document.getElementsByTagName(\"head\")[0].appendChild(styleElement);\n" +
                                             "                    }\n" +
                                             "                    //Load javascript\n" +
                                             "                    if (javascript) {\n" +
                                             "                        var decodeStr = decodeString(javascript);\n" +
                                             "                        var javascriptElement = document.createElement(\"script\");\n" +
                                             "                        javascriptElement.type = 'text/javascript';\n" +
                                             "                        javascriptElement.id = toolName + \"-javascript\";\n" +
                                             "                        javascriptElement.innerHTML = decodeStr;\n" +
                                             "                        document.getElementsByTagName(\"head\")[0].appendChild(javascriptElement);\n" +
                                             "                    }\n" +
                                             "                    //Load Html\n" +
                                             "                    if (html) {\n" +
                                             "                        var decodeStr = decodeString(html);\n" +
                                             "                        document.getElementById(\"toolsMainBody\").innerHTML += decodeStr;\n" +
                                             "                    }\n" +
                                             "                    if (action && window[action] && window[action].initialize) {\n" +
                                             "                        window[action].initialize();\n" +
                                             "                    }\n" +
                                             "                } catch (e) {\n" +
                                             "                    alert(e);\n" +
                                             "                }\n" +
                                             "            }\n" +
                                             "            function onloadMainPage() {\n" +
                                             "                AbacusNativeSystemController.loadLocalResource(function () {\n" +
                                             "                    try {\n" +
                                             "                        var temp = document.createElement(\"temp\");\n" +
                                             "                        temp.innerHTML = decodeString(document.getElementById(\"nativeRespond\").textContent);\n" +
                                             "                        var engine = temp.getElementsByTagName(\"value\")[0];\n" +
                                             "                        var engineContent = decodeString(engine.textContent);\n" +
                                             "                        var javascriptElement = document.createElement(\"script\");\n" +
                                             "                        javascriptElement.type = 'text/javascript';\n" +
                                             "                        javascriptElement.id = \"PageTools-javascript\";\n" +
                                             "                        javascriptElement.innerHTML = engineContent;\n" +
                                             "                        document.getElementsByTagName(\"head\")[0].appendChild(javascriptElement);\n" +
                                             "                        AbacusNativeSystemController.getApplicationStorage(initialize, \"toolsDetail\");\n" +
                                             "                    } catch (e) {\n" +
                                             "                        alert(e);\n" +
                                             "                    }\n" +
                                             "                }, \"EBookPageToolsV3ContentManager\");\n" +
                                             "            }\n" +
                                             "            document.oncontextmenu = function () {\n" +
                                             "                return false;\n" +
                                             "            };\n" +
                                             "        </script>\n" +
                                             "    </head>\n" +
                                             "    <body marginwidth=\"0\" marginheight=\"0\" style=\"cursor: auto; -webkit-user-select: none; background : rgba(0,0,0,0);\" onload=\"onloadMainPage();\">\n" +
                                             "        <!--Abacus Native API cache-->\n" +
                                             "         <div id=\"nativeSystemLanguageUID\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\">1</div>\n" +
                                             "         <div id=\"nativeRequest\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\"></div>\n" +
                                             "         <div id=\"nativeRespond\" style=\"position: absolute; display: none;\"></div>\n" +
                                             "        <!--End of Abacus Native API cache-->\n" +
                                             "        <div id=\"toolsMainBody\"></div>\n" +
                                             "    </body>\n" +
                                             "</html>";
                        indexString = indexString.replaceAll("%RESOURCE%/", resourceURL);

                        FileUtils.writeFileContent(toolsIndexPage, indexString, false);
                        toolsView.loadUrl(toolsIndexPageURL);
                    } else {
                        if (firstTimeLoading == false) {
                            toolsView.loadUrl(AbacusNativeRequest.generateRespondScript(toolScript));
                            toolsView.loadUrl("javascript: if (window.initialize) { initialize(); }");
                        }
                    }
                } catch (Exception ex) {
                    ErrorDialogCallback callBack = new ErrorDialogCallback(ex, abacusActivityHandler);
                    callBack.run();
                }
            }
        };
    }

    public Runnable setupExerciseViewSettingV3(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest)
        throws Exception {
        boolean success = false;
        try {
            String[] split = abacusNativeRequest.requestData.split("\\|");
            String appName = split[0];
            String olaExerciseAddress = split[1];

            HashMap<String, String> newSettingMap = new HashMap();
            newSettingMap.put("appname", appName);
            newSettingMap.put("domain", olaExerciseAddress);
            String xml = WebViewLogicController.getInstance().getDefaultApplicationSettingXML(newSettingMap);
            xml = Base64Coder.encodeString(xml);
            HashMap<Integer, String> nativeViewApplicationSettingMap = WebViewLogicController.getInstance().getNativeViewApplicationSettingMap();
            nativeViewApplicationSettingMap.put(2, xml);

            success = true;
        } catch (Exception e) {
        }
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(success));
    }

    public Runnable setupStrokeData(final AbacusActivityHandler abacusActivityHandler, final WebView caller, AbacusNativeRequest abacusNativeRequest)
        throws Exception {
        boolean success = false;
        try {
            final File strokeFilePath = FileUtils.getCorrespondingFile(abacusNativeRequest.requestData.split("\\|")[0]);
            String strokeData = FileUtils.readFileContent(strokeFilePath);
            byte[] decrypted = Base64Coder.decode(AbacusEncryptionEngine.decryptAbacusMessage(strokeData));
            decrypted = AbacusEncryptionEngine.decryptAbacusBinaryMessage(decrypted);
            strokeData = new String(decrypted, "UTF-8");
            strokeData = AbacusEncryptionEngine.decryptAbacusMessageScheme2(strokeData);
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, "ebkStrokeData", strokeData);
            File toolDir = new File(ApplicationSetting.getInstance().getResourcesDirectory(), "appResources/EBook/ebktoolv3");
            FileUtils.writeFileContent(new File(toolDir, "strk.html"), "<html>\n" + "    <head>\n" + "        <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>\n" + "        <link type=\"text/css\" rel=\"stylesheet\" href=\"./strk/stroke.css\"/>\n" + "        <script src=\"./strk/lib/jquery.min.js\"></script>\n" + "        <script src=\"./strk/lib/jquery-ui.min.js\"></script>\n" + "        <script src=\"./strk/lib/jquery.ui.touch-punch.min.js\"></script>\n" + "        <script>\n" + "            var parentWindow = window.parent.window;\n" + "            var parentDoc = window.parent.document;\n" + "            function initialize() {\n" + "                var readDataCallBack = function () {\n" + "                    try {\n" + "                        var data = parentDoc.getElementById(\"nativeRespond\").textContent;\n" + "                        data = parentWindow.decodeString(data);\n" + "                        document.body.innerHTML = data;\n" + "                        initializeStroke();\n" + "                    } catch (e) {\n" + "                        alert(e);\n" + "                    }\n" + "                };\n" + "                var readEngineCallBack = function () {\n" + "                    try {\n" + "                        var data = parentDoc.getElementById(\"nativeRespond\").textContent;\n" + "                        data = parentWindow.decodeString(data);\n" + "                        var temp = document.createElement(\"temp\");\n" + "                        temp.innerHTML = data;\n" + "                        var engine = temp.getElementsByTagName(\"value\")[0];\n" + "                        if (!engine) {\n" + "                            throw \"Error on loading stroke engine !\";\n" + "                        }\n" + "                        var engineContent = parentWindow.decodeString(engine.textContent);\n" + "                        var javascriptElement = document.createElement(\"script\");\n" + "                        javascriptElement.type = 'text/javascript';\n" + "                        javascriptElement.id = \"stroke-javascript\";\n" + "                        javascriptElement.innerHTML = engineContent;\n" + "                        document.getElementsByTagName(\"head\")[0].appendChild(javascriptElement);\n" + "                        parentWindow.AbacusNativeSystemController.getApplicationStorage(readDataCallBack, \"ebkStrokeData\");\n" + "                    } catch (e) {\n" + "                        alert(e);\n" + "                    }\n" + "                };\n" + "                parentWindow.AbacusNativeSystemController.loadLocalResource(readEngineCallBack, \"EBookStrokeEngineContentManager\");\n" + "            }\n" + "        </script>\n" + "    </head>\n" + "    <body onload=\"initialize();\"></body>\n" + "</html>", false);
            success = true;
        } catch (Exception e) {
        }
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(success));
    }

    private void setSectionBackgroundDiv(Element div, org.w3c.dom.Element imgEle, File configPath) {
        if ("bgcls".equals(div.getAttributeValue("class"))) {
            Element img = (Element) div.getAllElements("img").get(0);
            Attribute srcAttribute = img.getAttributes().get("src");
            File imgFile = new File(configPath.getParentFile(), srcAttribute.getValue());
            imgEle.setAttribute("class", "bgcls");
            imgEle.setAttribute("src", "file:///" + imgFile.toString().replaceAll("\\\\", "/"));
        } else if ("bgcls red".equals(div.getAttributeValue("class"))) {
            Element img = (Element) div.getAllElements("img").get(0);
            Attribute srcAttribute = img.getAttributes().get("src");
            File imgFile = new File(configPath.getParentFile(), srcAttribute.getValue());
            imgEle.setAttribute("class", "bgcls red");
            imgEle.setAttribute("name", div.getAttributeValue("name"));
            imgEle.setAttribute("style", "display : none;");
            imgEle.setAttribute("src", "file:///" + imgFile.toString().replaceAll("\\\\", "/"));
        }
    }

    private List<File> getRequiredEncryptFiles(File extractedBookFolder) {
        List<File> requiredFilesList = new ArrayList();
        File[] bookSubFolders = extractedBookFolder.listFiles();
        for (File bookFile : bookSubFolders) {
            if (bookFile.isDirectory() && bookFile.getName().toLowerCase().equals("javascript")) {
                File[] jsList = bookFile.listFiles();
                for (File js : jsList) {
                    if (js.isFile() && js.getName().endsWith(".js") && !js.getName().equals("BY_loadHtml.js")) {
                        requiredFilesList.add(js);
                    }
                }
                File plugin = new File(bookFile, "plugins");
                File[] plugList = plugin.listFiles();
                for (File js : plugList) {
                    if (js.isFile() && js.getName().endsWith(".js")) {
                        requiredFilesList.add(js);
                    }
                }
                File tools = new File(bookFile, "tools");
                File[] toolList = tools.listFiles();
                for (File toolFile : toolList) {
                    if (toolFile.isFile() && !toolFile.getName().equals("index.html")) {
                        requiredFilesList.add(toolFile);
                    }
                }
                File toolsLib = new File(tools, "lib");
                File[] toolLibList = toolsLib.listFiles();
                if (toolLibList != null) {
                    for (File toolFile : toolLibList) {
                        if (toolFile.isFile()) {
                            requiredFilesList.add(toolFile);
                        }
                    }
                }
            } else {
                if (bookFile.isDirectory() && bookFile.getName().startsWith("s_")) {
                    File[] sectionFileList = bookFile.listFiles();
                    for (File sectionFile : sectionFileList) {
                        if (sectionFile.isFile() && (sectionFile.getName().startsWith("steps_") || sectionFile.getName().startsWith("nsteps_")) && sectionFile.getName().endsWith(".xml")) {
                            requiredFilesList.add(sectionFile);
                        }
                    }
                }
            }
        }
        return requiredFilesList;
    }

    private void encryptBookContent(AbacusActivityHandler activity, ProgressHandler progressStatus, ProgressStatusDelegate progressStatusDelegate, File destFolder, int bookUID, String verificationUID, String verificationCode, String expireTime, String machineCode, int defaultSchemeNo, int code, String subjectList, String gradeList, int countryUID) throws Exception {
        Element bookEle = null;
        List<File> requiredEncryptList = getRequiredEncryptFiles(destFolder);
        File bookXML = new File(destFolder, "book.xml");
        if (bookXML.exists()) {
            String encryptContent = FileUtils.readFileContent(bookXML);
            int encryptKey = bookUID + 99999;
            encryptContent = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey));
            Source src = new Source(encryptContent);
            bookEle = (Element) src.getAllElements("book").get(0);
            requiredEncryptList.add(bookXML);
        }
        BigDecimal elementsCount = new BigDecimal(requiredEncryptList.size());
        int count = 0;
        for (File encryptFile : requiredEncryptList) {
            nativeController.encryptFile(encryptFile, bookUID, verificationUID, verificationCode, defaultSchemeNo, code, expireTime, machineCode, countryUID);
            int progress = new BigDecimal(count).divide(elementsCount, 4, 4).multiply(new BigDecimal("100")).intValue();
            if (progressStatus != null) {
                if (progressStatusDelegate == null) {
                    progressStatus.setProgress(progress);
                } else {
                    progressStatus.setProgress(progressStatusDelegate.getDisplayProgressPercentage(progress));
                }
            }
            count++;
        }
        if (bookEle != null) {
            nativeController.writeBookSelfConfig(bookEle.getAttributeValue("id"), bookEle.getAttributeValue("subjectUID"), bookEle.getAttributeValue("gradeUIDs"), defaultSchemeNo, code);
            if (subjectList != null && gradeList != null) {
                nativeController.writeBookSelfSubjectGradeList(subjectList, gradeList);
            }
        }
    }
}
