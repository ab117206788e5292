/*
 * Mutable value wrapper whose setValue returns the same holder so calls can be chained.
 */
package com.ksyun.family.builder;

public class Holder {

	protected Object value;
	protected int flags = 0;
	
	private Holder setFlags(int flags){
		this.flags = flags;
		return this;
	}
	
	public Holder setValue(Object value){
		this.value = value;
		return this;
	}
}
