// Replacement for the game's fork of EasyPermissions (outside code that can't be had here): checks
// permissions, shows the rationale in PermissionDialog before asking the system, and hands the system's
// answer to the receivers' PermissionCallbacks.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obrovel.project.permissiondialog.dialog.PermissionDialog;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the rationale; confirming asks the system for the permissions. A negative text of "0" means
     * the dialog has no cancel button.
     */
    public static void requestPermissions(final PermissionRequest request) {
        final Activity host = request.host;
        PermissionDialog.CreatePermission(host, request.tips, !"0".equals(request.negativeText))
                .SetDialogTitle(request.title)
                .SetDialogDesc(request.rationale)
                .SetOkText(request.positiveText)
                .SetCancelText(request.negativeText)
                .setCallbackListener(new PermissionDialog.OnCallbackListener() {
                    @Override
                    public void onCertainButtonClick() {
                        if (host instanceof RationaleCallbacks) {
                            ((RationaleCallbacks) host).onRationaleAccepted(request.requestCode);
                        }
                        host.requestPermissions(request.perms, request.requestCode);
                    }

                    @Override
                    public void onCancelButtonClick() {
                        if (host instanceof RationaleCallbacks) {
                            ((RationaleCallbacks) host).onRationaleDenied(request.requestCode);
                        }
                    }
                }).show();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
            Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionCallbacks)) continue;
            if (!granted.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
        }
    }

    /** True when the system will no longer show its request for one of perms (it gives no rationale for it). */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        for (String perm : perms) {
            if (!host.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
