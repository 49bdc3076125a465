package tw.melmemex.utils;

import java.util.ArrayList;

/**
 * Only add(T) enforces the capacity; other insertion methods do not drop elements.
 */
public class BoundedList<T> extends ArrayList<T> {
    int capacity;

    public BoundedList(int capacity) {
        this.capacity = capacity;
    }

    // Drops the oldest element once the capacity is reached.
    @Override
    public boolean add(T val) {
        if (size() >= capacity) {
            remove(0);
        }
        return super.add(val);
    }
}
