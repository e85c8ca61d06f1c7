// Stand-in for the Weex host SDK (not served by any registry): a component's attributes as the page gave them.
package com.taobao.weex.ui.action;

import java.util.HashMap;
import java.util.Map;

public class BasicComponentData {
    private final Map<String, Object> attrs = new HashMap<>();

    public BasicComponentData(Map<String, Object> attrs) {
        if (attrs != null) {
            this.attrs.putAll(attrs);
        }
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
