/*
 * Loads images from the classpath and scales them into fixed-size ARGB thumbnails. It returns null
 * rather than throwing when running headless or when anything fails. loadThumbnailFromFilePath
 * checks for headless mode, calls loadImage, then draws the source into a new image of the
 * requested size with interpolation, quality and antialiasing hints.
 */
package com.zentevo.common.utilities;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUtilities {

    /**
     * Loads an image from the classpath.
     * <p>
     * Note: The image path should always be absolute (i.e. start with a leading /).
     */
    private static BufferedImage loadImage(String path) {
        // A path with no matching resource yields a null stream. ImageIO.read then throws an
        // unchecked exception that this catch does not handle; the outer catch in
        // loadThumbnailFromFilePath turns it into null.
        try (InputStream stream = ImageUtilities.class.getResourceAsStream(path)) {
            // Returns null when no installed reader recognises the format, which the caller treats
            // like a missing image.
            return ImageIO.read(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static BufferedImage loadThumbnailFromFilePath(String thumbnailPath, int thumbnailWidth, int thumbnailHeight) {
        try {
            
            // In headless mode, images cannot be loaded.
            if (GraphicsEnvironment.isHeadless()) {
                // Checked before any loading, so in headless mode every thumbnail is null and no
                // image file is read.
                return null;
            }
    
            BufferedImage source = loadImage(thumbnailPath);
    
            if (source == null) {
                return null;
            }

            BufferedImage img = new BufferedImage(thumbnailWidth, thumbnailHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = null;
            try {
                g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Stretches the source to exactly the requested size without keeping its aspect
                // ratio; a 200x200 source drawn at 100x50 is halved in height relative to width.
                g.drawImage(source, 0, 0, thumbnailWidth, thumbnailHeight, null);
            } catch (Throwable t) {
                return null;
            } finally {
                assert g != null;
                g.dispose();
            }

            return img;
        } catch (Throwable t) {
            return null; 
        }
    }
}
