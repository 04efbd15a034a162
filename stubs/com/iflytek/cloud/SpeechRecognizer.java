// Speech SDK stand-in (see SpeechEngine): the microphone hears the phrase that the host hands to hear()
// beforehand, once. Each word (a space before a word stays with it) is heard 80 ms a character and
// given as a result; "vad_eos" ms after the last, speech ends and the recording is written to
// "asr_audio_path". Nothing heard: an error after "vad_bos" ms.
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SpeechRecognizer extends SpeechEngine {
    private static final int MS_PER_CHAR = 80;
    private static String phrase;
    private final Runnable hearNext = this::hearNext;
    private RecognizerListener listener;
    private String[] words;
    private int heard;
    private ByteArrayOutputStream recording;

    private SpeechRecognizer(InitListener listener) {
        super(listener);
    }

    /**
     * What the microphone hears at the next startListening.
     */
    public static void hear(String phrase) {
        SpeechRecognizer.phrase = phrase;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer(listener);
    }

    /**
     * This returns nothing, while the SDK's startListening returns an error code.
     */
    public void startListening(RecognizerListener listener) {
        stopListening();
        this.listener = listener;
        String said = phrase;
        phrase = null;
        if (said == null || said.trim().isEmpty()) {
            handler.postDelayed(() -> listener.onError(new SpeechError(NO_SPEECH, "no speech")), intParameter("vad_bos", 4000));
            return;
        }
        words = said.split("(?<=\\S)(?=\\s)");
        heard = 0;
        recording = new ByteArrayOutputStream();
        listener.onBeginOfSpeech();
        handler.postDelayed(hearNext, MS_PER_CHAR * words[0].length());
    }

    private void hearNext() {
        String word = words[heard++];
        int volume = Math.min(30, 3 * word.trim().length());
        byte[] pcm = pcm(word, MS_PER_CHAR, 1000 * volume);
        recording.write(pcm, 0, pcm.length);
        listener.onVolumeChanged(volume, pcm);
        boolean last = heard == words.length;
        try {
            listener.onResult(new RecognizerResult(new JSONObject().put("sn", heard).put("ls", last)
                    .put("ws", new JSONArray().put(new JSONObject().put("cw",
                            new JSONArray().put(new JSONObject().put("w", word))))).toString()), last);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!last) {
            handler.postDelayed(hearNext, MS_PER_CHAR * words[heard].length());
        } else {
            handler.postDelayed(() -> {
                listener.onEndOfSpeech();
                stopListening();
            }, intParameter("vad_eos", 1000));
        }
    }

    /**
     * Ends listening: words not yet heard are dropped, and what was heard is written.
     */
    public void stopListening() {
        // The SDK's stopListening still delivers the final result, but here no result follows.
        handler.removeCallbacksAndMessages(null);
        if (listener != null && recording != null) {
            try {
                write("asr_audio_path", recording.toByteArray());
            } catch (IOException e) {
                listener.onError(new SpeechError(WRITE_FAILED, e.getMessage()));
            }
        }
        listener = null;
        recording = null;
    }

    public void destroy() {
        stopListening();
    }
}
