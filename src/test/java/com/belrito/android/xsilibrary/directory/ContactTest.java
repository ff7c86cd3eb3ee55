/*
 * Checks that two contacts with the same name, one with no pager and one with an empty pager,
 * compare equal and collapse to one entry in a HashSet.
 */
package com.belrito.android.xsilibrary.directory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void contactsEqualButForANullOrEmptyFieldAreOneInAHashSet() {
        Contact withoutPager = new Contact();
        withoutPager.setName("Ada");
        Contact emptyPager = new Contact();
        emptyPager.setName("Ada");
        emptyPager.setPager("");
        assertEquals(withoutPager, emptyPager);
        // A set of size one needs equal hash codes as well as equals.
        assertEquals(1, new HashSet<>(Arrays.asList(withoutPager, emptyPager)).size());
    }
}
