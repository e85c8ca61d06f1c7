// Stand-in for the DCloud UTS runtime (not served by any registry): the base of UTS objects.
package io.dcloud.uts;

public class UTSObject {
}
