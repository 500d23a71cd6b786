/*
 * Collects one ad report event in public fields and renders it as a JSON string through toString,
 * with an optional ReportDetail attached under Data.
 */
package com.calvoria.ad;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRecord {
    public String mediumCode;
    public String packageName;
    /**
     * These defaults are sent unless the caller overwrites the fields before toString.
     */
    public int adPlatform = 4;
    public int totalType = 0;
    public String serialNo;
    public int positionType = -1;
    public String positionCode;
    public ReportDetail detail;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MediumCode", mediumCode);
            jsonObject.put("PackageName", packageName);
            jsonObject.put("AdPlatform", adPlatform);
            jsonObject.put("TotalType", totalType);
            jsonObject.put("Serial_no", serialNo);
            jsonObject.put("PositionType", positionType);
            jsonObject.put("PositionCode", positionCode);
            if (detail != null) {
                // Data holds the detail's JSON as an escaped string value, not as a nested object,
                // so a reader must parse it a second time.
                jsonObject.put("Data", detail.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
