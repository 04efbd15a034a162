// Replacement for androidx.core's ActivityCompat, which the registry here doesn't serve: hands on to
// the Android framework.
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike ActivityCompat, this has no fallback before API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
