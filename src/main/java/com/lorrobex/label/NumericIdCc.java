package com.lorrobex.label;

public class NumericIdCc extends LabelItem {
	
	private String ccIdentifier;
    private String ccNumber;
	private String expMonth;
	private String expYear;
	private String cvv;
	
	/**
	 * 
	 * @param label the main label associated
	 * @param ccIdentifier the card identifier
	 * @param ccNumber the card number
	 * @param expMonth the expiry month
	 * @param expYear the expiry year
	 * @param cvv the card CVV
	 * @param labelType the type (password or card)
	 */
	public NumericIdCc(String label, String ccIdentifier, String ccNumber, String expMonth, String expYear, String cvv, String labelType) {
		super(label, labelType);
        this.ccIdentifier = ccIdentifier;
        this.ccNumber = ccNumber;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvv = cvv;
	}

    public String getCcIdentifier() {
        return ccIdentifier;
    }

    public String getCcNumber() {
        return ccNumber;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public String getCvv() {
        return cvv;
    }

    @Override
    public String toString() {
        return "NumericIdCc{" +
                "label='" + super.getLabel() + "'" +
                "ccIdentifier='" + this.ccIdentifier + "'"  +
                "ccNumber='" + this.ccNumber + "'"  +
                "expMonth='" + this.expMonth + '\'' +
                ", expYear='" + this.expYear + '\'' +
                ", CVV='" + this.cvv + '\'' +
                ", type='" + super.getLabelType() + '\'' +
                '}';
    }
}
