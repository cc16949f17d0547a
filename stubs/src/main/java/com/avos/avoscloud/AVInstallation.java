/* Stand-in for the LeanCloud SDK, the cloud service run in-process: this device's push installation record. */
package com.avos.avoscloud;

public class AVInstallation extends AVObject {
	private static final AVInstallation current = new AVInstallation();

	private AVInstallation() {
		super("_Installation");
	}

	public static AVInstallation getCurrentInstallation() {
		return current;
	}
}
