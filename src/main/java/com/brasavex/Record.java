/*
 * A plain holder for key, title and detail strings, all null until they are set.
 */
package com.brasavex;

public class Record {
	private String key;
	private String title;
	private String detail;
	
	public String getTitle() {
		return title;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getDetail() {
		return detail;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
}
