/*
 * Checks PathDataNode against Android's native Path in two ways. A node list with lines, a
 * relative line, an arc and a close must draw the expected bounds. The copy constructor must not
 * share its params array with the node it copies.
 */
package app.svg;

import static org.junit.Assert.assertEquals;

import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathDataNodeTest {
    @Test
    public void drawsLinesRelativeCommandsAndAnArc() {
        PathDataNode[] nodes = {
                new PathDataNode('M', new float[]{10, 10}),
                new PathDataNode('L', new float[]{50, 10}),
                new PathDataNode('l', new float[]{0, 40}),
                // half a circle from (50, 50) to (10, 50), swept through (30, 70)
                new PathDataNode('A', new float[]{20, 20, 0, 0, 1, 10, 50}),
                new PathDataNode('Z', new float[0]),
        };
        Path path = new Path();
        PathDataNode.toPath(nodes, path);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // M goes to (10,10), L to (50,10), and l by (0,40) to (50,50); the arc's lowest point,
        // (30,70), sets the bottom, so the bounds run from 10,10 to 50,70.
        assertEquals(10, bounds.left, 0.01);
        assertEquals(10, bounds.top, 0.01);
        assertEquals(50, bounds.right, 0.01);
        assertEquals(70, bounds.bottom, 0.01);
    }

    @Test
    public void copyKeepsItsOwnParameters() {
        PathDataNode node = new PathDataNode('L', new float[]{1, 2});
        PathDataNode copy = new PathDataNode(node);
        node.params[0] = 9;
        assertEquals(1, copy.params[0], 0);
        assertEquals('L', copy.type);
    }
}
