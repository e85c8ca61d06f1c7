// Stand-in for the Weex host SDK (not served by any registry): a module the host destroys with its page.
package com.taobao.weex.common;

public interface Destroyable {
    void destroy();
}
