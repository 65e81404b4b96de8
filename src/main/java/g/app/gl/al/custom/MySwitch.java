/*
 * On API 21 and above, the constructor clears the on/off labels and the thumb text padding, then
 * swaps in the app's own thumb and track drawables; older versions keep the default look.
 */
package g.app.gl.al.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import g.app.gl.home.R;

public final class MySwitch extends Switch {

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyle();
	}

	private void applyStyle() {
		if (Build.VERSION.SDK_INT >= 21) {
			setTextOff("");
			setTextOn("");

			setThumbTextPadding(0);
			
			setThumbResource(R.drawable.settings_switch_off_thumb);
			setTrackResource(R.drawable.switch_track);

		}
	}

}
