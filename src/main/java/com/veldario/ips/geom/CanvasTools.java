package com.veldario.ips.geom;

import com.veldario.ips.image.pxImage;

import evvazo.pxImageTools;
import evvazo.pxMalloc;

/**
 *
 * Class for image cropping/rotation/... tools
 *
 */
public class CanvasTools {
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;

    public void CanvasTools() { }

    /**
     * Transform and crop an image : scale the image to cover the target size, crop it and rotate it
     * @param image image to crop
     * @param width width of the target image size
     * @param height height of the target image size
     * @param angle rotation angle in degrees
     * @return the cropped image
     */
    public static pxImage applyCrop(pxImage image, int width, int height, float angle) {
        // The angle is rounded to the nearest quarter turn, so 100 degrees becomes 1 and 44
        // degrees becomes 0.
        return applyCrop(image, width, height, Math.round(angle / 90));
    }

    /**
     * Transform and crop an image : scale the image to cover the target size, crop it and rotate it
     * @param image image to crop
     * @param width width of the target image size
     * @param height height of the target image size
     * @param r rotation angle (quarter)
     * @return the cropped image
     */
    public static pxImage applyCrop(pxImage image, int width, int height, int r) {
        // Java's % keeps the sign, so -1 becomes 3 here, and 5 becomes 1 on the next line.
        if (r < 0) r = 4 + r % 4;
        if (r > 3) r = r % 4;
        int iHeight = image.getHeight();
        int iWidth = image.getWidth();
        // For odd quarter turns the output has the source's axes swapped, so the cover scale uses
        // swapped dimensions.
        if (r % 2 != 0) {
            iWidth = image.getHeight();
            iHeight = image.getWidth();
        }
        System.out.println("rotated image size : " + iWidth + "x" + iHeight);
        float scalex = (float) width / iWidth;
        float scaley = (float) height / iHeight;
        // The larger factor makes the image cover both target sides; the overflow is cropped
        // afterwards, before the turn, so an odd quarter turn crops to the swapped sides.
        return rscrop(image, r, scaley > scalex ? scaley : scalex, r % 2 != 0 ? height : width, r % 2 != 0 ? width : height);
    }

    /**
     * Scale and crop an image (float position)
     * @param img the image to transform
     * @param r rotation angle in degrees
     * @param s scale factor
     * @param width cropping width size
     * @param height cropping height size
     * @return the scaled, cropped and rotated image
     */
    public static pxImage rscrop(pxImage img, float r, float s, int width, int height) {
        // The angle is rounded to the nearest quarter turn, as in applyCrop.
        return rscrop(img, Math.round(r / 90), s, width, height);
    }

    /**
     * Scale and crop an image (int position)
     * @param img the image to crop
     * @param r rotation angle (quarter)
     * @param s scale factor
     * @param width cropping width
     * @param height cropping height
     * @return the scaled, cropped and rotated image
     */
    public static pxImage rscrop(pxImage img, int r, float s, int width, int height) {
        // r is normalised to 0..3 the same way as in applyCrop.
        if (r < 0) r = 4 + r % 4;
        if (r > 3) r = r % 4;
        pxImage target, temp;
        switch(r) {
            case ROTATE_90 :
                temp = scrop(img, s, width, height);
                // scrop may return its input unchanged; the source is flushed only when a new
                // image was produced, so the image being returned is never released.
                if (img != temp) img.flush();
                target = pxImageTools.transpose(temp, pxMalloc.getImageFromPool(temp.getWidth() * temp.getHeight() * temp.getBpp()), ROTATE_90);
                temp.flush();
                img = target;
                break;
            case ROTATE_180 :
                temp = scrop(img, s, width, height);
                if (img != temp) img.flush();
                target = pxImageTools.transpose(temp, pxMalloc.getImageFromPool(temp.getWidth() * temp.getHeight() * temp.getBpp()), ROTATE_180);
                temp.flush();
                img = target;
                break;
            case ROTATE_270 :
                temp = scrop(img, s, width, height);
                if (img != temp) img.flush();
                target = pxImageTools.transpose(temp, pxMalloc.getImageFromPool(temp.getWidth() * temp.getHeight() * temp.getBpp()), ROTATE_270);
                temp.flush();
                img = target;
                break;
            default:
                temp = scrop(img, s, width, height);
                if (img != temp) img.flush();
                return temp;
        }
        return img;
    }

    /**
     * rotate image at the angle
     * @param image image to rotate
     * @param angle rotation angle in degrees
     * @return rotated image
     */
    public static pxImage rotate(pxImage image, float angle) {
        System.out.println("rotating image : " + angle);
        // Right angles are exact quarter turns; other angles take the cubic rotation.
        if (angle % 90 == 0) return transpose(image, angle);
        pxImage trgt = pxImageTools.rotate(image, angle, pxImage.PX_INTERP_CUBIC);
        image.flush();
        return trgt;
    }

    /**
     * Downsize image and crop to fill in the target image size
     * @param image image to scale down
     * @param width target image width
     * @param height target image height
     * @return resized image
     */
    public static pxImage fillIn(pxImage image, int width, int height) {
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();

        float scalex = (float) width / iWidth;
        float scaley = (float) height / iHeight;
        // This is the covering scale: with 400x300 into 200x200, scalex = 0.5 and scaley = 0.667,
        // so 0.667 is chosen and the width is cropped.
        float s = scaley > scalex ? scaley : scalex;
        return scrop(image, s, width, height);
    }

    /**
     * resize image
     * @param image image to resize
     * @param width target width size
     * @param height target height size
     * @return resized image (and cropped only if the scale ations are not square, i.e. up scale + down scale)
     */
    public static pxImage scale(pxImage image, int width, int height) {
        long t = 0;
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();

        double attempt = 1;
        float scalex = (float) width / iWidth;
        float scaley = (float) height / iHeight;
        double stepx = scalex, stepy = scaley;
        int nw, nh;
        Rectangle sourceRe;
        Rectangle targetRe;
        // When both factors round to 1.00, no resize is done.
        if (Math.round(scalex * 100) != 100 || Math.round(scaley * 100) != 100) { // resize image
            // split the scaling into steps of at least 0.7 each
            while ((stepy < 0.7f || stepx < 0.7f) & attempt < 20) {
                attempt++;
                stepx = Math.pow(scalex, 1 / attempt);
                stepy = Math.pow(scaley, 1 / attempt);
            }
            scalex = (float) stepx;
            scaley = (float) stepy;
            for (int i = 0; i < attempt; i++) {
                // The last pass scales to the exact target size so rounding errors from earlier
                // passes don't add up.
                if (i == attempt - 1) {
                    // The extra 0.1 keeps the rounded pixel count from falling one short because
                    // of float error.
                    scalex = (width + 0.1f) / image.getWidth();
                    scaley = (height + 0.1f) / image.getHeight();
                } else {
                    // Each intermediate factor is adjusted so the scale times the width is a whole
                    // pixel count plus 0.1.
                    scalex *= (Math.round(scalex * image.getWidth()) + 0.1f) / (scalex * image.getWidth());
                    scaley *= (Math.round(scaley * image.getHeight()) + 0.1f) / (scaley * image.getHeight());
                }
                nw = Math.round(scalex * image.getWidth());
                nh = Math.round(scaley * image.getHeight());
                sourceRe = new Rectangle(0, 0, image.getWidth(), image.getHeight());
                targetRe = new Rectangle(0, 0, nw, nh);
                t = System.currentTimeMillis();
                pxImage _image = pxImageTools.ippResize(image, sourceRe, pxMalloc.getImageFromPool(nw * nh * image.getBpp()), targetRe, scalex, scaley, pxImage.PX_INTERP_CUBIC);
                // Each intermediate image is flushed as soon as it has been resized, including the
                // caller's original image.
                image.flush();
                image = _image;
                System.out.println("scaling " + i + " : " + scalex + "x" + scaley + " " + image.getWidth() + "x" + image.getHeight() + " " + (System.currentTimeMillis() - t) + "ms");
            }
        }
        // The result is centre-cropped when it exceeds the target; a dimension already smaller
        // than the target is kept as it is.
        if (image.getWidth() > width || image.getHeight() > height) {
            if (image.getWidth() < width) width = image.getWidth();
            if (image.getHeight() < height) height = image.getHeight();
            int _w = Math.round(0.5f * (image.getWidth() - width));
            int _h = Math.round(0.5f * (image.getHeight() - height));
            t = System.currentTimeMillis();
            pxImage _image = pxImageTools.crop(image, pxMalloc.getImageFromPool(width * height * image.getBpp()), _w, _h, width, height);
            image.flush();
            image = _image;
            System.out.println("cropping image : " + image.getWidth() + "x" + image.getHeight() + " -> " + width + "x" + height + " " + (System.currentTimeMillis() - t) + "ms");
        }
        return image;
    }

    /**
     * resize the image and crop it at the target width and target height position
     *
     * @param image the image to resize
     * @param scale the scale factor to apply to the image
     * @param width the target width image size
     * @param height the target height image size
     * @return a resized and cropped pxImage
     */
    public static pxImage scrop(pxImage image, float scale, int width, int height) {
        long t = 0;
        double attempt = 1;
        double stepx = scale, stepy = scale;

        int iWidth = image.getWidth();
        int iHeight = image.getHeight();
        int nw = Math.round(scale * iWidth);
        int nh = Math.round(scale * iHeight);
        int sw, sh;

        Rectangle sourceRe;
        Rectangle targetRe;
        // Scales within about 0.005 of 1 skip resizing, leaving the size unchanged.
        if (Math.round(scale * 100) != 100) { // resize image (loop down/upscaling)
            System.out.println("Apply scale factor : " + scale);
            float s = scale;
            // Only downscaling is split into steps; an upscale is done in one pass.
            if (scale < 1) { // split the downscaling into steps of at least 0.7 each
                while ((stepy < 0.7f) & attempt < 20) {
                    attempt++;
                    stepx = Math.pow(scale, 1 / attempt);
                    stepy = Math.pow(scale, 1 / attempt);
                }
                s = (float) stepx;
            }
            float scalex = s;
            float scaley = s;
            for (int i = 0; i < attempt; i++) {
                if (i == attempt - 1) { // set ratio to target size
                    // nw and nh come from the original image size, so the final pass hits scale
                    // times the original size.
                    scalex = (nw + 0.1f) / image.getWidth();
                    scaley = (nh + 0.1f) / image.getHeight();
                } else {
                    scalex *= (Math.round(scalex * image.getWidth()) + 0.1f) / (scalex * image.getWidth());
                    scaley *= (Math.round(scaley * image.getHeight()) + 0.1f) / (scaley * image.getHeight());
                }
                sw = Math.round(scalex * image.getWidth());
                sh = Math.round(scaley * image.getHeight());
                sourceRe = new Rectangle(0, 0, image.getWidth(), image.getHeight());
                targetRe = new Rectangle(0, 0, sw, sh);
                t = System.currentTimeMillis();
                pxImage _image = pxImageTools.ippResize(image, sourceRe, pxMalloc.getImageFromPool(sw * sh * image.getBpp()), targetRe, scalex, scaley, pxImage.PX_INTERP_CUBIC);
                image.flush();
                image = _image;
                System.out.println("scaling " + i + " : " + scalex + " x" + scaley + " " + image.getWidth() + "x" + image.getHeight() + " " + (System.currentTimeMillis() - t) + "ms");
            }
        }
        if (image.getWidth() > width || image.getHeight() > height) {
            if (image.getWidth() < width) width = image.getWidth();
            if (image.getHeight() < height) height = image.getHeight();
            // The crop offset centres the window; for example, 300 wide into 200 gives _w = 50.
            int _w = Math.round(0.5f * (image.getWidth() - width));
            int _h = Math.round(0.5f * (image.getHeight() - height));
            t = System.currentTimeMillis();
            pxImage _image = pxImageTools.crop(image, pxMalloc.getImageFromPool(width * height * image.getBpp()), _w, _h, width, height);
            image.flush();
            image = _image;
            System.out.println("cropping image : " + image.getWidth() + "x" + image.getHeight() + " -> " + width + "x" + height + " " + (System.currentTimeMillis() - t) + "ms");
        }
        return image;
    }

    /**
     * Scale image and crop it
     *
     * @param image the image to transform
     * @param scale the scale factor
     * @param x left position of the cropping area
     * @param y top position of the cropping area
     * @param width right bound of the cropping area
     * @param height bottom bound of the cropping area
     * @return the scaled and cropped image
     */
    public static pxImage scrop(pxImage image, float scale, int x, int y, int width, int height) {

        // The full image is scaled first, then cut to the bounds given as right and bottom edges.
        pxImage _scale = scrop(image, scale, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale));
        pxImage _crop = pxImageTools.crop(_scale, pxMalloc.getImageFromPool((width - x) * (height - y) * _scale.getBpp()), x, y, width - x, height - y);
        _scale.flush();
        return _crop;
    }

    /**
     * crop the image at the target position
     * @param image image to crop
     * @param x the x point position in the image
     * @param y the y point position in the image
     * @param width the right bound of the cropping area
     * @param height the bottom bound of the cropping area
     * @return the cropped image
     */
    public static pxImage crop(pxImage image, int x, int y, int width, int height) {
        return crop(image, x, y, width, height, true);
    }

    /**
     * crop the image at the target position
     * @param image image to crop
     * @param x the x point position in the image
     * @param y the y point position in the image
     * @param width the right bound of the cropping area
     * @param height the bottom bound of the cropping area
     * @param flush flush the source image after cropping; when nothing is cropped, return the source itself instead of a copy
     * @return the cropped image
     */
    public static pxImage crop(pxImage image, int x, int y, int width, int height, boolean flush) {
        long t = System.currentTimeMillis();
        // width and height are right and bottom bounds, so w and h are computed before x and y are
        // clamped to zero.
        int w = width - x;
        int h = height - y;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (image.getWidth() < x + w) w = image.getWidth() - x;
        if (image.getHeight() < y + h) h = image.getHeight() - y;
        System.out.print("apply cropping values " + x + ", " + y + ", " + width + ", " + height + " to image " + image.getWidth() + "x" + image.getHeight());
        pxImage _crop;
        // When the window covers the whole image, nothing is cropped: the source itself is
        // returned if flush is set, otherwise a clone.
        if (x <= 0 && y <= 0 && w >= image.getWidth() && h >= image.getHeight()) {
            if (flush) {
                _crop = image;
            } else {
                _crop = pxImageTools.cloneImage(image, pxMalloc.getImageFromPool(image.getAllocatedSize()));
            }
        } else {
            _crop = pxImageTools.crop(image, pxMalloc.getImageFromPool(w * h * image.getBpp()), x, y, w, h);
            if (flush) {
                image.flush();
            }
        }
        System.out.println(" " + (System.currentTimeMillis() - t) + "ms");
        return _crop;
    }

    /**
     * crop the centre of the image to the given size
     * @param image image to crop
     * @param width width of the cropped image
     * @param height height of the cropped image
     * @param flush flush the source image after cropping
     * @return the cropped image
     */
    public static pxImage crop(pxImage image, int width, int height, boolean flush) {
        int x = Math.round(0.5f * (image.getWidth() - width));
        int y = Math.round(0.5f * (image.getHeight() - height));
        return crop(image, x, y, x + width, y + height, flush);
    }

    /**
     * Scale the image by the given factor
     * @param image the image to scale
     * @param scale the scale factor
     * @return the scaled image
     */
    public static pxImage scale(pxImage image, float scale) {

        return scrop(image, scale, Math.round(scale * image.getWidth()), Math.round(scale * image.getHeight()));
    }

    /**
     * rotate an image with a transpose value and the ROTATE_* constants
     * @param image input image
     * @param r the rotate value in quarter turns: 0 to 3
     * @return transposed image (or image if r = 0)
     */
    public static pxImage transpose(pxImage image, int r) {
        return transpose(image, r, true);
    }

    /**
     * rotate an image with a r angle value
     * @param image the input image
     * @param r rotate angle value in degrees
     * @return image rotated with a multiple of the angle 90
     */
    public static pxImage transpose(pxImage image, double r) {
        // The angle is negated, so positive degrees map to quarters in the opposite direction of
        // the ROTATE constants; for example, 90 becomes -1 and then ROTATE_270.
        return transpose(image, Math.round(-(float) r / 90), true);
    }

    /**
     * rotate an image with a r angle value
     * @param image the input image
     * @param r rotate angle value in degrees
     * @return image rotated with a multiple of the angle 90
     */
    public static pxImage transpose(pxImage image, float r) {
        return transpose(image, Math.round(-r / 90), true);
    }

    /**
     * rotate an image with a transpose value and the ROTATE_* constants
     * @param image input image
     * @param r the rotate value in quarter turns: 0 to 3
     * @param flush flush the source image; when r = 0, return the source itself instead of a copy
     * @return transposed image (or image if r = 0)
     */
    public static pxImage transpose(pxImage image, int r, boolean flush) {
        long t = System.currentTimeMillis();
        if (r < 0) r = 4 + r % 4;
        if (r > 3) r = r % 4;
        if (r > 0) System.out.print("transpose image : " + r);
        pxImage trgt = null;
        switch (r) {
            case ROTATE_90:
                // The buffer is sized from the source's allocated size, which is the same for
                // swapped width and height.
                trgt = pxImageTools.transpose(image, pxMalloc.getImageFromPool(image.getAllocatedSize()), r);
                if (flush) {
                    image.flush();
                }
                break;
            case ROTATE_180:
                trgt = pxImageTools.transpose(image, pxMalloc.getImageFromPool(image.getAllocatedSize()), r);
                if (flush) {
                    image.flush();
                }
                break;
            case ROTATE_270:
                trgt = pxImageTools.transpose(image, pxMalloc.getImageFromPool(image.getAllocatedSize()), r);
                if (flush) {
                    image.flush();
                }
                break;
            default:
                // With flush set and no rotation, the source is returned as the result instead of
                // being released.
                if (flush) {
                    return image;
                } else {
                    trgt = pxMalloc.getImageFromPool(image.getAllocatedSize());
                    pxImageTools.setImage(trgt, image.getWidth(), image.getHeight(), image.getOrigin(), image.getNChannels(), image.getImageType());
                    pxImageTools.paint(image, trgt, 0, 0);
                }
        }
        if (r > 0) {
            System.out.println(" " + (System.currentTimeMillis() - t) + "ms");
        }
        return trgt;
    }
}
