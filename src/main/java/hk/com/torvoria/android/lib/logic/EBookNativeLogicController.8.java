package hk.com.torvoria.android.lib.logic;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusEncryptionEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EBookNativeLogicController {
	private File localBookXMLDirectory        = null;

	/* Encrypt File */
	private void encryptFile(File file, int bookUID, String verificationUID, String verificationCode, int schmeNo, int code, String expireTime, String machineCode, int countryUID) throws Exception{
		int encryptKey = bookUID + 99999;
		if((file.getName().startsWith("steps_") || file.getName().startsWith("nsteps_")) && file.getName().endsWith(".xml")){
			//Re-encrypt the content html named by the steps file and its pane files
			String content = "<node>"+FileUtils.readFileContent(file)+"</node>";
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(content));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList contenthtml = doc.getElementsByTagName("contenthtml");
			if(contenthtml.getLength() > 0){
				String htmlName = contenthtml.item(0).getTextContent();
				File encryptFile = new File(file.getParentFile(), htmlName);
				if(encryptFile.exists()){
					String encryptContent = FileUtils.readFileContent(encryptFile);
					encryptContent = AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey);
					String afterBase64Content = Base64Coder.decodeString(encryptContent);

					//Find the pane files that belong to the content html
					Source bookSrc = new Source(afterBase64Content);
					String stepsName = htmlName.replaceAll(".html", "");
					List<Element> panes = bookSrc.getAllElements("pane");
					for(Element pane : panes) {
						String className = pane.getAttributeValue("class");
						File newDestFile = new File(file.getParentFile(), stepsName + "_" + className + ".html");
						if(newDestFile.exists()) {
							String paneContent = FileUtils.readFileContent(newDestFile);
							paneContent = AbacusEncryptionEngine.decryptUniqueMessage(paneContent, 3, encryptKey);
							paneContent = AbacusEncryptionEngine.encryptUniqueMessage(paneContent, schmeNo, code);
							FileUtils.writeFileContent(newDestFile, paneContent, false);
						}
					}
					encryptContent = AbacusEncryptionEngine.encryptUniqueMessage(encryptContent, schmeNo, code);
					FileUtils.writeFileContent(encryptFile, encryptContent, false);
				}
			}
		}
		else if(file.getName().equals("book.xml")){
			String encryptContent = FileUtils.readFileContent(file);
			encryptContent = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey));

			//Add the verification info to the book element
			Source src = new Source(encryptContent);
			Element bookEle = src.getAllElements("book").get(0);
			OutputDocument doc = new OutputDocument(src);
			if(bookEle.getAttributes().get("verificationUID") == null){
				String countryString = "";
				if(countryUID > 0){
					countryString = " countryUID=\"" + countryUID + "\" ";
				}
				doc.insert(bookEle.getAttributes().getEnd(), " verificationUID = \"" + verificationUID + "\" verificationCode=\"" + verificationCode + "\" machineCode=\"" + machineCode + "\" expireTime=\"" + expireTime + "\"" + countryString);
			}

			encryptContent = Base64Coder.encodeString(doc.toString());
			encryptContent = AbacusEncryptionEngine.encryptUniqueMessage(encryptContent, schmeNo, code);
			FileUtils.writeFileContent(file, encryptContent, false);
		}
		else{
			String encryptContent = FileUtils.readFileContent(file);
			encryptContent = AbacusEncryptionEngine.decryptUniqueMessage(encryptContent, 3, encryptKey);
			encryptContent = AbacusEncryptionEngine.encryptUniqueMessage(encryptContent, schmeNo, code);
			FileUtils.writeFileContent(file, encryptContent, false);
		}
	}

  	private void writeVersionFile(File currentZip, File xmlDir, int newVersion) throws Exception{
		File subContentXML = new File(xmlDir, "subContent.xml");
		String subXML = FileUtils.readFileContent(subContentXML);
		subXML = AbacusEncryptionEngine.decryptAbacusMessage(subXML);
		if(subXML.equals("")){
			subXML = "<config>" + Base64Coder.decodeString(subXML) + "</config>";
		}
		else{
			subXML = Base64Coder.decodeString(subXML);
		}
		Source src = new Source(subXML);
		OutputDocument doc = new OutputDocument(src);
		Element config = src.getAllElements("config").get(0);
		Element ele = src.getElementById(currentZip.getName());
		if(ele == null){
			doc.insert(config.getContent().getEnd(), "<subcontent id=\""+ currentZip.getName() +"\" versionNo=\"" + newVersion + "\"></subcontent>\n");
		}
		else{
			Attribute versionNo = ele.getAttributes().get("versionNo");
			doc.replace(versionNo.getValueSegment().getBegin(), versionNo.getValueSegment().getEnd(), String.valueOf(newVersion));
		}
		subXML = AbacusEncryptionEngine.encyptAbacusMessage(Base64Coder.encodeString(doc.toString()));
		FileUtils.writeFileContent(subContentXML, subXML, false);
	}

  	private void writeBookSelfConfig(String bookUID, String subjectUID, String gradeUID, int schemeNo, int code) throws Exception{
  		File bookConfig = new File(localBookXMLDirectory, "bookself.cfg");
  		String bookConfigXML = FileUtils.readFileContent(bookConfig);
  		bookConfigXML = AbacusEncryptionEngine.decryptAbacusMessage(bookConfigXML);
  		if(bookConfigXML.equals("")){
  			bookConfigXML = "<bookself>\n</bookself>";
  		}
  		else{
  			bookConfigXML = Base64Coder.decodeString(bookConfigXML);
  		}
  		Source src = new Source(bookConfigXML);
  		OutputDocument doc = new OutputDocument(src);
  		Element config = src.getAllElements("bookself").get(0);
  		Element ele = src.getElementById(bookUID);
  		if(ele == null){
  			doc.insert(config.getContent().getEnd(), "<book id=\""+ bookUID +"\" subjectUID=\"" + subjectUID + "\" gradeUIDs=\"" + gradeUID + "\" code=\"" + code + "\" schemeNo=\"" + schemeNo + "\"></book>\n");
  		}
  		bookConfigXML = AbacusEncryptionEngine.encyptAbacusMessage(Base64Coder.encodeString(doc.toString()));
  		FileUtils.writeFileContent(bookConfig, bookConfigXML, false);
  	}

  	public String readBookSelfConfig(int currentSystemLanguageUID) throws Exception{
  		File bookConfig = new File(localBookXMLDirectory, "bookself.cfg");
  		if(bookConfig.exists()){
  			String bookConfigXML = FileUtils.readFileContent(bookConfig);
  	  		bookConfigXML = AbacusEncryptionEngine.decryptAbacusMessage(bookConfigXML);
  	  		if(bookConfigXML.equals("")){
  	  			bookConfigXML = "<bookself>\n</bookself>";
  	  		}
  	  		else{
  	  			bookConfigXML = Base64Coder.decodeString(bookConfigXML);
  	  		}
  	  		return bookConfigXML;
  		}
  		if(currentSystemLanguageUID == 1){
  			throw new Exception("The book configuration file does not exist! [ Code: 7 ]");
  		}
  		else{
  			throw new Exception("\u627e\u4e0d\u5230\u96fb\u5b50\u66f8\u7684\u76f8\u95dc\u914d\u7f6e\u6a94\u6848\uff01[ Code: 7 ]");
  		}
  	}

  	private void writeBookSelfSubjectGradeList(String subjectList, String gradeList) throws Exception{
  		File bookConfig = new File(localBookXMLDirectory, "bookself.cfg");
  		String bookConfigXML = FileUtils.readFileContent(bookConfig);
  		bookConfigXML = AbacusEncryptionEngine.decryptAbacusMessage(bookConfigXML);
  		if(bookConfigXML.equals("")){
  			bookConfigXML = "<bookself>\n</bookself>";
  		}
  		else{
  			bookConfigXML = Base64Coder.decodeString(bookConfigXML);
  		}
  		Source src = new Source(bookConfigXML);
  		OutputDocument doc = new OutputDocument(src);
  		Element config = src.getAllElements("bookself").get(0);
  		java.util.List<Element> subjectListEle = src.getAllElements("subjectlist");
  		java.util.List<Element> gradeListEle = src.getAllElements("gradelist");
  		if(subjectListEle.isEmpty()){
  			doc.insert(config.getContent().getEnd(),
  					"<subjectlist>" + subjectList + "</subjectlist>\n" +
  					"<gradelist>" + gradeList + "</gradelist>\n");
  		}
  		else{
  			doc.replace(subjectListEle.get(0).getContent().getBegin(), subjectListEle.get(0).getContent().getEnd(), subjectList);
  			doc.replace(gradeListEle.get(0).getContent().getBegin(), gradeListEle.get(0).getContent().getEnd(), gradeList);
  		}
  		bookConfigXML = AbacusEncryptionEngine.encyptAbacusMessage(Base64Coder.encodeString(doc.toString()));
  		FileUtils.writeFileContent(bookConfig, bookConfigXML, false);
  	}

  /* Read Tools Script */
  	private String readNativeToolsControllerScript(AbacusActivityHandler abacusActivityHandler, String currentPointingBookDirectory, String bookUID) throws Exception{
  		File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
		File jsDir = new File(bookDir, "JavaScript");
		Element bookEle = null;
		int encryptionKey = 0;
		int schemeNoForTeacher = 3;
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			try{
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
		  		Source bookConfigSrc = new Source(bookConfigXML);
		  		bookEle = bookConfigSrc.getElementById(bookUID);
			}
			catch(Exception e){
			}
			try{
				encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + 99999;
			}
			catch(Exception e){
				throw new Exception("This is not a valid book for conversion !");
			}
		}
		String jsContent = "";
		File jsFile = new File(jsDir, "BY_NativeToolsController.js");
		String content = FileUtils.readFileContent(jsFile);
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			if(applicationSetting.isDashBoardMode()){
				content = Base64Coder.decodeString(
						AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
				);
			}
			else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
			}
			else{
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
			}
		}
		return Base64Coder.encodeString(jsContent + content);
  	}

  @SuppressWarnings("unused")
  private String readToolsScript(AbacusActivityHandler abacusActivityHandler, String currentPointingBookDirectory, String toolsName, String bookUID, boolean readToolsCommunicator) throws Exception{
	File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
	String toolsXML = FileUtils.readFileContent(new File(bookDir, "JavaScript/tools.xml"));
	Element toolsEle = null;
	try{
		Source toolsSource = new Source(toolsXML);
		toolsEle = toolsSource.getElementById(toolsName);
	}
	catch(Exception e){
	}

	Element bookEle = null;
	int encryptionKey = 0;
	int schemeNoForTeacher = 3;
	ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
	if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
		try{
			String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
	  		Source bookConfigSrc = new Source(bookConfigXML);
	  		bookEle = bookConfigSrc.getElementById(bookUID);
		}
		catch(Exception e){
		}
		try{
			encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + 99999;
		}
		catch(Exception e){
			throw new Exception("This is not a valid book for conversion !");
		}
	}

	String cssContent = "", jsContent = "", htmlContent = "",content = "";
	if(toolsEle != null){
		File toolsDir = new File(bookDir, "JavaScript/tools");
		List<Element> elements = null;

			//To read CSS
			elements = toolsEle.getAllElements("css");
			for(Element css:elements){
				content = FileUtils.readFileContent(new File(toolsDir, css.getContent().toString()));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				cssContent += content;
			}

			//To read the csspc CSS entries
				elements = toolsEle.getAllElements("csspc");
				for(Element css:elements){
					content = FileUtils.readFileContent(new File(toolsDir, css.getContent().toString()));
					if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
						if(applicationSetting.isDashBoardMode()){
							content = Base64Coder.decodeString(
									AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
							);
						}
						else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
							content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
						}
						else{
							content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
						}
					}
					cssContent += content;
				}

			//To read JS
			if(readToolsCommunicator){
				content = FileUtils.readFileContent(new File(toolsDir.getParentFile(), "BY_NativeToolsController.js"));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				jsContent += content;
			}
			elements = toolsEle.getAllElements("js");
			for(Element js:elements){
				content = FileUtils.readFileContent(new File(toolsDir, js.getContent().toString()));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				jsContent += content;
			}

			//To read HTML
			elements = toolsEle.getAllElements("html");
			for(Element html:elements){
				content = FileUtils.readFileContent(new File(toolsDir, html.getContent().toString()));
				if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
					if(applicationSetting.isDashBoardMode()){
						content = Base64Coder.decodeString(
								AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
						);
					}
					else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
					}
					else{
						content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
					}
				}
				htmlContent += content;
			}

			cssContent = Base64Coder.encodeString(cssContent);
			jsContent = Base64Coder.encodeString(jsContent);
			htmlContent = Base64Coder.encodeString(htmlContent);
	}
	return cssContent + "|" + jsContent + "|" + htmlContent;
  }

  private String readToolsScriptFromStorage(AbacusActivityHandler abacusActivityHandler, WebView caller, String currentPointingBookDirectory, String storageName, String bookUID, boolean readToolsCommunicator) throws Exception{
	String data = WebViewLogicController.getInstance().getApplicationStorageData(abacusActivityHandler, caller, storageName);
	Source dataSource = new Source(Base64Coder.decodeString(data));
	List<Element> elements = dataSource.getAllElements("value");
	String jsContent = elements.get(0).getContent().toString();
	String cssContent = elements.get(1).getContent().toString();
	String htmlContent = elements.get(2).getContent().toString();

	if(readToolsCommunicator){
		Element bookEle = null;
		int encryptionKey = 0;
		int schemeNoForTeacher = 3;
		ApplicationSetting applicationSetting = ApplicationSetting.getInstance();
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			try{
				String bookConfigXML = readBookSelfConfig(abacusActivityHandler.getCurrentSystemLanguageUID());
		  		Source bookConfigSrc = new Source(bookConfigXML);
		  		bookEle = bookConfigSrc.getElementById(bookUID);
			}
			catch(Exception e){
			}
			try{
				encryptionKey = Integer.valueOf(bookUID.split("_")[0]) + 99999;
			}
			catch(Exception e){
				throw new Exception("This is not a valid book for conversion !");
			}
		}
		File bookDir = FileUtils.getCorrespondingFile(currentPointingBookDirectory);
		File toolsDir = new File(bookDir, "JavaScript/tools");

		//To read JS
		String content = FileUtils.readFileContent(new File(toolsDir.getParentFile(), "BY_NativeToolsController.js"));
		if(!applicationSetting.getMode().equals(ApplicationSetting.EDITOR_MODE)){
			if(applicationSetting.isDashBoardMode()){
				content = Base64Coder.decodeString(
						AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey)
				);
			}
			else if(applicationSetting.getMode().equals(ApplicationSetting.STUDENT_MODE)){
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, Integer.valueOf(bookEle.getAttributeValue("schemeNo")), Integer.valueOf(bookEle.getAttributeValue("code"))));
			}
			else{
				content = Base64Coder.decodeString(AbacusEncryptionEngine.decryptUniqueMessage(content, schemeNoForTeacher, encryptionKey));
			}
		}
		jsContent = Base64Coder.encodeString(Base64Coder.decodeString(jsContent) + content);
	}

	return cssContent + "|" + jsContent + "|" + htmlContent;
  }

  private EBookActiveModeSetting getActiveModeSetting(AbacusActivityHandler abacusActivityHandler, WebView caller){
	  EBookPageView.EBookActiveMode activeMode = (caller == abacusActivityHandler.getEBookPageView().getSplitPaneWebView() || caller == abacusActivityHandler.getEBookPageView().getSplitPaneToolsWebView() || caller == abacusActivityHandler.getEBookPageView().getSplitPaneTextSearchWebView())?EBookPageView.EBookActiveMode.SPLIT_PANE_ACTIVE:EBookPageView.EBookActiveMode.MAIN_PAGE_ACTIVE;
	  EBookActiveModeSetting setting = activeModeSettingMap.get(activeMode);
	  if(setting == null){
		  setting = new EBookActiveModeSetting();
		  activeModeSettingMap.put(activeMode, setting);
	  }
	  return setting;
  }

  /* This class is used to store the active mode information for display at the EBook Page View */
  private class EBookActiveModeSetting{
	  String jsIFrameString = "";
	  String bookUID = "";
	  EBookNativeApiChecksum bookCheckSum = null;
	  int bookNativeVersion = 1;
	  String bookJavascriptVersion = "2.0.0.0";
	  boolean canEditPageView = true ;
	  boolean canEditPageResources = true;
	  boolean reloadTextSearchView = true;
	  HashMap<String,Boolean> loadedToolsMap = new HashMap<String,Boolean>();
	  boolean isUsingBookSectionIndex = false;
  }

  private final HashMap<EBookPageView.EBookActiveMode, EBookActiveModeSetting> activeModeSettingMap;
}
