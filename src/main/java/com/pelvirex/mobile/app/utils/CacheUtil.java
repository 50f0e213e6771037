package com.pelvirex.mobile.app.utils;

import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.InternalNumber;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Caching internal numbers into database. Used only for internal app logic.
 */
public class CacheUtil {

    /**
     * Saving internal numbers into database.
     */
    public static void saveInternalNumbersToCache(APIEvent.InternalNumberList event) {

        // Event has error. Don't proceed.
        if (event.hasError())
            return;

        // Getting internal numbers map
        Map<String, InternalNumber> internalNumbersMap = event.getResult();

        for (Map.Entry<String, InternalNumber> entry : internalNumbersMap.entrySet()) {
            // Copy each key into its value before sorting, so every stored number keeps its map
            // key.
            entry.getValue().setHashKey(entry.getKey());
        }

        //TreeMap makes sorting
        Map<String, InternalNumber> sortedTreeMap = new TreeMap<>(Utils.numbersThenWordsComparator);
        sortedTreeMap.putAll(internalNumbersMap);

        ArrayList<InternalNumber> internalNumbers = new ArrayList<>(sortedTreeMap.values());

        //Saving internal numbers in DB
        DatabaseManager.getInstance().clearInternalNumbers();
        DatabaseManager.getInstance().addInternalNumbers(internalNumbers);
    }
}
