/*
 * Turns the bitmap an ImageView shows back into text with ZXing, so tests can compare the QR code
 * an activity drew with the string it was given.
 */
package com.elvovia.rewardstobitcoin;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Reads back the QR code that an ImageView shows. */
final class QrCodes {
    private QrCodes() {
    }

    static String decode(ImageView view) throws Exception {
        // The cast needs a BitmapDrawable; any other drawable fails the test here.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
