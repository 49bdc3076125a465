package tw.melmemex.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tw.melmemex.map.data.Exhibitor;
import tw.melmemex.map.data.Facility;
import tw.melmemex.map.model.ImageSprite;
import tw.melmemex.map.model.Sprite;
import tw.melmemex.map.model.TextSprite;

/**
 * Center class of the map UI controls.
 * <p>
 * The usage of the UiSettings is like
 * map.getUiSettings().setXXXLongPressEnabled(true).
 * </p>
 */
public final class UiSettings
{
    /**
     * Starts as null, so the first setTrackingMode call always gets past the same-mode check.
     */
    private MapFragment.UserTrackingMode currentTrackingMode; // 當前跟隨模式
    private List<Sprite> facilityMarkers; // 設備Icon集合
    private List<Sprite> exhibitorMarkers; // 標籤集合
    MapFragment mapFragment;
    View compassView;
    private View trackingModeButton;
    /**
     * The facility default sits one below the label default, so the two layers keep this order
     * unless a setter changes one of them.
     */
    public final int DEFAULT_FACILITY_ZINDEX = -2; // 設備Icon圖層ZIndex的默認值
    public final int DEFAULT_EXHIBITOR_ZINDEX = -1; // 標籤圖層ZIndex的默認值
    private int facilityZIndex = DEFAULT_FACILITY_ZINDEX;
    private int exhibitorZIndex = DEFAULT_EXHIBITOR_ZINDEX;
    private boolean facilityEnabled = false; // 設備開關
    private boolean facilityClickEnabled = false; // 單擊事件開關
    private boolean facilityLongPressEnabled = false; // 長按事件開關
    private boolean exhibitorLabelEnabled = false; // 標籤開關
    private boolean exhibitorLabelClickEnabled = false; // 標籤單擊事件開關
    private boolean exhibitorLabelLongPressEnabled = false; // 標籤長按事件開關
    /**
     * While false, onMapRotated and setTrackingNoneIfEnabled never change the tracking mode.
     */
    boolean controlTrackingMode = false;
    private int trackingNoneRes = R.drawable.imap_tracking_none; // "不定位"icon資源ID
    private int trackingFollowRes = R.drawable.imap_tracking_follow; // "跟隨"icon資源ID
    private int trackingFollowHeadingRes = R.drawable.imap_tracking_follow_heading; // "帶方向跟隨"icon資源ID
    /**
     * An empty set means every mode is allowed. Both resolveTrackingMode and setTrackingMode treat
     * it that way.
     */
    Set<MapFragment.UserTrackingMode> supportedTrackingModes = new HashSet<>();
    /**
     * These are shared by every renderLabelBitmap call, so two label renders must not overlap.
     */
    private Canvas canvas = new Canvas();
    private Path path = new Path();
    private Paint paint = new Paint();

    /**
     * Creates the UI settings for the given MapFragment.
     * @param mapFragment The MapFragment whose UI is controlled.
     */
    UiSettings(MapFragment mapFragment)
    {
        this.mapFragment = mapFragment;
    }

    /**
     * Returns this "Compass" view which you set.
     * @return View of this instance.
     */
    public View getCompassView()
    {
        return compassView;
    }

    /**
     * Returns Location Tracking Mode Button View.
     * @return This Location Tracking Mode Button view.
     */
    public View getTrackingModeButton()
    {
        return trackingModeButton;
    }

    /**
     * Returns whether exhibitor labels are clickable.
     * @return True, if exhibitor label clicks are enabled.
     * <br/>
     * False, if they are disabled.
     * @see #setExhibitorLabelClickEnabled(boolean)
     */
    public boolean isExhibitorLabelClickEnabled()
    {
        return exhibitorLabelClickEnabled;
    }

    /**
     * Returns whether the exhibitor label is enabled or not.
     * @return True, if you set the label of exhibitor to be visible.
     * <br/>
     * False or not set, this controls will not be shown.
     * @see #setExhibitorLabelEnabled(boolean)
     */
    public boolean isExhibitorLabelEnabled()
    {
        return exhibitorLabelEnabled;
    }

    /**
     * exhibitor label long press event is enabled or not.
     * @return True, if you set the long press of exhibitor label press to be
     * enabled.
     * <br>
     * False or not set, long press is disabled.
     * @see #setExhibitorLabelLongPressEnabled(boolean)
     */
    public boolean isExhibitorLabelLongPressEnabled()
    {
        return exhibitorLabelLongPressEnabled;
    }

    /**
     * Returns whether the facility click event is enabled or not.
     * @return True, if you set the facility icon is clickable.
     * <br/>
     * False or not set, you can't click facility icon anymore.
     * @see #setFacilityClickEnabled(boolean)
     */
    public boolean isFacilityClickEnabled()
    {
        return facilityClickEnabled;
    }

    /**
     * Returns whether the facility is enabled or not.
     * @return True, if you set the facility is visible.
     * <br/>
     * False or not set, facility will not be visible.
     * @see #setFacilityEnabled(boolean)
     */
    public boolean isFacilityEnabled()
    {
        return facilityEnabled;
    }

    /**
     * Returns whether the facility long press event is enabled or not.
     * @return True, if you set the long press event to be enabled.
     * <br/>
     * False or not set, long press event won't be invoked any more.
     * @see #setFacilityLongPressEnabled(boolean)
     */
    public boolean isFacilityLongPressEnabled()
    {
        return facilityLongPressEnabled;
    }

    /**
     * Sets the compass view which you can set Image/Text you want.
     * @param compassView Your View.
     * <br/>
     * View layout file must contain a View which id is
     * "R.id.imap_compass"
     */
    public void setCompassView(View compassView)
    {
        this.compassView = compassView;
        if (compassView != null)
        {
            compassView.setOnClickListener(new CompassClickListener(this));
            // Applies the current map rotation right away. This does nothing while no floor is
            // loaded.
            updateCompassRotation();
        }
    }

    /**
     * Sets the location tracking should be controlled by user interaction.
     * @param enable True, the location tracking will be controlled.
     */
    public void setControlTrackingModeBehavior(boolean enable)
    {
        this.controlTrackingMode = enable;
    }

    /**
     * Sets the exhibitor label that it's clickable or not.
     * @param clickable True, if the label is clickable.
     */
    public void setExhibitorLabelClickEnabled(boolean clickable)
    {
        // Setting the same value again does nothing. Sprites created later read the flag when they
        // are built.
        if (exhibitorLabelClickEnabled != clickable)
        {
            exhibitorLabelClickEnabled = clickable;
            // Avoid null pointer exception
            if (exhibitorMarkers != null)
            {
                for (Sprite sprite : exhibitorMarkers)
                {
                    sprite.setClickable(exhibitorLabelClickEnabled);
                }
            }
        }
    }

    /**
     * Sets the exhibitor label to be contained in the map UI or exclude from
     * that
     * @param enable True to add the label, otherwise all the labels will be
     * removed.
     * @see #isExhibitorLabelEnabled()
     */
    public void setExhibitorLabelEnabled(boolean enable)
    {
        // Only a real change does work, so enabling twice does not add duplicate labels.
        if (exhibitorLabelEnabled != enable)
        {
            exhibitorLabelEnabled = enable;
            // 顯示標籤
            if (exhibitorLabelEnabled)
            {
                // After a disable the list is empty but not null, so it is reused here.
                if (exhibitorMarkers == null)
                {
                    exhibitorMarkers = new ArrayList<>();
                }
                // 檢查Floor是否為空，否則無法解析Exhibitor數據
                if (mapFragment.getFloor() != null)
                {
                    for (Exhibitor exhibitor : mapFragment.getFloor().getExhibitors())
                    {
                        // 檢查地點是否為空
                        if (exhibitor.getMapPoint() != null)
                        {
                            TextSprite textSprite = new TextSprite(String.format("exhibitor_%s", exhibitor.getExhibitorId()),
                                                                   exhibitor.getMapPoint(), exhibitor.getExhibitorName())
                                    .setTextSize(PerfectMap.getInstance().getContext().getResources().getDimension(R.dimen.imap_label_size));
                            // Java evaluates the width and height arguments before
                            // renderLabelBitmap runs in the chain. Only this image sprite is added
                            // to the map, never the text sprite.
                            ImageSprite imageSprite = new ImageSprite(textSprite.getId(), textSprite.getMapPoint(),
                                                                      textSprite.getWidth(), textSprite.getHeight())
                                    .setImageBitmap(renderLabelBitmap(textSprite))
                                    .setAlpha(textSprite.getAlpha())
                                    .setAnchorWH(0.5f, 0.5f)
                                    .setUseScreenUnit(true)
                                    .setClickable(exhibitorLabelClickEnabled)
                                    .setLongPressable(exhibitorLabelLongPressEnabled)
                                    .setZIndex(exhibitorZIndex)
                                    .setTag(exhibitor);
                            exhibitorMarkers.add(imageSprite);
                        }
                    }
                    // All labels are added as one batch, and the map is repainted once.
                    mapFragment.getModelWrapper().addSprites(exhibitorMarkers, false);
                    mapFragment.getMapView().scheduleSpriteUpdate(); // 通知MapView  Repaint
                }
            }
            else
            {
                if (exhibitorMarkers != null)
                {
                    for (Sprite sprite : exhibitorMarkers)
                    {
                        // Each sprite is removed, then the map is repainted once for the whole
                        // set.
                        mapFragment.getModelWrapper().removeSprite(sprite, false);
                    }
                    mapFragment.getMapView().scheduleSpriteUpdate(); // 通知MapView  Repaint
                    // The list is cleared only after removal, and it stays non-null so the toggle
                    // setters can still loop over it.
                    exhibitorMarkers.clear();
                }
            }
        }
    }

    /**
     * Specifies whether the exhibitor labels react to long press events.
     * @param enable true to make the labels long-pressable, false to make them inert.
     * @see #isExhibitorLabelLongPressEnabled()
     */
    public void setExhibitorLabelLongPressEnabled(boolean enable)
    {
        if (exhibitorLabelLongPressEnabled != enable)
        {
            exhibitorLabelLongPressEnabled = enable;
            if (exhibitorMarkers != null)
            {
                for (Sprite sprite : exhibitorMarkers)
                {
                    sprite.setLongPressable(exhibitorLabelLongPressEnabled);
                }
            }
        }
    }

    /**
     * Change the exhibitor label zIndex on the map.
     * @param zIndex Your zIndex that you want.
     * @see #DEFAULT_EXHIBITOR_ZINDEX
     */
    public void setExhibitorZIndex(int zIndex)
    {
        // The value is stored even with no markers, so sprites built later take it. There is no
        // same-value check, so every sprite is rewritten each time.
        this.exhibitorZIndex = zIndex;
        if (mapFragment != null && exhibitorMarkers != null)
        {
            for (Sprite sprite : exhibitorMarkers)
            {
                sprite.setZIndex(zIndex);
            }
        }
    }

    /**
     * Sets you can click facility icon on the map.
     * @param clickable True to allow click, false to make it ignore all click
     * events.
     */
    public void setFacilityClickEnabled(boolean clickable)
    {
        if (facilityClickEnabled != clickable)
        {
            facilityClickEnabled = clickable;
            // Avoid null pointer exception
            if (facilityMarkers != null)
            {
                for (Sprite sprite : facilityMarkers)
                {
                    sprite.setClickable(facilityClickEnabled);
                }
            }
        }
    }

    /**
     * Sets the facility icon to be contained in the map or exclude from that.
     * @param enable True to add the facility icon, otherwise all the icon will
     * be removed.
     * @see #isFacilityEnabled()
     */
    public void setFacilityEnabled(boolean enable)
    {
        if (facilityEnabled != enable)
        {
            facilityEnabled = enable;

            if (facilityEnabled)
            {
                if (facilityMarkers == null)
                {
                    facilityMarkers = new ArrayList<>();
                }
                if (mapFragment.getFloor() != null)
                {
                    for (Facility facility : mapFragment.getFloor().getFacilities())
                    {
                        // Icons are flat, sized in map units from the facility's own width and
                        // height, and loaded from its icon file path.
                        ImageSprite imageSprite = new ImageSprite(String.format("facility_%s", facility.getFacilityId()),
                                                                  facility.getMapPoint(), facility.getWidth(), facility.getHeight())
                                .setUseScreenUnit(false)
                                .setFlat(true)
                                .setAnchorWH(0.5f, 0.5f)
                                .setImageFilePath(facility.getIconPath())
                                .setClickable(facilityClickEnabled)
                                .setLongPressable(facilityLongPressEnabled)
                                .setZIndex(facilityZIndex)
                                .setTag(facility);
                        facilityMarkers.add(imageSprite);
                    }
                    mapFragment.getModelWrapper().addSprites(facilityMarkers, false);
                    mapFragment.getMapView().scheduleSpriteUpdate();
                }
            }
            else
            {
                if (facilityMarkers != null)
                {
                    for (Sprite sprite : facilityMarkers)
                    {
                        mapFragment.getModelWrapper().removeSprite(sprite, false);
                    }
                    mapFragment.getMapView().scheduleSpriteUpdate();
                    facilityMarkers.clear();
                }
            }
        }
    }

    /**
     * Specifies whether the facility icons react to long press events.
     * @param enable true to make the icons long-pressable, false to make them inert.
     * @see #isFacilityLongPressEnabled ()
     */
    public void setFacilityLongPressEnabled(boolean enable)
    {
        if (facilityLongPressEnabled != enable)
        {
            facilityLongPressEnabled = enable;
            if (facilityMarkers != null)
            {
                for (Sprite sprite : facilityMarkers)
                {
                    sprite.setLongPressable(facilityLongPressEnabled);
                }
            }
        }
    }

    /**
     * Change the facility icon zIndex on the map.
     * @param zIndex Your zIndex that you want.
     * @see #DEFAULT_FACILITY_ZINDEX
     */
    public void setFacilityZIndex(int zIndex)
    {
        // The value is stored even with no markers, so icons built later take it.
        this.facilityZIndex = zIndex;
        if (mapFragment != null && facilityMarkers != null)
        {
            for (Sprite sprite : facilityMarkers)
            {
                sprite.setZIndex(zIndex);
            }
        }
    }

    /**
     * Setting the supported location tracking modes of the map.
     * @param modes Supported modes.
     */
    public void setSupportTrackingMode(MapFragment.UserTrackingMode... modes)
    {
        // Replaces the whole set. Calling with no modes empties it, which allows every mode.
        supportedTrackingModes.clear();
        supportedTrackingModes.addAll(Arrays.asList(modes));
    }

    /**
     * Sets the mode "UserTrackingMode.FollowWithHeading" icon resource ID.
     * @param trackingFollowHeadingRes mode "UserTrackingMode.FollowWithHeading"
     * icon resource ID
     */
    public void setTrackingFollowHeadingRes(int trackingFollowHeadingRes)
    {
        this.trackingFollowHeadingRes = trackingFollowHeadingRes;
    }

    /**
     * Sets the mode "UserTrackingMode.Follow" icon resource ID.
     * @param trackingFollowRes mode "UserTrackingMode.Follow" icon resource ID.
     */
    public void setTrackingFollowRes(int trackingFollowRes)
    {
        this.trackingFollowRes = trackingFollowRes;
    }

    /**
     * Sets the Location Tracking Mode Button View.
     * @param button Your button view which contained an ImageView whose id is
     * "R.id.imap_tracking_btn".
     */
    public void setTrackingModeButton(View button)
    {
        this.trackingModeButton = button;
        if (trackingModeButton != null)
        {
            // Sync the button icon with the current tracking mode.
            setTrackingMode(mapFragment.getUserTrackingMode(),
                            controlTrackingMode, true);
            trackingModeButton.setOnClickListener(
                    new TrackingModeClickListener(this));
        }
    }

    /**
     * Sets the mode "UserTrackingMode.None" icon resource ID.
     * @param trackingNoneRes mode "UserTrackingMode.None" icon resource ID.
     */
    public void setTrackingNoneRes(int trackingNoneRes)
    {
        this.trackingNoneRes = trackingNoneRes;
    }

    // //////////////////////
    // Package Level APIs
    // //////////////////////
    private MapFragment.UserTrackingMode resolveTrackingMode(
            MapFragment.UserTrackingMode pendingMode)
    {
        // The pending mode is kept when nothing is restricted or when the mode is allowed.
        if (supportedTrackingModes.size() == 0
            || supportedTrackingModes.contains(pendingMode))
        {
            return pendingMode;
        }

        // Falls through to the next supported mode
        switch (pendingMode)
        {
            case None:
                if (supportedTrackingModes.contains(
                        MapFragment.UserTrackingMode.None))
                {
                    return MapFragment.UserTrackingMode.None;
                }

            case Follow:
                if (supportedTrackingModes.contains(
                        MapFragment.UserTrackingMode.Follow))
                {
                    return MapFragment.UserTrackingMode.Follow;
                }

            case FollowWithHeading:
                if (supportedTrackingModes.contains(
                        MapFragment.UserTrackingMode.FollowWithHeading))
                {
                    return MapFragment.UserTrackingMode.FollowWithHeading;
                }
                break;
        }

        // The fallback prefers Follow, then None. If neither is supported, the unsupported pending
        // mode is returned, and setTrackingMode then ignores it.
        if (supportedTrackingModes.contains(
                MapFragment.UserTrackingMode.Follow))
        {
            return MapFragment.UserTrackingMode.Follow;
        }

        if (supportedTrackingModes.contains(MapFragment.UserTrackingMode.None))
        {
            return MapFragment.UserTrackingMode.None;
        }
        return pendingMode;
    }

    /**
     * Synchronized the compass rotation animation.
     * @param degree Compass rotation destination degree.
     * @param isNotifyLocation True to leave "FollowWithHeading" for "Follow"
     * when the tracking mode behavior is controlled.
     * @see #updateCompassRotation()
     */
    protected void onMapRotated(float degree, boolean isNotifyLocation)
    {
        updateCompassRotation();

        // Rotating the map drops FollowWithHeading to Follow. isNotify is false, so the camera is
        // not turned back to north.
        if (controlTrackingMode && isNotifyLocation)
        {
            if (currentTrackingMode
                == MapFragment.UserTrackingMode.FollowWithHeading)
            {
                setTrackingMode(MapFragment.UserTrackingMode.Follow, false,
                                false);
            }
        }
    }

    /**
     * Set tracking mode to "None".
     * @param isNotify True, then the tracking mode is reset to "None" when the
     * tracking mode behavior is controlled.
     */
    protected void setTrackingNoneIfEnabled(boolean isNotify)
    {
        // The mode is reset only when tracking is controlled and the caller asks for it.
        if (controlTrackingMode && isNotify)
        {
            setTrackingMode(MapFragment.UserTrackingMode.None, controlTrackingMode, false);
        }
    }

    /**
     * Set tracking mode and then update its button icon.
     * @param mode UserTrackingMode.
     * @see #resolveTrackingMode(tw.melmemex.map.MapFragment.UserTrackingMode)
     * @see #setTrackingMode(tw.melmemex.map.MapFragment.UserTrackingMode, boolean, boolean)
     */
    protected void refreshTrackingMode(MapFragment.UserTrackingMode mode)
    {
        // The given mode is resolved, then synced without forcing, so the icon changes only if the
        // resolved mode differs.
        MapFragment.UserTrackingMode result = resolveTrackingMode(mode);
        setTrackingMode(result, controlTrackingMode, false);
    }

    private Bitmap renderLabelBitmap(TextSprite sprite)
    {
        // This changes the passed sprite itself, so each call doubles its size again. For example,
        // 12 becomes 24, and a second call would make it 48.
        sprite.setTextSize(2 * sprite.getTextSize());
        // The return value is discarded. The call comes after the size change and before width and
        // height are read.
        sprite.getPositionRec();
        // ARGB_4444 uses 2 bytes per pixel, so a 200x40 label takes 16,000 bytes. createBitmap
        // throws if width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(sprite.getWidth(), sprite.getHeight(), Bitmap.Config.ARGB_4444);
        canvas.setBitmap(bitmap);
        path.reset();
        // The rectangle is both the background shape and the path the text follows, starting at
        // the top-left and running clockwise, moved by the sprite's offsets.
        path.addRect(0, 0, sprite.getWidth(), sprite.getHeight(), Path.Direction.CW);

        // A colour of 0 is fully transparent, so the fill is skipped.
        if ( 0 != sprite.getBackground())
        {
            paint.reset();
            paint.setColor(sprite.getBackground());
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(path, paint);
        }

        // The outline is drawn first so the main text is painted over it.
        if ( 0 != sprite.getTextOutlineColor() && sprite.getTextOutlineWidth() > 0)
        {
            canvas.drawTextOnPath(sprite.getText(), path, sprite.getHOffSet(), sprite.getVOffSet(), sprite.getTextOutlinePaint());
        }

        canvas.drawTextOnPath(sprite.getText(), path, sprite.getHOffSet(), sprite.getVOffSet(), sprite.getTextPaint());
        return bitmap;
    }

    /**
     * Update and synchronized the rotation of the compass icon. If you place
     * the compass, it's getRotation should be that plus the map's
     * getRotation.
     */
    protected void updateCompassRotation()
    {
        if ((mapFragment.getFloor() != null) && (compassView != null))
        {
            // The view angle is the map rotation minus the floor's north. For example, north 30
            // and rotation 90 give 60.
            compassView.findViewById(R.id.imap_compass).setRotation(-mapFragment.getFloor().getNorth()
                                  + mapFragment.getRotation());
        }
    }

    final void setTrackingMode(MapFragment.UserTrackingMode mode,
                               boolean isNotify, boolean forceUpdate)
    {
        // The same mode is skipped unless the caller forces a refresh.
        if (currentTrackingMode == mode && !forceUpdate)
        {
            return;
        }

        // An unsupported mode is ignored, so both the current mode and the icon stay as they were.
        if (supportedTrackingModes.size() > 0
            && !supportedTrackingModes.contains(mode))
        {
            return;
        }

        currentTrackingMode = mode;

        ImageView btnView = null;
        if (trackingModeButton != null)
        {
            // The button can be any view. An icon is set only if imap_tracking_btn is an
            // ImageView.
            View view = trackingModeButton.findViewById(R.id.imap_tracking_btn);
            if (view instanceof ImageView)
            {
                btnView = (ImageView) view;
            }
        }

        switch (mode)
        {
            case None:
                if (btnView != null)
                {
                    btnView.setImageResource(trackingNoneRes);
                }
                break;

            case Follow:
                if (btnView != null)
                {
                    btnView.setImageResource(trackingFollowRes);
                }

                // 跟隨模式，地圖面向正北
                if (isNotify
                    && mapFragment.getUserTrackingMode()
                    == MapFragment.UserTrackingMode.FollowWithHeading
                    && mapFragment.getUserLocation() != null
                    && !mapFragment.getTrackingController().getRotationAnimator().isRunning())
                {
                    mapFragment.getTrackingController().stopLocationAnimators();
                    mapFragment.updateCamera(
                            CameraUpdateFactory.getInstance()
                                    .rotateTo(0)
                                    .duration(400)
                                    .build());
                }
                break;

            case FollowWithHeading:
                if (btnView != null)
                {
                    btnView.setImageResource(trackingFollowHeadingRes);
                }
                break;
        }

        // The fragment's mode is updated last, so the Follow branch above sees the old mode.
        mapFragment.setUserTrackingMode(mode);
    }
}
