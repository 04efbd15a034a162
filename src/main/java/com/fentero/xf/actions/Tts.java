/*
 * Drives cloud text-to-speech through the SDK synthesizer and reports playback events to a
 * JavaScript callback. createTts builds the synthesizer. textToVoice(texts, callback) stores both
 * and starts synthesis, and the no-argument textToVoice reapplies every stored voice setting
 * before speaking the stored text. Setters only change string fields with no validation, so
 * changes apply at the next synthesis. Pause, resume and stop act on the current synthesizer and
 * need createTts first.
 */
package com.fentero.xf.actions;

import android.content.Context;
import android.os.Bundle;

import com.fentero.xf.utils.JsonParser;
import com.fentero.xf.utils.LogUtils;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class Tts extends UniModule {

    /**
     * 语音合成对象
     */
    SpeechSynthesizer mTts;
    /**
     * Set by textToVoice(texts, callback). stopSpeaking and every listener event invoke it, so it
     * must be set before either runs.
     */
    UniJSCallback jsCallback;
    /**
     * 待合成文本
     */
    String texts;
    /**
     * 发音人
     */
    String speaker = "xiaoyan";
    /**
     * Passed to the SDK as text. No range is checked here, and the same holds for pitch, volume
     * and sample rate.
     */
    String speed = "50";
    String pitch = "50";
    String volume = "50";
    String sampleRate = "16000";
    /**
     * Public so SRModule.getTtsPath can build the saved file name. setParams also sends it as
     * audio_format and uses it as the file suffix.
     */
    public String audioFormat = "wav";

    /**
     * Kept from createTts so setParams can build the storage path.
     */
    Context context;

    /**
     * 参数设置
     */
    private void setParams() {
        // 清空参数
        mTts.setParameter("params", null);
        // 文字转语音引擎
        mTts.setParameter("engine_type", "cloud");
        // 设置返回结果回调
        mTts.setParameter("tts_data_notify", "1");
        // 设置发音人
        mTts.setParameter("voice_name", speaker);
        // 设置合成语速
        mTts.setParameter("speed", speed);
        // 设置合成音调
        mTts.setParameter("pitch", pitch);
        // 设置合成音量
        mTts.setParameter("volume", volume);
        //设置采样率
        mTts.setParameter("sample_rate", sampleRate);
        //设置音频流
        mTts.setParameter("stream_type", "3");
        // 播放合成音频时不请求音频焦点
        mTts.setParameter("request_audio_focus", "false");

        // 设置音频保存格式及路径
        mTts.setParameter("audio_format", audioFormat);
        // The audio file suffix follows audioFormat, e.g. "pcm" gives <external
        // files>/msc/tts.pcm.
        mTts.setParameter("tts_audio_path", context.getExternalFilesDir("msc").getAbsolutePath() + "/tts." + audioFormat);
    }

    /**
     * 创建语音合成对象
     */
    public void createTts(Context context, UniJSCallback callback) {
        LogUtils.e("createTts>>");
        this.context = context;
        // The init code goes to JS through invokeAndKeepAlive, so the same callback stays usable
        // for later calls.
        mTts = SpeechSynthesizer.createSynthesizer(context, code -> {
            callback.invokeAndKeepAlive(JsonParser.toJson(code));
        });
    }


    public void destroy() {
        // Does nothing before createTts or once destroyed. mTts is null afterwards, so it must be
        // created again before further use.
        if (mTts == null) {
            return;
        }
        mTts.stopSpeaking();
        mTts.destroy();
        mTts = null;
    }


    public void pauseSpeaking() {
        // Like resume and stop, this needs a live synthesizer: mTts is null before createTts and
        // after destroy.
        mTts.pauseSpeaking();
    }


    public void resumeSpeaking() {
        mTts.resumeSpeaking();
    }


    public void setAudioFormat(String format) {
        audioFormat = format;
    }


    public void setPitch(String pitch) {
        this.pitch = pitch;
    }


    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }


    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }


    public void setSpeed(String speed) {
        this.speed = speed;
    }


    public void setVolume(String volume) {
        this.volume = volume;
    }


    public void stopSpeaking() {
        mTts.stopSpeaking();
        // Sends 1007 straight after asking the SDK to stop, independent of any onCompleted the SDK
        // may also send.
        jsCallback.invokeAndKeepAlive(JsonParser.toJson(1007));
    }

    public void textToVoice() {
        LogUtils.e("textToVoice>>start");
        // Reapplying here means each synthesis uses the latest setter values and the current audio
        // format.
        setParams();
        mTts.startSpeaking(texts, new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1001));
            }

            @Override
            public void onSpeakPaused() {
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1002));
            }

            @Override
            public void onSpeakResumed() {
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1003));
            }

            @Override
            public void onBufferProgress(int progress, int beginPos, int endPos, String info) {
                // Positions are joined as "begin,end", so beginPos 0 and endPos 12 give "0,12".
                // The progress and info values are not forwarded.
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1004, beginPos + "," + endPos));
            }

            @Override
            public void onSpeakProgress(int progress, int beginPos, int endPos) {
                jsCallback.invokeAndKeepAlive(JsonParser.toJson(1005, beginPos + "," + endPos));
                LogUtils.e("onSpeakProgress：" + JsonParser.toJson(1005, beginPos + "," + endPos));
            }

            @Override
            public void onCompleted(SpeechError error) {
                // A null error and error code 0 both count as success and report 1006. Otherwise
                // 1010 carries "code-description".
                if (error == null || error.getErrorCode() == 0) {
                    jsCallback.invokeAndKeepAlive(JsonParser.toJson(1006));
                } else {
                    jsCallback.invokeAndKeepAlive(JsonParser.toJson(1010, error.getErrorCode() + "-" + error.getErrorDescription()));
                }
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            }
        });


    }

    public void textToVoice(String texts, UniJSCallback jsCallback) {
        LogUtils.e("textToVoice>>");
        // Both are stored on the object so the no-argument textToVoice can replay them. SRModule
        // also calls that version after a permission result with code 1001.
        this.texts = texts;
        this.jsCallback = jsCallback;
        // Unlike Iat.voiceToText, this starts without any permission check.
        textToVoice();
    }

}
