// Stand-in for the DCloud host SDK (not served by any registry): the hook a plug-in gets at application start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
