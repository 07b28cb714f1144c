// Stand-in for the support library's ContextCompat (not served by a registry): the called member, delegating to Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the support library, which also works on older levels.
        return context.checkSelfPermission(permission);
    }
}
