// Stand-in for the Weex host SDK (not served by any registry): the checked error of registration.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
