/*
 * Describes one label stored on a tag: owner uid, slot position, name, and encryption and label
 * type. Both types are kept as strings matching the enum names. Labels sort case-insensitively by
 * name, which LabelAdapter uses when adding.
 */
package com.lorrobex.label;

public class Label implements Comparable {
    private String uid;
    private String label;
    private int position;
    /**
     * Other code compares this against EncryptionType.name(), for example "V1", so it must hold an
     * exact enum name.
     */
    private String encryptionType;
    private String labelType;
    /**
     * Always false here, since no setter exists. It appears only in toString.
     */
    private boolean active;

    public enum EncryptionType {
        UNKNOWN, V1, V2
    }
    public enum LabelType {
        UNKNOWN, PASS, CARD, FDLT
    }

    public Label(String uid, int position, String label, String encryptionType, String labelType) {
        this.uid = uid;
        this.position = position;
        this.label = label;
        this.encryptionType = encryptionType;
        this.labelType = labelType;
        this.active = false;
    }

    public String getUid() {
        return uid;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The result is clamped to -1, 0 or 1, ignoring case. "alpha" against "Beta" gives -1, and
     * "abc" against "ABC" gives 0. Passing a non-Label throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return getLabel().compareToIgnoreCase(((Label) o).getLabel()) > 0? 1 : getLabel().compareToIgnoreCase(((Label) o).getLabel()) < 0? -1 : 0;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public String getLabelType() {
        return labelType;
    }

    @Override
    public String toString() {
        return "Label{" +
                "uid='" + uid + '\'' +
                ", pos=" + position +
                ", label='" + label + '\'' +
                ", encryption_type='" + encryptionType + '\'' +
                ", label_type='" + labelType + '\'' +
                ", isActive=" + active +
                '}';
    }
}
