/*
 * Robolectric tests of the Utils helpers: the key order that numbersThenWordsComparator gives a
 * TreeMap, country calling codes taken from the SIM country or from a number's leading digits, and
 * the choice of a stored number that matches a mobile number. setUp resets singletons through
 * TestSupport before each test.
 */
package com.pelvirex.mobile.app.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelvirex.mobile.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void numbersByValueThenWordsAndNoTwoKeysEqual() {
        TreeMap<String, Integer> keys = new TreeMap<String, Integer>(Utils.numbersThenWordsComparator);
        for (String key : Arrays.asList("sales", "10000", "900", "Support", "0900", "10001")) {
            keys.put(key, 0);
        }
        // 0900 and 900 have equal value, yet both keys stay. So the comparator must break that
        // tie, since a TreeMap treats a compare result of 0 as the same key and would keep only
        // one. All numbers sort ahead of the words.
        assertEquals(Arrays.asList("0900", "900", "10000", "10001", "sales", "Support"), new ArrayList<String>(keys.keySet()));
    }

    @Test
    public void countryCallingCodes() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", Utils.getCountryCallingCode(context));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        assertEquals("44", Utils.getCountryCallingCode(context));

        // Prefixes of two, one and three digits are each read from the start of the number, while
        // the SIM country stays gb.
        assertEquals("44", Utils.getCountryPrefixCode(context, "447700900123"));
        assertEquals("1", Utils.getCountryPrefixCode(context, "12125550123"));
        assertEquals("353", Utils.getCountryPrefixCode(context, "353861234567"));
    }

    @Test
    public void matchedNumberSharesTheMostDigitsInTheSameCountry() {
        ArrayList<String> numbers = new ArrayList<String>(Arrays.asList("12125550100", "13105550100", "442071230000"));
        // Both US numbers have prefix 1, but 13105550188 shares nine leading digits with
        // 13105550100 and only one with 12125550100.
        assertEquals("13105550100", Utils.findMatchedNumberByMobile("13105550188", numbers));
        assertEquals("442071230000", Utils.findMatchedNumberByMobile("447700900123", numbers));
        // The prefix 49 has no stored number, so the result is null even though 442071230000 also
        // starts with 4.
        assertNull(Utils.findMatchedNumberByMobile("4930123450", numbers));
    }
}
