package tw.melmemex.view;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.model.Marker;
import tw.melmemex.map.model.Polyline;
import tw.melmemex.map.model.Sprite;

/**
 * Holds sprite, marker and polyline lists, each guarded by its own monitor. Marker view changes
 * are posted to the handler rather than done here.
 */
public class OverlayManager {
    private final List<Sprite> topSprites = new ArrayList<>();
    private final List<Sprite>bottomSprites = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();

    private Handler handler;

    public OverlayManager(Handler handler) {
        this.handler = handler;
    }

    /**
     * Adds a polyline unless it is null or already present.
     *
     * @param polyline the polyline to add.
     */
    public void addPolyline(Polyline polyline) {
        synchronized (polylines) {
            if (polyline != null && !polylines.contains(polyline)) {
                polylines.add(polyline);
            }
        }
    }

    /**
     * Removes a polyline and detaches it from its host view.
     *
     * @param polyline the polyline to remove.
     */
    public void removePolyline(Polyline polyline) {
        // A null polyline is ignored. The host view is cleared even when the polyline was not in
        // the list.
        synchronized (polylines) {
            if (polyline != null) {
                polylines.remove(polyline);
                polyline.setHostView(null);
            }
        }
    }

    /**
     * The live list is returned. Callers iterating it should hold its monitor, as the polyline
     * draw pass does.
     */
    public List<Polyline> getPolylines() {
        synchronized (polylines) {
            return polylines;
        }
    }

    public void clearPolylines() {
        synchronized (polylines) {
            for (Polyline polyline : polylines) {
                polyline.setHostView(null);
            }
            polylines.clear();
        }
    }

    public void addMarker(Marker marker) {
        synchronized (markers) {
            // Duplicates are ignored. Only list membership changes here, and no view is attached.
            if (!markers.contains(marker)) {
                markers.add(marker);
            }
        }
    }

    public void removeMarker(Marker marker) {
        synchronized (markers) {
            // The marker leaves the list only when the posted task runs. Until then contains()
            // still reports it, so a second call posts a second task.
            if (markers.contains(marker)) {
                handler.post(new MarkerRemoveTask(this, marker));
            }
        }
    }

    public void updateMarker(Marker marker, Marker.MarkerParams params) {
        synchronized (markers) {
            // This throws for unknown markers. The new params take effect later, on the handler.
            if (!markers.contains(marker)) {
                throw new RuntimeException("Marker has not been added");
            }
            handler.post(new MarkerLayoutTask(this, params, marker));
        }
    }

    public void clearMarkers() {
        synchronized (markers) {
            // The list is cleared inside the posted task, not here, so getMarkers still returns
            // the old markers until that task runs.
            handler.post(new MarkerClearTask(this));
        }
    }

    public List<Marker> getMarkers() {
        synchronized (markers) {
            return markers;
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Sprite-related methods.
     * ----------------------------------------------------------------------------------------
     */

    /*
     * Returns: the list of sprites of the specified depth (foreground or background)
     */
    public List<Sprite> getSprites(boolean foreground) {
        if (foreground) {
            synchronized(topSprites) {
                return(topSprites);
            }
        } else {
            synchronized(bottomSprites) {
                return(bottomSprites);
            }
        }
    }

    /*
     * addSprite: adds a Sprite to the specified level
     *
     * @param sprite: the sprite to add.
     * @param addTop: if true, the sprite will be added to the top list; otherwise, to the bottom list.
     */
    public void addSprite(Sprite sprite, boolean addTop) {
        // The duplicate check covers only the chosen group, so one sprite can sit in both groups.
        if (addTop) {
            synchronized(topSprites) {
                if (!topSprites.contains(sprite)) {
                    topSprites.add(sprite);
                }
            }
        } else {
            synchronized(bottomSprites) {
                if (!bottomSprites.contains(sprite)) {
                    bottomSprites.add(sprite);
                }
            }
        }
    }

    /*
     * addSprites: convenient shortcut to add a list of Sprites
     *
     * @param sprites: the list of Sprites to add
     * @param addTop: if true, the Sprites will be added to the top list; otherwise, to the bottom list
     */
    public void addSprites(List<? extends Sprite> sprites, boolean addTop) {
        if (addTop) {
            synchronized(topSprites) {
                for (Sprite sp : sprites) {
                    if (!topSprites.contains(sp)) {
                        topSprites.add(sp);
                    }
                }
            }
        } else {
            synchronized(bottomSprites) {
                for (Sprite sp : sprites) {
                    if (!bottomSprites.contains(sp)) {
                        bottomSprites.add(sp);
                    }
                }
            }
        }
    }

    /*
     * removeSprite: removes a Sprite and detaches it
     *
     * @param sprite: the sprite to remove.
     * @param top: if true, the Sprite will be removed from the top group; otherwise, it will be removed from the bottom group.
     */
    public void removeSprite(Sprite sprite, boolean top) {
        if (top) {
            synchronized(topSprites) {
                if (topSprites.contains(sprite)) {
                    topSprites.remove(sprite);
                    // The group is detached only for a sprite that was actually removed.
                    sprite.attachGroup(null);
                }
            }
        } else {
            synchronized(bottomSprites) {
                if (bottomSprites.contains(sprite)) {
                    bottomSprites.remove(sprite);
                    sprite.attachGroup(null);
                }
            }
        }
    }

    /*
     * removeSpritesById: removes all Sprites with the specified id from one group
     *
     * @param id: the id of the sprites to remove.
     * @param top: if true, the Sprites will be removed from the top group; otherwise, from the bottom group.
     */
    public void removeSpritesById(String id, boolean top) {
        if (top) {
            synchronized(topSprites) {
                for (int i=0; i<topSprites.size(); i++) {
                    Sprite sprite = topSprites.get(i);
                    if (sprite.getId().equals(id)) {
                        topSprites.remove(sprite);
                        sprite.attachGroup(null);
                        // Removal shifts the next element into index i, so i is stepped back to
                        // check it. For ids [a, a, b], both a entries are removed.
                        i--;
                    }
                }
            }
        } else {
            synchronized(bottomSprites) {
                for (int i=0; i<bottomSprites.size(); i++) {
                    Sprite sprite = bottomSprites.get(i);
                    if (sprite.getId().equals(id)) {
                        bottomSprites.remove(sprite);
                        sprite.attachGroup(null);
                        i--;
                    }
                }
            }
        }
    }

    /*
     * clearSprites: removes all Sprites of the specified group
     */
    public void clearSprites(boolean foreground) {
        if (foreground) {
            synchronized(topSprites) {
                // Every sprite is detached before the list is cleared.
                for (Sprite sprite : topSprites) {
                    sprite.attachGroup(null);
                }
                topSprites.clear();
            }
        } else {
            synchronized(bottomSprites) {
                for (Sprite sprite : bottomSprites) {
                    sprite.attachGroup(null);
                }
                bottomSprites.clear();
            }

        }
    }

}
