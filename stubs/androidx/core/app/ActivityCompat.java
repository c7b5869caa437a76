// Stand-in for AndroidX's ActivityCompat, which Maven Central doesn't serve: asks the platform for
// the permissions. Only the member the app calls.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike AndroidX, no fallback below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
