/* Stand-in for HoloEverywhere's Application: the library is served only as apklib sources that do not compile against SDK 35. */
package org.holoeverywhere.app;

/**
 * Empty, unlike HoloEverywhere's.
 */
public class Application extends android.app.Application {
}
