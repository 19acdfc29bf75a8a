/*
 * Drives sound through the page bridge and Robolectric's media shadows. Each sound is registered
 * with ShadowMediaPlayer so that the app's player can prepare it. The main looper's clock is moved
 * forward by hand so that playback can reach its end. The javascript URLs the app loads into the
 * main WebView show when a sound finished or was stopped. Recording is checked by its answer and
 * by the first bytes of the saved file.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.data.Base64Coder;
import hk.com.torvoria.android.lib.data.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Sound for pages, recording to MP3, and the on-page audio player. */
public class SoundTest extends AppTestBase {

	/**
	 * Endings of the javascript URLs loaded into the main WebView when a sound ends on its own or
	 * is stopped.
	 */
	private static final String FINISHED = "window.SoundPlayController.finishPlayingCallBack(); }";
	private static final String STOPPED = "window.SoundPlayController.stopSoundCallBack(); }";

	/** The device knows the file as a sound of this length. */
	private static String sound(File file, int millis) throws Exception {
		// The bytes only make the file exist; the duration comes from the media info registered
		// next.
		FileUtils.writeFileContent(file, "ID3", false);
		// MediaInfo carries the length and a preparation delay of 0, so preparing finishes at once
		// in the shadow.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
		return file.getPath();
	}

	@Test
	public void soundsPlayToTheirEndOrStopAndRecordingsBecomeMp3Files() throws Exception {
		startToPage();
		WebView main = activity.getMainView().getWebView();
		String song = sound(new File(prefix, "audio/song.mp3"), 3000);

		assertEquals("true", call(main, "SoundNative:prepareSound", song));
		command(main, "SoundNative:playSound", "");
		// the device's clock runs on until the sound has played to its end
		waitFor(() -> {
			// Each poll moves the clock one second, so the 3000 ms song ends after about three
			// polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return urls(main).stream().anyMatch(url -> url.endsWith(FINISHED));
		});

		MediaPlayer[] player = new MediaPlayer[1];
		// Keeps the player created by the next prepare so that its state can be read after the
		// stop.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		assertEquals("true", call(main, "SoundNative:prepareSound", song));
		command(main, "SoundNative:playSound", "");
		command(main, "SoundNative:pauseSound", "");
		command(main, "SoundNative:stopSound", "");
		waitFor(() -> lastUrl(main).endsWith(STOPPED));
		// a stopped sound gives its player back to the device
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

		assertEquals("true", call(main, "SoundNative:startRecording", "%APPDATA%records/answer.mp3"));
		// A second start while a recording is running is refused with this alert.
		assertTrue(callExpectingAlert(main, "SoundNative:startRecording", "%APPDATA%records/again.mp3").equals("The recording is performing."));
		// More than a second of recording, so the length checked below is at least 1.
		Thread.sleep(1200);
		// The answer is the Base64 of the saved path and the length, joined by |.
		String[] recorded = Base64Coder.decodeString(call(main, "SoundNative:stopRecording", "")).split("\\|");
		File mp3 = new File(prefix, "records/answer.mp3");
		assertEquals(mp3.getCanonicalPath(), recorded[0]);
		assertTrue(Integer.parseInt(recorded[1]) >= 1);
		byte[] bytes = Files.readAllBytes(mp3.toPath());
		// MPEG audio frames: a sync word at the start
		assertTrue(bytes.length > 1000 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xe0) == 0xe0);
	}

	@Test
	public void onPageAudioShowsThePlayerUntilItsCloseButton() throws Exception {
		startToPage();
		String clip = sound(new File(prefix, "audio/clip.mp3"), 2000);
		MediaControllerEx controller = activity.getMainView().getMediaControllerEx();
		activity.playOnPageAudio(clip);
		// Runs the work posted to the main looper before the player's state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.isShowing());
		assertEquals(View.VISIBLE, controller.getVisibility());

		findCloseButton(controller).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!controller.isShowing());
	}

	private static View findCloseButton(ViewGroup group) {
		// Relies on the close button being the controller's last child; if the layout order
		// changes, a different view is clicked.
		return group.getChildAt(group.getChildCount() - 1);
	}
}
