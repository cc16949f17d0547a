/* Stand-in for Baidu's location SDK (a device): one fix, as LocationClient builds it from Android's. */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final String city;
	private final float derect;

	public BDLocation(double latitude, double longitude, String addrStr,
			String city, float derect) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.city = city;
		this.derect = derect;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** 地址（Geocoder 的第一行地址，无则 null） */
	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}

	/** 方向（Location 的 bearing） */
	public float getDerect() {
		return derect;
	}
}
