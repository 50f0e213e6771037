package com.pelvirex.mobile.app.utils;

import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.InternalNumber;

/**
 * Lookups in the internal numbers (extensions) stored from the PBX.
 */
public class InternalNumberUtil {

    /**
     * True when number is the extension number of one of the stored internal numbers.
     */
    public static boolean isNumberExistInCurrentNumbersList(String number) {
        for (InternalNumber internalNumber : DatabaseManager.getInstance().getAllInternalNumbers().values()) {
            if (number.equals(internalNumber.getExtensionNumber())) {
                return true;
            }
        }
        return false;
    }
}
