/* Stand-in for HoloEverywhere's LayoutInflater: the library is served only as apklib sources that do not compile against SDK 35. */
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Inflater bound to one context; bare tag names resolve as the platform's phone inflater does.
 */
public class LayoutInflater extends android.view.LayoutInflater {

	private static final String[] PREFIXES = { "android.widget.",
			"android.webkit.", "android.app." };

	protected LayoutInflater(android.view.LayoutInflater original,
			Context context) {
		super(original, context);
	}

	public static LayoutInflater from(Context context) {
		return new LayoutInflater(android.view.LayoutInflater.from(context),
				context);
	}

	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(this, newContext);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs)
			throws ClassNotFoundException {
		// Bare names resolve only to platform classes, whereas HoloEverywhere's inflater swaps in
		// its own widget classes.
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
				// 试下一个前缀
			}
		}
		// android.view.
		return super.onCreateView(name, attrs);
	}

	public View inflate(int resource) {
		return inflate(resource, null);
	}
}
