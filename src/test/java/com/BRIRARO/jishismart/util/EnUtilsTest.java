/*
 * Checks that EnUtils encoding round-trips only when decoding uses the same count the data was
 * encoded with.
 */
package com.BRIRARO.jishismart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnUtilsTest {

    @Test
    public void dataDecodesOnlyWithTheCountItWasEncodedWith() {
        EnUtils en = new EnUtils();
        long count = en.getEncode();
        String json = "{\"uid\":12,\"name\":\"我的家\"}";
        String coded = en.EnData(json, count);
        // The coded text must differ from the JSON, so a plain copy would fail, and a count one
        // higher must not restore the original.
        assertNotEquals(json, coded);
        assertEquals(json, en.DeCodeData(coded, count));
        assertNotEquals(json, en.DeCodeData(coded, count + 1));
    }
}
