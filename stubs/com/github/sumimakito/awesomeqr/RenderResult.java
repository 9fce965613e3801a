/* Replacement for AwesomeQR's RenderResult (outside code, not served here): see AwesomeQrRenderer. */
package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;

public class RenderResult {
    public enum OutputType { Still, GIF }

    private final Bitmap bitmap;
    private final OutputType type;

    RenderResult(Bitmap bitmap, OutputType type) {
        this.bitmap = bitmap;
        this.type = type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public OutputType getType() {
        return type;
    }
}
