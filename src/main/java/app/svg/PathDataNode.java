/*
 * Stores one SVG path command, its letter and a flat array of numbers, and draws a sequence of
 * such nodes onto an android.graphics.Path. toPath walks the nodes in order, splits each parameter
 * array into groups of the command's size and carries the current point, last control point and
 * subpath start from one node to the next. Elliptical arcs go through addArc, which turns the
 * endpoint form into a centre and sweep angle and emits cubic Bezier segments of at most 45
 * degrees each. Both static methods only append to the Path passed in.
 */
package app.svg;

import android.graphics.Path;
import android.util.Log;

import java.util.Arrays;

public final class PathDataNode {
    public char type;
    public final float[] params;

    public PathDataNode(char type, float[] params) {
        this.type = type;
        // The array is kept as passed, so later changes by the caller show in this node.
        this.params = params;
    }

    public PathDataNode(PathDataNode n) {
        this.type = n.type;
        // Unlike the other constructor this copies params, so the two nodes can be changed
        // independently.
        this.params = Arrays.copyOf(n.params, n.params.length);
    }


    // Approximates an elliptical arc from (x0, y0) to (x1, y1) with cubic Bezier segments
    public static void addArc(Path path, float x0, float y0, float x1, float y1, float rx, float ry, float theta,
            boolean largeArcFlag, boolean sweepFlag) {
        double thetaRad = Math.toRadians(theta);
        double cosTheta = Math.cos(thetaRad);
        double sinTheta = Math.sin(thetaRad);
        double startX = x0;
        double startY = y0;
        double radiusX = rx;
        double radiusY = ry;
        // both end points rotated by -theta and scaled by the radii
        double x0p = (startY * sinTheta + startX * cosTheta) / radiusX;
        double y0p = (startY * cosTheta + -x0 * sinTheta) / radiusY;
        double x1p = (y1 * sinTheta + x1 * cosTheta) / radiusX;
        double y1p = (y1 * cosTheta + -x1 * sinTheta) / radiusY;
        // In this space the ellipse is a unit circle; dx, dy is the chord between the end points
        // and xm, ym its midpoint.
        double dx = x0p - x1p;
        double dy = y0p - y1p;
        double xm = (x0p + x1p) / 2.0;
        double ym = (y0p + y1p) / 2.0;
        double dsq = dy * dy + dx * dx;
        // A zero chord would divide by zero below, so coincident end points draw nothing.
        if (dsq == 0.0) {
            Log.w("PathParser", " Points are coincident");
            return;
        }
        // disc is (1 - d²/4) / d², the squared distance from the chord midpoint to the centre over
        // the squared chord length d²; e.g. end points (1, 0) and (0, 1) give d² = 2 and disc =
        // 0.25.
        double disc = 1.0 / dsq - 0.25;
        // A negative disc means the chord is longer than the circle's diameter 2; the radii are
        // scaled by sqrt(d²) / 1.99999 so the chord fits just inside, e.g. d² = 16 gives a factor
        // of about 2.00001, and the call is retried with the larger radii.
        if (disc < 0.0) {
            Log.w("PathParser", "Points are too far apart " + dsq);
            float adjust = (float) (Math.sqrt(dsq) / 1.99999);
            addArc(path, x0, y0, x1, y1, rx * adjust, ry * adjust, theta, largeArcFlag, sweepFlag);
            return;
        }
        // s times (dx, dy) has the length of the midpoint-to-centre distance, so adding it turned
        // by 90 degrees to the midpoint reaches one of the two possible centres.
        double s = Math.sqrt(disc);
        double sdx = dx * s;
        double sdy = s * dy;
        double cx;
        double cy;
        // Equal large-arc and sweep flags pick the centre on one side of the chord and unequal
        // flags the other, as SVG arcs require.
        if (largeArcFlag == sweepFlag) {
            cx = xm - sdy;
            cy = ym + sdx;
        } else {
            cx = xm + sdy;
            cy = ym - sdx;
        }
        double startAngle = Math.atan2(y0p - cy, x0p - cx);
        double sweep = Math.atan2(y1p - cy, x1p - cx) - startAngle;
        // The sweep sign is made to follow sweepFlag by going the other way round the circle: a
        // sweep of -π/2 with sweepFlag true becomes 3π/2.
        if (sweepFlag != (sweep >= 0.0)) {
            if (sweep > 0.0) {
                sweep -= 6.283185307179586;
            } else {
                sweep += 6.283185307179586;
            }
        }
        // The centre is scaled back by the radii and rotated by theta into user coordinates.
        cx *= radiusX;
        cy *= radiusY;
        double centerX = cx * cosTheta - cy * sinTheta;
        double centerY = cy * cosTheta + cx * sinTheta;
        // One segment per started 45 degrees of sweep: a sweep of π gives 4 segments and 1.1π
        // gives 5.
        int segments = (int) Math.ceil(Math.abs(sweep * 4.0 / Math.PI));
        double cosStart = Math.cos(startAngle);
        double sinStart = Math.sin(startAngle);
        double negRxCos = -radiusX * cosTheta;
        double rySin = radiusY * sinTheta;
        double negRxSin = -radiusX * sinTheta;
        double ryCos = radiusY * cosTheta;
        // derivative of the ellipse at the start of the current segment
        double ep1x = negRxCos * sinStart - rySin * cosStart;
        double ep1y = cosStart * ryCos + sinStart * negRxSin;
        // e1x, e1y start at the given start point rather than a computed one, so the first curve
        // begins exactly where the path already is.
        double anglePerSegment = sweep / segments;
        double eta1 = startAngle;
        double e1x = startX;
        double e1y = startY;
        for (int i = 0; i < segments; i++) {
            double eta2 = eta1 + anglePerSegment;
            double sinEta2 = Math.sin(eta2);
            double cosEta2 = Math.cos(eta2);
            // End point of this segment: the centre plus the radii at angle eta2, rotated by
            // theta.
            double e2x = radiusX * cosTheta * cosEta2 + centerX - rySin * sinEta2;
            double e2y = ryCos * sinEta2 + (radiusX * sinTheta * cosEta2 + centerY);
            double ep2x = negRxCos * sinEta2 - rySin * cosEta2;
            double ep2y = cosEta2 * ryCos + sinEta2 * negRxSin;
            double delta = eta2 - eta1;
            double tanDiff2 = Math.tan(delta / 2.0);
            // alpha scales the derivatives into control-point offsets; for a 45-degree segment
            // tan(π/8) ≈ 0.4142 gives alpha ≈ (2.1248 - 1) * 0.7071 / 3 ≈ 0.2651.
            double alpha = (Math.sqrt(tanDiff2 * 3.0 * tanDiff2 + 4.0) - 1.0) * Math.sin(delta) / 3.0;
            path.rLineTo(0.0f, 0.0f);
            // The first control point steps forward from the start along its derivative, the
            // second steps back from the end along its derivative.
            path.cubicTo((float) (ep1x * alpha + e1x), (float) (ep1y * alpha + e1y), (float) (e2x - alpha * ep2x),
                    (float) (e2y - alpha * ep2y), (float) e2x, (float) e2y);
            // The end point and its derivative become the next segment's start.
            eta1 = eta2;
            ep1y = ep2y;
            ep1x = ep2x;
            e1x = e2x;
            e1y = e2y;
        }
    }

    public static void toPath(PathDataNode[] nodes, Path path) {
        // current point, last control point and start of the current subpath
        float[] current = new float[6];
        // Starting as 'm' means an S or T at the very beginning takes the current point as its
        // first control point.
        char previousCommand = 'm';

        for (int i = 0; i < nodes.length; i += 1) {
            PathDataNode node = nodes[i];
            char currentCommand = node.type;
            // The locals are loaded from current for each node and written back after it, which is
            // how state passes between nodes.
            float currentX = current[0];
            float currentY = current[1];
            float ctrlPointX = current[2];
            float ctrlPointY = current[3];
            float segmentStartX = current[4];
            float segmentStartY = current[5];
            int length;
            // length is the number of values per repetition of the command; L, M, T and their
            // lowercase forms use the default of 2.
            switch (currentCommand) {
                case 'A':
                case 'a':
                    length = 7;
                    break;
                case 'C':
                case 'c':
                    length = 6;
                    break;
                case 'H':
                case 'V':
                case 'h':
                case 'v':
                    length = 1;
                    break;
                case 'Q':
                case 'S':
                case 'q':
                case 's':
                    length = 4;
                    break;
                case 'Z':
                case 'z':
                    // Closing puts the current point and control point back at the subpath start,
                    // and the moveTo makes a following relative command start from there.
                    path.close();
                    path.moveTo(segmentStartX, segmentStartY);
                    currentX = segmentStartX;
                    ctrlPointX = currentX;
                    currentY = segmentStartY;
                    ctrlPointY = currentY;
                    length = 2;
                    break;
                default:
                    length = 2;
                    break;
            }
            float[] params = node.params;
            // A node may carry several groups, each drawn as a repeat of the same command.
            for (int k = 0; k < params.length; k += length) {
                switch (currentCommand) {
                    // Arc values are rx, ry, x-axis rotation, large-arc flag, sweep flag, end x
                    // and end y; any non-zero flag counts as true.
                    case 'A':
                        addArc(path, currentX, currentY, params[k + 5], params[k + 6], params[k], params[k + 1],
                                params[k + 2], params[k + 3] != 0.0f, params[k + 4] != 0.0f);
                        currentX = params[k + 5];
                        currentY = params[k + 6];
                        ctrlPointY = currentY;
                        ctrlPointX = currentX;
                        break;
                    case 'C':
                        path.cubicTo(params[k], params[k + 1], params[k + 2], params[k + 3], params[k + 4], params[k + 5]);
                        currentX = params[k + 4];
                        currentY = params[k + 5];
                        // The second control point is kept for a following S to reflect.
                        ctrlPointX = params[k + 2];
                        ctrlPointY = params[k + 3];
                        break;
                    case 'H':
                        path.lineTo(params[k], currentY);
                        currentX = params[k];
                        break;
                    case 'Q':
                        path.quadTo(params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = params[k];
                        ctrlPointY = params[k + 1];
                        currentX = params[k + 2];
                        currentY = params[k + 3];
                        break;
                    case 'V':
                        path.lineTo(currentX, params[k]);
                        currentY = params[k];
                        break;
                    case 'a':
                        // Only the end point is relative; radii, rotation and flags are taken as
                        // given.
                        addArc(path, currentX, currentY, params[k + 5] + currentX, params[k + 6] + currentY, params[k],
                                params[k + 1], params[k + 2], params[k + 3] != 0.0f, params[k + 4] != 0.0f);
                        currentX += params[k + 5];
                        currentY += params[k + 6];
                        ctrlPointY = currentY;
                        ctrlPointX = currentX;
                        break;
                    case 'c':
                        path.rCubicTo(params[k], params[k + 1], params[k + 2], params[k + 3], params[k + 4], params[k + 5]);
                        // Control and current points stay absolute even for relative commands, by
                        // adding the current point.
                        ctrlPointX = params[k + 2] + currentX;
                        ctrlPointY = params[k + 3] + currentY;
                        currentX += params[k + 4];
                        currentY += params[k + 5];
                        break;
                    case 'h':
                        path.rLineTo(params[k], 0.0f);
                        currentX += params[k];
                        break;
                    case 'q':
                        path.rQuadTo(params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = params[k] + currentX;
                        ctrlPointY = params[k + 1] + currentY;
                        currentX += params[k + 2];
                        currentY += params[k + 3];
                        break;
                    case 'v':
                        path.rLineTo(0.0f, params[k]);
                        currentY += params[k];
                        break;
                    case 'L':
                        path.lineTo(params[k], params[k + 1]);
                        currentX = params[k];
                        currentY = params[k + 1];
                        break;
                    case 'M':
                        currentX = params[k];
                        currentY = params[k + 1];
                        // Only the first pair moves and starts a subpath; later pairs draw lines,
                        // so M 0 0 10 10 gives moveTo(0, 0) then lineTo(10, 10).
                        if (k > 0) {
                            path.lineTo(currentX, currentY);
                        } else {
                            path.moveTo(currentX, currentY);
                            segmentStartX = currentX;
                            segmentStartY = currentY;
                        }
                        break;
                    case 'S':
                        // reflect the previous control point when following a cubic curve
                        if (previousCommand == 'c' || previousCommand == 's' || previousCommand == 'C' || previousCommand == 'S') {
                            // The reflected point goes into currentX, currentY and serves as the
                            // first control point, e.g. current (10, 10) with last control (5, 5)
                            // gives (15, 15); without a preceding cubic the current point itself
                            // is used.
                            currentY = currentY * 2.0f - ctrlPointY;
                            currentX = currentX * 2.0f - ctrlPointX;
                        }
                        path.cubicTo(currentX, currentY, params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = params[k];
                        ctrlPointY = params[k + 1];
                        currentX = params[k + 2];
                        currentY = params[k + 3];
                        break;
                    case 'T':
                        // reflect the previous control point when following a quadratic curve
                        if (previousCommand == 'q' || previousCommand == 't' || previousCommand == 'Q' || previousCommand == 'T') {
                            currentX = currentX * 2.0f - ctrlPointX;
                            currentY = currentY * 2.0f - ctrlPointY;
                        }
                        path.quadTo(currentX, currentY, params[k], params[k + 1]);
                        // The quadratic control point just used is stored so a further T can
                        // reflect it in turn.
                        ctrlPointY = currentY;
                        ctrlPointX = currentX;
                        currentX = params[k];
                        currentY = params[k + 1];
                        break;
                    case 'l':
                        path.rLineTo(params[k], params[k + 1]);
                        currentX += params[k];
                        currentY += params[k + 1];
                        break;
                    case 'm':
                        currentX += params[k];
                        currentY += params[k + 1];
                        // currentX, currentY already hold the new absolute point, so the subpath
                        // start is taken from them while the path call uses the relative offsets.
                        if (k > 0) {
                            path.rLineTo(params[k], params[k + 1]);
                        } else {
                            path.rMoveTo(params[k], params[k + 1]);
                            segmentStartX = currentX;
                            segmentStartY = currentY;
                        }
                        break;
                    case 's': {
                        float reflectedX;
                        float reflectedY;
                        if (previousCommand == 'c' || previousCommand == 's' || previousCommand == 'C' || previousCommand == 'S') {
                            // current minus ctrl is the reflected control point measured from the
                            // current point, as rCubicTo expects; without a preceding cubic it is
                            // 0, 0.
                            reflectedY = currentY - ctrlPointY;
                            reflectedX = currentX - ctrlPointX;
                        } else {
                            reflectedY = 0.0f;
                            reflectedX = 0.0f;
                        }
                        path.rCubicTo(reflectedX, reflectedY, params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlPointX = params[k] + currentX;
                        ctrlPointY = params[k + 1] + currentY;
                        currentX += params[k + 2];
                        currentY += params[k + 3];
                        break;
                    }
                    case 't': {
                        float reflectedX;
                        float reflectedY;
                        if (previousCommand == 'q' || previousCommand == 't' || previousCommand == 'Q' || previousCommand == 'T') {
                            reflectedX = currentX - ctrlPointX;
                            reflectedY = currentY - ctrlPointY;
                        } else {
                            reflectedY = 0.0f;
                            reflectedX = 0.0f;
                        }
                        path.rQuadTo(reflectedX, reflectedY, params[k], params[k + 1]);
                        // The reflected control point is stored in absolute terms for the next t.
                        ctrlPointX = reflectedX + currentX;
                        ctrlPointY = reflectedY + currentY;
                        currentX += params[k];
                        currentY += params[k + 1];
                        break;
                    }
                    // Unknown letters and Z draw nothing here but still consume their groups.
                    default:
                        break;
                }
                // Updated per group, so a second S group in the same node reflects the control
                // point of the first.
                previousCommand = currentCommand;
            }
            current[0] = currentX;
            current[1] = currentY;
            current[2] = ctrlPointX;
            current[3] = ctrlPointY;
            current[4] = segmentStartX;
            current[5] = segmentStartY;
            // Also set after the loop, so a node without parameters, such as Z, still counts as
            // the previous command.
            previousCommand = nodes[i].type;
        }
    }
}
