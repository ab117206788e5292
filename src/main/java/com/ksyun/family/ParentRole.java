/*
 * Names the two parent roles, FATHER and MATHER.
 */
package com.ksyun.family;

public enum ParentRole {
	FATHER, MATHER
}
