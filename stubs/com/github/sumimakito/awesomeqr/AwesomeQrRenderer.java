/*
 * Replacement for AwesomeQR's renderer (outside code, not served here): encodes the content with
 * zxing at the asked error correction level and draws a still bitmap of the asked size, the
 * background in the border and dark modules on the light colour inside it.
 */
package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;

import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

public final class AwesomeQrRenderer {
    private AwesomeQrRenderer() {
    }

    public static RenderResult render(RenderOption option) throws WriterException {
        ByteMatrix modules = Encoder.encode(option.getContent(), option.getEcl()).getMatrix();
        int size = option.getSize();
        int border = option.getBorderWidth();
        float moduleSize = (size - 2f * border) / modules.getWidth();
        Color color = option.getColor();
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int pixel = color.getBackground();
                if (x >= border && y >= border && x < size - border && y < size - border) {
                    int column = Math.min((int) ((x - border) / moduleSize), modules.getWidth() - 1);
                    int row = Math.min((int) ((y - border) / moduleSize), modules.getHeight() - 1);
                    pixel = modules.get(column, row) == 1 ? color.getDark() : color.getLight();
                }
                pixels[y * size + x] = pixel;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return new RenderResult(bitmap, RenderResult.OutputType.Still);
    }
}
