/*
 * Holds app settings as one JSONObject of string values plus a "data" array, round-tripped through
 * toJsonString and the string constructor. The no-argument constructor seeds the default keys.
 * Getters return "" or a fresh empty array when a key is missing, and setters overwrite in place.
 */
package demo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    private JSONObject jsonObject;

    public AppConfig() {
        jsonObject = new JSONObject();
        try {
            jsonObject.put("vipnum", "");
            jsonObject.put("defaultScence", "frb_0421");
            jsonObject.put("musicOpen", "1");
            jsonObject.put("mYXOpen", "0");
            jsonObject.put("data", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AppConfig(String jsonString) {
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unreadable text gives the defaults, as when nothing is stored.
            jsonObject = new AppConfig().jsonObject;
        }
    }

    public String toJsonString() {
        return jsonObject.toString();
    }

    public String getValue(String key) {
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    public void setValue(String key, String value) {
        try {
            // In Android's JSONObject, putting a null value removes the key, after which getValue
            // returns "".
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getDataArray() {
        try {
            // Returns the stored array itself, so edits to it change this config without
            // setDataArray.
            return jsonObject.getJSONArray("data");
        } catch (JSONException e) {
            // This fallback array is not stored, so edits to it are lost unless it is passed to
            // setDataArray.
            return new JSONArray();
        }
    }

    public void setDataArray(JSONArray array) {
        try {
            jsonObject.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
