/*
 * Empties FileProvider's private static sCache map by reflection.
 */
package com.valrivex.loveframes;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps each authority's roots in a static cache, while Robolectric gives every test
 * a new external storage folder: tests that share files through it forget the old roots first.
 */
public class FileProviderReset {
    public static void reset() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // get(null) reads the static field; setAccessible is needed because the field is private.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
