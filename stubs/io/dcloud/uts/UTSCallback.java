// Stand-in for the DCloud UTS runtime (not served by any registry): a JS function handed to UTS code.
package io.dcloud.uts;

public abstract class UTSCallback {
    public abstract void invoke(Object result);
}
