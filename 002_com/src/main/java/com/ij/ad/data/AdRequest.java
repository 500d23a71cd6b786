/*
 * Holds the fields of one ad request and turns them into a JSON string with org.json, using
 * capitalized key names such as MediumCode and Serial_no.
 */
package com.ij.ad.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequest {
	public String mediumCode;
	public String packageName;
	public int adPlatform = 4;
	public int totalType = 0;
	public int positionType = -1;
	public String positionCode;
	public String serialNo;
	public ReportData data;

	@Override
	public final String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("MediumCode", mediumCode);
			json.put("PackageName", packageName);
			json.put("AdPlatform", adPlatform);
			json.put("TotalType", totalType);
			json.put("Serial_no", serialNo);
			json.put("PositionType", positionType);
			json.put("PositionCode", positionCode);
			// Data is stored as the nested object's toString() text, so the key holds a string
			// rather than an object; the key is left out when data is null.
			if (data != null) {
				json.put("Data", data.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
