/*
 * Wraps an Mp3Recorder that records to a file: start stores the target file and begins recording,
 * getSavedPath returns that stored file, and stop returns the value Mp3Recorder.stopRecording
 * gives.
 */
package hk.com.torvoria.android.lib.data.audio;

import com.buihha.audiorecorder.Mp3Recorder;

import java.io.File;

public class RecorderAPI {
	
	private File savepath;
	private int state = 0;
	private Mp3Recorder recorder = new Mp3Recorder();
	
	public RecorderAPI(){
		
	}
	
	public File getSavedPath(){
		return this.savepath;
	}
	
	public boolean isRecording(){
		return recorder.isRecording();
	}
	
	public void start(File filepath) throws Exception{
		this.savepath = filepath;
		recorder.startRecording(filepath); 
	}
	
	public long stop() throws Exception{
		return recorder.stopRecording();
	}

}
