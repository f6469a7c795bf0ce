/*
 * Maps Bluetooth service and characteristic UUID strings to readable names for display. The static
 * block fills the map once, when the class loads, using the public constants for the sensor
 * entries. lookup returns the caller's default for any UUID that is not listed.
 */
package com.melvevik.cell.mobile;

import java.util.HashMap;

public class SensorAttributes {
	private static HashMap<String, String> attributes = new HashMap<>();
	
	public static String
		SENSOR_ADC = "c5bf3996-2860-47b1-b6f4-305e1da285fa",
		SENSOR_TEMPERATURE = "9565d10b-ed0c-447e-add7-e4fbc250860c",
		SENSOR_BATTERY = "48a3ea9d-d0f6-4c05-ab5d-943fbe9f10b6",
		SENSOR_CHARGE = "3c65052a-198a-11e4-b6da-b2227cce2b54",
		SENSOR_SERVICE = "c60b75e2-d1aa-4191-919f-a202de5247ce",
		SENSOR_CALIBRATION = "11792efd-a0f8-4777-a7d0-8b6febe3c3fe",
		SENSOR_USER_DATA = "2593327c-5f8d-4647-8f91-0f7c87093f4d",
		SERVICE_DEVICE_INFO = "0000180A-0000-1000-8000-00805f9b34fb",
		FIRMWARE_VERSION = "00002A26-0000-1000-8000-00805f9b34fb";
	
	static {
		// Services.
		attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
		attributes.put(SENSOR_SERVICE, "Sensor Serivce");
		
		// Characteristics.
		attributes.put("00002A00-0000-1000-8000-00805f9b34fb", "Device Name");
		attributes.put(SENSOR_ADC, "Electrode Reading");
		attributes.put(SENSOR_TEMPERATURE, "Air Temperature");
		attributes.put(SENSOR_BATTERY, "Battery Voltage");
		attributes.put(SENSOR_CHARGE, "Battery Charge");
		attributes.put(SENSOR_CALIBRATION, "Calibration Data");
		attributes.put(SENSOR_USER_DATA, "User Data");
	}
	
	public static String lookup(String uuid, String defaultName) {
		// Keys match by exact string equality, so a UUID that differs only in letter case is not
		// found and the call returns defaultName; a null uuid also yields defaultName.
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}
}
