/*
 * Carries options from JS; pushChannelRegisterByJs wraps each UTSCallback so it receives the typed
 * result.
 */
package uts.sdk.modules.CMYPushChannel

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PushChannelRegisterOptsJSONObject : UTSJSONObject() {
	// 选项
	lateinit var options: InnerOptions;

	var success: UTSCallback? = null;

	var fail: UTSCallback? = null;

	var complete: UTSCallback? = null;
}
