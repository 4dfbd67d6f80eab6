package com.lorrobex.label;

public class NumericIdPass extends LabelItem {
	
	private String login;
	private String password;
	
	/**
	 * 
	 * @param label the main label associated
	 * @param login the account login
	 * @param password the account password
	 * @param labelType the type (password or card)
	 */
	public NumericIdPass(String label, String login, String password, String labelType) {
		super(label, labelType);
		this.login = login;
		this.password = password;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

    @Override
    public String toString() {
        return "NumericIdPass{" +
                "label='" + super.getLabel() + '\'' +
                ", login='" + login + '\'' +
                ", password='" + password + '\'' +
                ", type='" + super.getLabelType() + '\'' +
                '}';
    }
}
