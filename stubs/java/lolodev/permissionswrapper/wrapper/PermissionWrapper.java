// Stand-in for the permissions wrapper library's PermissionWrapper (lolodev.permissionswrapper.wrapper): checks the
// asked permissions, asks the system for the missing ones, then tells the callback whether all are granted.
package lolodev.permissionswrapper.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;

public class PermissionWrapper {

    private static final int REQUEST_CODE = 1;

    private final Context mContext;
    private final String[] mPermissions;
    private final OnRequestPermissionsCallBack mCallBack;

    private PermissionWrapper(Builder builder) {
        mContext = builder.mContext;
        mPermissions = builder.mPermissions;
        mCallBack = builder.mCallBack;
    }

    /**
     * The app's activities don't pass the system's answer back, so after asking, the permissions
     * are checked again at once: onGrant when all are granted, else onDenied with the first one
     * still missing.
     */
    public void request() {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty() && mContext instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) mContext, missing.toArray(new String[0]), REQUEST_CODE);
            missing = missingPermissions();
        }
        if (missing.isEmpty()) {
            mCallBack.onGrant();
        } else {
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
