// Replacement for the game's fork of EasyPermissions' AppSettingsDialog (outside code that can't be had here):
// shows the rationale in PermissionDialog; its positive button opens the app's page in the system settings.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.obrovel.project.permissiondialog.dialog.PermissionDialog;

public class AppSettingsDialog {
    private final Activity mHost;
    private final String mRationale;
    private final String mTitle;
    private final String mPositiveText;
    private final String mNegativeText;

    private AppSettingsDialog(Builder b) {
        mHost = b.mHost;
        mRationale = b.mRationale;
        mTitle = b.mTitle;
        mPositiveText = b.mPositiveText;
        mNegativeText = b.mNegativeText;
    }

    /** A negative text of "0" means the dialog has no cancel button. */
    public void show() {
        PermissionDialog.CreateAlert(mHost, mRationale, mTitle, !"0".equals(mNegativeText))
                .SetOkText(mPositiveText)
                .SetCancelText(mNegativeText)
                .setCallbackListener(new PermissionDialog.OnCallbackListener() {
                    @Override
                    public void onCertainButtonClick() {
                        mHost.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mHost.getPackageName(), null)));
                    }

                    @Override
                    public void onCancelButtonClick() {
                    }
                }).show();
    }

    public static class Builder {
        private final Activity mHost;
        private String mRationale;
        private String mTitle;
        private String mPositiveText;
        private String mNegativeText;

        public Builder(Activity activity) {
            mHost = activity;
        }

        public Builder setRationale(String rationale) {
            mRationale = rationale;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositiveText = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            mNegativeText = text;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
