// Stand-in for the permissions wrapper library's OnRequestPermissionsCallBack (lolodev.permissionswrapper.callback).
package lolodev.permissionswrapper.callback;

public interface OnRequestPermissionsCallBack {
    void onGrant();

    void onDenied(String permission);
}
