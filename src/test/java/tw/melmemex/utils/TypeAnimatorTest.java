/*
 * Checks that starting a second animation on a FloatAnimator cancels the first. The first run's
 * callback must see one update, then cancel and end, and the value must settle at the second
 * target.
 */
package tw.melmemex.utils;

import com.dorterix.reactPackage.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TypeAnimatorTest {

    @Test
    public void aNewAnimationCancelsTheRunningOne() {
        FloatAnimator animator = new FloatAnimator(0f);
        List<String> first = new ArrayList<>();
        animator.animateTo(100f, 1000, record(first));
        // The second target has the opposite sign, so the final value of -100 shows that this run,
        // not the first, is the one that finished.
        animator.animateTo(-100f, 1000, record(new ArrayList<>()));
        ReactHost.idle();

        // The first run's start frame, then no more frames once the second run begins.
        assertEquals(List.of("update", "cancel", "end"), first);
        assertEquals(-100f, animator.getValue(), 0f);
    }

    /**
     * Wraps a list in a callback that appends one word per event, in the order the animator calls
     * them.
     */
    private static TypeAnimator.AnimationCallback<Float> record(List<String> events) {
        return new TypeAnimator.AnimationCallback<Float>() {
            @Override public void onUpdate(Float val, float fraction) { events.add("update"); }
            @Override public void cancel() { events.add("cancel"); }
            @Override public void end() { events.add("end"); }
        };
    }
}
