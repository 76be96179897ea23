// Replacement for the game's fork of EasyPermissions' PermissionRequest (outside code that can't be had here):
// what to ask for and the texts and permission tips of the rationale dialog.
package pub.devrel.easypermissions;

import android.app.Activity;

public final class PermissionRequest {
    final Activity host;
    final int requestCode;
    final String[] perms;
    final String title;
    final String rationale;
    final String positiveText;
    final String negativeText;
    final int[] tips;

    private PermissionRequest(Builder b) {
        host = b.mHost;
        requestCode = b.mRequestCode;
        perms = b.mPerms;
        title = b.mTitle;
        rationale = b.mRationale;
        positiveText = b.mPositiveText;
        negativeText = b.mNegativeText;
        tips = b.mTips;
    }

    public static final class Builder {
        private final Activity mHost;
        private final int mRequestCode;
        private final String[] mPerms;
        private String mTitle;
        private String mRationale;
        private String mPositiveText;
        private String mNegativeText;
        private int[] mTips = new int[0];

        public Builder(Activity activity, int requestCode, String... perms) {
            mHost = activity;
            mRequestCode = requestCode;
            mPerms = perms;
        }

        public Builder setNegativeButtonText(String text) {
            mNegativeText = text;
            return this;
        }

        public Builder setPositiveButtonText(String text) {
            mPositiveText = text;
            return this;
        }

        public Builder setRationale(String rationale) {
            mRationale = rationale;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setPermisionTip(int[] tips) {
            mTips = tips;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
