/*
 * Holds one timeline message (text, media URLs and durations, author and comment data) and carries
 * it between Android components as a Parcelable. Media identity comes from URLs:
 * md5WithoutAccessKey hashes a URL cut at its access-key parameter. The thumb, small and custom
 * md5 getters recompute from the current URLs on each call and cache the result in fields that
 * writeToParcel then writes. Screen width picks between the thumbnail and the custom-size image.
 * BabyMessageCreator rebuilds instances, reading fields in the same order writeToParcel writes
 * them.
 */
package com.ksyun.family.babymsg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.utils.Md5Utils;

import com.ksyun.family.transfer.AppInfo;

import java.util.ArrayList;

public class BabyMessage implements Parcelable {

	/**
	 * Parcel readers find this field by name. It delegates to BabyMessageCreator, whose read order
	 * has to match writeToParcel.
	 */
	public static final Creator<BabyMessage> CREATOR = new BabyMessageCreator();
	
	// Drops the signed query part so the same resource always yields the same md5
	public static final String md5WithoutAccessKey(String url) {
		// Example: a URL of the form P&KSSAccessKeyId=K&... is cut to P before hashing. A null or
		// empty URL, or one without that parameter, yields null rather than a hash of the whole
		// string.
		if (!TextUtils.isEmpty(url) && url.contains("&KSSAccessKeyId=")) {
			url = url.substring(0, url.indexOf("&KSSAccessKeyId="));
			return Md5Utils.getMd5(url);
		}
		return null;
	}
	
	private int messageId; 
	private String text; 
	private String videoUrl;
	private long videoDuration;
	private String thumbnailUrl; 
	private String audioUrl;
	private long audioDuration;
	private String imageUrl;
	private String smallThumbUrl;
	private String customSizeImageUrl;
	private String createTime;
	private String memberName;
	private long memberId;
	private String thumbMd5;
	private String smallThumbMd5;
	private String customMd5;
	private String videoParam;
	private String voiceParam;
	/**
	 * Comments are kept as raw JSON text here. mComments holds the parsed Comment list and is null
	 * on a freshly constructed message.
	 */
	private String commentsJson;
	private long lastCommentTime;
	private ArrayList<Comment> mComments;
	
	public BabyMessage() {
		
	}

	public int getMessageId() {
		return this.messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVideoUrl() {
		return this.videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	public long getVideoDuration() {
		return this.videoDuration;
	}

	public void setVideoDuration(long duration) {
		this.videoDuration = duration;
	}

	public String getThumbnailUrl() {
		return this.thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	
	public void setAudioDuration(long duration) {
		this.audioDuration = duration;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getSmallThumbUrl() {
		return this.smallThumbUrl;
	}

	public void setSmallThumbUrl(String smallThumbUrl) {
		this.smallThumbUrl = smallThumbUrl;
	}
	
	public String getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getMemberName() {
		return this.memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public long getMemberId() {
		return this.memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	/**
	 * Recomputed from thumbnailUrl on every call, so a value stored by setThumbMd5, for example
	 * after unparcelling, is replaced by the fresh hash. It returns null when the URL has no
	 * access-key part.
	 */
	public String getThumbMd5() {
		thumbMd5 = md5WithoutAccessKey(thumbnailUrl);
		return thumbMd5;
	}
	
	/**
	 * Uses the same 640-pixel width cut as getThumbnailUrlForScreen, so the md5 names the image
	 * that method picks: a width of 480 hashes thumbnailUrl and a width of 720 hashes
	 * customSizeImageUrl.
	 */
	public String getThumbMd5ForScreen(Context context) {
		AppInfo appInfo = AppInfo.getInstance(context);
		if (appInfo.screenWidth < 640) {
			return getThumbMd5();
		} else {
			return computeCustomMd5();
		}
	}

	/*package*/ final void setThumbMd5(String md5) {
		// Used by BabyMessageCreator to restore the parceled hash. The getter overwrites it on its
		// next call.
		this.thumbMd5 = md5;
	}
	
	public String getSmallThumbMd5() {
		smallThumbMd5 = md5WithoutAccessKey(smallThumbUrl);
		return smallThumbMd5;
	}

	/*package*/ final void setSmallThumbMd5(String md5) {
		this.smallThumbMd5 = md5;
	}
	
	public String getCustomSizeImageUrl() {
		return this.customSizeImageUrl;
	}
	
	public String getThumbnailUrlForScreen(Context context) {
		AppInfo appInfo = AppInfo.getInstance(context);
		if (appInfo.screenWidth < 640) {
			return getThumbnailUrl();
		} else {
			return getCustomSizeImageUrl();
		}
	}
	
	public void setCustomSizeImageUrl(String url) {
		this.customSizeImageUrl = url;
	}
	
	public String getVideoParam() {
		return this.videoParam;
	}
	
	public void setVideoParam(String param) {
		this.videoParam = param;
	}
	
	public void setVoiceParam(String param) {
		this.voiceParam = param;
	}

	/**
	 * Same recomputation as getThumbMd5, applied to customSizeImageUrl. It is reached only through
	 * getThumbMd5ForScreen on wide screens.
	 */
	private String computeCustomMd5() {
		customMd5 = md5WithoutAccessKey(customSizeImageUrl);
		return customMd5;
	}

	/*package*/ final void setCustomMd5(String md5) {
		this.customMd5 = md5;
	}

	public String getVideoFileName() {
		// Unlike md5WithoutAccessKey, this hashes the whole videoUrl, query included. A missing
		// URL returns null, so callers must check before building a path.
		if (TextUtils.isEmpty(videoUrl)) {
			return null;
		}
		return Md5Utils.getMd5(videoUrl) + ".mp4";
	}
	
	public MessageType getMediaType() {
		// Precedence is video, then audio, then thumbnail, so a message with both videoUrl and
		// thumbnailUrl counts as VIDEO. With none of the three set the result is null, and
		// imageUrl is not consulted.
		if (!TextUtils.isEmpty(videoUrl)) {
			return MessageType.VIDEO;
		} else if (!TextUtils.isEmpty(audioUrl)) {
			return MessageType.AUDIO;
		} else if (!TextUtils.isEmpty(thumbnailUrl)) {
			return MessageType.IMAGE;
		}
		return null;
	}
	
	public String getCommentsJson() {
		return commentsJson;
	}
	
	public void setCommentsJson(String json) {
		commentsJson = json;
	}

	public long getLastCommentTime() {
		return lastCommentTime;
	}
	
	public void setLastCommentTime(long time) {
		this.lastCommentTime = time;
	}

	public ArrayList<Comment> getComments() {
		return mComments;
	}

	public void setComments(ArrayList<Comment> comments) {
		mComments = comments;
	}

	@Override
	public String toString() {
		return "BabyMessage [id=" + messageId + ", text=" + text
				+ ", videoUrl=" + videoUrl + ", videoDuration=" + videoDuration
				+ ", thumbnailUrl=" + thumbnailUrl + ", audioUrl=" + audioUrl
				+ ", audioDuration=" + audioDuration + ", imageUrl=" + imageUrl
				+ ", smallThumbUrl=" + smallThumbUrl + ", customSizeImageUrl="
				+ customSizeImageUrl + ", createTime=" + createTime
				+ ", memberName=" + memberName + ", thumbMd5=" + thumbMd5
				+ ", smallThumbMd5=" + smallThumbMd5 + ", customMd5="
				+ customMd5 + ", videoParam=" + videoParam + ", voiceParam="
				+ voiceParam + ", commentsJson=" + commentsJson + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is a contract with BabyMessageCreator.readMessage: strings first, then the
		// two durations, the comments JSON, the two longs and the typed Comment list. Adding or
		// moving a field means changing both methods together, or every later field reads shifted
		// data.
		dest.writeInt(messageId);
		dest.writeString(text);
		dest.writeString(videoUrl);
		dest.writeString(thumbnailUrl);
		dest.writeString(audioUrl);
		dest.writeString(imageUrl);
		dest.writeString(smallThumbUrl);
		dest.writeString(customSizeImageUrl);
		dest.writeString(createTime);
		dest.writeString(memberName);
		// The cached hashes are written as they stand. They hold values only if a getter ran
		// earlier, and are null otherwise.
		dest.writeString(thumbMd5);
		dest.writeString(smallThumbMd5);
		dest.writeString(customMd5);
		dest.writeString(videoParam);
		dest.writeString(voiceParam);
		dest.writeLong(videoDuration);
		dest.writeLong(audioDuration);
		dest.writeString(commentsJson);
		dest.writeLong(lastCommentTime);
		dest.writeLong(memberId);
		dest.writeTypedList(mComments);
	}
}
