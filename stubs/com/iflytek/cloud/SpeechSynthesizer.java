// Speech SDK stand-in (see SpeechEngine): "speaks" a text a character at a time, 400 - 3 * "speed" ms
// each, then writes its audio at "volume" to "tts_audio_path".
package com.iflytek.cloud;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class SpeechSynthesizer extends SpeechEngine {
    private final Runnable speakNext = this::speakNext;
    private SynthesizerListener listener;
    private String text;
    private int spoken;
    private boolean paused;

    private SpeechSynthesizer(InitListener listener) {
        super(listener);
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(listener);
    }

    /**
     * This returns nothing, while the SDK's startSpeaking returns an error code.
     */
    public void startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        if (TextUtils.isEmpty(text)) {
            listener.onCompleted(new SpeechError(EMPTY_TEXT, "empty text"));
            return;
        }
        this.listener = listener;
        this.text = text;
        spoken = 0;
        listener.onSpeakBegin();
        listener.onBufferProgress(100, 0, text.length(), null);
        handler.postDelayed(speakNext, msPerChar());
    }

    private int msPerChar() {
        return 400 - 3 * intParameter("speed", 50);
    }

    private void speakNext() {
        spoken++;
        listener.onSpeakProgress(100 * spoken / text.length(), spoken - 1, spoken);
        if (spoken < text.length()) {
            handler.postDelayed(speakNext, msPerChar());
            return;
        }
        SynthesizerListener done = listener;
        listener = null;
        try {
            write("tts_audio_path", pcm(text, msPerChar(), 300 * intParameter("volume", 50)));
            done.onCompleted(null);
        } catch (IOException e) {
            done.onCompleted(new SpeechError(WRITE_FAILED, e.getMessage()));
        }
    }

    public void pauseSpeaking() {
        if (listener != null && !paused) {
            paused = true;
            handler.removeCallbacks(speakNext);
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (paused) {
            paused = false;
            listener.onSpeakResumed();
            handler.postDelayed(speakNext, msPerChar());
        }
    }

    /**
     * Drops the rest of the text, with no onCompleted.
     */
    public void stopSpeaking() {
        handler.removeCallbacks(speakNext);
        listener = null;
        paused = false;
    }

    public void destroy() {
        stopSpeaking();
    }
}
