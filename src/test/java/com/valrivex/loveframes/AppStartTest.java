package com.valrivex.loveframes;

import static org.junit.Assert.assertEquals;

import com.valrivex.loveframes.ui.PhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStoresTheStickerServerBeforeAnActivityReadsIt() {
        Robolectric.buildActivity(PhotoEditorActivity.class).setup();
        assertEquals("http://127.0.0.1:8765/", PhotoEditorActivity.baseUrl);
    }
}
