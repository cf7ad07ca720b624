/*
 * Stand-in for the support library's ContextCompat (com.android.support:support-compat), which is
 * served only as an AAR: just the member this app calls, done through the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
