/*
 * Checks that the sixteenth put pushes the oldest bitmap into the soft layer while all sixteen
 * stay reachable through get.
 */
package com.nd.dianjin.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
    @Test
    public void sixteenthPutMovesTheEldestToTheSoftCache() {
        BitmapCache cache = new BitmapCache();
        Bitmap[] bitmaps = new Bitmap[16];
        for (int i = 0; i < 16; i++) {
            bitmaps[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            cache.put("key" + i, bitmaps[i]);
        }
        // Exactly key0, because the fifteen newer entries stay strongly held; this holds only if
        // the shared static map starts empty.
        assertEquals(Collections.singleton("key0"), BitmapCache.softCache.keySet());
        for (int i = 0; i < 16; i++)
            assertSame(bitmaps[i], cache.get("key" + i));
    }
}
