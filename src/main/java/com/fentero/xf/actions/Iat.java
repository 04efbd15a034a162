/*
 * Runs a cloud speech-recognition session through the SDK recognizer and streams its events to a
 * JavaScript callback. createIat builds the recognizer. voiceToText(callback) stores the callback
 * and asks for RECORD_AUDIO if needed; otherwise it starts at once. The no-argument voiceToText
 * applies the stored settings and starts listening. The listener reports begin, end, volume,
 * accumulated text and errors as JSON codes and keeps the callback alive for repeated use. Setters
 * only change fields, which are read when the next session starts.
 */
package com.fentero.xf.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fentero.xf.utils.JsonParser;
import com.fentero.xf.utils.LogUtils;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class Iat extends UniModule {

    /**
     * 语音转文字
     */
    private SpeechRecognizer mIat;
    /**
     * 前端点超时
     **/
    int vad_bos = 4000;
    /**
     * 后端点超时
     **/
    int vad_eos = 1000;
    /**
     * 场景
     **/
    private String language = "zh_cn";
    /**
     * Sent as result_type. onResult parses the result string as JSON, so it relies on this value.
     */
    private String resultType = "json";

    /**
     * Holds the text gathered so far in the current session. It is cleared at each start so text
     * from an earlier session does not carry over.
     */
    String resultString = "";
    /**
     * Public because SRModule.getIatPath reads it to name the saved file. It is also sent as
     * audio_format.
     */
    public String audioFormat = "wav";

    Context context;
    /**
     * Set only by voiceToText(callback). stopListening and every listener event use it, so that
     * call must come first.
     */
    UniJSCallback jsCallback;


    /**
     * 创建语音识别对象
     */
    public void createIat(Context context, UniJSCallback callback) {
        LogUtils.e("createIat>>");
        this.context = context;
        // The init code reaches JS through invoke, which in uni-app releases the callback after
        // one call. Session events instead use the keep-alive calls.
        mIat = SpeechRecognizer.createRecognizer(context, code -> {
            callback.invoke(JsonParser.toJson(code));
        });
    }


    public void destroy() {
        // Does nothing if the recognizer was never created or is already destroyed. Afterwards
        // mIat is null, and createIat must run again before further use.
        if (mIat == null) {
            return;
        }
        mIat.stopListening();
        mIat.destroy();
        mIat = null;
    }


    public void setAudioFormat(String format) {
        audioFormat = format;
    }

    /**
     * 设置使用场景
     */
    public void setLanguage(String language) {
        this.language = language;
    }


    /**
     * 参数设置
     */
    public void setParams() {
        // 清空参数
        mIat.setParameter("params", null);
        // 设置识别引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", resultType);
        // 设置识别场景
        mIat.setParameter("language", language);
        // 设置普通话
        mIat.setParameter("accent", "mandarin");
        // 设置请求音频焦点
        mIat.setParameter("request_audio_focus", "true");
        // 设置前端点
        mIat.setParameter("vad_bos", vad_bos + "");
        // 设置后端点
        mIat.setParameter("vad_eos", vad_eos + "");
        LogUtils.e("vad_bos>>" + vad_bos + ",vad_eos>>" + vad_eos);
        // 设置标点符号
        mIat.setParameter("asr_ptt", "1");
        // 设置音频格式
        mIat.setParameter("audio_format", audioFormat);

        // With audioFormat "pcm", the recording is saved as <external files>/msc/iat.pcm.
        mIat.setParameter("asr_audio_path",
                context.getExternalFilesDir("msc").getAbsolutePath() + "/iat." + audioFormat);
    }

    /**
     * 设置前端点超时时间
     */
    public void setVadBos(int vad_bos) {
        // Both bounds are inclusive. A value such as 500 or 12000 is ignored, and the previous
        // value (4000 by default) stays.
        if (vad_bos >= 1000 && vad_bos <= 10000) {
            this.vad_bos = vad_bos;
        }
    }

    /**
     * 设置后端点超时时间
     */
    public void setVadEos(int vad_eos) {
        // Uses the same inclusive 1000 to 10000 rule. The default of 1000 is already the lowest
        // accepted value.
        if (vad_eos >= 1000 && vad_eos <= 10000) {
            this.vad_eos = vad_eos;
        }
    }

    /**
     * 手动停止语音转文字
     */
    @UniJSMethod
    public void stopListening() {
        mIat.stopListening();
        // Reports 1007 on the stored callback right away, without waiting for the SDK to deliver a
        // final result.
        jsCallback.invokeAndKeepAlive(JsonParser.toJson(1007));
    }


    public void voiceToText() {
        LogUtils.e("voiceToText>>start");
        // Reset before the session starts, so the first 1009 of each session contains only that
        // session's text.
        resultString = "";
        // Parameters are reapplied on every start, so setter changes made between sessions take
        // effect here.
        setParams();
        mIat.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1008, String.valueOf(volume)));
            }

            @Override
            public void onBeginOfSpeech() {
                LogUtils.e("onBeginOfSpeech>>");
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1001));
            }

            @Override
            public void onEndOfSpeech() {
                LogUtils.e("onEndOfSpeech>>");
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1006));
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                try {
                    // parseIatResult extracts the recognized text. The raw string is parsed again
                    // on the next line only to read sn.
                    String text = JsonParser.parseIatResult(recognizerResult.getResultString());
                    JSONObject json = new JSONObject(recognizerResult.getResultString());
                    String sn = json.optString("sn");
                    // The map is new on every call and holds one entry, so the loop yields only
                    // this result's text. Accumulation happens in resultString.
                    HashMap<String, String> iatResults = new LinkedHashMap<>();
                    iatResults.put(sn, text);
                    StringBuffer resultBuffer = new StringBuffer();
                    for (String key : iatResults.keySet()) {
                        resultBuffer.append(iatResults.get(key));
                    }
                    // Appending means each 1009 carries the whole text so far. For example, pieces
                    // "hello" then " world" send "hello" then "hello world", with isLast true on
                    // the final one.
                    resultString += resultBuffer.toString();
                    LogUtils.e("resultString：" + resultString);
                    jsCallback.invokeAndKeepAlive(JsonParser.toJson(1009, resultString, isLast));
                } catch (Exception e) {
                    LogUtils.e("Exception>>");
                    e.printStackTrace();
                    // Parse failures reach JS with the same 1010 code as SDK errors, carrying the
                    // exception message.
                    jsCallback.invokeAndKeepAlive(JsonParser.toJson(1010, e.getMessage()));
                }
            }

            @Override
            public void onError(SpeechError speechError) {
                LogUtils.e("onError>>" + speechError.getErrorCode() + "-" + speechError.getErrorDescription());
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1010, speechError.getErrorCode() + "-" + speechError.getErrorDescription()));
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            }
        });
    }

    @UniJSMethod
    public void voiceToText(UniJSCallback jsCallback) {
        LogUtils.e("voiceToText>>");
        // Stored before the permission check so that the later no-argument voiceToText, run from
        // the permission result, still has a callback.
        this.jsCallback = jsCallback;
        // 需要申请的权限
        String[] PERMISSIONS = {
                Manifest.permission.RECORD_AUDIO
        };
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // context must be an Activity here. The request is asynchronous, and
            // SRModule.onRequestPermissionsResult starts listening when code 1002 comes back.
            ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, 1002);
        } else {
            voiceToText();
        }
    }


}
