package app.game;

import javax.microedition.lcdui.Image;

/**
 *
 * Holds an image created from bytes.
 *
 */
public final class ImageHolder {

    public Image image;

    private ImageHolder(Image image) {
        this.image = image;
    }

    /**
     * Create an image from bytes.
     *
     * @param data bytes
     * @param off array offset
     * @param len bytes-count
     * @return image instance
     */
    public static ImageHolder fromBytes(byte[] data, int off, int len) {
        // Data must hold a complete image that the platform can decode, or createImage throws.
        return (new ImageHolder(Image.createImage(data, off, len)));
    }
}
