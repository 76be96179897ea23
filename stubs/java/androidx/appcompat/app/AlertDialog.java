// Replacement for AndroidX AppCompat's AlertDialog (outside code that can't be had here): its Builder hands
// everything to the platform's android.app.AlertDialog.Builder.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            mBuilder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * Unlike AndroidX, where show() returns androidx.appcompat.app.AlertDialog, this stub
         * returns the platform dialog.
         */
        public android.app.AlertDialog show() {
            return mBuilder.show();
        }
    }
}
