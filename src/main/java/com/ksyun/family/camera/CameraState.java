/*
 * Stages of the camera screen, held in CameraActivity.state.
 */
package com.ksyun.family.camera;

enum CameraState {
	PREVIEW_STOPPED, 
	IDLE,
	FOCUSING,
	SNAPSHOT_IN_PROGRESS, 
	SWITCHING_CAMERA,
	RELEASING;
}
