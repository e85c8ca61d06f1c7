/*
 * Holds the channel settings that pushChannelRegister passes straight into Android's
 * NotificationChannel constructor and description.
 */
package uts.sdk.modules.CMYPushChannel

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * When channelImportance is omitted it is 0, which Android treats as IMPORTANCE_NONE.
 */
open class InnerOptions (channelId: String, channelName: String, channelDesc: String, channelImportance: Int = 0) : UTSObject() {
	// 渠道ID
	@JsonNotNull
	var channelId: String = channelId;
	// 渠道名称
	@JsonNotNull
	var channelName: String = channelName;
	// 渠道描述
	@JsonNotNull
	var channelDesc: String = channelDesc;
	// 表示渠道重要性，重要性越高，打扰用户的可能性就越高
	@JsonNotNull
	var channelImportance: Int = channelImportance;
}
