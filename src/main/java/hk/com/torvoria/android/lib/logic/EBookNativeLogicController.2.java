package hk.com.torvoria.android.lib.logic;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

// Handlers that build the e-book iframe and spread page HTML, check section paths, and copy page files.
public class EBookNativeLogicController {

    private final Pattern pattern;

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

    public Runnable loadSectionIFrameHTML(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        System.gc();
        String [] request = abacusNativeRequest.requestData.split("\\|");
        String returnStr;
        File f = FileUtils.getCorrespondingFile(request[0]+".xml");
        boolean isEditorModeViewing = request[1].equals("true");
        String bookUID = request[2];
        Element ele = null;
        File bypath = f.getParentFile().getParentFile();
        int code = 0;
        int schemeNo = 3;
        ApplicationSetting appSetting = ApplicationSetting.getInstance();
        if(!appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
            try{
                String bookSelfConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
                Source source = new Source(bookSelfConfigXML);
                ele = source.getElementById(bookUID);
            }catch(Exception e){}
            try{
                String byName = bypath.getName();
                code = Integer.valueOf(byName.split("_")[0])+99999;
            }catch(Exception e){
                throw new Exception("This is not a valid book for conversion !");
            }
        }

        if(f.exists() && f.isFile()){
            String configContent = "";
            String jsString = "";
            String cssString = "";

            configContent = FileUtils.readFileContent(f);
            File jsFile;
            String tempStr;
            EBookActiveModeSetting eBookActiveModeSetting = getActiveModeSetting(abacusActivityHandler,caller);
            if(!eBookActiveModeSetting.bookUID.equalsIgnoreCase(bookUID) || appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                //Refresh all setting
                eBookActiveModeSetting.jsIFrameString = "";
                eBookActiveModeSetting.bookCheckSum = null;
                eBookActiveModeSetting.bookNativeVersion = 1;
                eBookActiveModeSetting.bookJavascriptVersion = "2.0.0.0";

                if(!eBookActiveModeSetting.bookUID.equalsIgnoreCase(bookUID)){
                    eBookActiveModeSetting.loadedToolsMap.clear();
                }
            }

            eBookActiveModeSetting.bookUID = bookUID;
            //Check book integrity
            jsFile = new File(bypath, "JavaScript/abacusjs");
            String tmpStr = FileUtils.readFileContent(new File(jsFile,"AbacusEBKNativeVersion.xml"));
            if(tmpStr.equals("")){tmpStr="1";}
            eBookActiveModeSetting.bookNativeVersion = Integer.valueOf(tmpStr);

            String[] bookJSVersion = FileUtils.readFileContent(new File(bypath, "version.txt")).split("\n");
            eBookActiveModeSetting.bookJavascriptVersion = "2.0.0.0";
            if(!bookJSVersion[0].trim().equals("")){
                String readedVersion = bookJSVersion[0].trim();
                if(pattern.matcher(readedVersion).matches()){
                    eBookActiveModeSetting.bookJavascriptVersion = bookJSVersion[0];
                }
            }

            if(eBookActiveModeSetting.bookCheckSum == null){
                eBookActiveModeSetting.bookCheckSum = EBookNativeApiChecksum.getChecksumByVersion(eBookActiveModeSetting.bookNativeVersion);
            }

            long abacusJsSum = FileUtils.sumDirectoriesSize(jsFile);
            abacusJsSum += new File(bypath, "JavaScript/BY_loadHtml.js").length();
            abacusJsSum += new File(bypath, "JavaScript/js.xml").length();
            long byIndexSum = new File(f.getParentFile(), "index.html").length();
            if(byIndexSum != eBookActiveModeSetting.bookCheckSum.DEFAULT_EBOOK_BY_INDEX_SUM || abacusJsSum != eBookActiveModeSetting.bookCheckSum.DEFAULT_EBOOK_JS_SUM){
                throw new Exception("Error [Code : 15]");
            }
            File sectionIndex = new File(bypath, "sectionIndex.html");
            if(sectionIndex.exists() && sectionIndex.length() != eBookActiveModeSetting.bookCheckSum.DEFAULT_EBOOK_SECTION_INDEX_SUM){
                throw new Exception("Error [Code : 15]");
            }

            if(eBookActiveModeSetting.jsIFrameString.equals("")){
                File jsXMLFile = new File(bypath, "JavaScript/js_ios.xml");
                if(isEditorModeViewing){
                    jsXMLFile = new File(bypath, "JavaScript/js_AT.xml");
                }
                Source jsSource = new Source(FileUtils.readFileContent(jsXMLFile));
                for(Element jsEle : jsSource.getAllElements("js")){
                    tempStr = FileUtils.readFileContent(new File(bypath, "JavaScript/"+jsEle.getContent().toString()));
                    String decryptString;
                    if(appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                        decryptString = tempStr;
                    }else if(!appSetting.isDashBoardMode() && appSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
                        decryptString = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(tempStr, Integer.valueOf(ele.getAttributeValue("schemeNo")), Integer.valueOf(ele.getAttributeValue("code"))).trim());
                    }else{
                        decryptString = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(tempStr, schemeNo, code).trim());
                    }
                    jsString += decryptString+"\n";
                }
                eBookActiveModeSetting.jsIFrameString = jsString;
            }else{
                jsString = eBookActiveModeSetting.jsIFrameString;
            }

            Source configSource = new Source(configContent);

            String cssIndexPath = "";
            if(eBookActiveModeSetting.isUsingBookSectionIndex){
                cssIndexPath = f.getParentFile().getName()+"/";
            }
            for(Element e : configSource.getAllElements("css")){
                if(cssString.equals("")){
                    cssString = cssIndexPath+e.getContent().toString();
                }else{
                    cssString += ","+cssIndexPath+e.getContent().toString();
                }
            }

            Element htmlEle = configSource.getAllElements("contenthtml").get(0);
            String contentHtmlName = htmlEle.getContent().toString();
            String  htmlContent = FileUtils.readFileContent(new File(f.getParentFile(),contentHtmlName));
            if(appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                htmlContent = Base64Coder.encodeString(htmlContent.trim());
            }else if(!appSetting.isDashBoardMode() && appSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, Integer.valueOf(ele.getAttributeValue("schemeNo")), Integer.valueOf(ele.getAttributeValue("code")));
            }else{
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, schemeNo, code);
            }
            returnStr = "true|"+Base64Coder.encodeString(cssString.trim())+"|"+Base64Coder.encodeString(jsString.trim())+"|"+htmlContent+"|"+contentHtmlName;
        }else{
            returnStr = "false|"+request[0]+".html";

        }

        WebView activeView = abacusActivityHandler.getEBookPageView().getActiveView();
        abacusActivityHandler.setMultipleTouchEnable(activeView, true);


        String respondText = returnStr;

        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
    }

    public Runnable loadSpreadPageIFrameHTML(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        System.gc();
        String [] request = abacusNativeRequest.requestData.split("\\|");
        String returnStr;
        File f = FileUtils.getCorrespondingFile(request[0]+".xml");
        String bookUID = request[1];
        Element ele = null;
        File bypath = f.getParentFile().getParentFile();
        int code = 0;
        int schemeNo = 3;
        ApplicationSetting appSetting = ApplicationSetting.getInstance();
        if(!appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
            try{
                String bookSelfConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
                Source source = new Source(bookSelfConfigXML);
                ele = source.getElementById(bookUID);
            }catch(Exception e){}
            try{
                String byName = bypath.getName();
                code = Integer.valueOf(byName.split("_")[0])+99999;
            }catch(Exception e){
                throw new Exception("This is not a valid book for conversion !");
            }
        }

        if(f.exists() && f.isFile()){
            String configContent = "";
            String cssString = "";

            configContent = FileUtils.readFileContent(f);
            EBookActiveModeSetting eBookActiveModeSetting = getActiveModeSetting(abacusActivityHandler,caller);

            Source configSource = new Source(configContent);

            String cssIndexPath = "";
            if(eBookActiveModeSetting.isUsingBookSectionIndex){
                cssIndexPath = f.getParentFile().getName()+"/";
            }
            for(Element e : configSource.getAllElements("css")){
                if(cssString.equals("")){
                    cssString = cssIndexPath+e.getContent().toString();
                }else{
                    cssString += ","+cssIndexPath+e.getContent().toString();
                }
            }


            Element htmlEle = configSource.getAllElements("contenthtml").get(0);
            String contentHtmlName = htmlEle.getContent().toString();
            String  htmlContent = FileUtils.readFileContent(new File(f.getParentFile(),contentHtmlName));
            if(appSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
                htmlContent = Base64Coder.encodeString(htmlContent.trim());
            }else if(!appSetting.isDashBoardMode() && appSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, Integer.valueOf(ele.getAttributeValue("schemeNo")), Integer.valueOf(ele.getAttributeValue("code")));
            }else{
                htmlContent = AbacusEncryptionEngine.decryptUniqueMessage(htmlContent, schemeNo, code);
            }
            returnStr = Base64Coder.encodeString(cssString.trim())+"|"+htmlContent+"|"+contentHtmlName;
        }else{
            throw new Exception("Spread page cannot show other html !");
        }

        String respondText = returnStr;
        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, respondText);
    }

    public Runnable checkSectionPathExists(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception{
        String[] request = abacusNativeRequest.requestData.split("\\|");

        File currentBookPath  = FileUtils.getCorrespondingFile(request[0]);
        File pointingFile = new File(currentBookPath.getParentFile(),request[1]+".html");

        boolean exist = pointingFile.exists();

        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, Boolean.toString(exist));
    }

    public Runnable copyOnPageFile(AbacusActivityHandler abacusActivityHandler, WebView caller, AbacusNativeRequest abacusNativeRequest) throws Exception {
        String[] request = abacusNativeRequest.requestData.split("\\|");

        File srcFile = FileUtils.getCorrespondingFile(request[0]);
        File destFile = FileUtils.getCorrespondingFile(request[1]);
        long limitedSize = Long.parseLong(request[2]);

        String error = "";
        if(destFile.exists()){
            error = "Error: File of the same name already exists. Please rename the file.";
        }

        if(limitedSize > 0 && srcFile.length() > limitedSize){
            error = "The File Size must be smaller or equal to 5MB !";
        }

        if(error.equals("")){
            FileUtils.copyFile(srcFile, destFile);
        }

        return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, error);
    }
}
