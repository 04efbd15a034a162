// Speech SDK stand-in (see SpeechEngine): keeps the app id registered from "appid=<id>".
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    static String appId;

    public static void createUtility(Context context, String params) {
        for (String param : params.split(",")) {
            if (param.startsWith("appid=")) {
                appId = param.substring("appid=".length());
            }
        }
    }
}
