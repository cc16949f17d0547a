/* Stand-in for Baidu's auto-update SDK (an app store): update details; never given, as there is no update. */
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
}
