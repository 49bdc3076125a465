/*
 * Image sprite whose picture comes from a file path, a resource id or a bitmap. Each source setter
 * stores its value, records which source it is in resType and calls notifyOwner, so the last
 * setter called decides which source counts. Values set earlier stay in their fields. The bounding
 * rectangle is placed around the map point using the anchor ratios from Sprite.
 */
package tw.melmemex.map.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import tw.melmemex.map.MapPoint;

public class ImageSprite extends Sprite<ImageSprite> {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_RES = 1;
    public static final int TYPE_BITMAP = 2;

    public @interface ResType {
    }

    private String imageFilePath;
    private Bitmap imageBitmap;
    private int imageRes;
    /**
     * Holds TYPE_FILE, TYPE_RES or TYPE_BITMAP, and stays 0 (the same as TYPE_FILE) until a source
     * setter runs.
     */
    private int resType;

    public ImageSprite(String id, MapPoint location, int width, int height) {
        super(TYPE_IMAGE, id, location, width, height);
    }

    public ImageSprite(String id, String floorId, float x, float y, int width, int height) {
        super(TYPE_IMAGE, id, floorId, x, y, width, height);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getResType() {
        return resType;
    }

    @Override
    public ImageSprite setAlpha(int alpha) {
        return super.setAlpha(alpha);
    }

    public ImageSprite setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
        this.resType = TYPE_BITMAP;
        notifyOwner();
        return this;
    }

    public ImageSprite setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
        this.resType = TYPE_FILE;
        notifyOwner();
        return this;
    }

    public ImageSprite setImageRes(int imageRes) {
        this.imageRes = imageRes;
        this.resType = TYPE_RES;
        notifyOwner();
        return this;
    }

    @Override
    public Rect getPositionRec() {
        // Example: width 40, height 20, anchor (0.5, 1) and point (100, 200) give offsets of 20
        // and 20, so the rectangle spans 80,180 to 120,200. The same positionRect is refilled and
        // returned on every call.
        float offsetX = this.width * anchorWH[0];
        float offsetY = this.height * anchorWH[1];
        positionRect.set((int) (point.getX() - offsetX), (int) (point.getY() - offsetY),
                (int) (point.getX() - offsetX + width), (int) (point.getY() - offsetY + height));
        return positionRect;
    }
}
