/*
 * Uses reflection to compare resource ids. For every nested class of R and com.wellanix.lib.gf.R
 * except xml and attr, each public field must have the same int value as the field of the same
 * name in the matching nested class of com.wellanix.libs.appmonster.R.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * The code reads the committed R of com.wellanix.libs.appmonster; aapt builds the resources, so
 * every resource in res/ must keep the id that R gives it.
 */
public class ResourceIdsTest {

    @Test
    public void everyResourceKeepsItsCommittedId() throws Exception {
        int checked = 0;
        for (Class<?> generated : new Class<?>[] {R.class, com.wellanix.lib.gf.R.class}) {
            for (Class<?> type : generated.getClasses()) {
                if (type.getSimpleName().equals("xml") || type.getSimpleName().equals("attr")) {
                    continue;
                }
                // If the committed class has no nested class or field of this name, Class.forName
                // or getField throws, and the test fails.
                Class<?> committed = Class.forName("com.wellanix.libs.appmonster.R$" + type.getSimpleName());
                for (Field f : type.getFields()) {
                    assertEquals(type.getSimpleName() + "." + f.getName(),
                            committed.getField(f.getName()).getInt(null), f.getInt(null));
                    checked++;
                }
            }
        }
        // This stops the test from passing when the loops compared nothing.
        assertTrue(checked > 0);
    }
}
