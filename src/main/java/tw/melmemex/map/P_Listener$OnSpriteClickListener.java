package tw.melmemex.map;

import androidx.annotation.NonNull;

import tw.melmemex.map.model.Sprite;

/**
 * Touch callbacks for a sprite, given the sprite and the touched point.
 */
interface P_Listener$OnSpriteClickListener {

    void onSpriteClick(@NonNull Sprite sprite, @NonNull MapPoint mapPoint);

    void onSpriteLongPress(@NonNull Sprite sprite, @NonNull MapPoint mapPoint);
}
