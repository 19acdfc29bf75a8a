package hk.com.torvoria.android.lib.logic;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.SmartestRequest;
import hk.com.torvoria.android.lib.SmartestRequestParser;
import hk.com.torvoria.android.lib.SmartestResponse;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.DiskWriteFailException;
import hk.com.torvoria.android.lib.data.EBookProgressStatusDelegate;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.ProgressHandler;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

public class EBookNativeLogicController
{
    private static EBookNativeLogicController nativeController;
    
    private File localBookDirectory = null;
    
    private File localBookXMLDirectory = null;
    
    private static void requireInside(File base, String name) throws IOException
    {
        String basePath = (base == null ? new File("") : base).getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        String childPath = new File(base, name).getCanonicalPath();
        if (!childPath.startsWith(basePath))
        {
            throw new IOException("Invalid path: " + name);
        }
    }
    
    public Runnable validateEBook(AbacusActivityHandler abacusActivityHandler,WebView caller, AbacusNativeRequest abacusNativeRequest)throws Exception
    {
        /***** Book Validation *****/
        String[] request=abacusNativeRequest.requestData.split("\\|"); 
        
        String loginID=request[0];
        String bookUID=request[1];
        String isDesktop=request[2];
        String domain=request[3];
        
        String patchVersion="";
        
        if (!ApplicationSetting.getInstance().isDashBoardMode())
        {
            String bookConfigXML=readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
            Source bookConfigSrc=new Source(bookConfigXML);
            Element bookContentEle=bookConfigSrc.getElementById(bookUID);
            
            //step 1 read out bookXML
            requireInside(localBookXMLDirectory, bookUID);
            File bookDirectory=new File(localBookXMLDirectory,bookUID);
            File bookXMLFile=new File(bookDirectory,"book.xml");
            String bookXML=FileUtils.readFileContent(bookXMLFile);
            bookXML = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(bookXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code"))));
            Source src=new Source(bookXML);
             
            List<Element> bookList=src.getAllElements("book");
            Element bookXMLEle=bookList.get(0); 
            
            if (ApplicationSetting.getInstance().isConnectedToInternet())
            {
                HashMap<String,String> map=new HashMap<String,String>();
                map.put("loginUID",loginID);
                map.put("verificationUID",bookXMLEle.getAttributeValue("verificationUID"));
                if(bookXMLEle.getAttributeValue("countryUID")!=null)
                {
                    map.put("countryUID",bookXMLEle.getAttributeValue("countryUID"));
                }
                map.put("bookUID",bookUID);
                String localPatchVersion=FileUtils.readFileContent(new File(bookDirectory,"marker.dat"));
                map.put("clientPatchVersion",localPatchVersion);
                
                String bookselfVersionNo=ApplicationSetting.getInstance().getBookselfVersionNo()+"."+ApplicationSetting.getInstance().getBookselfSubVersionNo();
                map.put("bookselfVersionNo",bookselfVersionNo);
                
                SmartestRequest smartestRequest=new SmartestRequest("getVerificationInfo",map);
                String encodeStr=
                    Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
                SmartestResponse respond=SmartestResponse.parse(Base64Coder.decodeString(HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID()).trim()));

                String serverMachineCode=(String)respond.getResponseResultMap().get("machineCode");
                if(isDesktop.equals("false"))
                {
                    serverMachineCode=(String)respond.getResponseResultMap().get("mobileMachineCode");
                }
                if(!serverMachineCode.equals(bookXMLEle.getAttributeValue("machineCode")))
                {
                	 OutputDocument doc=new OutputDocument(src);
                     Attribute machineCodeAttribute = bookXMLEle.getAttributes().get("machineCode");
                     doc.replace(machineCodeAttribute.getValueSegment().getBegin(), machineCodeAttribute.getValueSegment().getEnd(),serverMachineCode);
                     
                     String backXML=doc.toString();
                     bookXML=backXML;
                     backXML=Base64Coder.encodeString(backXML);
                     backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                     
                     
                     FileUtils.writeFileContent(bookXMLFile, backXML, false);
                     src=new Source(bookXML);
                    
                     bookList=src.getAllElements("book");
                     bookXMLEle=bookList.get(0); 
                    
                }
                String serverExpireTime=(String)respond.getResponseResultMap().get("expireTime");
                if(!serverExpireTime.equals(bookXMLEle.getAttributeValue("expireTime")))
                {
                    OutputDocument doc=new OutputDocument(src);
                    Attribute expireTimeAttribute = bookXMLEle.getAttributes().get("expireTime");
                    doc.replace(expireTimeAttribute.getValueSegment().getBegin(), expireTimeAttribute.getValueSegment().getEnd(),serverExpireTime);
                    
                    String backXML=doc.toString();
                    bookXML=backXML;
                    backXML=Base64Coder.encodeString(backXML);
                    backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                    
                    FileUtils.writeFileContent(bookXMLFile, backXML, false);
                    src=new Source(bookXML);
                    bookList=src.getAllElements("book");
                    bookXMLEle=bookList.get(0); 
                }
                
                Long serverTime=Long.valueOf((String)respond.getResponseResultMap().get("serverTime"));
                ApplicationSetting.getInstance().setServerTime(serverTime);
                if(respond.getResponseResultMap().get("patchVersion")!=null)
                {
                    patchVersion=((String)respond.getResponseResultMap().get("patchVersion")).trim();
                }
                
            }
            
            //step 2 verify the book machine code
            
            String[] macAddress=ApplicationSetting.getInstance().getMachineCode().split("\\|");
            String desktopmac=macAddress[0];
            String wifimac="";
            if(macAddress.length>1)
            {
                wifimac=macAddress[1];
            }
            String[] bookMacAddress=bookXMLEle.getAttributeValue("machineCode").split("\\|");
            String bookDesktopmac="";
            if(bookMacAddress.length>0)
            {
                bookDesktopmac=bookMacAddress[0];
            }
            String bookWifimac="";
            if(bookMacAddress.length>1)
            {
                bookWifimac=bookMacAddress[1];
            }
            
            if(!desktopmac.equals(bookDesktopmac) || !wifimac.equals(bookWifimac))
            {
                boolean invalid=false;
                if(!desktopmac.equals(bookDesktopmac) && !bookDesktopmac.equals(""))
                {
                    invalid=true;
                }
                if(!wifimac.equals(bookWifimac) && !bookWifimac.equals(""))
                {
                    invalid=true;
                }
                if(bookDesktopmac.equals("") & bookWifimac.equals(""))
                {
                    invalid=true;
                }
                
            	if(invalid)
            	{
            		OutputDocument doc=new OutputDocument(src);
                    doc.insert(bookXMLEle.getAttributes().getEnd()," invalid = \"true\"");
                    
                    String backXML=doc.toString();
                    bookXML=backXML;
                    backXML=Base64Coder.encodeString(backXML);
                    backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                    
                    FileUtils.writeFileContent(bookXMLFile, backXML, false);
                    src=new Source(bookXML);
                    bookList=src.getAllElements("book");
                    bookXMLEle=bookList.get(0); 	
                    if(abacusActivityHandler.getCurrentSystemLanguageUID()!=1)
                    {
                        throw new Exception("電子書驗證發生問題!  [ Code: 5 ]");
                        
                    }
                    else
                    {   
                        throw new Exception("Unsuccessful book verification! [ Code: 5 ]");
                    }
                    
            	}
            	else if(!ApplicationSetting.getInstance().isConnectedToInternet())
            	{
            	    if(abacusActivityHandler.getCurrentSystemLanguageUID()!=1)
                    {
                        throw new Exception("因電腦配置已有改變，請連線上網，以便系統重新確認您的電子書。[ Code: 6 ]");
                        
                    }
                    else
                    {   
                        throw new Exception("Since Hardware Configuration has been changed, Please connect to the Internet to re-verify the book! [ Code: 6 ]");
                    }
            	}
                // step 3 send the verification code and client machine code to the abacus server
                HashMap<String,String> map=new HashMap<String,String>();
                map.put("loginUID",loginID);
                map.put("code",Base64Coder.encodeString(bookXMLEle.getAttributeValue("verificationCode")));
                map.put("machineCode",Base64Coder.encodeString(ApplicationSetting.getInstance().getMachineCode()));
                map.put("isDesktop",isDesktop);
                
                SmartestRequest smartestRequest=new SmartestRequest("verifyBookCode",map);
                String encodeStr=
                    Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
                SmartestResponse.parse(Base64Coder.decodeString(HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID()).trim()));
                
                //step 4 update the machine ocde with client machine code
                OutputDocument doc=new OutputDocument(src);
                Attribute machineCodeAttribute = bookXMLEle.getAttributes().get("machineCode");
                doc.replace(machineCodeAttribute.getValueSegment().getBegin(), machineCodeAttribute.getValueSegment().getEnd(),ApplicationSetting.getInstance().getMachineCode());

                String backXML=doc.toString();
                bookXML=backXML;
                backXML=Base64Coder.encodeString(backXML);
                backXML=AbacusEncryptionEngine.encryptUniqueMessage(backXML,Integer.valueOf(bookContentEle.getAttributeValue("schemeNo")),Integer.valueOf(bookContentEle.getAttributeValue("code")));
                
                FileUtils.writeFileContent(bookXMLFile, backXML, false);
                src=new Source(bookXML);
                bookList=src.getAllElements("book");
                bookXMLEle=bookList.get(0); 
                
            }
            
            /********* step 5 : verify the book expired time ********/
            long bookExpireTime=Long.valueOf(bookXMLEle.getAttributeValue("expireTime"));
            if(bookExpireTime<ApplicationSetting.getInstance().getServerTime() || bookExpireTime<new Date().getTime())
            {
                if(abacusActivityHandler.getCurrentSystemLanguageUID()!=1)
                {
                    throw new Exception("電子書的使用期限已過！[ Code: 2 ]");
                    
                }
                else
                {   
                    throw new Exception("The validity period for the book has expired! [ Code: 2 ]");
                }
            }
        }
        
        String respondString="true";
        if (!patchVersion.equals(""))
        {
        	respondString=respondString+"|"+patchVersion;
        }
        return abacusActivityHandler.createJavaScriptCallback(caller,abacusNativeRequest.callerID,respondString);
            
    }
    
    public Runnable downloadBookContent(ProgressHandler progressStatus,AbacusActivityHandler abacusActivityHandler,WebView caller, AbacusNativeRequest abacusNativeRequest)throws Exception
    {
    	/***** download from Server and Encryption *****/
        
        String[] request=abacusNativeRequest.requestData.split("\\|"); 
        
        String loginUID=request[1];
        String verificationUID=request[2];
        String verificationCode=request[3];
        String bookUID=request[4];
        String downloadFile=request[5];
        String domain=request[6];
        String expireTime=request[7];
        String serverMachineCode=Base64Coder.decodeString(request[8]);
        
        boolean deleteFolderBeforeDownload=request[9].equals("true");
        
        String subjectList=request[10];
        String gradeList=request[11];
        boolean skipSystemConfig=request[12].equals("true");
        
        
        int countryUID=-1;
        if (request.length>13){
        	countryUID=Integer.valueOf(request[13]);
        }
        
        boolean successDownload=false;
        String errorCode="";
        if(ApplicationSetting.getInstance().isConnectedToInternet())
        {
            //step 1 get server prefix
            HashMap<String,String> map=new HashMap<String,String>();
            map.put("loginUID",loginUID);
            map.put("verificationUID",verificationUID);
            map.put("bookUID",bookUID);
            
            String bookselfVersionNo=ApplicationSetting.getInstance().getBookselfVersionNo()+"."+ApplicationSetting.getInstance().getBookselfSubVersionNo();
            map.put("bookselfVersionNo",bookselfVersionNo);
            
            map.put("countryUID",String.valueOf(countryUID));
            
            SmartestRequest smartestRequest=new SmartestRequest("getBookDownloadLinkPrefix",map);
            
            String encodeStr=
                Base64Coder.encodeString(SmartestRequestParser.getInstance().getXML(smartestRequest));
            SmartestResponse respond=SmartestResponse.parse(Base64Coder.decodeString(HttpCommunicationManager.getInstance().sendRequestToServer(encodeStr,domain,abacusActivityHandler.getCurrentSystemLanguageUID()).trim()));
            
            //step 2 build the download links and local paths
            String prefixLink=(String)respond.getResponseResultMap().get("prefix")+"/"+downloadFile+".zip";
            String supportVersion=(String)respond.getResponseResultMap().get("supportVersion");
            
            requireInside(localBookDirectory, bookUID);
            File extractTempDirectory=new File(localBookDirectory,"bookExtractTemp");
            requireInside(extractTempDirectory, downloadFile+".zip");
            requireInside(extractTempDirectory, downloadFile+"_resource_pc.zip");
            
            String downloadDestPath=FileUtils.getStandardPath(localBookDirectory)+"/"+bookUID;
        String downloadTempPath=FileUtils.getStandardPath(localBookDirectory)+"/bookExtractTemp/"+downloadFile+".zip";
            
        String resourcesLink=(String)respond.getResponseResultMap().get("prefix")+"/"+downloadFile+"_resource_pc.zip";   
            String resourcesTempPath=FileUtils.getStandardPath(localBookDirectory)+"/bookExtractTemp/"+downloadFile+"_resource_pc.zip";
            
            int totalDownloadCount=1;
            
            try{
            	if(HttpCommunicationManager.getInstance().getLastModifiedDateOfServerFile(resourcesLink)>0)
                {
                    totalDownloadCount++; //resources file is available
                }
            }catch(Exception ce){
                         
            }
            
            if(downloadFile.startsWith("book") && deleteFolderBeforeDownload)
            {
                File destFolder=FileUtils.getCorrespondingFile(downloadDestPath);
                if(destFolder.exists())
                {
                    FileUtils.deleteFilesAndDirectories(destFolder);
                }
            }
            
            
            EBookProgressStatusDelegate delegate=new EBookProgressStatusDelegate();
            delegate.setProgressBlockStatus(totalDownloadCount, 0);
            delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
            
            String downloadPath="";
            try {
                downloadPath= HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(abacusActivityHandler,progressStatus,delegate,"", prefixLink, downloadTempPath,abacusActivityHandler.getCurrentSystemLanguageUID());
            }catch(DiskWriteFailException de){
                errorCode="21";
            }catch(Exception e){
                
            }
        
            if(downloadPath.equals(""))//download failure
            {
                if(errorCode.equals(""))
                {
                    if(VersionComparator.compareVersion(bookselfVersionNo,supportVersion)>=0)
                    {
                        //version support
                        errorCode="13";
                    }
                    else
                    {
                        //version not support
                        errorCode="17";
                    }
                }
            }
            else
            {
                
                File srcFile=FileUtils.getCorrespondingFile(downloadTempPath);
                File destFile=srcFile.getParentFile();
                
                /***** Step 2 unzip files into the temp folder *****/
                delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
                
                FileUtils.unzip(abacusActivityHandler,progressStatus,delegate,srcFile,destFile); 
                
                
                /***** Step 3 encrypt the book content *****/
                delegate.setType(EBookProgressStatusDelegate.FILE_ENCRYPT);
                
                int defaultSchemeNo=4;
                int code=0;
                if(ApplicationSetting.getInstance().getMachineCode().split("\\|")[0].equals(""))
                {
                    code=1;
                }
                
                try{
                    String bookConfigXML=readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
                    Source bookConfigSrc=new Source(bookConfigXML);
                    Element bookContentEle=bookConfigSrc.getElementById(bookUID);
                    if (bookContentEle!=null){
                    	defaultSchemeNo=Integer.valueOf(bookContentEle.getAttributeValue("schemeNo"));
                        code=Integer.valueOf(bookContentEle.getAttributeValue("code"));
                    }
                    
                }catch(Exception ex){
                    
                }
                
                encryptBookContent(abacusActivityHandler,progressStatus, delegate, destFile,Integer.valueOf(bookUID.split("_")[0]),verificationUID,verificationCode,expireTime,serverMachineCode,defaultSchemeNo,code,subjectList,gradeList,countryUID);
                
                /***** Step 4 Delete the zip file *****/
                FileUtils.deleteFilesAndDirectories(srcFile);
                
                /***** Step 5 move files to book folder and delete the temp folder *****/
                FileUtils.moveFile(destFile,FileUtils.getCorrespondingFile(downloadDestPath),true);
                
                FileUtils.deleteFilesAndDirectories(destFile);
                
            /***** Step2.1 Download and Extract Resources.zip *****/
                
                if (totalDownloadCount>1)
                {
                    delegate.setType(EBookProgressStatusDelegate.FILE_DOWNLOAD);
                    delegate.setProgressBlockStatus(totalDownloadCount, 1);
                    
                    downloadPath="";
                
                    try {
                        downloadPath= HttpCommunicationManager.getInstance().sendRequestToServerDownloadFile(abacusActivityHandler,progressStatus,delegate,"", resourcesLink, resourcesTempPath,abacusActivityHandler.getCurrentSystemLanguageUID());
                    }catch(Exception e){
                        
                    }
                
                    if(downloadPath.equals(""))//download failure
                    {
                        errorCode="13";
                    }
                    else
                    {
                        
                        File resourceSrcFile=FileUtils.getCorrespondingFile(resourcesTempPath);
                        File resourceDestFile=resourceSrcFile.getParentFile();
                        
                        /***** Step R.1 unzip file into temp folder *****/
                        delegate.setType(EBookProgressStatusDelegate.FILE_EXTRACT);
                        FileUtils.unzip(abacusActivityHandler,progressStatus,delegate,resourceSrcFile,resourceDestFile); 
                        
                        /***** Step R.2 Delete the zip file *****/
                        FileUtils.deleteFilesAndDirectories(resourceSrcFile);
                
                        /***** Step R.3 move files to book folder and delete the temp folder *****/
                        FileUtils.moveFileByIndividualMode(resourceSrcFile.getParentFile(),FileUtils.getCorrespondingFile(downloadDestPath),true);
                        
                        FileUtils.deleteFilesAndDirectories(resourceSrcFile.getParentFile());    
                    }
                }
                if(errorCode.equals(""))
                {
                	nativeController.writeVersionFile(srcFile,FileUtils.getCorrespondingFile(downloadDestPath),1);
                    successDownload=true;   
                }
            }
        }
        else
        {
            errorCode="12";
        }
           
        String respondText=String.valueOf(successDownload)+"|"+errorCode;
        return abacusActivityHandler.createJavaScriptCallback(caller,abacusNativeRequest.callerID,respondText);
    }        
            
}
