/*
 * Rebuilds BabyMessage objects from a Parcel for the Parcelable machinery, mirroring
 * BabyMessage.writeToParcel field by field.
 */
package com.ksyun.family.babymsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

final class BabyMessageCreator implements Parcelable.Creator<BabyMessage> {

	/**
	 * Reads must follow writeToParcel's order exactly because a Parcel has no field names, and a
	 * mismatch silently puts values into the wrong fields. The package-private md5 setters restore
	 * the cached hashes.
	 */
	public BabyMessage readMessage(Parcel source) {
		BabyMessage message = new BabyMessage();
	
		message.setMessageId(source.readInt());
		message.setText(source.readString());
		message.setVideoUrl(source.readString());
		message.setThumbnailUrl(source.readString());
		message.setAudioUrl(source.readString());
		message.setImageUrl(source.readString());
		message.setSmallThumbUrl(source.readString());
		message.setCustomSizeImageUrl(source.readString());
		message.setCreateTime(source.readString());
		message.setMemberName(source.readString());
		message.setThumbMd5(source.readString());
		message.setSmallThumbMd5(source.readString());
		message.setCustomMd5(source.readString());
		message.setVideoParam(source.readString());
		message.setVoiceParam(source.readString());
		message.setVideoDuration(source.readLong());
		message.setAudioDuration(source.readLong());
		message.setCommentsJson(source.readString());
		message.setLastCommentTime(source.readLong());
		message.setMemberId(source.readLong());
		// A fresh list is always passed in, so the list handed to setComments is never null.
		ArrayList<Comment> comments = new ArrayList<Comment>();
		source.readTypedList(comments, Comment.CREATOR);
		message.setComments(comments);
		return message;
	}
	
	@Override
	public BabyMessage createFromParcel(Parcel source) {
		return readMessage(source);
	}

	@Override
	public BabyMessage[] newArray(int size) {
		return newMessageArray(size);
	}
	
	public BabyMessage[] newMessageArray(int size) {
		return new BabyMessage[size];
	}
}
