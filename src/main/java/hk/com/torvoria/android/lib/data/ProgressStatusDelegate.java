/*
 * Maps a raw percentage to the displayed one; this base version returns it unchanged.
 */
package hk.com.torvoria.android.lib.data;

public class ProgressStatusDelegate{
	public int getDisplayProgressPercentage(int processPercentage){
		return processPercentage;
	}
}
