package uts.sdk.modules.CMYPushChannel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import io.dcloud.uts.UTSAndroid

/**
 * Callbacks run in order: success or fail first, then complete, each given the same res object, so
 * values set earlier stay visible to complete.
 */
val pushChannelRegister = fun(options: PushChannelRegisterOpts) {
	// 声明一个res，begin
	val res = PushChannelRegisterRes(
		0,
		""
	)
	// 声明一个res，end
	try {
		// NotificationChannel and createNotificationChannel exist only from API 26 (O); older
		// systems take the else branch instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 准备建立通道 begin
			// 准备建立通道容器
			var notificationChannel : NotificationChannel;
			// 建立通道 【把UTS传入的值给安卓原生API去用】
			notificationChannel = NotificationChannel(options.options.channelId, options.options.channelName, options.options.channelImportance);
			// 设置 通道描述
			notificationChannel.description = options.options.channelDesc;
			// 准备建立通道 end

			// 获取安卓原生的通知管理器。begin
			val nms = (UTSAndroid.getAppContext() as Application).getSystemService(
				Context.NOTIFICATION_SERVICE
			) as NotificationManager;
			// 获取安卓原生的通知管理器。end

			//通道建立好了，注册建立通道。
			nms.createNotificationChannel(notificationChannel);

			// 成功
			res.code = 1;// 成功
			res.msg = "消息通道「${options.options.channelName}」注册成功";
			// 执行uts回调
			options.success?.invoke(res)

		} else {
			// 失败
			res.code = 0;
			res.msg = "消息通道「${options.options.channelName}」注册失败，安卓系统版本不低于26时你才需要这个插件";
			//执行uts回调
			options.fail?.invoke(res)
		}
	} catch (e: Throwable) {
		// A throw from the success callback comes after the channel was registered: no fail then.
		if (res.code != 1) {
			// 失败
			res.msg = e.toString(); // 报错详情
			//执行uts回调
			options.fail?.invoke(res)
		}
	}
	//执行uts回调
	options.complete?.invoke(res)
}

// 供 JS 调用：把 JS 传入的回调包装成 uts 回调
fun pushChannelRegisterByJs(options: PushChannelRegisterOptsJSONObject) {
	// Each JS callback is wrapped in a lambda, so a null JS callback just becomes a call that does
	// nothing.
	return pushChannelRegister(PushChannelRegisterOpts(
		options = options.options,
		success = fun(res: PushChannelRegisterRes) {
			options.success?.invoke(res)
		},
		fail = fun(res: PushChannelRegisterRes) {
			options.fail?.invoke(res)
		},
		complete = fun(res: PushChannelRegisterRes) {
			options.complete?.invoke(res)
		}
	))
}
