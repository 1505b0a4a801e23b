/*
 * Lets the user pick an image, sharpens it with a 3x3 kernel, shows and saves the result, and then
 * allows sharing of the saved copy. A tap on sharpen first asks SavesLimiter whether the free uses
 * are spent; if so it offers a rewarded ad whose reward resets the limiter's counter, otherwise it
 * opens a content picker. The picked image returns through onActivityResult, which decodes,
 * sharpens, saves, counts one use and keeps the saved Uri that the share button passes to
 * SavePhotoUtils.
 */
package com.zenritia.zenritia.sharpenimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {
    /**
     * Request code checked in onActivityResult, so results for any other request are ignored.
     */
    private static final int PICK_PHOTO = 1;

    private SavesLimiter limiter;
    RewardedAd rewardedAd;
    private ImageView resultView;
    private Button shareButton;
    /**
     * Null until the first successful save, which is also when the share button gets enabled here.
     */
    private Uri savedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        limiter = new SavesLimiter(this);
        rewardedAd = new RewardedAd(() -> limiter.resetCounterDueToReward());
        resultView = findViewById(R.id.result);
        shareButton = findViewById(R.id.share);
        findViewById(R.id.sharpen).setOnClickListener(v -> sharpenPhoto());
        shareButton.setOnClickListener(v -> SavePhotoUtils.shareImage(savedUri, this));
    }

    /** Once the free sharpens are used up, a rewarded ad is offered instead of the picker. */
    private void sharpenPhoto() {
        if (limiter.didUserExceedLimit()) {
            if (!rewardedAd.show())
                Toast.makeText(this, R.string.free_sharpens_used_up, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns here with null data, so nothing is decoded, saved or counted.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK) return;
        Bitmap picked;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            picked = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Bitmap result = sharpen(picked);
        resultView.setImageBitmap(result);
        savedUri = SavePhotoUtils.SaveImage(result, this);
        // The use is counted only after the image has been sharpened and saved.
        limiter.increaseOneUsage(false);
        shareButton.setEnabled(true);
    }

    /**
     * A 3x3 sharpen kernel: 5 times the pixel less its four neighbours, each colour channel
     * clamped to 0..255. Alpha and the border pixels are kept.
     */
    private static Bitmap sharpen(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        int[] in = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        int[] out = in.clone();
        // Loops skip the outer row and column so i±1 and i±w stay inside the array; an image under
        // 3 pixels wide or high is returned unchanged.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                out[i] = Color.argb(Color.alpha(in[i]),
                        channel(in, i, w, 16), channel(in, i, w, 8), channel(in, i, w, 0));
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int channel(int[] pixels, int i, int w, int shift) {
        // Example: centre red 200 with four neighbours of 100 gives 1000 - 400 = 600, clamped to
        // 255; green 50 against 100s gives -150, clamped to 0; blue 30 against 10s gives 110.
        int sum = 5 * (pixels[i] >> shift & 0xff)
                - (pixels[i - 1] >> shift & 0xff) - (pixels[i + 1] >> shift & 0xff)
                - (pixels[i - w] >> shift & 0xff) - (pixels[i + w] >> shift & 0xff);
        return Math.max(0, Math.min(255, sum));
    }
}
