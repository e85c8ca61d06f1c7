/*
 * Callback result: code 1 means the channel was registered, 0 means failure; msg holds the detail
 * text.
 */
package uts.sdk.modules.CMYPushChannel

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PushChannelRegisterRes (code: Number, msg: String) : UTSObject() {
	// 错误码
	@JsonNotNull
	var code: Number = code;
	// 错误信息
	@JsonNotNull
	var msg: String = msg;
}
