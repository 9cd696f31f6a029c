package com.daltavex.sns.entity;

/**
 * One industry of a pick list: its name, its code and whether it is chosen.
 */
public class IndustryInfoUI {

	private String name;
	private String code;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
