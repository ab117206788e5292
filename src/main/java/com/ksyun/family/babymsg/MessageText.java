/*
 * Mutable holder for one text value, null until setText runs.
 */
package com.ksyun.family.babymsg;

public class MessageText {
	private String text;
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
