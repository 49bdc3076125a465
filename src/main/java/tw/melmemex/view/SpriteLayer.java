/*
 * Renders map sprites straight onto the canvas and hosts marker and location views as children
 * placed in map coordinates. scheduleSpriteUpdate and scheduleMarkerUpdate trigger debouncers
 * whose onFire callback runs refreshSprites or refreshMarkers. refreshSprites sorts the sprites by
 * z-index and walks them from highest to lowest, hiding those that are off the current floor,
 * off-screen, or colliding with a box already placed. The survivors fill visibleSprites, which
 * onDraw paints in ascending z-order under the same lock. File-backed image bitmaps go through an
 * ImageCache whose ready callback invalidates the layer.
 */
package tw.melmemex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.R;
import tw.melmemex.map.model.ImageSprite;
import tw.melmemex.map.model.LocationView;
import tw.melmemex.map.model.Marker;
import tw.melmemex.map.model.Sprite;
import tw.melmemex.map.model.SpriteGroup;
import tw.melmemex.map.model.TextSprite;
import tw.melmemex.utils.Debouncer;
import tw.melmemex.utils.ImageCache;

/**
 * Draw Markers and Sprites to the canvas.
 * Markers are overlaid as Views positioned absolutely in its container.
 * Sprites are re-drawn every time by manually drawing bitmaps.
 */
class SpriteLayer extends ViewGroup implements ImageCache.BitmapReadyListener, Debouncer.DebounceCallback {
  /**
   * Both debouncers call back onFire, which dispatches on these tag strings, so the tags must
   * match the literals tested there.
   */
  private Debouncer spriteTask = new Debouncer("TAG_SPRITE", this, 300L);
  private Debouncer markerTask = new Debouncer("TAG_MARKER", this, 300L);
  private Path clipPath = new Path();
  private Paint paint = new Paint();

  /**
   * allSprites is rebuilt from the model on every refresh and visibleSprites is its filtered
   * subset; the visibleSprites monitor covers both lists and occupiedRects.
   */
  private final List<Sprite> allSprites = new ArrayList<>();
  private final List<Sprite> visibleSprites = new ArrayList<>();

  private Matrix tmpMatrix = new Matrix();
  private RectF tmpRectF = new RectF();
  private float tmpPoint[] = new float[2];

  /**
   * Screen boxes of the sprites accepted so far in the current refreshSprites pass, tested by
   * collidesWithPlaced and cleared at the start of each pass.
   */
  private List<Pair<Sprite, RectF>> occupiedRects = new ArrayList<>();
  MapView mapView;
  private Matrix spriteMatrix = new Matrix();
  private Comparator zOrderComparator;
  private Paint bitmapPaint;
  private ImageCache bitmapCache;
  private LocationView locationView;

  public SpriteLayer(Context context, MapView mapView) {
    super(context);
    setWillNotDraw(false); // for drawing
    this.mapView = mapView;
    this.zOrderComparator = new SpriteZOrderComparator(this);

    // The cache gets a fifth of ImageCache.maxMemoryKb(); TileLayerView sizes its own cache the
    // same way.
    this.bitmapCache = new ImageCache(ImageCache.maxMemoryKb() / 5);
    this.bitmapCache.setListener(this);

    this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.bitmapPaint.setFilterBitmap(true);
    this.bitmapPaint.setDither(true);

    // Installs a default LocationView so locationView is non-null afterwards. setScaleX and
    // setScaleY dereference it without a check, and its two views become the last children, which
    // addMarkerView relies on.
    setLocationView(new LocationView(getContext()), 0, 0);
  }

  /**
   * Builds the sprite's screen box by applying the scale and counter-rotation that onDraw uses,
   * around the sprite's map point, to the top-left and bottom-right corners of its position
   * rectangle. It then converts both corners with mapView.toScreenPoints. Example: a screen-unit
   * sprite with scale 2 at zoom 4 is scaled by 0.5.
   */
  private RectF computeSpriteRect(Sprite sprite) {
    RectF boundBox;
    spriteMatrix.reset();

    if (sprite.isUseScreenUnit()) {
      float zoom = mapView.getMapTransform().getZoom();
      spriteMatrix.postScale(sprite.getScale() / zoom, sprite.getScale() / zoom, sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
    } else {
      spriteMatrix.postScale(sprite.getScale(), sprite.getScale(), sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
    }

    // The rotation mirrors the counter-rotation applied when non-flat sprites are drawn; flat
    // sprites are drawn unrotated.
    if (!sprite.isFlat()) spriteMatrix.postRotate(-mapView.getMapTransform().getRotation(), sprite.getMapPoint().getX(), sprite.getMapPoint().getY());

    float box[] = new float[]{sprite.getPositionRec().left, sprite.getPositionRec().top};
    float box2[] = new float[]{sprite.getPositionRec().right, sprite.getPositionRec().bottom};

    spriteMatrix.mapPoints(box);
    spriteMatrix.mapPoints(box2);

    mapView.toScreenPoints(box);
    mapView.toScreenPoints(box2);
    boundBox = new RectF(box[0], box[1], box2[0], box2[1]);
    return boundBox;
  }

  /**
   * Tests only the sprite's centre, converted to screen, against the parent's bounds widened by a
   * margin. getParent() must be a MapView, or the cast throws.
   */
  private boolean isSpriteVisible(Sprite sprite) {
    boolean visible = false;
    MapView holder = (MapView) getParent();

    // Non-flat sprites use a fixed margin from the imap_sprite_visible_range dimension, read
    // through the PerfectMap singleton's context on every call.
    float preload = PerfectMap.getInstance().getContext().getResources().getDimension(R.dimen.imap_sprite_visible_range);

    tmpPoint[0] = sprite.getPositionRec().centerX();
    tmpPoint[1] = sprite.getPositionRec().centerY();
    holder.toScreenPoints(tmpPoint);

    float centerX = tmpPoint[0];
    float centerY = tmpPoint[1];

    // Flat sprites replace the margin with the on-screen distance from centre to top-left corner:
    // with a 50-pixel half-diagonal, the sprite counts as visible while its centre is within 50
    // pixels outside any edge.
    if (sprite.isFlat()) {
      tmpPoint[0] = sprite.getPositionRec().left;
      tmpPoint[1] = sprite.getPositionRec().top;
      holder.toScreenPoints(tmpPoint);

      float distance = (float) Math.hypot(centerX - tmpPoint[0], centerY - tmpPoint[1]);
      preload = distance;
    }

    visible = centerX >= -preload && centerX <= holder.getWidth() + preload &&
            centerY >= -preload && centerY <= holder.getHeight() + preload;

    return visible;
  }

  /**
   * Returns the live list, not a copy; the lock is held only while the reference is fetched, so
   * iterating callers need their own synchronization on it.
   */
  protected List<Sprite> getVisibleSprites() {
    synchronized (visibleSprites) {
      return visibleSprites;
    }
  }

  /**
   * Removing and re-adding each view makes addMarkerView re-check the floor and register a fresh
   * layout listener; markers on other floors end up detached.
   */
  protected void refreshMarkers() {
    synchronized (mapView.getModelWrapper().getMarkers()) {
      for (Marker marker : mapView.getModelWrapper().getMarkers()) {
        removeView(marker.getView());
        addMarkerView(marker);
      }
    }
  }

  /**
   * The refresh itself runs later, through onFire with TAG_MARKER.
   */
  protected void scheduleMarkerUpdate() {
    markerTask.trigger();
  }

  protected void refreshSprites() {
    // Choose the visible sprites to be drawn, Z-index high first.
    // States: -1 not calculated, 0 invisible, 1 visible.
    synchronized (visibleSprites) {
      occupiedRects.clear();
      visibleSprites.clear();
      allSprites.clear();

      // The results of getSprites(false) and getSprites(true) are merged before sorting, so the
      // split has no effect on draw order.
      allSprites.addAll(mapView.getModelWrapper().getSprites(false));
      allSprites.addAll(mapView.getModelWrapper().getSprites(true));
      // Sorting with SpriteZOrderComparator also resets each compared sprite's state to -1, so the
      // pass below recomputes every sprite.
      Collections.sort(allSprites, zOrderComparator); //Z-index low first

      // A one-element list is never compared while sorting, so its state is reset to -1 here
      // instead.
      if (allSprites.size() == 1) {
        allSprites.get(0).setState(-1);
      }

      //process Z-index high sprites first
      for (int i = allSprites.size() - 1; i >= 0; i--) {
        Sprite sprite = allSprites.get(i);
        sprite.attachLayer(this);

        // A state of 0 or 1 at this point was set earlier in this pass by a group member, so the
        // collision work below is skipped for it.
        if (sprite.getState() != 0 &&
                sprite.getMapPoint().getFloorId().equals(mapView.getMapID()) &&
                sprite.isVisible() &&
                isSpriteVisible(sprite)) {

          // sprite groups will calculate from the beginning of each group
          if (sprite.getState() == -1) {
            // The first group member reached settles the whole group. Members are tested in group
            // order and marked 1 until one collides, and then all are set to 0. Boxes already
            // recorded for earlier members stay in occupiedRects but are ignored once their state
            // is 0.
            SpriteGroup spGroup = sprite.getSpriteGroup();
            if (spGroup != null) {
              boolean overlap = false;
              //check all sprites in group first; if one sprite overlap, whole group is invisible
              for (Sprite sp : spGroup.getMembers()) {
                if (collidesWithPlaced(sp)) {
                  overlap = true;
                  break;
                } else {
                  sp.setState(1);
                }
              }
              if (overlap) {
                for (Sprite sp : spGroup.getMembers()) {
                  sp.setState(0);
                }
              }
            } else {
              sprite.setState(collidesWithPlaced(sprite) ? 0 : 1);
            }
          }

          if (sprite.getState() == 1) {
            // Inserting at index 0 while walking downward leaves visibleSprites in ascending
            // z-order, so onDraw paints higher sprites last, on top.
            visibleSprites.add(0, sprite);

            if (sprite.getType() == Sprite.TYPE_IMAGE) {
              ImageSprite spImage = (ImageSprite) sprite;
              // Only file-backed images go through the cache, keyed by sprite id, which is the key
              // onDraw looks up; resource and in-memory bitmaps are drawn directly.
              if (spImage.getResType() == ImageSprite.TYPE_FILE)
                bitmapCache.load(sprite.getId(), new ImageSpriteLoader(this, spImage));
            }
          }
        } else {
          // Sprites that are off-floor, hidden or off-screen get state 0 and never reach
          // collidesWithPlaced, so they record no box.
          sprite.setState(0);
        }
      }
      // postInvalidate is used because it may be called from any thread, not only the UI thread.
      postInvalidate();
    }
  }

  protected void scheduleSpriteUpdate() {
    spriteTask.trigger();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The lock is held for the whole pass so refreshSprites cannot clear the list during the
    // iteration.
    synchronized (visibleSprites) {
      try {
        for (Sprite sprite : visibleSprites) {

          // restoreToCount at the end undoes every transform for this sprite, including the nested
          // save below.
          int saveCount0 = canvas.save();

          // Non-flat sprites are counter-rotated around their map point so they stay upright on
          // screen; flat sprites turn with the map.
          if (!sprite.isFlat()) {
            canvas.rotate(-mapView.getMapTransform().getRotation(), sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
          }

          // This inner save lets the vector-drawable branch drop the sprite scale and apply its
          // own.
          canvas.save();
          if (sprite.isUseScreenUnit()) {
            float zoom = mapView.getMapTransform().getZoom();
            canvas.scale(sprite.getScale() / zoom, sprite.getScale() / zoom, sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
          } else {
            canvas.scale(sprite.getScale(), sprite.getScale(), sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
          }

          if (sprite.getType() == Sprite.TYPE_IMAGE) {
            ImageSprite spImage = (ImageSprite) sprite;
            if (spImage.getResType() == ImageSprite.TYPE_FILE) {
              // A bitmap that is not cached yet is simply not drawn; onBitmapReady invalidates
              // once the cache reports it ready.
              Bitmap bitmap = bitmapCache.get(sprite.getId());
              if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, sprite.getPositionRec(), bitmapPaint);
              }
            } else if (spImage.getResType() == ImageSprite.TYPE_RES) {
              Drawable drawable = AppCompatResources.getDrawable(getContext(), spImage.getImageRes());

              if (drawable != null) {
                // mutate() keeps the alpha change from reaching other drawables that share the
                // same constant state.
                drawable.mutate();
                drawable.setAlpha(sprite.getAlpha());
                // Vector drawables in map units get their bounds in zoomed pixels: the canvas
                // scale becomes 1/zoom and the bounds grow by scale times zoom, so the net size is
                // unchanged. Example: scale 1, zoom 3 and a 10-unit rectangle give 30-pixel bounds
                // drawn at a third, which is 10 map units.
                if (!sprite.isUseScreenUnit() && isVectorDrawable(drawable)) {
                  // undo scaling
                  canvas.restore();

                  float zoom = mapView.getMapTransform().getZoom();
                  canvas.scale(1 / zoom, 1 / zoom, sprite.getMapPoint().getX(), sprite.getMapPoint().getY());

                  tmpMatrix.reset();
                  tmpMatrix.postScale(sprite.getScale() * zoom, sprite.getScale() * zoom, sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
                  tmpRectF.set(sprite.getPositionRec());
                  tmpMatrix.mapRect(tmpRectF);

                  drawable.setBounds((int) tmpRectF.left, (int) tmpRectF.top, (int) tmpRectF.right, (int) tmpRectF.bottom);
                } else {
                  drawable.setBounds(sprite.getPositionRec());
                }

                canvas.rotate(0.1F, sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
                drawable.draw(canvas);
              }
            } else if (spImage.getResType() == ImageSprite.TYPE_BITMAP) {
              Bitmap bitmap = spImage.getImageBitmap();
              if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, sprite.getPositionRec(), bitmapPaint);
              }
            }
          } else if (sprite.getType() == Sprite.TYPE_TEXT) {
            TextSprite spText = (TextSprite) sprite;
            // The rectangle outline is the path the text follows; it is added clockwise from the
            // top-left corner, so the text runs along the top edge, shifted by hOffset and
            // vOffset.
            Rect rect = spText.getPositionRec();

            clipPath.reset();
            clipPath.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);

            // A transparent background skips the fill; otherwise the sprite's alpha replaces the
            // alpha of the background colour.
            if (spText.getBackground() != Color.TRANSPARENT) {
              paint.reset();
              paint.setColor(spText.getBackground());
              paint.setStyle(Paint.Style.FILL_AND_STROKE);
              paint.setAlpha(sprite.getAlpha());
              canvas.drawPath(clipPath, paint);
            }

            // draw outline first, then the text on top
            if (spText.getTextOutlinePaint().getColor() != Color.TRANSPARENT && spText.getTextOutlinePaint().getStrokeWidth() > 0) {
              canvas.drawTextOnPath(spText.getText(), clipPath, spText.getHOffSet(), spText.getVOffSet(), spText.getTextOutlinePaint());
            }
            canvas.drawTextOnPath(spText.getText(), clipPath, spText.getHOffSet(), spText.getVOffSet(), spText.getTextPaint());
          }
          canvas.restoreToCount(saveCount0);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } catch (OutOfMemoryError oom) {
        oom.printStackTrace();
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Each child is laid out at the layer origin with its layout-param size; marker views are then
    // moved with setX and setY by MarkerLayoutListener.
    for (int i = 0; i < getChildCount(); i++) {
      final View child = getChildAt(i);
      child.layout(0, 0, child.getLayoutParams().width, child.getLayoutParams().height);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    layout(getLeft(), getTop(), getRight(), getBottom());
    requestLayout();
  }

  @Override
  public void setRotation(float rotation) {
    super.setRotation(rotation);
    updateMarkerRotation();
  }

  @Override
  public void setScaleX(float scaleX) {
    super.setScaleX(scaleX);
    // needs to revert LocationView scale
    locationView.getCenterView().setScaleX(1 / scaleX);
  }

  @Override
  public void setScaleY(float scaleY) {
    super.setScaleY(scaleY);
    // Same inverse scale on Y: a layer scale of 2 gives the centre view 0.5, so it keeps its
    // on-screen size.
    locationView.getCenterView().setScaleY(1 / scaleY);
  }

  @Override
  public void onBitmapReady(String fileName, Bitmap bitmap) {
    // A null result does not trigger a redraw.
    if (bitmap != null) {
      postInvalidate();
    }
  }

  @Override
  public void onFire(String tag) {
    if ("TAG_SPRITE".equals(tag)) {
      refreshSprites();
    } else if ("TAG_MARKER".equals(tag)) {
      refreshMarkers();
    }
  }

  private boolean isVectorDrawable(Drawable drawable) {
    // The platform VectorDrawable is matched by exact class name, so the class is never referenced
    // directly, and subclasses of it fail the name test.
    return drawable instanceof VectorDrawableCompat || "android.graphics.drawable.VectorDrawable".equals(drawable.getClass().getName());
  }


  /**
   * Check if sprite rectangle collides with already placed ones
   */
  private boolean collidesWithPlaced(Sprite sprite) {

    // collisions are only checked below half of the maximum scale
    if (mapView.getMapTransform().getScale() < mapView.getMapTransform().getMaxScale() * 0.5f && (sprite.getSpriteGroup() == null ? !sprite.isCollidable() : !sprite.getSpriteGroup().isCollidable())) {
      // Collisions are tested only when the scale is below half the maximum and the sprite's
      // isCollidable(), or its group's when it has one, is false. Otherwise the method returns
      // false without recording a box, so the sprite is neither hidden nor able to hide others.
      boolean collides = false;
      // The box is in screen space, computed from the current zoom and rotation.
      RectF boundBox = computeSpriteRect(sprite);

      for (Pair<Sprite, RectF> pair : occupiedRects) {
        // Entries whose sprite is no longer in state 1, such as earlier members of a group that
        // was later hidden, do not count.
        if (pair.first.getState() == 1) {
          SpriteGroup spriteGroup = sprite.getSpriteGroup();
          SpriteGroup placedGroup = pair.first.getSpriteGroup();

          //sprites in same group won't collide
          if (spriteGroup == null || !spriteGroup.equals(placedGroup)) {
            // RectF.intersect overwrites boundBox with the overlap when it returns true, but a
            // colliding box is then discarded, so every stored box is unaltered.
            if (boundBox.intersect(pair.second)) {
              collides = true;
              break;
            }
          }
        }
      }

      if (!collides) {
        // Only accepted boxes are recorded, and lower-z sprites processed later are tested against
        // them.
        occupiedRects.add(Pair.create(sprite, boundBox));
      }
      return collides;
    } else {
      return false;
    }
  }


  protected void updateMarkerRotation() {
    // The model's marker list is locked here, as it is in refreshMarkers.
    synchronized (mapView.getModelWrapper().getMarkers()) {
      for (Marker marker : mapView.getModelWrapper().getMarkers()) {
        // The layer's own rotation: setRotation runs before the map transform stores the new one.
        marker.getView().setRotation(-getRotation());
      }
    }
  }

  protected LocationView getLocationView() {
    return locationView;
  }

  protected void addMarkerView(Marker marker) {
    // Markers whose map point is on another floor are not added.
    if (marker.getParams().mapPoint.getFloorId().equals(mapView.getMapID())) {
      // The listener positions the view after its next layout and then removes itself, so each
      // call registers one listener.
      marker.getView().getViewTreeObserver().addOnGlobalLayoutListener(new MarkerLayoutListener(this, marker));
      //Lets marker stay below location markers
      int lastIndex = Math.max(0, getChildCount() - 2);
      // With five children the marker is inserted at index 3, just before the two location views
      // that setLocationView adds last; with fewer than two children it goes at index 0.
      addView(marker.getView(), lastIndex);
    }
  }

  protected void setLocationView(LocationView locationView, float tx, float ty) {
    // A null view throws NullPointerException with a message taken from string resources.
    if (locationView == null) {
      throw new NullPointerException(getContext().getString(R.string.imap_null_location_view));
    }

    // On the first call, from the constructor, locationView is still null, so nothing is removed.
    if (getLocationView() != null) {
      removeView(getLocationView().getCenterView());
      removeView(getLocationView().getToleranceView());
    }

    this.locationView = locationView;
    // The new location view starts GONE at offset (tx, ty); the tolerance view is added before the
    // centre view, so the centre view draws on top.
    locationView.setVisibility(GONE);
    locationView.setX(tx);
    locationView.setY(ty);
    addView(locationView.getToleranceView());
    addView(locationView.getCenterView());
  }

  protected void clearBitmapCache(){
    bitmapCache.clear();
  }
}
