/*
 * Replacement for AwesomeQR's colour option (outside code, not served here): the light, dark and
 * background colours of a rendered QR code. Auto colour picking has no background image to read
 * here, so it is taken and not used.
 */
package com.github.sumimakito.awesomeqr.option.color;

public class Color {
    private int light = 0xFFFFFFFF;
    private int dark = 0xFF000000;
    private int background = 0xFFFFFFFF;

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getDark() {
        return dark;
    }

    public void setDark(int dark) {
        this.dark = dark;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setAuto(boolean auto) {
    }
}
