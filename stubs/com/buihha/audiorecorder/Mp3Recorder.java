/*
 * Stand-in for the outside recorder library com.buihha.audiorecorder (not served by any
 * registry here): only the members RecorderAPI calls. It records 16-bit mono PCM with
 * android.media.AudioRecord and hands the MP3 encoding to the pure-Java LAME port jump3r.
 */
package com.buihha.audiorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder {

	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64;

	private volatile boolean isRecording = false;
	private Thread recordingThread;
	private long startTime;

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Starts writing what the microphone hears to file as MP3, until stopRecording.
	 */
	public void startRecording(File file) throws IOException {
		if (isRecording) {
			return;
		}
		final LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		int bufferSize = Math.max(encoder.getPCMBufferSize(),
				AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		final FileOutputStream output = new FileOutputStream(file);
		final byte[] pcm = new byte[encoder.getPCMBufferSize()];
		final byte[] mp3 = new byte[encoder.getMP3BufferSize()];

		audioRecord.startRecording();
		isRecording = true;
		startTime = System.currentTimeMillis();
		recordingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (isRecording) {
						int read = audioRecord.read(pcm, 0, pcm.length);
						if (read > 0) {
							output.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
						}
					}
					output.write(mp3, 0, encoder.encodeFinish(mp3));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					encoder.close();
					audioRecord.stop();
					audioRecord.release();
					try {
						output.close();
					} catch (IOException e) {
					}
				}
			}
		}, "Mp3Recorder");
		recordingThread.start();
	}

	/**
	 * Ends the recording and closes the file.
	 *
	 * @return the recorded time in milliseconds
	 */
	public long stopRecording() throws IOException {
		if (!isRecording) {
			return 0;
		}
		isRecording = false;
		long recorded = System.currentTimeMillis() - startTime;
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return recorded;
	}
}
