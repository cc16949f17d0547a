/* Stand-in for HoloEverywhere's Activity: the library is served only as apklib sources that do not compile against SDK 35. */
package org.holoeverywhere.app;

import android.support.v4.app.FragmentActivity;

/**
 * Adds nothing, unlike HoloEverywhere's.
 */
public class Activity extends FragmentActivity {
}
