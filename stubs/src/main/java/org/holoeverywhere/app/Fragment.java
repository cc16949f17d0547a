/* Stand-in for HoloEverywhere's Fragment: the library is served only as apklib sources that do not compile against SDK 35. */
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends android.support.v4.app.Fragment {

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(getActivity());
	}

	public Object getSystemService(String name) {
		return getActivity().getSystemService(name);
	}
}
