/*
 * A search-tree node that is also a route leg, linking to its parent and carrying a running cost,
 * a depth and tags. Walking the parents back to the root rebuilds the leg chain.
 */
package tw.melmemex.map.route;

import java.util.HashSet;
import java.util.Set;

import tw.melmemex.utils.PerfectUtils;

// 節點
class RouteNode<T extends RouteEndpoint> extends RouteLeg {
    public RouteNode(RouteNode parent, T from, T to) {
        super(from, to);

        this.parent = parent;
        // A root has depth 0 and a cost equal to its from's penalty alone. Each child adds its
        // from's penalty to the parent's cost; e.g. a parent cost of 3 and a penalty of 2 give 5.
        if (parent != null) {
            cost += parent.getCost();
            depth = parent.getDepth() + 1;
        }

        if (from != null) {
            cost += from.getPenalty();
        }
    }

    // 記錄標籤
    public void setTags(Set<String> tags) {
        // Copies the given set, so later changes to it do not reach this node.
        this.tags = new HashSet<>(tags);
    }

    @Override
    public T getFrom() {
        return (T) super.getFrom();
    }

    @Override
    public T getTo() {
        return (T) super.getTo();
    }

    public int getDepth() {
        return depth;
    }

    public Set<String> getTags() {
        return tags;
    }

    public RouteNode getParent() {
        return parent;
    }

    public int getCost() {
        return cost;
    }

    public void addTag(String tag) {
        if (!PerfectUtils.isEmptyString(tag)) {
            tags.add(tag);
        }
    }

    // 標籤
    private Set<String> tags = new HashSet<>();

    // 父節點
    private RouteNode parent;
    // 目前成本是多少
    private int cost;
    private int depth;
}
