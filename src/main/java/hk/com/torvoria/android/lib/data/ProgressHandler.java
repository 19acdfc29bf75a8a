/*
 * Callback for progress values; FileUtils.unzip reports its progress through setProgress.
 */
package hk.com.torvoria.android.lib.data;

public interface ProgressHandler {
	public void setProgress(int progress);
}
