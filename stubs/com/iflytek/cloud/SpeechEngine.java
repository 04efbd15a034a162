// Stand-in for the cloud speech SDK, which with the phone's microphone and speaker can't be had here.
// It speaks and hears nothing: its engines pace their events on the main looper from their input and
// parameters, and write a tone a character as the audio. This part holds what both engines share.
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

abstract class SpeechEngine {
    static final int NO_APP_ID = 20001;
    static final int EMPTY_TEXT = 20002;
    static final int NO_SPEECH = 20003;
    static final int WRITE_FAILED = 20004;

    final Map<String, String> params = new HashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    SpeechEngine(InitListener listener) {
        listener.onInit(TextUtils.isEmpty(SpeechUtility.appId) ? NO_APP_ID : 0);
    }

    /**
     * Keeps the value; "params" with null clears them all.
     */
    public void setParameter(String key, String value) {
        if (key.equals("params") && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
    }

    int intParameter(String key, int otherwise) {
        String value = params.get(key);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    /**
     * 16-bit mono PCM at "sample_rate", msPerChar a character: a tone each, its pitch from the character
     * and "pitch".
     */
    byte[] pcm(CharSequence text, int msPerChar, int amplitude) {
        int rate = intParameter("sample_rate", 16000);
        int perChar = rate * msPerChar / 1000;
        int pitch = intParameter("pitch", 50);
        ByteBuffer pcm = ByteBuffer.allocate(2 * perChar * text.length()).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < text.length(); i++) {
            double hz = 100 + 4 * pitch + text.charAt(i) % 200;
            for (int n = 0; n < perChar; n++) {
                pcm.putShort((short) (amplitude * Math.sin(2 * Math.PI * hz * n / rate)));
            }
        }
        return pcm.array();
    }

    /**
     * Writes the audio to the path that pathKey names, with a WAV header when "audio_format" is wav.
     */
    void write(String pathKey, byte[] pcm) throws IOException {
        try (FileOutputStream out = new FileOutputStream(params.get(pathKey))) {
            if ("wav".equals(params.get("audio_format"))) {
                int rate = intParameter("sample_rate", 16000);
                out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                        .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                        .putShort((short) 2).putShort((short) 16)
                        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).array());
            }
            out.write(pcm);
        }
    }
}
