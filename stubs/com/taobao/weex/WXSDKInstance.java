// Stand-in for the Weex host SDK (not served by any registry): one page on an Activity. It does the
// host's part for the example and the tests: creates registered modules and components for the page,
// calls their @JSMethod methods with JSON arguments, delivers global events to the page and hands the
// Activity's results and lifecycle on.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    /** Receives the global events the page listens to. */
    public interface GlobalEventListener {
        void onGlobalEvent(String event, Map<String, Object> params);
    }

    private final Context mContext;
    private final String mBundleUrl = "file:///android_asset/www/index.js";
    private GlobalEventListener mGlobalEventListener;
    private final List<WXModule> mModules = new ArrayList<>();
    private final List<WXComponent> mComponents = new ArrayList<>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Context getUIContext() {
        return mContext;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public void setGlobalEventListener(GlobalEventListener listener) {
        mGlobalEventListener = listener;
    }

    public void fireGlobalEventCallback(String event, Map<String, Object> params) {
        if (mGlobalEventListener != null) {
            mGlobalEventListener.onGlobalEvent(event, params);
        }
    }

    /** Creates the module registered under this name for this page. */
    public WXModule createModule(String name) throws ReflectiveOperationException {
        Class<? extends WXModule> moduleClass = WXSDKEngine.getModule(name);
        if (moduleClass == null) {
            throw new ClassNotFoundException("no module registered as " + name);
        }
        WXModule module = moduleClass.getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = this;
        mModules.add(module);
        return module;
    }

    /** Creates the component registered under this name with the page's attributes and builds its view. */
    public WXComponent createComponent(String name, Map<String, Object> attrs) throws ReflectiveOperationException {
        Class<? extends WXComponent> componentClass = WXSDKEngine.getComponent(name);
        if (componentClass == null) {
            throw new ClassNotFoundException("no component registered as " + name);
        }
        WXComponent component = componentClass
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(this, null, new BasicComponentData(attrs));
        component.getHostView();
        mComponents.add(component);
        return component;
    }

    /**
     * Calls the @JSMethod of this name, converting each JSON argument to the type the method
     * declares. JSCallback arguments are passed as they are. Like the host, it keeps one method a
     * name: of two that share one, only one can be called.
     */
    public Object callMethod(Object target, String name, List<Object> args) throws Exception {
        Method found = null;
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                found = method;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(target.getClass().getSimpleName() + " has no @JSMethod " + name);
        }
        Class<?>[] types = found.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(i < args.size() ? args.get(i) : null, types[i]);
        }
        try {
            return found.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? JSON.parseObject("0", type == boolean.class ? Boolean.class : type) : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == JSONObject.class || type == JSONArray.class || type == String.class && !(value instanceof String)) {
            String text = JSON.toJSONString(value);
            return type == String.class ? text : JSON.parse(text);
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : new ArrayList<>(mModules)) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityResume() {
        for (WXComponent component : mComponents) {
            component.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (WXComponent component : mComponents) {
            component.onActivityPause();
        }
    }

    public void onActivityDestroy() {
        for (WXComponent component : mComponents) {
            component.onActivityDestroy();
        }
        for (WXModule module : mModules) {
            if (module instanceof Destroyable) {
                ((Destroyable) module).destroy();
            }
        }
    }
}
