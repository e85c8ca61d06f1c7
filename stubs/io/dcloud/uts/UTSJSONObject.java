// Stand-in for the DCloud UTS runtime (not served by any registry): the base of objects built from a JS object.
package io.dcloud.uts;

public class UTSJSONObject {
}
