/*
 * Parcelable record for one comment on a message: its text plus the ids and appellations of the
 * author and the recipient.
 */
package com.ksyun.family.babymsg;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

	private String text; 
	private long memberId; 
	private String memberAppellation; 
	private long recipientId; 
	private String recipientAppellation; 
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public long getMemberId() {
		return memberId;
	}
	
	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}
	
	public String getMemberAppellation() {
		return memberAppellation;
	}
	
	public void setMemberAppellation(String appellation) {
		this.memberAppellation = appellation;
	}

	public long getRecipientId() {
		return recipientId;
	}
	
	public void setRecipientId(long id) {
		this.recipientId = id;
	}
	
	public String getRecipientAppellation() {
		return recipientAppellation;
	}
	
	public void setRecipientAppellation(String appellation) {
		this.recipientAppellation = appellation;
	}

	@Override
	public String toString() {
		return "Comment [text=" + text + ", memeberId=" + memberId
				+ ", recipientId=" + recipientId + ", memeberAppellation="
				+ memberAppellation + ", recipientAppellation="
				+ recipientAppellation + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is text, author id, author appellation, recipient id, recipient appellation.
		// CommentCreator has to read in exactly this order, and BabyMessage parcels a list of
		// these through writeTypedList.
		dest.writeString(text);
		dest.writeLong(memberId);
		dest.writeString(memberAppellation);
		dest.writeLong(recipientId);
		dest.writeString(recipientAppellation);
	}
	
	/**
	 * A raw Creator type. BabyMessageCreator passes it to readTypedList to rebuild the Comment
	 * elements.
	 */
	public static final Creator CREATOR = new CommentCreator();
}
