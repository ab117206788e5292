/*
 * Drives CameraVideo's recording timer: each message with what 1001 calls updateRecordTimer, which
 * posts the next one.
 */
package com.ksyun.family.camera.video;

import android.os.Handler;
import android.os.Message;

/**
 * 录制计时消息处理
 * 
 */
class CameraVideoHandler extends Handler{
	final CameraVideo video;
	CameraVideoHandler(CameraVideo video) {
		super();
		this.video = video;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1001:
			video.updateRecordTimer();
			break;
		}
	}
}
