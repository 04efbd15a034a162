/*
 * Exposes the iFlytek speech SDK to uni-app JavaScript for both speech synthesis and recognition.
 * It holds one Tts and one Iat helper and forwards each JS call to the matching one. Most
 * forwarders use the fields without a null check, so createTts or createIat must run first. Voice
 * and audio settings live on the helpers and are read when speaking or listening starts. A runtime
 * permission result resumes the pending work by its request code.
 */
package com.fentero.xf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.fentero.xf.actions.Iat;
import com.fentero.xf.actions.Tts;
import com.fentero.xf.utils.LogUtils;
import com.iflytek.cloud.SpeechUtility;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class SRModule extends UniModule {
    /**
     * Null until createTts runs. Each createTts replaces the whole helper, so settings made on the
     * old one, such as speed or audio format, are lost and must be set again.
     */
    Tts mTts;
    /**
     * Null until createIat runs. Each createIat swaps in a fresh Iat with the default language,
     * endpoint timeouts and audio format.
     */
    Iat mIat;

    @UniJSMethod
    public void createTts(UniJSCallback callback) {
        // Each call destroys the previous Tts, if any, and builds a fresh one.
        if (mTts != null) {
            mTts.destroy();
        }
        mTts = new Tts();
        mTts.createTts(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void createIat(UniJSCallback callback) {
        // Follows the same replace-on-create rule as createTts: the old recognizer is stopped and
        // released before a new one is built.
        if (mIat != null) {
            mIat.destroy();
        }
        mIat = new Iat();
        mIat.createIat(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void init(String appId) {
        LogUtils.e("appId = " + appId);
        // The SDK takes its settings as key=value text, so appId "demo" is passed as "appid=demo".
        SpeechUtility.createUtility(mUniSDKInstance.getContext(), "appid=" + appId);
    }

    @UniJSMethod
    public void destroy() {
        // Releases both engines but leaves the fields pointing at the spent helpers. Create them
        // again before any other call.
        if (mTts != null) {
            mTts.destroy();
        }
        if (mIat != null) {
            mIat.destroy();
        }

    }


    /**
     * 设置合成音发音人,默认值：xiaoyan
     *
     * @param speaker 发音人
     */
    @UniJSMethod
    public void setSpeaker(String speaker) {
        // Like the other synthesis forwarders, this throws if createTts has not run. The value
        // only takes effect at the next textToVoice.
        mTts.setSpeaker(speaker);
    }

    /**
     * 设置合成音语速,默认值：50
     */
    @UniJSMethod
    public void setSpeed(String speed) {
        mTts.setSpeed(speed);
    }

    /**
     * 设置合成音音调,默认值：50
     */
    @UniJSMethod
    public void setPitch(String pitch) {
        mTts.setPitch(pitch);
    }

    /**
     * 设置合成音音量,默认值：50
     */
    @UniJSMethod
    public void setVolume(String volume) {
        mTts.setVolume(volume);
    }

    /**
     * 设置合成音采样率
     */
    @UniJSMethod
    public void setSampleRate(String sampleRate) {
        mTts.setSampleRate(sampleRate);
    }

    // 设置音频格式
    @UniJSMethod
    public void setAudioFormat(String format) {
        // Only "wav" and "pcm" are accepted, and any other string is silently ignored. A helper
        // created later starts again at "wav", so call this after createTts or createIat.
        if (format.equals("wav") || format.equals("pcm")) {
            if (mTts != null) {
                mTts.setAudioFormat(format);
            }
            if (mIat != null) {
                mIat.setAudioFormat(format);
            }
        }
    }

    /**
     * 设置使用场景
     */
    @UniJSMethod
    public void setLanguage(String language) {
        mIat.setLanguage(language);
    }

    /**
     * 设置前端点超时时间
     */
    @UniJSMethod
    public void setVadBos(int vad_bos) {
        // Iat.setVadBos drops values outside 1000 to 10000, so the previous timeout stays in
        // place.
        mIat.setVadBos(vad_bos);
    }

    /**
     * 设置后端点超时时间
     */
    @UniJSMethod
    public void setVadEos(int vad_eos) {
        mIat.setVadEos(vad_eos);
    }

    /**
     * 手动停止语音转文字
     */
    @UniJSMethod
    public void stopListening() {
        mIat.stopListening();
    }

    /**
     * 开始语音转文字
     */
    @UniJSMethod
    public void voiceToText(UniJSCallback callback) {
        mIat.voiceToText(callback);
    }

    /**
     * 取消文字转语音
     */
    @UniJSMethod
    public void stopSpeaking() {
        mTts.stopSpeaking();
    }

    /**
     * 暂停语音合成
     */
    @UniJSMethod
    public void pauseSpeaking() {
        mTts.pauseSpeaking();
    }

    /**
     * 再次开始语音合成
     */
    @UniJSMethod
    public void resumeSpeaking() {
        mTts.resumeSpeaking();
    }

    /**
     * 开始文字转语音
     */
    @UniJSMethod
    public void textToVoice(String texts, UniJSCallback callback) {
        mTts.textToVoice(texts, callback);
    }

    /**
     * 获取语音转文字音频文件地址
     */
    @UniJSMethod
    public void getIatPath(UniJSCallback callback) {
        // This is the same path that Iat.setParams passes as asr_audio_path.
        callback.invoke(mUniSDKInstance.getContext().getExternalFilesDir("msc").getAbsolutePath() + "/iat." + (mIat != null ? mIat.audioFormat : "wav"));
    }

    /**
     * 获取文字转语音音频文件地址
     */
    @UniJSMethod
    public void getTtsPath(UniJSCallback callback) {
        // This is the same path that Tts.setParams uses for tts_audio_path.
        callback.invoke(mUniSDKInstance.getContext().getExternalFilesDir("msc").getAbsolutePath() + "/tts." + (mTts != null ? mTts.audioFormat : "wav"));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (String permission : permissions) {
            // For any request code other than 1001, this returns without resuming while
            // RECORD_AUDIO is still not granted. For code 1001 the check is skipped.
            if (requestCode != 1001 && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Iat.voiceToText uses code 1002 when it asks for the microphone. The no-argument calls
        // reuse the text and callback stored by the earlier request.
        if (requestCode == 1001) {
            mTts.textToVoice();
        } else if (requestCode == 1002) {
            mIat.voiceToText();
        }


    }
}
