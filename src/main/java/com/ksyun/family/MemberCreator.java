/*
 * Rebuilds Member objects from a Parcel for the Parcelable machinery and allocates Member arrays
 * of the requested size.
 */
package com.ksyun.family;

import android.os.Parcel;
import android.os.Parcelable;

final class MemberCreator implements Parcelable.Creator<Member> {
	@Override
	public Member createFromParcel(Parcel source) {
		return readMember(source);
	}

	@Override
	public Member[] newArray(int size) {
		return newMemberArray(size);
	}

	/**
	 * Reads id, role, appellation and phone in that order; the writing side must use the same
	 * order and types.
	 */
	public Member readMember(Parcel source) {
		Member member = new Member();
		member.setId(source.readInt());
		member.setRole(source.readInt());
		member.setAppellation(source.readString());
		member.setPhone(source.readString());
		return member;
	}

	public Member[] newMemberArray(int size) {
		return new Member[size];
	}
}
