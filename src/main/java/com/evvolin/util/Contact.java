/*
 * Mutable address book entry: name, first phone number, group letter and a selected flag.
 */
package com.evvolin.util;

/**
 * 通讯录联系人：姓名、号码（取第一个）、分组字母、是否选中
 */
public class Contact {
	private String id;
	private String name;
	private String phone;
	private String sortLetter;
	private boolean selected;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Keeps only the first non-null number: a second call is ignored, and a call with null leaves
	 * the slot open for the next one.
	 */
	public void addPhone(String phone) {
		if (this.phone == null) {
			this.phone = phone;
		}
	}

	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
