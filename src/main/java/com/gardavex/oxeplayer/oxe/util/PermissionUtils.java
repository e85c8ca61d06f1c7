package com.gardavex.oxeplayer.oxe.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Asks the Activity for those of the permissions not yet granted, with the request code; the
     * answer comes back to the Activity's onRequestPermissionsResult. Does nothing when all are
     * granted, before Android 6 (granted at install) or without an Activity.
     */
    public static void checkPermissionFirst(Context context, int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !(context instanceof Activity)) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }
}
