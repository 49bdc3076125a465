/*
 * Calls RouteFinder2's private turnAction by reflection with three map points and checks which
 * direction detail it returns for the turn at the middle point.
 */
package tw.melmemex.map.route;

import com.dorterix.reactPackage.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import tw.melmemex.map.MapPoint;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RouteFinder2Test {

    @Test
    public void turnsAreNamedByTheirAngle() throws Exception {
        new ReactHost();
        RouteFinder2 finder = new RouteFinder2();
        Method turnAction = RouteFinder2.class.getDeclaredMethod("turnAction", MapPoint.class, MapPoint.class, MapPoint.class);
        turnAction.setAccessible(true);
        MapPoint p = new MapPoint("F1", 0, 0), q = new MapPoint("F1", 10, 0);
        // The path runs from (0,0) along +x to (10,0). Each row gives the third point and the
        // expected detail: (20,1) is straight, (10,10) is right, and both (5,1) and (-20,1), which
        // double back, are back.
        float[][] nextAndDetail = {
                {20, 1, RouteStep.Action.DIRECTION_STRAIGHT},
                {10, 10, RouteStep.Action.DIRECTION_RIGHT},
                {5, 1, RouteStep.Action.DIRECTION_BACK},
                {-20, 1, RouteStep.Action.DIRECTION_BACK},
        };
        for (float[] r : nextAndDetail) {
            RouteStep.Action action = (RouteStep.Action) turnAction.invoke(finder, p, q, new MapPoint("F1", r[0], r[1]));
            assertEquals("to " + r[0] + "," + r[1], (int) r[2], action.getDetail());
        }
    }
}
