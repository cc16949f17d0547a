/* Stand-in for HoloEverywhere's ListView: the library is served only as apklib sources that do not compile against SDK 35. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Adds nothing, unlike HoloEverywhere's ListView.
 */
public class ListView extends android.widget.ListView {

	public ListView(Context context) {
		super(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
