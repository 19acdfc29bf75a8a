package hk.com.torvoria.android.lib.logic;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class EBookNativeLogicController {

    private class EBookActiveModeSetting {
        String jsIFrameString = "";
        String bookUID = "";
        EBookNativeApiChecksum bookCheckSum = null;
        int bookNativeVersion = 1;
        String bookJavascriptVersion = "2.0.0.0";
        boolean canEditPageView = true;
        boolean canEditPageResources = true;
        boolean reloadTextSearchView = true;
        HashMap<String, Boolean> loadedToolsMap = new HashMap<String, Boolean>();
        boolean isUsingBookSectionIndex = false;
    }

    private File localBookDirectory = null;
    private WebView splitPaneCaller = null;

    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        File base = directory != null ? directory : new File("");
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public Runnable showEBookPageV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] params = abacusNativeRequest.requestData.split("\\|");
        final String bookUID = params[0];
        Boolean.parseBoolean(params[1]);
        String sectionSuffix = "";
        if (params.length > 2) {
            sectionSuffix = params[2];
        }

        //set webview application storage
        HashMap<String, String> newSettingMap = new HashMap<String, String>();
        newSettingMap.put("appname", "EBookPage");
        String xml = WebViewLogicController.getInstance().getDefaultApplicationSettingXML(newSettingMap);
        xml = Base64Coder.encodeString(xml);
        HashMap<Integer, String> nativeViewApplicationSettingMap = WebViewLogicController.getInstance().getNativeViewApplicationSettingMap();
        nativeViewApplicationSettingMap.put(1, xml);
        
        //write the html page for EBookPage
        File indexPage = new File(this.localBookDirectory, bookUID + "/index.html");
        if (!isWithinDirectory(this.localBookDirectory, indexPage)) {
            throw new Exception("Error on showEBookPage ! ");
        }
        
        ApplicationSetting appSetting = ApplicationSetting.getInstance();

        File startFile = new File(appSetting.getResourcesDirectory());
        String resourcePath = "file://" + FileUtils.getUrlPath(startFile);
        
        String indexPageScript = "<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n        <meta name=\"DC.creator\" content=\"Alex Morgan, http://www.vendor.example/\">\n        <meta name=\"format-detection\" content=\"telephone=no\">\n        <link rel=\"stylesheet\" type=\"text/css\" href=\"%RESOURCE%/CSS/resource.css\"/>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusNativeSystem.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusStartup.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusCodec.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/lib/jQuery/jquery-min.js\"></script>\n        <script language=JavaScript>\n            document.oncontextmenu = function () {\n                return false;\n            };\n        </script>\n    </head>\n    <body onload=\"AbacusStartup.loadDocument();\" style=\"margin:0;\">\n         <div id=\"nativeSystemLanguageUID\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\">1</div>\n         <div id=\"nativeRequest\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\"></div>\n         <div id=\"nativeRespond\" style=\"position: absolute; display: none;\"></div>\n    </body>\n</html>"
                .replaceAll("%RESOURCE%/", resourcePath);
        if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_CD_MODE) == false) {
            FileUtils.writeFileContent(indexPage, indexPageScript, false);
        }
        
        final String bookURL = "file://" + FileUtils.getUrlPath(indexPage) + sectionSuffix;
        return new Runnable() {
            public void run() {
                abacusActivityHandler.closeAllOnPageAudio();
                try {
                    if (SoundLogicController.getInstance().getPlaySoundCaller() == caller) {
                        SoundLogicController.getInstance().stopSound();
                    }
                } catch (Throwable e) {                    
                }
                EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
                eBookPageView.clearViewingStatus();
                
                if (abacusActivityHandler.getCurrentWebViewMode() != 1) {
                    eBookPageView.hideAllToolbarButtons();
                }
                
                abacusActivityHandler.swapDisplayViewMode(1);
                abacusActivityHandler.showLoading();
                
                //show e-book page //
                WebView executeCaller = eBookPageView.getActiveView();
                if (caller == eBookPageView.getWebView() || 
                        caller == eBookPageView.getSplitPaneWebView()) {
                    executeCaller = caller;                                
                }
                executeCaller.loadUrl("about:blank");
                executeCaller.loadUrl(bookURL);
            }
        };
    }

    public Runnable loadSectionIFrameHTMLV3 (AbacusActivityHandler abacusActivityHandler,WebView caller
                                        ,AbacusNativeRequest abacusNativeRequest) throws Exception {
        System.gc();
        String[] requestParams = abacusNativeRequest.requestData.split("\\|");
        
        final File bookSection = FileUtils.getCorrespondingFile(requestParams[0] + ".xml");
        String bookUID = requestParams[1];
        String resultString = "";
       
        boolean isUnderSplitPane = caller != abacusActivityHandler.getEBookPageView().getWebView() ? true : false;
        if (bookSection.exists() && bookSection.isFile()) {
            
            String cssIFrameStringTotal = "";
            
            String sectionHTML = FileUtils.readFileContent(bookSection);
            
            EBookActiveModeSetting setting = this.getActiveModeSetting(abacusActivityHandler, caller);
            if(!setting.bookUID.equalsIgnoreCase(bookUID)) {
                setting.jsIFrameString = "";
                setting.bookCheckSum = null;
                setting.bookNativeVersion = 5;
                setting.bookJavascriptVersion = "3.0.0.0";
                setting.isUsingBookSectionIndex = true;
                if (!setting.bookUID.equalsIgnoreCase(bookUID)) {
                    setting.loadedToolsMap.clear();
                }
            }
            setting.bookUID = bookUID;
            
            //collect the css files listed in the section config
            Source source = new Source(sectionHTML);
            String cssPath = bookSection.getParentFile().getName() + "/";
            List<Element> cssElements = source.getAllElements("css");
            for (Element cssElement : cssElements) {
                if (cssIFrameStringTotal.equals("")) {
                    cssIFrameStringTotal = cssPath + cssElement.getContent().toString();
                    continue;
                }
                cssIFrameStringTotal = cssIFrameStringTotal + "," + cssPath + cssElement.getContent().toString();
            }
            
            //read the content html of the section
            Element htmlElement = source.getAllElements("contenthtml").get(0);
            String htmlName = htmlElement.getContent().toString();
            File htmlFile = new File(bookSection.getParentFile(), htmlName);
            if (!isWithinDirectory(bookSection.getParentFile(), htmlFile)) {
                throw new Exception("Error on loadSectionIFrameHTML ! ");
            }
            String htmlConetnt = FileUtils.readFileContent(htmlFile);
            
            ApplicationSetting appSetting = ApplicationSetting.getInstance();
            // key is derived from the numeric prefix of the book UID
            int encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + 99999;
            if (appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)) {
                htmlConetnt = Base64Coder.encodeString(htmlConetnt.trim());
            }
            else {
                htmlConetnt = AbacusEncryptionEngine.decryptUniqueMessage(htmlConetnt, 3, encryptionKey);
            }
            
            resultString = "true|" + Base64Coder.encodeString(cssIFrameStringTotal.trim()) + 
                            "||" + htmlConetnt + "|" + htmlName + "|" + isUnderSplitPane;
        }
        else {
            resultString = "false|" + requestParams[0] + ".html";
        }
        
        final String respondText = resultString;
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
    }

    public Runnable showEBookSplitPaneDirectlyV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception {
        if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.equals("")) {
            throw new Exception("Error on showEBookSplitPane ! ");
        }
        
        final String bookURL = abacusNativeRequest.requestData.split("\\|")[0];
        
        return new Runnable() {
            public void run() {
                try {
                    EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
                    WebView webView = eBookPageView.getSplitPaneWebView();
                    
                    webView.loadUrl(bookURL);
                    if (EBookNativeLogicController.this.splitPaneCaller != null) {
                        EBookNativeLogicController.this.splitPaneCaller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
                        EBookNativeLogicController.this.splitPaneCaller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
                    }
                }
                finally {
                    EBookNativeLogicController.this.splitPaneCaller = null;
                }

            }
        };
    }
    
    public Runnable showEBookSplitPaneV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception {
        if (abacusNativeRequest.requestData == null || abacusNativeRequest.requestData.equals("")) {
            throw new Exception("Error on showEBookSplitPane ! ");
        }
        
        String[] parameters = abacusNativeRequest.requestData.split("\\|");
        String currentBookUID = parameters[0];
        String currentSectionID = parameters[1];
        String stepNumber = parameters[2];
        
        String splitPercent = parameters[3].replaceAll("%", "");
        
        BigDecimal splitPaneRatio = BigDecimal.ONE.subtract(new BigDecimal(splitPercent).divide(new BigDecimal(100),2,RoundingMode.HALF_UP)).setScale(2,RoundingMode.HALF_UP);
        
        if (splitPaneRatio.doubleValue() <= 0.1) {
            splitPaneRatio = BigDecimal.ZERO;
        }
        else if (splitPaneRatio.doubleValue() >= 0.9) {
            splitPaneRatio = BigDecimal.ONE;
        }
        
        File newSectionFile = new File(this.localBookDirectory, currentBookUID + "/" + currentSectionID + "/" + stepNumber + ".xml");
        if (newSectionFile.exists() == false || !isWithinDirectory(this.localBookDirectory, newSectionFile)) {
            String messageText = "The page does not exist.";
            if (abacusActivityHandler.getCurrentSystemLanguageUID() != 1) {
                messageText = "\u627e\u4e0d\u5230\u6709\u95dc\u9801\u9762\u3002";
            }
            throw new Exception(messageText);
        }
        else {
            final File indexPage = new File(this.localBookDirectory, currentBookUID + "/index.html");
            if (!isWithinDirectory(this.localBookDirectory, indexPage)) {
                throw new Exception("Error on showEBookSplitPane ! ");
            }
        
            ApplicationSetting appSetting = ApplicationSetting.getInstance();

            File startFile = new File(appSetting.getResourcesDirectory());
            String resourcePath = "file://" + FileUtils.getUrlPath(startFile);            
            
            String indexPageScript = "<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n        <meta name=\"DC.creator\" content=\"Alex Morgan, http://www.vendor.example/\">\n        <meta name=\"format-detection\" content=\"telephone=no\">\n        <link rel=\"stylesheet\" type=\"text/css\" href=\"%RESOURCE%/CSS/resource.css\"/>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusNativeSystem.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusStartup.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusCodec.js\"></script>\n        <script type=\"text/javascript\" src=\"%RESOURCE%/lib/jQuery/jquery-min.js\"></script>\n        <script language=JavaScript>\n            document.oncontextmenu = function () {\n                return false;\n            };\n        </script>\n    </head>\n    <body onload=\"AbacusStartup.loadDocument();\" style=\"margin:0;\">\n         <div id=\"nativeSystemLanguageUID\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\">1</div>\n         <div id=\"nativeRequest\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\"></div>\n         <div id=\"nativeRespond\" style=\"position: absolute; display: none;\"></div>\n    </body>\n</html>"
                    .replaceAll("%RESOURCE%/", resourcePath);
            if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.STUDENT_CD_MODE) == false) {
                FileUtils.writeFileContent(indexPage, indexPageScript, false);
            }            
        
            final String bookURL = "file://" + FileUtils.getUrlPath(indexPage);
        
            final BigDecimal splitPaneRatio2 = splitPaneRatio;
        
            SoundLogicController.getInstance().stopSound();
            
            return new Runnable() {
                public void run() {
                    EBookPageView eBookPageView = abacusActivityHandler.getEBookPageView();
                    
                    boolean isSplitPaneOpened = false;
                    if(eBookPageView.getPageMode() != EBookPageView.EBookPageMode.SINGLE_PAGE_MODE) {
                        isSplitPaneOpened = true;
                    }
                    
                    eBookPageView.clearViewingStatus();
                    eBookPageView.hideAllToolbarButtons();
                    eBookPageView.setSplitRatio(splitPaneRatio2.doubleValue());
                    eBookPageView.setActiveMode(EBookPageView.EBookActiveMode.SPLIT_PANE_ACTIVE, false);
                    eBookPageView.setPageMode(EBookPageView.EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE, false);
                    eBookPageView.setSelectedGroupButtonType(EBookPageView.EBookGroupButtonType.SPLIT_PANE);
                    eBookPageView.resizeAllViews(true, false);
                    
                    WebView webView = eBookPageView.getSplitPaneWebView();
                    
                    if (isSplitPaneOpened == true) {
                        EBookNativeLogicController.this.splitPaneCaller = caller;
                        
                        webView.loadUrl(AbacusNativeRequest.generateRespondScript(bookURL));
                        webView.loadUrl("javascript: if (window.BY_SplitPaneController && BY_SplitPaneController.changePageCallBack) { BY_SplitPaneController.changePageCallBack(); }");
                    }
                    else {
                        webView.loadUrl(bookURL);
                        
                        caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));
                        caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
                    }

                }
            };
        }         
    }
   
    public Runnable validateSplitPaneViewV3(AbacusActivityHandler abacusActivityHandler,WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {        
        boolean isValid = false;
        String errorType = "0";
        
        if(caller == abacusActivityHandler.getEBookPageView().getSplitPaneWebView()) {
            isValid = true;
            errorType = "1";
        }
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(isValid) + "|" + errorType);
    }
    
    // **********
    // *** Text Search //
    // **********
    public Runnable showTextSearchViewV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {
        SoundLogicController.getInstance().stopSound();
        
        File textSearchDir = FileUtils.getCorrespondingFile(ApplicationSetting.getInstance().getResourcesDirectory());
        File localIndex = new File(textSearchDir,"appResources/EBook/ebktextsearchv3/index.html");
       
        final String url = "file://" + FileUtils.getUrlPath(localIndex);        
        final EBookActiveModeSetting setting = this.getActiveModeSetting(abacusActivityHandler, caller);
        
        return new Runnable() {
            public void run() {
                abacusActivityHandler.getEBookPageView().setTextSearchViewVisible(caller, true);
                if(setting.reloadTextSearchView) {
                    setting.reloadTextSearchView = false;
                    abacusActivityHandler.showLoading();
                    WebView textSearchWebView = abacusActivityHandler.getEBookPageView().getActiveTextSearchView();
                    textSearchWebView.loadUrl("about:blank");
                    
                    String extraString = "";
                    if (ApplicationSetting.getInstance().getMode().equals(ApplicationSetting.EDITOR_MODE)) {
                        extraString = "?isEditor=true";
                    }
                    textSearchWebView.loadUrl(url + extraString);
                }
                else {
                    abacusActivityHandler.hideAllDialog();
                }
            }
        };
    }
    
    public Runnable hideTextSearchViewV3(final AbacusActivityHandler abacusActivityHandler,final WebView caller,final AbacusNativeRequest abacusNativeRequest) throws Exception {  
        return new Runnable() {
            public void run() {
                abacusActivityHandler.getEBookPageView().setTextSearchViewVisible(caller, false);
                
                caller.loadUrl(AbacusNativeRequest.generateRespondScript(""));               
                caller.loadUrl(AbacusNativeRequest.generateCallBackScript(abacusNativeRequest.callerID));
            }
        };
    }

    public Runnable setupTextSearchSettingV3(AbacusActivityHandler abacusActivityHandler,WebView caller,AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] params = abacusNativeRequest.requestData.split("\\|");
        String testString = params[0].trim();
        String lastModifiedString = params[1].trim();
        final boolean success = true;
        
        String storageData =  WebViewLogicController.getInstance().getApplicationStorageData(abacusActivityHandler,caller, testString);
        
        final EBookActiveModeSetting setting = this.getActiveModeSetting(abacusActivityHandler, caller);
        
        if (lastModifiedString.equals("")) {
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, testString, "");
            setting.reloadTextSearchView = true;
        }
        else if (storageData == null || storageData.equals(lastModifiedString) == false) {
            WebViewLogicController.getInstance().setApplicationStorageData(abacusActivityHandler, caller, testString, lastModifiedString);
            setting.reloadTextSearchView = true;
        }
        
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, String.valueOf(success));
    }
        
    
}
