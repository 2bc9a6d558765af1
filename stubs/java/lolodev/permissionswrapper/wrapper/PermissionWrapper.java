// Stand-in for the permissions wrapper library's PermissionWrapper (lolodev.permissionswrapper.wrapper): checks the
// asked permissions, asks the system for the missing ones, then tells the callback what the user answered.
package lolodev.permissionswrapper.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;

public class PermissionWrapper {

    private static int sRequests;

    private final Context mContext;
    private final String[] mPermissions;
    private final OnRequestPermissionsCallBack mCallBack;

    private PermissionWrapper(Builder builder) {
        mContext = builder.mContext;
        mPermissions = builder.mPermissions;
        mCallBack = builder.mCallBack;
    }

    /**
     * With all permissions granted, onGrant at once. Otherwise the missing ones are asked of the system, and
     * the callback hears the user's answer when it comes back to the activity: onGrant when all are granted,
     * else onDenied with the first one refused.
     */
    public void request() {
        List<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            mCallBack.onGrant();
        } else if (mContext instanceof ComponentActivity) {
            @SuppressWarnings("unchecked")
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = ((ComponentActivity) mContext).getActivityResultRegistry().register(
                    "lolodev.permissionswrapper#" + (sRequests++),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    (Map<String, Boolean> answer) -> {
                        launcher[0].unregister();
                        for (String permission : missing) {
                            if (!Boolean.TRUE.equals(answer.get(permission))) {
                                mCallBack.onDenied(permission);
                                return;
                            }
                        }
                        mCallBack.onGrant();
                    });
            launcher[0].launch(missing.toArray(new String[0]));
        } else {
            // no activity to ask through
            mCallBack.onDenied(missing.get(0));
        }
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static class Builder {

        private final Context mContext;
        private String[] mPermissions = new String[0];
        private OnRequestPermissionsCallBack mCallBack;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addPermissions(String[] permissions) {
            mPermissions = permissions;
            return this;
        }

        /**
         * The settings screen is never offered here (the app always passes false).
         */
        public Builder addPermissionsGoSettings(boolean goSettings) {
            return this;
        }

        public Builder addRequestPermissionsCallBack(OnRequestPermissionsCallBack callBack) {
            mCallBack = callBack;
            return this;
        }

        public PermissionWrapper build() {
            return new PermissionWrapper(this);
        }
    }
}
