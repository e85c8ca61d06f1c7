// Stand-in for the Weex host SDK (not served by any registry): a page script's callback.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the callback is then released. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
