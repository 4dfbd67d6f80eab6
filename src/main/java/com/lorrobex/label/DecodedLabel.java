/*
 * Holds, without setters, a label's decoded text together with the Label.EncryptionType it was
 * stored under. toString prints the decoded text verbatim along with the type.
 */
package com.lorrobex.label;

public class DecodedLabel {
    private String decoded;
    private Label.EncryptionType encryptionType;

    public DecodedLabel(String decoded, Label.EncryptionType encryptionType) {
        this.decoded = decoded;
        this.encryptionType = encryptionType;
    }

    public String getDecoded() {
        return decoded;
    }

    public Label.EncryptionType getEncryptionType() {
        return encryptionType;
    }

    @Override
    public String toString() {
        return "DecodedLabel{" +
                "decoded='" + decoded + '\'' +
                ", encryption_type=" + encryptionType +
                '}';
    }
}
