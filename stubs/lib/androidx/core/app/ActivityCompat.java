// Stand-in for androidx.core's ActivityCompat (no reachable registry serves it): only the
// permission check the app calls.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    /**
     * No null check here, unlike androidx, which throws for a null permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
