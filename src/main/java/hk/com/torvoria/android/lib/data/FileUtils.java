/*
 * Static helpers for Android file work: resolving content URIs to paths, recursive size, delete,
 * move and copy over java.io.File trees, zip extraction with progress reporting, whole-file text
 * and byte reads and writes, and mapping prefixed path strings to real directories. The class
 * keeps no state, and each method uses only its arguments, plus the ApplicationSetting singleton
 * and external storage for path mapping. Move and copy recurse over directories and create missing
 * parent directories before writing, and unzip writes each entry through copyInputStream while
 * reporting to an optional ProgressHandler.
 */
package hk.com.torvoria.android.lib.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ApplicationSetting;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils {
	
	public static final String CHARACTER_SET = "UTF-8";
	/**
	 * Chunk size in bytes (32 KiB) for each read in copyFile and copyInputStream.
	 */
	public static final int BUFFER_SIZE = 32768;
	
	/**
	 * With no cursor the URI's own path is returned; otherwise the "_data" column of the first row
	 * is read, and the cursor is closed even if that read throws.
	 */
	public static String getAndroidRealPath(Context context, Uri uri) {
        String filePath;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            filePath = uri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex("_data");
                filePath = cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }
	
	/**
	 * Walks the tree and, for each file not starting with "._" and ending in .js, .css, .xml,
	 * .html or .htm, adds the bytes a URL stream reports as available plus the file length; other
	 * files add nothing, and a null or non-directory argument gives 0.
	 */
	public static long sumDirectoriesSize(File sourceFile) throws Exception{
		long tempSum = 0;
		if(sourceFile != null && sourceFile.isDirectory()){
			File[] listedFiles = sourceFile.listFiles();
			for(File listFile : listedFiles){
				if(listFile.isDirectory()){
					tempSum += sumDirectoriesSize(listFile);
				}else if(listFile.isFile() && (!listFile.getName().startsWith("._")) && ((listFile.getName().endsWith(".js")) || (listFile.getName().endsWith(".css")) || 
						(listFile.getName().endsWith(".xml")) || (listFile.getName().endsWith(".html")) || (listFile.getName().endsWith(".htm")))){
					URL url = new URL("file://" + getUrlPath(listFile));
					
					InputStream inputStream = null;
					try{
						inputStream = url.openStream();
						tempSum += inputStream.available();
					}finally{
                        if (inputStream != null)
                        	inputStream.close();
			        }
                    tempSum += listFile.length();
				}
			}
		}
		return tempSum;
	}
	
	/**
	 * Deletes depth first, emptying each directory before removing it, because a non-empty
	 * directory cannot be deleted; a missing path just makes delete return false.
	 */
	public static void deleteFilesAndDirectories(File path){
		if(path.exists() && path.isDirectory()){
			File[] files = path.listFiles();
			for(int i = 0; i < files.length; i++){
				if(files[i].isDirectory()){
					FileUtils.deleteFilesAndDirectories(files[i]);
				}else{
					files[i].delete();	
				}
			}
		}
		path.delete();
	}
	
	/**
	 * For a directory only its top-level children are renamed into desFile, and every name clash
	 * is settled before any rename: with removeIfExists the clashing entries are deleted,
	 * otherwise an exception is thrown and nothing moves. A single file gets its parent
	 * directories created, and an existing destination is deleted or causes an exception.
	 */
	public static void moveFile(File srcFile, File desFile, boolean removeIfExists) throws Exception{
		if(srcFile.isDirectory()){
			if(!desFile.exists()){
				desFile.mkdir();
			}
			
			boolean canContinueMove = true;
			File[] listFile =  srcFile.listFiles();
			for(File sourceFile : listFile){
				File destinationFile = new File(desFile, sourceFile.getName());
				if(destinationFile.exists()){
					if(removeIfExists){
						deleteFilesAndDirectories(destinationFile);
					}else{
						canContinueMove = false;
					}
				}
			}
			if(!canContinueMove)
				throw new Exception("Some Files exist !\nCannot move to that directory !");
			
			
			for(File sourceFile : listFile){
				File destinationFile = new File(desFile, sourceFile.getName());
				sourceFile.renameTo(destinationFile);
			}
			
		}else{
			if(!desFile.getParentFile().exists())
				desFile.getParentFile().mkdirs();
			if(desFile.exists()){
				if(removeIfExists){
					deleteFilesAndDirectories(desFile);
				}else{
					throw new Exception("File exists !\nCannot move to that directory !");
				}
			}
			srcFile.renameTo(desFile);
		}
	}
	
	/**
	 * Recurses down to single files, so existing destination directories are merged and clashes
	 * are judged per file. A clash without removeIfExists throws at that file, and files moved
	 * before it stay moved; source directories are emptied but not deleted.
	 */
	public static void moveFileByIndividualMode(File srcFile, File desFile, boolean removeIfExists) throws Exception{
		if(srcFile.isDirectory()){
			if(!desFile.exists()){
				desFile.mkdirs();
			}
			String[] sourceFilesName = srcFile.list();
			for(String sourceFileName : sourceFilesName){
				FileUtils.moveFileByIndividualMode(new File(srcFile, sourceFileName), new File(desFile, sourceFileName), removeIfExists);
			}
		}else{
			if(!desFile.getParentFile().exists())
				desFile.getParentFile().mkdirs();
			if(desFile.exists()){
				if(removeIfExists){
					deleteFilesAndDirectories(desFile);
				}else{
					throw new Exception("File exists !\nCannot move to that directory !");
				}
			}
			srcFile.renameTo(desFile);
		}
	}
	
	/**
	 * Copies a file byte for byte, or a directory recursively by name; parents are created per
	 * file, and FileOutputStream truncates an existing destination.
	 */
	public static void copyFile(File srcFile, File desFile) throws Exception{
		FileInputStream fin = null;
		FileOutputStream fout = null;
		int length;
		try{
			if(!srcFile.isDirectory()){
				if(!desFile.getParentFile().exists())
					desFile.getParentFile().mkdirs();
				fin = new FileInputStream(srcFile.getAbsolutePath());
				fout = new FileOutputStream(desFile);
				// Transfer bytes from in to out
                byte[] buf = new byte[BUFFER_SIZE];
                while ((length = fin.read(buf)) > 0) {
                       fout.write(buf, 0, length);
                }
                fin.close();
                fout.close();
			}else{
				if(!desFile.exists()){
					desFile.mkdir();
				}
				for(String sourceFileName : srcFile.list()){
					copyFile(new File(srcFile, sourceFileName), new File(desFile, sourceFileName));
				}
			}
		}finally{
			if(fin != null)
	            fin.close();
	        if(fout != null)
	        	fout.close();
		}
	}
	
	/**
	 * Extracts every entry under destinationFile and returns its canonical path. Before each
	 * entry, progress is the number of file entries written divided by all entries, rounded to
	 * four decimals and scaled to a whole percent: 3 of 8 gives 0.3750, then 37. It goes to the
	 * handler as is, or through the delegate when one is given.
	 */
	@SuppressWarnings("unchecked")
	public static String unzip(AbacusActivityHandler abacusActivityHandler, ProgressHandler progressStatusIndicator, ProgressStatusDelegate progressStatusDelegate, File sourceZipFile, File destinationFile) throws Exception{
		ZipFile zipFile = null;

        try
        {
			zipFile = new ZipFile(sourceZipFile);

			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();

	        // An empty archive skips the loop, so a zero divisor is never used.
	        BigDecimal elementsCount = new BigDecimal(zipFile.size());
	        String destinationPath = destinationFile.getCanonicalPath();
	        // The trailing separator stops a sibling such as /data/out2 from passing the prefix
	        // test for /data/out.
	        String destinationPrefix = destinationPath.endsWith(File.separator) ? destinationPath : destinationPath + File.separator;
	        int progress = 0;
	        int elementCountProgress = 0;
	        while(entries.hasMoreElements())
	        {
	        	progress = new BigDecimal(elementCountProgress).divide(elementsCount, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
	        	if(progressStatusIndicator != null){
	        		if(progressStatusDelegate == null){
	        			progressStatusIndicator.setProgress(progress);
	        		}else{
	        			progressStatusIndicator.setProgress(progressStatusDelegate.getDisplayProgressPercentage(progress));
	        		}	
	        	}
	            ZipEntry entry = entries.nextElement();
	        	// Backslash separators become forward slashes, so such names resolve as
	        	// subdirectories.
	        	String entryPath = entry.getName().replaceAll("\\\\", "/");
	            File unZipDestinationFile = new File(destinationFile, entryPath);
	            String unZipDestinationPath = unZipDestinationFile.getCanonicalPath();
	            // An entry resolving outside the destination, such as ../x, aborts the extraction,
	            // and the entries before it stay written.
	            if(!unZipDestinationPath.equals(destinationPath) && !unZipDestinationPath.startsWith(destinationPrefix))
	            	throw new Exception("Invalid zip entry: " + entry.getName());
	            if(entry.isDirectory())
	            {
	            	unZipDestinationFile.mkdir();
	            }
	            else
	            {
	                if(!unZipDestinationFile.getParentFile().exists())
	                	unZipDestinationFile.getParentFile().mkdirs();
	                // copyInputStream closes both streams, which also flushes the buffered output.
	                copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(unZipDestinationFile)));
	                elementCountProgress++;
	            }
	        }
	        zipFile.close();

        }
        finally
        {
             if(zipFile != null)
             {
            	    zipFile.close();
             }
        }
		return FileUtils.getStandardPath(destinationFile);
	}
	
	/**
	 * Decodes with the platform default charset into a buffer sized from available(); a missing
	 * path or a directory gives an empty string.
	 */
	public static String readFileContent(File sourceFile) throws Exception{
		String result = "";
		if(sourceFile.exists() && sourceFile.isFile()){
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(sourceFile);
				int len = fis.available();
				byte[] mem = new byte[len];
				fis.read(mem, 0, len);
				result = new String(mem);
			}catch(Exception e){
				// read failures yield the content read so far
			}finally{
				try{
					if(fis != null)
						fis.close();
				}catch(Exception ex){
					
				}
	        }
		}
		return result;
	}
	
	/**
	 * Writes UTF-8, creating missing parents; writeAppend adds to the end, otherwise existing
	 * content is replaced.
	 */
	public static void writeFileContent(File file, String fileData, boolean writeAppend) throws Exception{
		BufferedWriter out = null;
		try {
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, writeAppend),"UTF8"));
			out.write(fileData);
			out.close();
		}finally {
			if(out != null)
				out.close();
		}
	}
	
	/**
	 * Returns null for a missing path or a directory; otherwise a byte array sized from the file
	 * length and filled by readFully.
	 */
	public static byte[] readFileContentBinary(File sourceFile) throws Exception{
		byte[] result = null;
		if(sourceFile.exists() && sourceFile.isFile()){
			DataInputStream dis = null;
			try{
				result = new byte[(int)sourceFile.length()];
				dis = new DataInputStream(new FileInputStream(sourceFile));
				dis.readFully(result);
			}catch(Exception e){
				// read failures yield the buffer as it stands
			}finally{
				if(dis != null){
					try{
						 dis.close();
					}catch(Exception e){
						
					}
                }
			}
		}
		return result;
	}
	
	public static void writeFileContentBinary(File file, byte[] fileData, boolean writeAppend) throws Exception{
		FileOutputStream out = null;
		try {
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file, writeAppend);
			out.write(fileData);
			out.close();
		}finally {
			if(out != null)
				out.close();
		}
	}
	
	/**
	 * Maps by prefix: a leading dot resolves against the ApplicationSetting resources directory,
	 * while %APPDATA%, %USERDIR% and %TEMP% are stripped and put under fixed base directories,
	 * with %TEMP% under isol_temp on external storage. For example %USERDIR%/notes.txt becomes
	 * ANDROID_RESOURCE_PREFIX/usrdir/notes.txt; other paths are used as given.
	 */
	public static File getCorrespondingFile(String path){
		File file = new File(path);
		if(path.startsWith(".")){
			file = new File(ApplicationSetting.getInstance().getResourcesDirectory(), path);
		}else if(path.startsWith("%APPDATA%")){
			file = new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX, path.replace("%APPDATA%", ""));
		}else if(path.startsWith("%USERDIR%")){
			File appFile = new File(ApplicationSetting.ANDROID_RESOURCE_PREFIX);
			File rootUserFile = new File(appFile, "usrdir");
			file = new File(rootUserFile, path.replace("%USERDIR%", ""));
		}else if(path.startsWith("%TEMP%")){
			File sysTempDir = Environment.getExternalStorageDirectory();
			File iSolutionTempPath =  new File(sysTempDir, "isol_temp");
			file = new File(iSolutionTempPath, path.replace("%TEMP%", ""));
		}
		
		return file;
	}
	
	/**
	 * Copies until read returns -1, then closes both streams even if the copy fails, so callers
	 * give up ownership of both.
	 */
	private static void copyInputStream(InputStream in, OutputStream out) throws IOException{
		byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        
        try {
            while((len = in.read(buffer)) >= 0)
            	out.write(buffer, 0, len);
        } finally {
            in.close();
            out.close();
        }
	}
	
	public static String getStandardPath(File file){
		String standardPath = null;
		
		try{
			// canonical path resolves values like ".." and symlinks
			standardPath = file.getCanonicalPath();
		}catch(IOException IOE){
			// fall back to the absolute path if the file can't be normalized
			standardPath = file.getAbsolutePath();
		}
		
		return standardPath;
	}
	public static String getUrlPath(File file) throws MalformedURLException, IOException{
		URL srcFileURL = new URL(file.getCanonicalFile().toURI().toASCIIString());
		// strip the file protocol prefix in each of its forms
		return "/" + srcFileURL.toString()
	                .replace("file:///", "")
	                .replace("file://", "")
	                .replace("file:/", "");
	}

}
