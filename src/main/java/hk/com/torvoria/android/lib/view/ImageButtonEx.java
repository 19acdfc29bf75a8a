/*
 * Records the last resource ID passed to setImageResource so callers can read it back. It stays -1
 * until that call, and images set through other setters are not recorded.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonEx extends ImageButton {
	private int imageResource = -1;
	
	public ImageButtonEx(Context context) {
		super(context);
	}

	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public Integer getImageResource() {return imageResource;}
	
	public void setImageResource(int resID){
		imageResource = resID;
		super.setImageResource(resID);
    }
}
