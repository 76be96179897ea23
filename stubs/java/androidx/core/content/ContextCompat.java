// Replacement for AndroidX Core's ContextCompat (outside code that can't be had here): getColor over Context.getColor.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
