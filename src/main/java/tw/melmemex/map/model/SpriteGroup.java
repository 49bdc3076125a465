/*
 * Groups sprites so they share flat, collidable and screen-unit settings; each member's Sprite
 * getters read these from the group. Both constructors and addMember link each sprite back through
 * attachGroup, which also drops it from any other group's list. The group's setters do not call
 * notifyOwner on members.
 */
package tw.melmemex.map.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.melmemex.utils.PerfectUtils;
import tw.melmemex.utils.Taggable;

public class SpriteGroup extends Taggable {
    private List<Sprite> members;
    private boolean useScreenUnit;//若為 true, width(height) 則表示螢幕單位為 UNIT 之比例
    private boolean flat;//俯視透視
    private boolean collidable;//是否允許重疊繪製

    private void attachMembers() {
        for (Sprite sprite : members) {
            sprite.attachGroup(this);
        }
    }

    public SpriteGroup(Sprite... sprites) {
        // Copies the array into an ArrayList so that members can be added and removed.
        members = new ArrayList<>(Arrays.asList(sprites));
        this.useScreenUnit = true;
        this.flat = false;
        this.collidable = false;
        attachMembers();
    }

    public SpriteGroup(List<Sprite> sprites) {
        PerfectUtils.checkNull(true, sprites);
        // Keeps the caller's list itself, so later changes to that list change the members.
        this.members = sprites;
        this.useScreenUnit = true;
        this.flat = false;
        this.collidable = false;
        attachMembers();
    }

    public SpriteGroup addMember(Sprite sprite) {
        PerfectUtils.checkNull(true, sprite);
        // A sprite equal to an existing member is skipped.
        if (!members.contains(sprite)) {
            members.add(sprite);
            sprite.attachGroup(this);
        }
        return this;
    }

    public List<Sprite> getMembers() {
        return members;
    }

    public boolean isCollidable() {
        return this.collidable || this.flat;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isUseScreenUnit() {
        return useScreenUnit;
    }

    public SpriteGroup removeMember(Sprite sprite) {
        PerfectUtils.checkNull(true, sprite);
        // Acts on the sprite's current group, whichever group that is, and does nothing if it has
        // none.
        sprite.removeSpriteGroup();
        return this;
    }

    public SpriteGroup setCollidable(boolean collidable) {
        this.collidable = collidable;
        return this;
    }

    public SpriteGroup setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public SpriteGroup setUseScreenUnit(boolean useScreenUnit) {
        this.useScreenUnit = useScreenUnit;
        return this;
    }
}
