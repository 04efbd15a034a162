/*
 * Drives one full module session by hand and prints what the page would receive. The steps run in
 * a page's order: both engines created, a text spoken to the end, listening with its permission
 * prompt answered, then both saved paths. Time passes only on Robolectric's paused main looper, so
 * runMainLooper must follow each step whose events are paced on it.
 */
package com.fentero.xf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.iflytek.cloud.SpeechRecognizer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

/**
 * The uni-app runtime's part, run by the README's start command: a page (an Activity) calls the
 * module's methods on the main thread as its script would, permission results are handed back to the
 * module, and each callback's JSON is printed as the page receives it. Inputs: -DappId, -Dtext and
 * -Dphrase (what the microphone hears).
 */
@RunWith(RobolectricTestRunner.class)
public class SRModuleExample {

    @Test
    public void run() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SRModule module = new SRModule();
        // This is set by hand, as the runtime does for the modules it makes, before any module
        // method runs.
        module.mUniSDKInstance = new UniSDKInstance(page);
        module.init(System.getProperty("appId"));
        module.createTts(event("createTts"));
        module.createIat(event("createIat"));
        module.textToVoice(System.getProperty("text"), event("textToVoice"));
        // Finishes the synthesis, audio file included, before listening begins.
        runMainLooper();
        // This must come before voiceToText, because startListening takes the phrase once and
        // clears it.
        SpeechRecognizer.hear(System.getProperty("phrase"));
        module.voiceToText(event("voiceToText"));
        PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // The request is null when RECORD_AUDIO was already held and listening began at once.
        // Otherwise the grant is recorded on the shadow, so the module's later check passes, and
        // it is handed to the module as the Activity would hand it.
        if (request != null) {
            shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        runMainLooper();
        module.getTtsPath(event("getTtsPath"));
        module.getIatPath(event("getIatPath"));
        module.destroy();
    }

    /**
     * Runs the main looper until no session has anything left to do.
     */
    static void runMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Zero means nothing is queued. Each runToNextTask jumps the clock to the next delayed
        // task, so paced events run in order with no real waiting.
        while (!looper.getNextScheduledTaskTime().isZero()) {
            looper.runToNextTask();
        }
    }

    private static UniJSCallback event(String method) {
        return data -> {
            // Data that names an existing file, such as a saved audio path, gets its size
            // appended.
            File file = new File(String.valueOf(data));
            System.out.println(method + ": " + data + (file.isFile() ? " (" + file.length() + " bytes)" : ""));
        };
    }
}
