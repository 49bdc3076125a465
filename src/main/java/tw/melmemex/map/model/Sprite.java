/*
 * Abstract base for map sprites, where T is the concrete subclass so that setters can return it
 * for chaining. It keeps a map point, size, anchor ratios, scale, alpha, z-index and flags, and
 * setters that change drawing state call notifyOwner. While a SpriteGroup is attached, isFlat,
 * isUseScreenUnit and isCollidable answer from the group instead of the sprite's own fields.
 * SpriteGroup adds the sprite to its own list and then calls attachGroup.
 */
package tw.melmemex.map.model;

import android.graphics.Rect;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.R;
import tw.melmemex.view.TextLabelBase;

public abstract class Sprite<T> extends TextLabelBase<T> {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;

    public @interface Type {
    }

    protected final String id;
    private SpriteGroup spriteGroup;
    protected MapPoint point;//point = location
    /**
     * Cache filled by getMapPoint from point. point is the stored location that the setters
     * change.
     */
    protected MapPoint mapPoint;

    protected Rect positionRect;
    protected int width, height;//指定本圖實際的 width, height, 長寬只適系統座標上的長度
    protected boolean useScreenUnit;//若為 true, width(height) 則表示螢幕單位為 UNIT 之比例
    protected float[] anchorWH;//錨點在本圖長寬上的比例
    protected float scale;//縮放比例

    protected boolean flat;//俯視透視
    protected boolean clickable;//是否有點及事件
    protected boolean longPressable;//是否有長按事件
    protected boolean collidable;//是否允許重疊繪製
    protected int zIndex;//節點疊沙前後衡量之依據 zIndex, 透過本節點與其它節點的對比來設定其 zIndex 是必要的.
    protected int alpha;//透明度

    protected boolean visible;//是否需要條製


    private int type;

    /**
     * Defaults: anchor (0, 0), scale 1, alpha 255, visible and useScreenUnit on, and flat,
     * collidable, clickable and long-pressable all off.
     */
    protected Sprite(int type, String id, String floorId, float x, float y, int width, int height) {
        this.positionRect = new Rect();
        this.type = type;
        this.id = id;
        this.anchorWH = new float[2];
        this.scale = 1F;
        this.flat = false;
        this.collidable = false;
        this.zIndex = 0;
        this.alpha = 255;

        this.visible = true;

        this.point = new MapPoint(floorId, x, y);

        this.anchorWH[0] = this.anchorWH[1] = 0;

        this.width = width;
        this.height = height;

        this.useScreenUnit = true;

        this.clickable = false;
        this.longPressable = false;
    }

    protected Sprite(int type, String id, MapPoint point, int width, int height) {
        // Takes only the floor id and x, y out of point; the MapPoint object itself is not kept.
        this(type, id, point.getFloorId(), point.getX(), point.getY(), width, height);
    }

    public T attachGroup(SpriteGroup group) {
        // Moving to a different group removes this sprite from the old group's list. The new
        // group's list is not changed here.
        if (this.spriteGroup != null && !this.spriteGroup.equals(group))
            this.spriteGroup.getMembers().remove(this);
        this.spriteGroup = group;
        return (T) this;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Returns the live array, so writing into it moves the anchor without calling notifyOwner.
     */
    public float[] getAnchorWH() {
        return anchorWH;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public MapPoint getMapPoint() {
        // The result of point.copy(mapPoint) is kept in mapPoint and passed back in on the next
        // call.
        mapPoint = point.copy(mapPoint);
        return mapPoint;
    }

    public float getScale() {
        return scale;
    }

    public SpriteGroup getSpriteGroup() {
        return spriteGroup;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getZIndex() {
        return zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isCollidable() {
        // Flat implies collidable. A grouped sprite reads true when its group is collidable or
        // flat; an ungrouped sprite reads true when its own collidable or flat is set. For
        // example, collidable true inside a group with both flags false reads false.
        return this.spriteGroup != null ? (this.spriteGroup.isCollidable() || this.spriteGroup.isFlat())
                : (this.collidable || isFlat());
    }

    public boolean isFlat() {
        return this.spriteGroup != null ? this.spriteGroup.isFlat() : this.flat;
    }

    public boolean isLongPressable() {
        return longPressable;
    }

    public boolean isUseScreenUnit() {
        return this.spriteGroup != null ? this.spriteGroup.isUseScreenUnit() : this.useScreenUnit;
    }

    public boolean isVisible() {
        return visible;
    }

    public void removeSpriteGroup() {
        // Does nothing for an ungrouped sprite. Otherwise it removes the sprite from the group's
        // list and clears the link.
        if (this.spriteGroup != null) {
            this.spriteGroup.getMembers().remove(this);
            this.spriteGroup = null;
        }
    }

    public T setAlpha(int alpha) {
        // Alpha must be in 0 to 255. The exception message comes from a string resource through
        // the PerfectMap singleton's context.
        if (alpha < 0 || alpha > 255)
            throw new IllegalArgumentException(PerfectMap.getInstance().getContext().getString(R.string.imap_illegal_alpha));
        this.alpha = alpha;
        notifyOwner();
        return (T) this;
    }

    public T setAnchorWH(float anchorW, float anchorH) {
        this.anchorWH[0] = anchorW;
        this.anchorWH[1] = anchorH;
        notifyOwner();
        return (T) this;
    }

    public T setClickable(boolean clickable) {
        // The click and long-press setters change their flag without calling notifyOwner.
        this.clickable = clickable;
        return (T) this;
    }

    public T setCollidable(boolean collidable) {
        this.collidable = collidable;
        notifyOwner();
        return (T) this;
    }

    public T setFlat(boolean flat) {
        this.flat = flat;
        notifyOwner();
        return (T) this;
    }

    public T setFloorId(String floorId) {
        this.point.setFloorId(floorId);
        notifyOwner();
        return (T) this;
    }

    public T setHeight(int height) {
        this.height = height;
        notifyOwner();
        return (T) this;
    }

    public T setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
        return (T) this;
    }

    public T setMapPoint(MapPoint mapPoint) {
        // Copies the floor id and coordinates into the existing point instead of keeping the
        // argument.
        this.point.setFloorId(mapPoint.getFloorId());
        this.point.setXY(mapPoint.getX(), mapPoint.getY());
        notifyOwner();
        return (T) this;
    }

    public T setScale(float scale) {
        this.scale = scale;
        notifyOwner();
        return (T) this;
    }

    public T setUseScreenUnit(boolean useScreenUnit) {
        this.useScreenUnit = useScreenUnit;
        notifyOwner();
        return (T) this;
    }

    public T setVisible(boolean visible) {
        this.visible = visible;
        notifyOwner();
        return (T) this;
    }

    public T setWidth(int width) {
        this.width = width;
        notifyOwner();
        return (T) this;
    }

    public T setX(float x) {
        this.point.setX(x);
        notifyOwner();
        return (T) this;
    }

    public T setXY(float x, float y) {
        this.point.setXY(x, y);
        notifyOwner();
        return (T) this;
    }

    public T setY(float y) {
        this.point.setY(y);
        notifyOwner();
        return (T) this;
    }

    public T setZIndex(int zIndex) {
        this.zIndex = zIndex;
        notifyOwner();
        return (T) this;
    }
}
