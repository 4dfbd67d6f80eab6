package com.lorrobex.label;

public class LabelItem {

	private String label;
	private String labelType;

	/**
	 * @param label the main label associated
	 * @param labelType the type (password or card)
	 */
	public LabelItem(String label, String labelType) {
		this.label = label;
		this.labelType = labelType;
	}

	public String getLabel() {
		return label;
	}

	public String getLabelType() {
		return labelType;
	}
}
