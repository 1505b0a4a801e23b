/*
 * Robolectric tests drive MainActivity only through its buttons and activity results. The setup
 * builds the activity and writes a 3x3 PNG to the cache folder; sharpenPhoto clicks sharpen,
 * checks the picker intent and feeds that file back as the chosen image. One test follows the
 * saved file, its MediaStore row and the shared FileProvider copy until the two free sharpens run
 * out; the other shows a reward restoring them.
 */
package com.zenritia.zenritia.sharpenimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Border colour whose channels 100, 100 and 10 make the centre's red clamp high, green clamp
     * low and blue stay in range.
     */
    private static final int EDGE = Color.rgb(100, 100, 10);

    private MainActivity activity;
    private Uri photo;

    @Before
    public void startWithAPhoto() throws Exception {
        // FileProvider keeps its roots per authority in a static, while each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Clearing the static map makes FileProvider resolve its roots again from this test's own
        // activity folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3x3: a centre whose sharpened channels clamp high, clamp low and stay in range.
        Bitmap bitmap = Bitmap.createBitmap(new int[]{EDGE, EDGE, EDGE, EDGE, Color.rgb(200, 50, 30), EDGE, EDGE, EDGE, EDGE},
                3, 3, Bitmap.Config.ARGB_8888);
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri, so the activity's content resolver can open it without any provider.
        photo = Uri.fromFile(file);
    }

    private Intent clickSharpen() {
        activity.findViewById(R.id.sharpen).performClick();
        // Returns null when the click started nothing, which is how the tests see that the picker
        // was withheld.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void sharpenPhoto() {
        Intent picker = clickSharpen();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The result reaches onActivityResult with the picker's request code, as a real picker
        // would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private File[] results() {
        File[] files = new File(activity.getFilesDir(), "SharpenImage").listFiles();
        // listFiles gives null while the folder doesn't exist yet, so an empty array stands for no
        // saved results.
        return files == null ? new File[0] : files;
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharpensSavesToGalleryAndSharesUntilTheFreeUsesRunOut() throws Exception {
        // A cancelled pick with null data must save nothing and keep sharing disabled.
        shadowOf(activity).receiveResult(clickSharpen(), Activity.RESULT_CANCELED, null);
        assertEquals(0, results().length);
        assertFalse(activity.findViewById(R.id.share).isEnabled());

        sharpenPhoto();
        assertEquals("There are 1 sharpens left in free version", ShadowToast.getTextOfLatestToast());
        File[] saved = results();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("SharpenImage_.*\\.png"));
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap result = BitmapFactory.decodeByteArray(png, 0, png.length);
        // From the kernel: red 5*200 - 4*100 = 600 clamps to 255, green 250 - 400 clamps to 0,
        // blue 150 - 40 = 110.
        assertEquals(Color.rgb(255, 0, 110), result.getPixel(1, 1));
        // Corner and edge pixels fall outside the kernel loops and keep their original colour.
        assertEquals(EDGE, result.getPixel(0, 0));
        assertEquals(EDGE, result.getPixel(2, 1));

        Uri gallery = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor row = activity.getContentResolver().query(gallery, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(saved[0].getName(), row.getString(1));
            assertEquals("image/png", row.getString(2));
            assertEquals("Pictures/SharpenImage", row.getString(3));
            // An IS_PENDING of 0 means the gallery row has been finished and is visible to other
            // apps.
            assertEquals(0, row.getInt(4));
            // The gallery entry must hold exactly the same PNG bytes as the file in the app's own
            // folder.
            assertArrayEquals(png, read(Uri.withAppendedPath(gallery, row.getString(0))));
        }

        activity.findViewById(R.id.share).performClick();
        // Sharing starts a chooser, so the real send intent is read from its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenritia.zenritia.sharpenimage.fileprovider", shared.getAuthority());
        // The shared Uri must resolve through the app's FileProvider to the same saved bytes.
        assertArrayEquals(png, read(shared));

        sharpenPhoto();
        assertEquals("There are 0 sharpens left in free version", ShadowToast.getTextOfLatestToast());
        // The third tap, after two free sharpens, starts no picker and saves nothing more.
        assertNull(clickSharpen());
        assertEquals(2, results().length);
    }

    @Test
    public void aRewardGivesBackTheFreeSharpens() {
        sharpenPhoto();
        sharpenPhoto();
        assertNull(clickSharpen());
        assertEquals("The free sharpens are used up", ShadowToast.getTextOfLatestToast());

        // Calls the reward callback directly, as an earned reward would, resetting the limiter's
        // count.
        activity.rewardedAd.grantReward();
        assertEquals("There are 2 sharpens left in free version", ShadowToast.getTextOfLatestToast());
        sharpenPhoto();
        assertEquals("There are 1 sharpens left in free version", ShadowToast.getTextOfLatestToast());
        // Two sharpens before the reward and one after it.
        assertEquals(3, results().length);
    }
}
