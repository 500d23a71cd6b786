/*
 * Serializes three report fields into a JSON object with fixed keys MediumCode, Serial_no and
 * Description. JSONObject.put removes a key whose value is null, so unset fields are left out.
 */
package com.ij.ad.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义上报的内容
 */
public final class ReportData {
    public String mediaCode;
    public String serialNo;
    public String content;

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("MediumCode", mediaCode);
            json.put("Serial_no", serialNo);
            json.put("Description", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
