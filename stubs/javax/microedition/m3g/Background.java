// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    private boolean colorClear = true;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClear;
    }

    private Image2D image;

    /** Kept; the image is never drawn. */
    public void setImage(Image2D image) {
        this.image = image;
    }
}
