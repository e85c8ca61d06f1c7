/*
 * Runs at application start: registers the OxeModule script module and the oxeVideo component,
 * sets an IjkPlayerFactory video view config with orientation handling off, and passes the
 * application context to OxDlnaDv.
 */
package com.gardavex.oxeplayer;

import android.app.Application;

import com.gardavex.oxeplayer.oxe.exo.player.VideoViewConfig;
import com.gardavex.oxeplayer.oxe.exo.player.VideoViewManager;
import com.gardavex.oxeplayer.oxe.ijk.IjkPlayerFactory;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class OxePlayerAppProxy implements AppHookProxy {

	@Override
	public void onCreate(Application application) {
		try {
			// If a registration throws WXException, the remaining setup is skipped.
			WXSDKEngine.registerModule("Jiang-OxePlayer", OxeModule.class);
			WXSDKEngine.registerComponent("oxeVideo", OxePlayer.class, true);
			IjkPlayerFactory playerFactory = IjkPlayerFactory.create();
			VideoViewManager.setConfig(VideoViewConfig.newBuilder().setPlayerFactory(playerFactory).setEnableOrientation(false).build());
			//dlna  dv模式
			OxDlnaDv.getInstance().setContext(application.getApplicationContext());
		} catch (WXException e) {
		}
	}
}
