/*
 * Checks the JSON each module method sends to the page, and the audio files it leaves, against the
 * speech stubs' paced behaviour. Every test starts from setUp's fresh Activity and module, already
 * given an app id and with no phrase pending. All calls share one callback that collects into
 * events. received() reads and clears them, so each assertion sees only what came since the last
 * read. runMainLooper drains a whole session, while idle advances a fixed number of milliseconds
 * to catch a session midway.
 */
package com.fentero.xf;

import static com.fentero.xf.SRModuleExample.runMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fentero.xf.actions.Iat;
import com.fentero.xf.utils.JsonParser;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SRModuleTest {
    private static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
    private final List<String> events = new ArrayList<>();
    private final UniJSCallback page = data -> events.add(String.valueOf(data));
    private Activity activity;
    private SRModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SRModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.init("test");
        // The phrase is static in the recognizer stub, so it is cleared here. Listening hears
        // nothing unless a test calls hear first.
        SpeechRecognizer.hear(null);
    }

    /**
     * What the page received, without quotes: [{code:0}, {code:1005,data:0,1}, ...].
     */
    private String received() {
        String received = events.toString().replace("\"", "");
        events.clear();
        return received;
    }

    private static void idle(long ms) {
        // Runs only the tasks due within ms of paused-clock time and leaves later ones queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void grantRecordAudio() {
        // The grant is recorded on the shadow only. That is enough for the module's permission
        // check to pass, so voiceToText starts at once without asking.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
    }

    private File saved(Consumer<UniJSCallback> getPath) {
        List<Object> path = new ArrayList<>();
        // The path arrives through a callback, and path.get(0) assumes the callback runs before
        // this method returns.
        getPath.accept(path::add);
        return new File((String) path.get(0));
    }

    private void listenTo(String phrase) {
        SpeechRecognizer.hear(phrase);
        module.voiceToText(page);
        runMainLooper();
    }

    @Test
    public void initLetsBothEnginesBeCreated() {
        module.createTts(page);
        module.createIat(page);
        // Both answer 0, the stubs' init code once an app id has been registered.
        assertEquals("[{code:0}, {code:0}]", received());
    }

    @Test
    public void textToVoiceSpeaksTheTextAndSavesItsAudio() {
        module.createTts(page);
        module.textToVoice("abc", page);
        runMainLooper();
        // For "abc" the events are: 1001 at speech start, then 1004 with the buffered span 0 to 3,
        // then one 1005 per character with its begin and end offsets, and finally 1006 once the
        // audio is written.
        assertEquals("[{code:0}, {code:1001}, {code:1004,data:0,3}, {code:1005,data:0,1}, {code:1005,data:1,2}, "
                + "{code:1005,data:2,3}, {code:1006}]", received());
        // The file is longer than the 44-byte WAV header, so samples were written.
        assertTrue(new File(activity.getExternalFilesDir("msc"), "tts.wav").length() > 44);
    }

    @Test
    public void emptyTextReachesThePageAs1010() {
        module.createTts(page);
        module.textToVoice("", page);
        // The synthesizer's error reaches the page as 1010, with data made of its code, a dash and
        // its description.
        assertEquals("[{code:0}, {code:1010,data:20002-empty text}]", received());
    }

    @Test
    public void synthesisSettingsApplyAtTheNextTextToVoice() throws Exception {
        module.createTts(page);
        module.textToVoice("ab", page);
        module.setSampleRate("8000");
        runMainLooper();
        File audio = saved(module::getTtsPath);
        // Byte 24 of the WAV header is the sample rate. The stub reads that rate when it writes,
        // at the end of speaking, so 16000 shows that setSampleRate did not reach the session
        // already running.
        assertEquals(16000, ByteBuffer.wrap(Files.readAllBytes(audio.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
        module.textToVoice("ab", page);
        runMainLooper();
        assertEquals(8000, ByteBuffer.wrap(Files.readAllBytes(audio.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    @Test
    public void pauseResumeAndStopWhileSpeaking() {
        module.createTts(page);
        module.textToVoice("abcd", page);
        // At 250 ms a character, idle(250) speaks "a" (1005 0,1). Pausing sends 1002 and holds
        // through idle(1000). Resuming sends 1003, and idle(250) speaks "b" (1005 1,2). Stopping
        // sends 1007, and no 1006 follows.
        idle(250);
        module.pauseSpeaking();
        idle(1000);
        module.resumeSpeaking();
        idle(250);
        module.stopSpeaking();
        runMainLooper();
        assertEquals("[{code:0}, {code:1001}, {code:1004,data:0,4}, {code:1005,data:0,1}, {code:1002}, {code:1003}, "
                + "{code:1005,data:1,2}, {code:1007}]", received());
    }

    @Test
    public void voiceToTextSendsTheGrowingTextAndSavesTheRecording() {
        grantRecordAudio();
        module.createIat(page);
        listenTo("hello world");
        // "hello world" is heard as "hello" and " world", taking 400 ms and 480 ms. Each word
        // gives volume 3 × 5 = 15 (1008) and the text so far (1009), and 1006 follows after
        // vad_eos. This line checks the exact JSON, quotes included, before received() strips
        // them.
        assertEquals("{\"code\":1009,\"data\":\"hello world\",\"isLast\":true}", events.get(5));
        assertEquals("[{code:0}, {code:1001}, {code:1008,data:15}, {code:1009,data:hello,isLast:false}, "
                + "{code:1008,data:15}, {code:1009,data:hello world,isLast:true}, {code:1006}]", received());
        assertTrue(new File(activity.getExternalFilesDir("msc"), "iat.wav").length() > 44);
    }

    @Test
    public void voiceToTextWithoutPermissionAsksForItWith1002() {
        module.createIat(page);
        module.voiceToText(page);
        runMainLooper();
        // Without the grant, voiceToText asks for RECORD_AUDIO with request code 1002 and sends
        // the page nothing.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("[{code:0}]", received());
    }

    @Test
    public void permissionResultsStartWhatWasPending() {
        module.createTts(page);
        module.createIat(page);
        List<Object> listening = new ArrayList<>();
        SpeechRecognizer.hear("hi");
        module.voiceToText(listening::add);
        // A denial leaves the pending voiceToText unstarted. The later grant starts it, and it
        // still hears "hi", because the phrase stays pending until a session actually starts; 1008
        // carries 3 × 2 = 6.
        module.onRequestPermissionsResult(1002, RECORD_AUDIO, new int[]{PackageManager.PERMISSION_DENIED});
        runMainLooper();
        assertTrue(listening.isEmpty());
        grantRecordAudio();
        module.onRequestPermissionsResult(1002, RECORD_AUDIO, new int[]{PackageManager.PERMISSION_GRANTED});
        runMainLooper();
        assertEquals("[{code:1001}, {code:1008,data:6}, {code:1009,data:hi,isLast:true}, {code:1006}]",
                listening.toString().replace("\"", ""));
        module.textToVoice("a", page);
        runMainLooper();
        received();
        // A result for request code 1001, even with no permissions in it, makes the module speak
        // "a" again on the page callback.
        module.onRequestPermissionsResult(1001, new String[0], new int[0]);
        runMainLooper();
        assertEquals("[{code:1001}, {code:1004,data:0,1}, {code:1005,data:0,1}, {code:1006}]", received());
    }

    @Test
    public void vadSettingsApplyAtTheNextVoiceToTextWithinTheirRange() {
        grantRecordAudio();
        module.createIat(page);
        // 999 and 10001 fall outside the accepted range and are ignored, which leaves vad_bos at
        // 2000 and vad_eos at 3000.
        module.setVadBos(2000);
        module.setVadBos(999);
        module.setVadEos(3000);
        module.setVadEos(10001);
        module.voiceToText(page);
        idle(1999);
        assertEquals("[{code:0}]", received());
        // With nothing heard, the no-speech error lands exactly at 2000 ms.
        idle(1);
        assertEquals("[{code:1010,data:20003-no speech}]", received());
        SpeechRecognizer.hear("hi");
        module.voiceToText(page);
        // "hi" is heard at 160 ms (2 × 80), and speech ends 3000 ms after that, so 1006 comes at
        // 3160 ms and not a millisecond sooner.
        idle(160 + 2999);
        assertFalse(received().contains("1006"));
        idle(1);
        assertEquals("[{code:1006}]", received());
    }

    @Test
    public void stopListeningDropsWordsNotYetHeard() {
        grantRecordAudio();
        module.createIat(page);
        SpeechRecognizer.hear("hello big world");
        module.voiceToText(page);
        // 400 ms hears exactly "hello" (5 × 80). " big" would need 320 ms more, so stopping here
        // drops it and " world", and 1007 comes instead of 1006.
        idle(400);
        module.stopListening();
        runMainLooper();
        assertEquals("[{code:0}, {code:1001}, {code:1008,data:15}, {code:1009,data:hello,isLast:false}, {code:1007}]",
                received());
    }

    @Test
    public void setAudioFormatTakesWavOrPcmForBothEnginesAndPathsFollowIt() throws Exception {
        grantRecordAudio();
        module.createTts(page);
        module.createIat(page);
        module.setAudioFormat("pcm");
        // "mp3" is ignored, so pcm stays in force for both engines.
        module.setAudioFormat("mp3");
        module.textToVoice("a", page);
        listenTo("a");
        File msc = activity.getExternalFilesDir("msc");
        assertEquals(new File(msc, "tts.pcm"), saved(module::getTtsPath));
        assertEquals(new File(msc, "iat.pcm"), saved(module::getIatPath));
        for (File audio : new File[]{new File(msc, "tts.pcm"), new File(msc, "iat.pcm")}) {
            // With no RIFF at the start, the files carry no WAV header; the stub writes a header
            // only for wav.
            assertFalse(new String(Files.readAllBytes(audio.toPath())).startsWith("RIFF"));
        }
    }

    @Test
    public void destroyWithOnlyTtsMadeStopsIt() {
        module.createTts(page);
        module.textToVoice("abc", page);
        // Destroying mid-speech cuts the session after its first events, so no per-character
        // progress or completion follows.
        module.destroy();
        runMainLooper();
        assertEquals("[{code:0}, {code:1001}, {code:1004,data:0,3}]", received());
    }

    @Test
    public void creatingAgainReleasesThePreviousEngines() {
        grantRecordAudio();
        module.createTts(page);
        module.createIat(page);
        module.textToVoice("abc", page);
        SpeechRecognizer.hear("hi");
        module.voiceToText(page);
        received();
        // Re-creating while both engines are busy leaves their old sessions silent. Only the three
        // init codes reach the page, one of them after destroy.
        module.createTts(page);
        module.createIat(page);
        module.destroy();
        module.createTts(page);
        runMainLooper();
        assertEquals("[{code:0}, {code:0}, {code:0}]", received());
    }

    @Test
    public void iatResultsAreParsedAndBadOnesReachThePageAs1010() throws Exception {
        assertEquals("今天天气", JsonParser.parseIatResult(
                "{\"sn\":1,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"今天\"}]},{\"cw\":[{\"w\":\"天气\"}]}]}"));
        grantRecordAudio();
        module.createIat(page);
        SpeechRecognizer.hear("hi");
        module.voiceToText(page);
        // The recognizer's listener is reached through the private fields Iat.mIat and
        // SpeechRecognizer.listener, named here as strings, so renaming either field breaks this
        // test with NoSuchFieldException.
        Field engine = Iat.class.getDeclaredField("mIat");
        Field listener = SpeechRecognizer.class.getDeclaredField("listener");
        engine.setAccessible(true);
        listener.setAccessible(true);
        ((RecognizerListener) listener.get(engine.get(module.mIat))).onResult(new RecognizerResult("no json"), true);
        assertTrue(events.get(events.size() - 1).startsWith("{\"code\":1010,"));
    }
}
