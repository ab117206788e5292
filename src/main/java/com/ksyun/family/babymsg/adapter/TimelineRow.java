package com.ksyun.family.babymsg.adapter;

import com.ksyun.family.babymsg.BabyMessage;

/**
 * One row of the timeline: up to three messages of one day. Only a day's first row has a date;
 * the slots past the day's last message stay null.
 */
public class TimelineRow {

	private String date;
	private final BabyMessage[] messages = new BabyMessage[3];

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public BabyMessage[] getMessages() {
		return messages;
	}
}
