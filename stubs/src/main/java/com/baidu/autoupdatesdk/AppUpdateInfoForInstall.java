/* Stand-in for Baidu's auto-update SDK (an app store): a downloaded package; never given, as there is no update. */
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
	/** 已下载安装包的路径（无更新，故无） */
	public String getInstallPath() {
		return null;
	}
}
