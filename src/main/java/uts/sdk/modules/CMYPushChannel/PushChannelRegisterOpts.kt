/*
 * Pairs channel settings with optional callbacks for pushChannelRegister: success or fail runs on
 * the outcome, then complete normally runs last with the same result object.
 */
package uts.sdk.modules.CMYPushChannel

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PushChannelRegisterOpts (options: InnerOptions, success: ((res: PushChannelRegisterRes) -> Unit)? = null, fail: ((res: PushChannelRegisterRes) -> Unit)? = null, complete: ((res: PushChannelRegisterRes) -> Unit)? = null) : UTSObject() {
	// options
	@JsonNotNull
	var options: InnerOptions = options;

	// 就是uts 的 回调 success 下面对应的也是 回调
	var success: ((res: PushChannelRegisterRes) -> Unit)? = success;

	/**
	 * Runs when the API level is below 26, or when registration throws before success is recorded.
	 */
	var fail: ((res: PushChannelRegisterRes) -> Unit)? = fail;

	var complete: ((res: PushChannelRegisterRes) -> Unit)? = complete;
}
