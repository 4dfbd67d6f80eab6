/*
 * Groups the enums the cloning tasks share: the clone steps set on the activity, the keys of the
 * per-tag value maps, and one result type per copy or paste task, in which NONE means the step
 * succeeded and the chain goes on.
 */
package com.lorrobex.app.cloning;

public abstract class CloningTypes {

    public enum CloningStep {
        AUTH,
        IDLE,
        FIRST_TAG,
        SECOND_TAG,
        PASTE
    }

    /**
     * Keys of the maps that CopyCommonsTask fills for each tag. PasteCommonsTask writes only the
     * password, jamming, preferences and name entries.
     */
    public enum CloningKey {
        MAX_NID,
        USED_NID,
        MAX_RSA,
        USED_RSA,
        PASSWORD_ADMIN,
        PASSWORD_USER,
        PASSWORD_TMP,
        JAMMING,
        PREFERENCES,
        TYPE,
        NAME
    }

    public enum CopyCommonsResult {
        NONE,
        TAG_NOT_REACHABLE,
        INCORRECT_SIZE_READED,
        DIFFERENT_CAPACITY,
        READ_FAIL
    }

    public enum PasteCommonsResult {
        NONE,
        TAG_NOT_REACHABLE,
        WRITE
    }

    public enum CopyNumericIdResult {
        NONE,
        EMPTY,
        INCORRECT_SIZE_READED
    }

    public enum PasteNumericIdResult {
        NONE,
        WRITE
    }

    public enum CopyRsaSeedResult {
        NONE,
        EMPTY,
        INCORRECT_SIZE_READED
    }

    public enum PasteRsaSeedResult {
        NONE,
        WRITE
    }
}
