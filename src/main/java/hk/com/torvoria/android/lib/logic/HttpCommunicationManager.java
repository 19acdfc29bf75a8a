/*
 * Sends HTTP requests for a client app and turns replies or failures into the app's own exception
 * types. Text requests go through sendRequestToServer, which may prefix a nonce from
 * getServerNonce, may encrypt bodies with AbacusCryptoEngine, and retries connection failures.
 * sendRequestToServerDownloadFile streams a reply into a file with progress, and sendFileToServer
 * uploads a file, cut into temporary parts by spliteFiles when large. Connections come from
 * getURLConnection, most requests get headers from addRelatedHeader, and any status of 400 or more
 * goes to handleHttpError, which always throws. Shared state is the lazily created singleton plus
 * the mutable static settings that all methods read.
 */
package hk.com.torvoria.android.lib.logic;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.AbacusCryptoEngine;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.data.ConnectionFailException;
import hk.com.torvoria.android.lib.data.DiskWriteFailException;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.InvalidPasscodeException;
import hk.com.torvoria.android.lib.data.InvalidUserTokenException;
import hk.com.torvoria.android.lib.data.ProgressHandler;
import hk.com.torvoria.android.lib.data.ProgressStatusDelegate;
import hk.com.torvoria.android.lib.data.ServiceUnavailableException;
import hk.com.torvoria.android.lib.data.SystemLanguageUID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Has no instance fields, so everything it reads comes from the static fields below or from
 * ApplicationSetting.
 */
public class HttpCommunicationManager
{
	/**
	 * Requests whose path contains this host name are downloaded with a bare GET, with no body, no
	 * nonce and none of the headers from addRelatedHeader.
	 */
	public final static String AWS_S3_DOMAIN_NAME = "s3.amazonaws.com";
	
	/**
	 * 32768 bytes, the chunk size for every read and write loop here, so download and upload
	 * progress moves in steps of at most this many bytes.
	 */
	public final static int BUFFER_SIZE = 1024 * 32;
	/**
	 * Counts total attempts, not extra retries: with 3, sendRequestToServer tries three times and
	 * throws ConnectionFailException after the third failure.
	 */
	public final static int RETRY_MAX_COUNT = 3;
	/**
	 * Milliseconds slept between attempts; three attempts give at most two sleeps, about 2 seconds
	 * in all.
	 */
	public final static int RETRY_DELAY = 1000;
	
	public final static String HTTP_GET = "GET";
	public final static String HTTP_POST = "POST";
	public final static String HTTP_HEAD = "HEAD";
	
	/**
	 * 50,000,000 bytes. Uploads larger than this are split when the caller allows it, and
	 * spliteFiles starts a new part only after a part has grown past this size, so parts come out
	 * slightly larger. Because it is mutable, a change affects every later upload.
	 */
	public static long SPLIT_FILE_SIZE = (1000000 * 50);
	/**
	 * Charset used to encode request text and to decode reply bytes into strings; mutable and
	 * shared by all calls.
	 */
	public static String CHARACTER_SET = "UTF-8";
	/**
	 * Value of the os-details header that addRelatedHeader adds; empty unless assigned.
	 */
	public static String OS_DETAILS = "";
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static HttpCommunicationManager manager;
	
	public static HttpCommunicationManager getInstance()
	{
		if(manager == null)
		{
			manager = new HttpCommunicationManager();
		}
		
		return manager;
	}
	
	/**
	 * Sends a HEAD request and returns the Last-Modified time; HttpURLConnection.getLastModified
	 * gives milliseconds since the epoch, or 0 when the header is absent. Status codes of 400 or
	 * more throw through handleHttpError instead of returning.
	 */
	public long getLastModifiedDateOfServerFile(String requestPath) throws Exception
	{
		try
		{
			long lastModifiedDate = 0;
			
			// Each path segment is percent-encoded before the URL is built, so a name such as "a
			// b.txt" is requested as "a%20b.txt".
			requestPath = this.encodeToUrlString(requestPath);
		
			URL url = new URL(requestPath);
			HttpURLConnection httpCon = this.getURLConnection(requestPath, url);
			
			httpCon.setRequestMethod(HTTP_HEAD);
			this.addRelatedHeader(httpCon);
			
			int responseCode = httpCon.getResponseCode();
			
			if(responseCode >= 400)
			{
				this.handleHttpError(responseCode, httpCon);
			}
			
			lastModifiedDate = httpCon.getLastModified();
			
			return lastModifiedDate;
		}
		catch(Exception ex)
		{
			// Rethrows unchanged, so callers see the original exception type.
			throw ex;
		}
	}
	
	/**
	 * Posts requestContent as text and returns the reply decoded with CHARACTER_SET.
	 * Connection-level failures and InvalidPasscodeException are retried up to RETRY_MAX_COUNT
	 * attempts and then reported as ConnectionFailException. Its message comes from
	 * currentSystemLanguageUID, which must be a valid index into
	 * SystemLanguageUID.CONNECTION_FAIL_MESSAGE. Other status errors are not retried and surface
	 * as the exception that handleHttpError throws.
	 */
	public String sendRequestToServer(String requestContent, String requestPath, int currentSystemLanguageUID) throws Exception
	{
		// Failures are held in these variables and rethrown after the try in a fixed order:
		// invalid token, then service unavailable, then anything else. A call sets at most one of
		// them.
		Exception excptOccurred = null;
		
		InvalidUserTokenException invalidUserTokenException = null;
		ServiceUnavailableException serviceUnavailableException = null;
		
		String responseContent = ""; 
		
		try
		{
			// Every match of the first fixed token in the request text is replaced by the second
			// before sending. replaceAll treats the first argument as a regular expression.
			requestContent = requestContent.replaceAll("PHNtYXJ0ZXN0cmVxdWVzdD48YWJhY3Vza2V5PktleUE8L2FiYWN1c2tleT4", "PHRwOXV8OZP7mkSfdWMpvL79QWQtH8Iek7G4AnhezNE2H4JrPHI3v4jpsF0");
			boolean isEncrypt = false;
			
			if(ApplicationSetting.getInstance().getEncryptType().equals(ApplicationSetting.RSA_ENCRYPT))
			{
				isEncrypt = requestPath.startsWith("https://");
				
				requestPath = requestPath.replace("https://", "http://").replace(":443", "");
				// The path is encoded only in RSA mode; otherwise it is used exactly as passed.
				requestPath = this.encodeToUrlString(requestPath);
			}
		
			URL url = new URL(requestPath);
			
			int retryCount = 0;
			
			// Each pass is one attempt. On success the loop breaks. A failure swallowed by the
			// inner catches falls through to retryCount++ and then either sleeps or, on the last
			// attempt, throws. Exceptions the inner catches do not match, such as those from
			// handleHttpError, leave the loop at once and reach the outer catches.
			while(retryCount < HttpCommunicationManager.RETRY_MAX_COUNT)
			{
				BufferedOutputStream bos = null;
				BufferedInputStream bis = null;
				
				ByteArrayOutputStream baos = null;
				
				try
				{
					String fullContent = requestContent;
					
					// A fresh nonce is fetched for each attempt unless the port is 10000 or above;
					// a URL with no explicit port has getPort() of -1 and so always fetches one.
					// An empty nonce, which getServerNonce returns on any failure, leaves the body
					// unprefixed; otherwise the body becomes "nonce;content".
					if(!this.canSkipNonce(url.getPort()))
					{
						String nonceKey = this.getServerNonce(requestPath);
					
						if(!nonceKey.equals(""))
						{
							fullContent = nonceKey + ";" + requestContent;
						}
					}
					
					HttpURLConnection httpCon = this.getURLConnection(requestPath, url);
					
					httpCon.setRequestMethod(HTTP_POST);
					this.addRelatedHeader(httpCon);
					
					httpCon.setDoInput(true);
			    	httpCon.setDoOutput(true);
				
					// The body is encoded first and then encrypted if isEncrypt is set, so
					// Content-Length is set from the byte count that is actually written.
					byte[] byteToSend = fullContent.getBytes(HttpCommunicationManager.CHARACTER_SET);
					
					if(isEncrypt)
					{
						byteToSend = AbacusCryptoEngine.processPublicKeyData(byteToSend, AbacusCryptoEngine.ENCRYPT_MODE);
					}
					
					httpCon.setRequestProperty("Content-Length", String.valueOf(byteToSend.length));
					
					bos = new BufferedOutputStream(httpCon.getOutputStream());
					bos.write(byteToSend);
				
					bos.flush();
				
					// getResponseCode completes the exchange. Codes of 400 or more go to
					// handleHttpError, which always throws, so the read below runs only for
					// successful codes.
					int responseCode = httpCon.getResponseCode();
				
					if(responseCode >= 400)
					{
						this.handleHttpError(responseCode, httpCon);
					}
					
					bis = new BufferedInputStream(httpCon.getInputStream());
					
					baos = new ByteArrayOutputStream();
					
					byte[] readDataBuffer = new byte[HttpCommunicationManager.BUFFER_SIZE];
			    	int readlength = -1;
			    	
			    	// Reads until -1; an EOFException from the stream is treated as the end of the
			    	// body, not as a failure.
			    	try
			    	{
				    	while((readlength = bis.read(readDataBuffer)) != -1)
				    	{
				    		baos.write(readDataBuffer, 0, readlength);
				    	}
			    	}
			    	catch(EOFException ex)
			    	{
			    	}
			    	
			    	retryCount = HttpCommunicationManager.RETRY_MAX_COUNT;
			    	
			    	// The whole body is buffered first, because decryption is applied to the
			    	// complete byte array before decoding with CHARACTER_SET.
			    	byte[] returnFullReponse = baos.toByteArray();
			    	
			    	if(isEncrypt)
					{
			    		returnFullReponse = AbacusCryptoEngine.processPublicKeyData(returnFullReponse, AbacusCryptoEngine.DECRYPT_MODE);
					}
			    	
			    	responseContent = new String(returnFullReponse, HttpCommunicationManager.CHARACTER_SET);
			    	
			    	break;
				}
				// Connection failures fall through to the retry handling below
				catch(InvalidPasscodeException ex)
				{
				}
				catch(ConnectException ex)
				{
				}
				catch(NoRouteToHostException ex)
				{
				}
				catch(PortUnreachableException ex)
				{
				}
				catch(SocketTimeoutException ex)
				{
				}
				catch(UnknownHostException ex)
				{
				}
				catch(UnknownServiceException ex)
				{
				}
				catch(FileNotFoundException ex)
				{
				}
				catch(SocketException ex)
				{
				}
				finally
				{
					// Runs after success and failure alike. Errors while closing are ignored, so
					// they cannot replace the outcome of the attempt.
					try
					{
						if(baos != null)
						{
							baos.close();
						}
						
						if(bos != null)
						{
							bos.close();
						}
						
						if(bis != null)
						{
							bis.close();
						}
					}
					catch(Exception ex)
					{
					}
				}
				
				// Reached only after a swallowed failure. With RETRY_MAX_COUNT of 3, successive
				// failures make retryCount 1 (sleep), 2 (sleep) and then 3 (throw).
				retryCount ++;
				
				if(retryCount >= HttpCommunicationManager.RETRY_MAX_COUNT)
				{
					// The message is picked by language index; an index outside the array throws
					// ArrayIndexOutOfBoundsException instead, which the outer catch passes on as
					// is.
					String msg = SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID];
					throw new ConnectionFailException(msg);
				}
				
				// If the sleep is interrupted, InterruptedException ends the call through the
				// outer catch.
				Thread.sleep(HttpCommunicationManager.RETRY_DELAY);
			}
		}
		catch(InvalidUserTokenException ex)
		{
			invalidUserTokenException = ex;
		}
		catch(ServiceUnavailableException ex)
		{
			serviceUnavailableException = ex;
		}
		catch(Exception ex)
		{
			excptOccurred = ex;
		}
		
		if(invalidUserTokenException != null)
		{
			throw invalidUserTokenException;
		}
		
		if(serviceUnavailableException != null)
		{
			throw serviceUnavailableException;
		}
		
		if(excptOccurred != null)
		{
			throw excptOccurred;
		}
		
		// Reached only after a successful read, so an empty string here means the server sent an
		// empty body.
		return responseContent;
	}
	
	/**
	 * Sends a request and streams the reply into destFile, resolved through
	 * FileUtils.getCorrespondingFile. Returns the path from FileUtils.getStandardPath, or "" when
	 * the written file is empty. There is no retry. Network failures become
	 * ConnectionFailException, and so does a body shorter than Content-Length. Other I/O errors
	 * inside the file-copy block become DiskWriteFailException.
	 */
	public String sendRequestToServerDownloadFile(AbacusActivityHandler abacusActivityHandler, ProgressHandler progressStatusIndicator, ProgressStatusDelegate progressStatusDelegate, String requestContent, String requestPath, String destFile, int currentSystemLanguageUID) throws DiskWriteFailException, ConnectionFailException, Exception
	{
		Exception excptOccurred = null;
		
		InvalidUserTokenException invalidUserTokenException = null;
		ServiceUnavailableException serviceUnavailableException = null;
		
		String responseContent = ""; 
		
		String fieldString;
		
		byte[] byteToSend;
		
		// Declared outside the try so that the finally block can close whichever streams were
		// opened, whichever step failed.
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		
		try
		{
			// Same token swap and RSA path rewrite as in sendRequestToServer.
			requestContent = requestContent.replaceAll("PHNtYXJ0ZXN0cmVxdWVzdD48YWJhY3Vza2V5PktleUE8L2FiYWN1c2tleT4", "PHRwOXV8OZP7mkSfdWMpvL79QWQtH8Iek7G4AnhezNE2H4JrPHI3v4jpsF0");
			boolean isEncrypt = false;
			
			if(ApplicationSetting.getInstance().getEncryptType().equals(ApplicationSetting.RSA_ENCRYPT))
			{
				isEncrypt = requestPath.startsWith("https://");
				
				requestPath = requestPath.replace("https://", "http://").replace(":443", "");
				requestPath = this.encodeToUrlString(requestPath);
			}
			
			URL url = new URL(requestPath);
			
			// Progress is reported only when the server sends Content-Length. Otherwise
			// downloadFileLength stays null, and canShowDownloadProgress guards every use of it.
			BigDecimal downloadFileLength = null;
			int currentTotalRead = 0;
			
			boolean canShowDownloadProgress = false;
			int progressVal;
		
			try
			{
				HttpURLConnection httpCon = this.getURLConnection(requestPath, url);
				
				// Paths on S3 are fetched with a plain GET. Other paths are POSTed as in
				// sendRequestToServer, with nonce prefix and optional encryption, but here the
				// reply bytes are written to the file as received, without decryption.
				if(requestPath.contains(HttpCommunicationManager.AWS_S3_DOMAIN_NAME))
				{
					httpCon.setRequestMethod(HTTP_GET);
				}
				else
				{
					httpCon.setRequestMethod(HTTP_POST);
					this.addRelatedHeader(httpCon);
					
					httpCon.setDoInput(true);
			    	httpCon.setDoOutput(true);
					
					fieldString = requestContent;
					
					if(!this.canSkipNonce(url.getPort()))
					{
						String nonceKey = this.getServerNonce(requestPath);
					
						if(!nonceKey.equals(""))
						{
							fieldString = nonceKey + ";" + requestContent;
						}
					}
				
					byteToSend = fieldString.getBytes(HttpCommunicationManager.CHARACTER_SET);
					
					if(isEncrypt)
					{
						byteToSend = AbacusCryptoEngine.processPublicKeyData(byteToSend, AbacusCryptoEngine.ENCRYPT_MODE);
					}
				
					httpCon.setRequestProperty("Content-Length", String.valueOf(byteToSend.length));
					
					bos = new BufferedOutputStream(httpCon.getOutputStream());
					bos.write(byteToSend);
				
					bos.flush();
				}
				
				int responseCode = httpCon.getResponseCode();
				
				if(responseCode >= 400)
				{
					this.handleHttpError(responseCode, httpCon);
				}
				
				bis = new BufferedInputStream(httpCon.getInputStream());
			
				// Missing parent folders are created first. If that fails, opening the
				// FileOutputStream throws FileNotFoundException, which the catch below turns into
				// DiskWriteFailException.
				File downloadDestFile = FileUtils.getCorrespondingFile(destFile);
				
				if(!downloadDestFile.getParentFile().exists())
				{
					downloadDestFile.getParentFile().mkdirs();
				}
	    	
		    	try
		    	{
			    	fos = new FileOutputStream(downloadDestFile);
			    	int byteRead = 0;
			    	int progress = 0;
			    	
			    	// When present, the header value is parsed into a BigDecimal to serve as the
			    	// divisor for the percentage.
			    	String contentLength = httpCon.getHeaderField("Content-Length");

		            if(contentLength != null)
		            {
		            	canShowDownloadProgress = true;
		            	downloadFileLength = new BigDecimal(contentLength);
		            }
		
		            byte[] b = new byte[HttpCommunicationManager.BUFFER_SIZE];
		            
		            while((byteRead = bis.read(b)) != -1)
		            {
		                fos.write(b, 0, byteRead);
		                currentTotalRead += byteRead;
		                
		                if(canShowDownloadProgress)
		                {
		                	// The percentage is read divided by total, rounded half-up to 4
		                	// decimals, times 100, then truncated: 32768 of 100000 bytes gives
		                	// 0.3277, then 32.77, then 32. progressStatusDelegate maps it to the
		                	// shown value, so it must be non-null whenever progressStatusIndicator
		                	// is.
		                	progress = new BigDecimal(currentTotalRead).divide(downloadFileLength, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
		                	
		                	if(progressStatusIndicator != null)
		                	{
		                		progressVal = progressStatusDelegate.getDisplayProgressPercentage(progress);
		                		progressStatusIndicator.setProgress(progressVal);
		                	}
		                }
		            }
		            
		            // A stream that ends before Content-Length bytes have arrived counts as a
		            // dropped connection. For example, 60000 of 100000 bytes raises EOFException,
		            // which becomes ConnectionFailException; the partial file stays on disk.
		            if(canShowDownloadProgress && currentTotalRead < downloadFileLength.longValue())
		            {
		            	throw new EOFException();
		            }
		    	}
		    	catch(EOFException ex)
		    	{
		    		throw new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		    	}
		    	catch(IOException ex)
		    	{
		    		// Any other IOException in this block, whether from opening the file, writing
		    		// it or reading the network stream, is reported as a disk write failure.
		    		String msg = SystemLanguageUID.DISK_WRITE_FAIL_MESSAGE[currentSystemLanguageUID];
		    		throw new DiskWriteFailException(msg);
		    	}
		    	
		    	// Callers get "" instead of a path when zero bytes were written.
		    	responseContent = FileUtils.getStandardPath(downloadDestFile);
		
		    	if(downloadDestFile.length() == 0)
		    	{
		    		responseContent = "";
		    	}
			}
			catch(InvalidUserTokenException ex)
			{
				invalidUserTokenException = ex;
			}
			catch(ServiceUnavailableException ex)
			{
				serviceUnavailableException = ex;
			}
			catch(ConnectException ex)
			{
				// Socket-level failures outside the file-copy block become ConnectionFailException
				// with the localized message; the original exception is dropped.
				excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
			}
			catch(NoRouteToHostException ex)
			{
				excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
			}
			catch(PortUnreachableException ex)
			{
				excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
			}
			catch(SocketTimeoutException ex)
			{
				excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
			}
			catch(UnknownHostException ex)
			{
				excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
			}
			catch(UnknownServiceException ex)
			{
				excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
			}
			catch(FileNotFoundException ex)
			{
				excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
			}
			catch(Exception ex)
			{
				// Anything not matched above is passed on unchanged.
				excptOccurred = ex;
			}
		}
		catch(Exception ex)
		{
			// Catches failures raised before the connection attempt, such as a malformed URL.
			excptOccurred = ex;
		}
		finally
		{
			// The output file, the request stream and the response stream are closed whatever the
			// outcome; errors while closing are ignored.
			try
			{
				if(fos != null)
				{
					fos.close();
				}
				
				if(bos != null)
				{
					bos.close();
				}
				
				if(bis != null)
				{
					bis.close();
				}
			}
			catch(Exception ex)
			{
			}
		}
		
		if(invalidUserTokenException != null)
		{
			throw invalidUserTokenException;
		}
		
		if(serviceUnavailableException != null)
		{
			throw serviceUnavailableException;
		}
		
		if(excptOccurred != null)
		{
			throw excptOccurred;
		}
		
		return responseContent;
	}
	
	/**
	 * Uploads sendOrgFile to requestPath with extra headers from headerMap, which must not be
	 * null. When canUseSpliteSendMode is true and the file exceeds SPLIT_FILE_SIZE, the file goes
	 * out as several POSTs of temporary parts with block headers; each reply must read "success",
	 * and the method returns "". Otherwise one POST is made and its reply text is returned.
	 */
	public String sendFileToServer(AbacusActivityHandler abacusActivityHandler, ProgressHandler progressStatusIndicator, File sendOrgFile, String requestPath, HashMap<String, String> headerMap, boolean canUseSpliteSendMode, int currentSystemLanguageUID, int completeBlock, int totalBlock) throws Exception
	{
		// Checked before any stream is opened; this plain Exception is thrown directly and not
		// through the mapping below.
		if(sendOrgFile == null || !sendOrgFile.exists())
		{
			throw new Exception("The file does not exists, cannot send to server !");
		}
		
		Exception excptOccurred = null;
		
		ServiceUnavailableException serviceUnavailableException = null;
		
		String responseContent = ""; 
		
		DataOutputStream bos = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		
		// totalFileSize is the original file's size, and sendCopyLength is never reset between
		// parts, so the percentage tracks bytes sent out of the whole file.
		double totalFileSize;
		long sendCopyLength = 0;
		
		ArrayList<File> toSendList = null;
		boolean appendMode = false;
		
		ByteArrayOutputStream baos = null;
		
		try
		{
			if(progressStatusIndicator != null)
			{
				progressStatusIndicator.setProgress(0);
			}
			
			totalFileSize = Double.parseDouble(String.valueOf(sendOrgFile.length()));
			
			// Sends the file in one request when splitting is off or the file is at most
			// 50,000,000 bytes. A file of exactly 50,000,000 bytes is still sent whole; one of
			// 50,000,001 bytes is split.
			if(!canUseSpliteSendMode || totalFileSize <= HttpCommunicationManager.SPLIT_FILE_SIZE)
			{
				toSendList = new ArrayList<File>();
				toSendList.add(sendOrgFile);
			}
			else
			{
				toSendList = this.spliteFiles(sendOrgFile);
				appendMode = true;
			}
			
			// One connection per part, in order. HTTP_isFirstBlock is true only for i == 0 and
			// HTTP_isLastBlock only for the final part, so a single-part upload is both first and
			// last.
			for(int i = 0; i < toSendList.size(); i ++)
			{
				File splitedFile = toSendList.get(i);
		
				URL url = new URL(requestPath);
				HttpURLConnection httpCon = this.getURLConnection(requestPath, url);
				
				httpCon.setRequestMethod(HTTP_POST);
				this.addRelatedHeader(httpCon);
				
				httpCon.setDoInput(true);
		    	httpCon.setDoOutput(true);
			
		    	// Caller headers are set after addRelatedHeader, so a caller "os-details" or "id"
		    	// replaces those values. The block, Content-Length and File-Extension headers are
		    	// set afterwards and override caller keys with the same name.
		    	for(String key : headerMap.keySet())
		    	{
		    		httpCon.setRequestProperty(key, headerMap.get(key));
		    	}
		    	
		    	httpCon.setRequestProperty("HTTP_appendMode", String.valueOf(appendMode));
		    	httpCon.setRequestProperty("HTTP_isFirstBlock", String.valueOf(i == 0));
		    	httpCon.setRequestProperty("HTTP_isLastBlock", String.valueOf((i + 1) == toSendList.size()));
		    	
				// Content-Length is the size of this part, not of the whole file.
				httpCon.setRequestProperty("Content-Length", String.valueOf(splitedFile.length()));
				
				// The extension comes from the original file name, not from the temporary part:
				// "backup.tar.gz" sends "gz", and a name without a dot sends "".
				String extention = "";
		    	int extIndex = sendOrgFile.getName().lastIndexOf(".");
		    	
		    	if(extIndex >= 0)
		    	{
		    		extention = sendOrgFile.getName().substring(extIndex + 1);
		    	}
		    	
		    	httpCon.setRequestProperty("File-Extension", extention);
		    	
				byte[] b = new byte[HttpCommunicationManager.BUFFER_SIZE];
				int byteRead = 0;
				
				dis = new DataInputStream(new FileInputStream(splitedFile));
				bos = new DataOutputStream(httpCon.getOutputStream());
			
				while((byteRead = dis.read(b)) != -1)
				{
					bos.write(b, 0, byteRead);
					sendCopyLength += byteRead;
					
					BigDecimal copy = new BigDecimal(sendCopyLength);
                	BigDecimal total = new BigDecimal(totalFileSize);
                
                	// Uses the same rounding as the download percentage. With a 120,000,000-byte
                	// file, 32768 bytes sent gives 0.0003, which is 0 percent, and the last write
                	// reaches 100.
                	int progress = copy.divide(total, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                
                	if(progressStatusIndicator != null)
                	{
                		progressStatusIndicator.setProgress(progress);
                	}
				}
				
				bos.flush();
				
				// A status of 400 or more stops the upload here; in split mode, earlier parts have
				// already been sent by then.
				int responseCode = httpCon.getResponseCode();
				
				if(responseCode >= 400)
				{
					this.handleHttpError(responseCode, httpCon);
				}
				
				bis = new BufferedInputStream(httpCon.getInputStream());
				
				baos = new ByteArrayOutputStream();
				
				byte[] dataBuffer = new byte[HttpCommunicationManager.BUFFER_SIZE];
		    	int readlength = -1;
		    	
		    	try
		    	{
			    	while((readlength = bis.read(dataBuffer)) != -1)
			    	{
			    		baos.write(dataBuffer, 0, readlength);
			    	}
		    	}
		    	catch(EOFException ex)
		    	{
		    	}
		    	
		    	try
		    	{
		    		byte[] fullReponse = baos.toByteArray();
			    	String readed = new String(fullReponse, HttpCommunicationManager.CHARACTER_SET);
			    	
			    	// In split mode each part's reply must trim to "success", or the upload stops.
			    	// The streams are closed and set to null so the next part opens fresh ones and
			    	// the finally block skips them.
			    	if(appendMode)
			    	{
			    		if(!readed.trim().equals("success"))
			    		{
			    			throw new Exception("Fail to Upload the files to server !");
			    		}
			    		else
			    		{
				    		dis.close(); dis = null;
				    		baos.close(); baos = null;
				    		bos.close(); bos = null;
				    		bis.close(); bis = null;
			    		}
			    	}
			    	else
			    	{
			    		// In single-request mode the reply text is returned as is, untrimmed.
			    		responseContent = readed;
			    	}
		    	}
		    	catch(EOFException ex)
		    	{
		    	}
			}
		}
		catch(ServiceUnavailableException ex)
		{
			// ServiceUnavailableException and InvalidUserTokenException pass through unchanged.
			// Socket-level failures become ConnectionFailException with the localized message.
			// Anything else, such as a failed "success" check or a generic status error, is
			// wrapped in a new Exception whose cause is the original.
			serviceUnavailableException = ex;
		}
		catch(ConnectException ex)
		{
			excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		}
		catch(NoRouteToHostException ex)
		{
			excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		}
		catch(PortUnreachableException ex)
		{
			excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		}
		catch(SocketTimeoutException ex)
		{
			excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		}
		catch(UnknownHostException ex)
		{
			excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		}
		catch(UnknownServiceException ex)
		{
			excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		}
		catch(FileNotFoundException ex)
		{
			excptOccurred = new ConnectionFailException(SystemLanguageUID.CONNECTION_FAIL_MESSAGE[currentSystemLanguageUID]);
		}
		catch(InvalidUserTokenException ex)
		{
			excptOccurred = ex;
		}
		catch(Throwable ex)
		{
			excptOccurred = new Exception(ex);
		}
		finally
		{
			try
			{
				if(dis != null)
				{
					dis.close();
				}
				
				if(baos != null)
				{
					baos.close();
				}
				
				if(bos != null)
				{
					bos.close();
				}
				
				if(bis != null)
				{
					bis.close();
				}
			}
			catch(Exception ex)
			{
			}
			
			// Runs on success and failure alike and deletes only temporary parts. In
			// single-request mode the list holds the caller's original file, and appendMode being
			// false leaves it untouched.
			if(appendMode)
			{
				for(File file : toSendList)
				{
					FileUtils.deleteFilesAndDirectories(file);
				}
			}
		}
		
		if(serviceUnavailableException != null)
		{
			throw serviceUnavailableException;
		}
		
		if(excptOccurred != null)
		{
			throw excptOccurred;
		}
		
		return responseContent;
	}
	
	/**
	 * Copies orgFile into temporary files in the folder FileUtils resolves for "%TEMP%", starting
	 * a new file once the current one has passed SPLIT_FILE_SIZE, and returns them in order. The
	 * check runs after each write, so with full 32768-byte reads a part closes after 1526 buffers,
	 * at 50,003,968 bytes. A 120,000,000-byte file gives parts of 50,003,968, 50,003,968 and
	 * 19,992,064 bytes.
	 */
	private ArrayList<File> spliteFiles(File orgFile) throws Exception
	{
		ArrayList<File> splitedFile = new ArrayList<File>();
		
	    File tempFile = FileUtils.getCorrespondingFile("%TEMP%");
	    
	    FileInputStream fin = null;
	    FileOutputStream fout = null;
	    
	    try
	    {
	    	fin = new FileInputStream(orgFile);
	    	
    		// The first part is named with the current time in milliseconds. Later parts add their
    		// index, as in "<millis>_1_fx.tmp", so parts created in the same millisecond still get
    		// distinct names.
    		File tempSplitFile = new File(tempFile, new Date().getTime() + "_fx.tmp");
    		
    		fout = new FileOutputStream(tempSplitFile);
    		
    		splitedFile.add(tempSplitFile);
    		
    		long copy = 0;
    		
    		int length = 0;
    		byte[] buf = new byte[HttpCommunicationManager.BUFFER_SIZE];
    		
    		while((length = fin.read(buf)) != -1)
    		{
    			fout.write(buf, 0, length);
    			copy += length;
    			
    			// When the input ends right after a part boundary, the new part is created but
    			// receives nothing. For example, a 50,003,968-byte file with full reads gives that
    			// part plus an empty second one.
    			if(copy > HttpCommunicationManager.SPLIT_FILE_SIZE)
    			{
    				fout.close();
    				tempSplitFile = new File(tempFile, new Date().getTime() + "_" + splitedFile.size() + "_fx.tmp");
    				
    				fout = new FileOutputStream(tempSplitFile);
    				splitedFile.add(tempSplitFile);
    				
    				copy = 0;
    			}
    		}
	    }
	    catch(Throwable ex)
	    {
	    	// Any failure is wrapped in a plain Exception; part files already written are not
	    	// removed here.
	    	throw new Exception(ex);
	    }
	    finally
	    {
	    	try
	    	{
	    		if(fout != null)
	    		{
	    			fout.close();
	    		}
		        
	    		if(fin != null)
	    		{
	    			fin.close();
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    	}
	    }
	    
	    return splitedFile;
	}
	
	private String encodeToUrlString(String fullPath)
	{
		try
		{
			String prefix = "";
			
			if(fullPath.startsWith("http://"))
			{
				prefix = "http:/";
			}
			else if(fullPath.startsWith("https://"))
			{
				prefix = "https:/";
			}
			
			if(!prefix.equals(""))
			{
				fullPath = fullPath.replace("http://", "").replace("https://", "");
				
				String[] toBeEncodedString = fullPath.split("/");
				
				// prefix ends in a single slash, so adding "/" restores the "//" after the scheme.
				fullPath = prefix + "/" + toBeEncodedString[0];
				
				for(int index = 1 ; index < toBeEncodedString.length ; index ++)
				{
					fullPath += "/" + URLEncoder.encode(toBeEncodedString[index], "UTF-8");
				}
				
				fullPath = fullPath.replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\+","%20").replaceAll("\\%27","'").replaceAll("\\%21","!").replaceAll("\\%7E","~");
			}
		}
		catch(UnsupportedEncodingException ex)
		{
		}
		
		return fullPath;
	}
	
	private boolean canSkipNonce(int requestPort)
	{
		if(requestPort >= 10000)
		{
			return true;
		}
		
		return false;
	}
	
	private String getServerNonce(String requestPath)
	{
		String nonce = "";
		
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		
		ByteArrayOutputStream baos = null;
		
		try
		{
			// Everything after the last '/' is dropped. A path without any '/' makes lastIndex -1,
			// so substring throws, and the catch below turns that into "" as well.
			int lastIndex = requestPath.lastIndexOf("/");
			String serverFolderPath = requestPath.substring(0, lastIndex);
			
			String nonceUrlString = serverFolderPath + "/NonceManager";
			
			URL url = new URL(nonceUrlString);
			
			HttpURLConnection httpCon = this.getURLConnection(nonceUrlString, url);
			
			httpCon.setRequestMethod(HTTP_POST);
			this.addRelatedHeader(httpCon);
			
			httpCon.setDoInput(true);
	    	httpCon.setDoOutput(true);
		
			byte[] byteToSend = "".getBytes(HttpCommunicationManager.CHARACTER_SET);
			byteToSend = AbacusCryptoEngine.processPublicKeyData(byteToSend, AbacusCryptoEngine.ENCRYPT_MODE);
			
			httpCon.setRequestProperty("Content-Length", String.valueOf(byteToSend.length));
			
			bos = new BufferedOutputStream(httpCon.getOutputStream());
			bos.write(byteToSend);
		
			bos.flush();
		
			int responseCode = httpCon.getResponseCode();
		
			// Status errors here bypass handleHttpError, so an invalid token or a 503 on the nonce
			// request does not surface as its specific exception.
			if(responseCode >= 400)
			{
				throw new Exception("Error on request server: [" + responseCode +  "] " + httpCon.getResponseMessage());
			}
			
			bis = new BufferedInputStream(httpCon.getInputStream());
			
			baos = new ByteArrayOutputStream();
			
			byte[] readDataBuffer = new byte[HttpCommunicationManager.BUFFER_SIZE];
	    	int readlength = -1;
	    	
	    	try
	    	{
		    	while((readlength = bis.read(readDataBuffer)) != -1)
		    	{
		    		baos.write(readDataBuffer, 0, readlength);
		    	}
	    	}
	    	catch(EOFException ex)
	    	{
	    	}
	    	
	    	byte[] returnFullReponse = baos.toByteArray();
			returnFullReponse = AbacusCryptoEngine.processPublicKeyData(returnFullReponse, AbacusCryptoEngine.DECRYPT_MODE);
			
			nonce = new String(returnFullReponse, HttpCommunicationManager.CHARACTER_SET);
		}
		catch(Throwable ex)
		{
		}
		finally
		{
			try
			{
				if(baos != null)
				{
					baos.close();
				}
				
				if(bos != null)
				{
					bos.close();
				}
				
				if(bis != null)
				{
					bis.close();
				}
			}
			catch(Exception ex)
			{
			}
		}
		
		return nonce;
	}
	
	/**
	 * Adds os-details every time, even when empty, and adds the id header only when
	 * ApplicationSetting holds a non-empty user token. addRequestProperty appends, so each call on
	 * the same connection adds another value.
	 */
	private void addRelatedHeader(HttpURLConnection httpCon) throws Exception
	{
		httpCon.addRequestProperty("os-details", HttpCommunicationManager.OS_DETAILS);
		
		String userToken = ApplicationSetting.getInstance().getUserToken();
		
		if(!userToken.equals(""))
		{
        	httpCon.addRequestProperty("id", userToken);
		}
	}
	
	/**
	 * Both branches return the connection from url.openConnection(); the https branch only casts
	 * it. The scheme check uses the requestPath string, so it must agree with url; in RSA mode
	 * both have already been rewritten to http, so the plain branch runs.
	 */
	private HttpURLConnection getURLConnection(String requestPath, URL url) throws Exception
	{
		HttpURLConnection httpCon;
		
		if(requestPath.startsWith("https://"))
		{
			HttpsURLConnection secureCon = (HttpsURLConnection)url.openConnection();
			
            httpCon = secureCon;
		}
		else
		{
			HttpURLConnection normalCon = (HttpURLConnection)url.openConnection();
			httpCon = normalCon;
		}
		
		return httpCon;
	}
	
	/**
	 * Always throws. The codes defined on InvalidUserTokenException and InvalidPasscodeException
	 * map to those exceptions, 503 maps to ServiceUnavailableException, and every other code gives
	 * a plain Exception with the code and the server's message, for example "Error on request
	 * server: [404] Not Found".
	 */
	private void handleHttpError(int responseCode, HttpURLConnection httpCon) throws Exception
	{
		switch(responseCode)
		{
			case InvalidUserTokenException.INVALID_USER_TOKEN_CODE:
				throw new InvalidUserTokenException(httpCon.getResponseMessage());
			case InvalidPasscodeException.INVALID_PASSCODE:
				throw new InvalidPasscodeException();
			case 503:
				throw new ServiceUnavailableException("[" + responseCode +  "] " + httpCon.getResponseMessage());
			default:
				throw new Exception("Error on request server: [" + responseCode +  "] " + httpCon.getResponseMessage());
		}
	}
}
