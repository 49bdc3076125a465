/*
 * Positions a marker's view once, after a global layout pass. It counter-rotates the view against
 * the map rotation and copies the marker's requested size into the layout params. It then places
 * and pivots the view at the anchor fraction of its measured size so the anchor sits on the map
 * point, and unregisters itself.
 */
package tw.melmemex.view;

import android.view.ViewTreeObserver;

import tw.melmemex.map.model.Marker;

class MarkerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
  final SpriteLayer layer;
  final Marker marker;

  MarkerLayoutListener(SpriteLayer layer, Marker marker) {
    this.layer = layer;
    this.marker = marker;
  }

  @Override
  public void onGlobalLayout() {
    marker.getView().setRotation(-layer.mapView.getMapTransform().getRotation());

    marker.getView().getLayoutParams().width = marker.getParams().width;
    marker.getView().getLayoutParams().height = marker.getParams().height;

    // Example: anchorW 0.5 on a 40-pixel-wide view sets x to mapPoint.x minus 20, which centres
    // the view horizontally on the point.
    marker.getView().setX(marker.getParams().mapPoint.getX() - marker.getParams().anchorW * marker.getView().getWidth());
    marker.getView().setY(marker.getParams().mapPoint.getY() - marker.getParams().anchorH * marker.getView().getHeight());

    marker.getView().setPivotX(marker.getParams().anchorW * marker.getView().getWidth());
    marker.getView().setPivotY(marker.getParams().anchorH * marker.getView().getHeight());

    marker.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }
}
