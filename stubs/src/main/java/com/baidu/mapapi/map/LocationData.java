/* Stand-in for Baidu's map SDK (a renderer): the data of the "my location" layer. */
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
}
