/*
 * Orders sprites by ascending z-index and, as a side effect, resets both compared sprites' state
 * to -1, so sorting marks every compared sprite as not yet calculated.
 */
package tw.melmemex.view;

import java.util.Comparator;

import tw.melmemex.map.model.Sprite;

class SpriteZOrderComparator implements Comparator<Sprite> {
  final SpriteLayer layer;

  SpriteZOrderComparator(SpriteLayer layer) {
    this.layer = layer;
  }
  @Override
  public int compare(Sprite sprite1, Sprite sprite2) {
    // reset the visibility state to "not calculated"
    sprite1.setState(-1);
    sprite2.setState(-1);

    if (sprite2.getZIndex() < sprite1.getZIndex())
      return 1;
    else if (sprite2.getZIndex() > sprite1.getZIndex())
      return -1;
    return 0;
  }
}
