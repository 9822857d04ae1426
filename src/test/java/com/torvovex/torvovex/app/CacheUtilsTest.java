/*
 * Writes a list to CacheUtils under the key "list" after initDirectories and reads it back, then
 * checks that readObjectOrDefault gives the supplied default for a key that was never written.
 */
package com.torvovex.torvovex.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheUtilsTest {

    @Test
    public void writtenObjectIsReadBackAndMissingOneGivesDefault() {
        CacheUtils.initDirectories(RuntimeEnvironment.getApplication());
        assertEquals(true, CacheUtils.writeObject(new ArrayList<>(Arrays.asList("a", "b")), "list"));
        // Lists compare element by element, so the list read back equals Arrays.asList.
        assertEquals(Arrays.asList("a", "b"), CacheUtils.readObject("list"));
        assertEquals("none", CacheUtils.readObjectOrDefault("missing", "none"));
    }
}
