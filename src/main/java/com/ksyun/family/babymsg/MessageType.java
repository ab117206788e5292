/*
 * The three media kinds a message can be: audio, video or image.
 */
package com.ksyun.family.babymsg;

public enum MessageType {
	AUDIO, VIDEO, IMAGE
}
