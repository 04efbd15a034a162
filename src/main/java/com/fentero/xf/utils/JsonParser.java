/*
 * Turns a status code, with optional text and a last-result flag, into the JSON a page callback
 * receives, and flattens one recognizer result into plain text. Every toJson overload ends in the
 * private Boolean one. There putOpt leaves out a null data or isLast, so toJson(1006) gives
 * {"code":1006}.
 */
package com.fentero.xf.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text sent to the page and reads the recognizer's result JSON.
 */
public class JsonParser {

    public static String toJson(int code) {
        return toJson(code, null, null);
    }

    public static String toJson(int code, String data) {
        return toJson(code, data, null);
    }

    /**
     * "code" always; "data" and "isLast" only when given, e.g. {"code":1009,"data":"hello world","isLast":true}.
     */
    public static String toJson(int code, String data, boolean isLast) {
        // The boxing must be done by hand here: passing the primitive isLast would pick this same
        // overload again and recurse forever.
        return toJson(code, data, Boolean.valueOf(isLast));
    }

    private static String toJson(int code, String data, Boolean isLast) {
        try {
            return new JSONObject().put("code", code).putOpt("data", data).putOpt("isLast", isLast).toString();
        } catch (JSONException e) {
            // It is rethrown unchecked, so callers need not declare JSONException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins the first candidate word of each "ws" entry, e.g. {"ws":[{"cw":[{"w":"今天"}]},{"cw":[{"w":"天气"}]}]}
     * gives "今天天气".
     */
    public static String parseIatResult(String json) throws JSONException {
        // A missing key, input that is not an object, or an empty cw list throws JSONException; an
        // empty ws array gives an empty string.
        JSONArray words = new JSONObject(json).getJSONArray("ws");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < words.length(); i++) {
            text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
        }
        return text.toString();
    }
}
