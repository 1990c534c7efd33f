/*
 * Builds, for each input center point, the set of grid points lying inside a disc of the given
 * radius, and returns them all merged into one set. It is a Callable, so each partition of centers
 * can be processed as a separate task and the resulting sets joined afterwards. Only the quarter
 * square up to and including the center is scanned, and each hit is mirrored into the other three
 * quadrants.
 */
package meltadex.quickblur.engine;

import android.graphics.PointF;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class PointGenerator implements Callable<Set<PointF>> {
    private final Set<PointF> partition;
    private final int radius;

    public PointGenerator(Set<PointF> partition, int radius) {
        this.partition = partition;
        this.radius = radius;
    }

    @Override
    public Set<PointF> call() {
        Set<PointF> set = new HashSet<>();
        for (PointF point : partition) {
            float centerX = point.x;
            float centerY = point.y;
            // Both loops stop at the center itself, so with radius 0 the only point checked is the
            // center, which is then added four times with the same coordinates.
            for (float x = centerX - radius; x <= centerX; x++) {
                for (float y = centerY - radius; y <= centerY; y++) {
                    float xPos = x - centerX;
                    float yPos = y - centerY;
                    // Example with radius 1 and center (5,5): (4,4) has squared distance 2, which
                    // exceeds 1, so it is skipped. (4,5) passes and mirrors to (6,5), and (5,4)
                    // mirrors to (5,6). Adding the center gives a plus shape.
                    if (xPos * xPos + yPos * yPos > radius * radius) {
                        continue;
                    }
                    float symX = centerX - xPos; //Mirror loc.x to the other quadrants.
                    float symY = centerY - yPos; //Mirror loc.y to the other quadrants.
                    set.add(new PointF(x, y));  //Quadrant 1
                    set.add(new PointF(x, symY));  //Quadrant 2
                    set.add(new PointF(symX, y));  //Quadrant 3
                    set.add(new PointF(symX, symY));   //Quadrant 4
                }
            }
        }
        return set;
    }
}
