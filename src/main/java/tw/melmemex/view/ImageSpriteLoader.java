/*
 * Supplies an ImageCache with one image sprite's bitmap when the cache calls provide(): sprites of
 * the file resource type are decoded from their file path, and every other resource type yields
 * null.
 */
package tw.melmemex.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import tw.melmemex.map.model.ImageSprite;
import tw.melmemex.utils.ImageCache;

class ImageSpriteLoader implements ImageCache.BitmapProvider {
  final SpriteLayer layer;
  final ImageSprite sprite;

  ImageSpriteLoader(SpriteLayer layer, ImageSprite sprite) {
    this.layer = layer;
    this.sprite = sprite;
  }

  @Override
  public Bitmap provide() {
    // only file based sprites are decoded here
    if (sprite.getResType() == ImageSprite.TYPE_FILE) {
      return BitmapFactory.decodeFile(sprite.getImageFilePath());
    }
    return null;
  }
}
