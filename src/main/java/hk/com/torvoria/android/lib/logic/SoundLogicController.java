package hk.com.torvoria.android.lib.logic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.data.AbacusNativeRequest;
import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;
import hk.com.torvoria.android.lib.data.audio.RecorderAPI;

import java.io.File;

/**
 * Controller for sound playing and sound recording.
 */
public class SoundLogicController {

	/**
	 * A string literal is interned, so any code that locks on "MEDIA" shares this lock.
	 */
	final static String SYNC_MEDIA = "MEDIA";

	private static SoundLogicController nativeController;

	private RecorderAPI recordApi;

	private AbacusActivityHandler mainView = null;

	private WebView caller = null;

	private MediaPlayer currentPlayer = null;

	/**
	 * static method so that other classes can get SoundLogicController
	 * instance easily.
	 * 
	 * @return The controller for sound playing and sound recording.
	 */
	public static SoundLogicController getInstance() {
		if (nativeController == null) {
			nativeController = new SoundLogicController();
		}
		return nativeController;
	}

	/**
	 * Prepare for sound playing.
	 * 
	 * @param abacusActivityHandler
	 *        The activity handler of main view.
	 * @param caller
	 *        The webView initialized the prepareSound.
	 * @param abacusNativeRequest
	 *        The data of from javascript.
	 * @return The handler for handling javascript callback.
	 */
	public Runnable prepareSound(final AbacusActivityHandler abacusActivityHandler, final WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {
		// Only one player exists at a time. The previous one is stopped and released before it is
		// replaced.
		synchronized (SoundLogicController.SYNC_MEDIA) {
			if (this.currentPlayer != null) {
				this.currentPlayer.stop();
				this.currentPlayer.release();
			}
			this.currentPlayer = new MediaPlayer();
			if (abacusNativeRequest.requestData.contains("/android_asset")) {
				String[] realPath = abacusNativeRequest.requestData.split("/android_asset/");
				AssetFileDescriptor descriptor = abacusActivityHandler.getActivityAssetsManager().openFd(realPath[1]);
				long start = descriptor.getStartOffset();
				long end = descriptor.getLength();
				this.currentPlayer.setDataSource(descriptor.getFileDescriptor(), start, end);
				descriptor.close();
			} else {
				this.currentPlayer.setDataSource(abacusNativeRequest.requestData);
			}
			// prepare() blocks until the source is ready. Playback starts only when playSound is
			// called.
			this.currentPlayer.prepare();
			// Kept so that stopSound can notify the page that prepared the sound.
			this.mainView = abacusActivityHandler;
			this.caller = caller;

			currentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Notifies the caller captured for this player, not the current value of the
					// field.
					caller.loadUrl("javascript: "
							+ "if (window.SoundPlayController && window.SoundPlayController.finishPlayingCallBack) {"
							+ " window.SoundPlayController.finishPlayingCallBack(); }");
				}
			});
			return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
		}
	}

	/**
	 * Pause the sound.
	 */
	public void pauseSound() throws Exception {
		// Does nothing when no sound is prepared.
		synchronized (SoundLogicController.SYNC_MEDIA) {
			if (this.currentPlayer != null) {
				this.currentPlayer.pause();
			}
		}
	}

	/**
	 * Play the sound.
	 */
	public void playSound() throws Exception {
		synchronized (SoundLogicController.SYNC_MEDIA) {
			if (this.currentPlayer != null) {
				this.currentPlayer.start();
			}
		}
	}

	/**
	 * Stop the playing sound.
	 */
	public void stopSound() throws Exception {
		synchronized (SoundLogicController.SYNC_MEDIA) {
			if (this.currentPlayer != null) {
				this.currentPlayer.stop();
				this.currentPlayer.release();
				// Once the player is released, play and pause do nothing until prepareSound is
				// called again.
				this.currentPlayer = null;
				// The stop callback runs at most once per prepare. mainView is cleared even if
				// loadUrl throws. caller stays set, so getPlaySoundCaller still returns it.
				if (this.mainView != null && this.caller != null) {
					this.mainView.callBackToJavascript(new Runnable() {

						@Override
						public void run() {
							try {
								caller.loadUrl("javascript: "
										+ "if (window.SoundPlayController && window.SoundPlayController.stopSoundCallBack) {"
										+ " window.SoundPlayController.stopSoundCallBack(); }");
							} finally {
								mainView = null;
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Get the webView initiated sound playing.
	 * @return The webView initiated sound playing.
	 */
	public WebView getPlaySoundCaller() {
		// Null until the first prepareSound call.
		return this.caller;
	}

	/**
	 * Start the audio recording.
	 * 
	 * @param abacusActivityHandler
	 *        The activity handler of main view.
	 * @param caller
	 *        The webView initialized the prepareSound.
	 * @param abacusNativeRequest
	 *        The data of from javascript.
	 * @return The handler for handling javascript callback.
	 */
	public Runnable startRecording(final AbacusActivityHandler abacusActivityHandler, final WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {
		this.initializeRecorder();
		// The target file is resolved before the busy check, so an unusable path fails first.
		File soundFile = FileUtils.getCorrespondingFile(abacusNativeRequest.requestData);
		// Only one recording may run at a time.
		if (this.recordApi.isRecording()) {
			throw new Exception("The recording is performing.");
		}
		this.recordApi.start(soundFile);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, "true");
	}

	/**
	 * Stop the audio recording.
	 * 
	 * @param abacusActivityHandler
	 *        The activity handler of main view.
	 * @param caller
	 *        The webView initialized the prepareSound.
	 * @param abacusNativeRequest
	 *        The data of from javascript.
	 * @return The handler for handling javascript callback.
	 */
	public Runnable stopRecording(final AbacusActivityHandler abacusActivityHandler, final WebView caller,
			final AbacusNativeRequest abacusNativeRequest) throws Exception {
		this.initializeRecorder();
		// Integer division: for example, 2500 becomes 2. The reply is "path|2", Base64-encoded.
		final long recorded = this.recordApi.stop() / 1000;

		final String path = Base64Coder.encodeString(FileUtils.getStandardPath(this.recordApi.getSavedPath()) + "|"
				+ recorded);
		return abacusActivityHandler.createJavaScriptCallback(caller, abacusNativeRequest.callerID, path);
	}

	/**
	 * For record file saving and playing.
	 */
	private void initializeRecorder() throws Exception {
		// Created on first use and reused by every later recording.
		if (this.recordApi == null) {
			this.recordApi = new RecorderAPI();
		}
	}

}
