/*
 * Rebuilds a Comment from a Parcel, reading text, member id, member appellation, recipient id and
 * recipient appellation in that order, which must match the order in which they were written.
 */
package com.ksyun.family.babymsg;

import android.os.Parcel;
import android.os.Parcelable;

final class CommentCreator implements Parcelable.Creator<Comment> {

	@Override
	public Comment createFromParcel(Parcel parcel) {
		return newComment(parcel);
	}

	@Override
	public Comment[] newArray(int size) {
		return newCommentArray(size);
	}

	public Comment newComment(Parcel parcel) {
		Comment m = new Comment();
		m.setText(parcel.readString());
		m.setMemberId(parcel.readLong());
		m.setMemberAppellation(parcel.readString());
		m.setRecipientId(parcel.readLong());
		m.setRecipientAppellation(parcel.readString());
		return m;
	}

	public Comment[] newCommentArray(int size) {
		return new Comment[size];
	}

}
