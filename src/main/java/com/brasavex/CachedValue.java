/*
 * A Serializable holder that pairs a string value with a Long timestamp; both stay null until they
 * are set.
 */
package com.brasavex;

import java.io.Serializable;

public class CachedValue implements Serializable{

	private String value;
	private Long timestamp;
	
	public String getValue() {
		return value;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public Long getTimestamp() {
		return timestamp;
	}
}
