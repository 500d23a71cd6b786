/*
 * Holds the free-text part of an ad report and turns it into a JSON string through toString, which
 * ReportRecord nests under its Data key.
 */
package com.calvoria.ad;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetail {
    public String mediumCode;
    public String serialNo;
    public String description;


    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MediumCode",mediumCode);
            jsonObject.put("Serial_no",serialNo);
            jsonObject.put("Description",description);
            // LogTime records when toString runs, not when the fields were set, and uses the
            // default locale and time zone.
            jsonObject.put("LogTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
