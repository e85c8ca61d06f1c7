// Stand-in for the Weex host SDK (not served by any registry): the registry of native modules and
// components that pages create by name.
package com.taobao.weex;

import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> MODULES = new HashMap<>();
    private static final Map<String, Class<? extends WXComponent>> COMPONENTS = new HashMap<>();

    public static abstract class DestroyableModule extends WXModule implements Destroyable {
    }

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        if (name == null || moduleClass == null) {
            throw new WXException("module name and class are required");
        }
        MODULES.put(name, moduleClass);
        return true;
    }

    /**
     * This stub ignores appendTree, whereas Weex uses it to decide how the component's children
     * are added to the tree.
     */
    public static boolean registerComponent(String name, Class<? extends WXComponent> componentClass, boolean appendTree)
            throws WXException {
        if (name == null || componentClass == null) {
            throw new WXException("component name and class are required");
        }
        COMPONENTS.put(name, componentClass);
        return true;
    }

    static Class<? extends WXModule> getModule(String name) {
        return MODULES.get(name);
    }

    static Class<? extends WXComponent> getComponent(String name) {
        return COMPONENTS.get(name);
    }
}
