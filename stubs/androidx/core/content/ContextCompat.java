// Stand-in for AndroidX's ContextCompat, which Maven Central doesn't serve: asks the platform whether
// this process holds the permission. Only the member the app calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
