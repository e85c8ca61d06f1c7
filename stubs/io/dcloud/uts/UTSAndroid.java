// Stand-in for the DCloud UTS runtime (not served by any registry): the application the host set.
package io.dcloud.uts;

import android.app.Application;

public class UTSAndroid {
    private static Application sAppContext;

    public static void setAppContext(Application application) {
        sAppContext = application;
    }

    public static Application getAppContext() {
        return sAppContext;
    }
}
