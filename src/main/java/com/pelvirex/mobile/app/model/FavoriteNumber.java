package com.pelvirex.mobile.app.model;

/**
 * A contact with a counted flag. Equality is inherited from Contact and uses the number only, so
 * the flag never affects it.
 */
public class FavoriteNumber extends Contact {

    /**
     * Whether this number has already been counted.
     */
    private boolean isCounted = false;

    public boolean isCounted() {
        return isCounted;
    }

    public void setCounted(boolean counted) {
        isCounted = counted;
    }
}
