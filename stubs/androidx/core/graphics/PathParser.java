// Stand-in for androidx.core.graphics.PathParser (AndroidX core, served only as an AAR): an SVG path-data parser with the one member the project calls.
package androidx.core.graphics;

import android.graphics.Path;

public final class PathParser {

    private PathParser() {
    }

    /**
     * Builds a Path from SVG path data (M L H V C S Q T A Z, absolute and relative). Arcs are
     * drawn as cubic Bezier pieces of at most 90 degrees.
     *
     * @throws RuntimeException when the data cannot be parsed
     */
    public static Path createPathFromPathData(String pathData) {
        Path path = new Path();
        try {
            // A null pathData throws here and is wrapped below, whereas AndroidX's PathParser
            // returns null for it.
            new Parser(pathData).run(path);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error in parsing " + pathData, e);
        }
        return path;
    }

    private static final class Parser {
        private final String s;
        private int pos;
        private float curX, curY, startX, startY, ctrlX, ctrlY;
        private char prevCmd = ' ';

        Parser(String s) {
            this.s = s;
        }

        void run(Path path) {
            char cmd = ' ';
            skipSeparators();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isLetter(c) && c != 'e' && c != 'E') {
                    cmd = c;
                    pos++;
                } else if (cmd == ' ' || cmd == 'Z' || cmd == 'z') {
                    throw new IllegalArgumentException("command expected at " + pos);
                } else if (cmd == 'M') {
                    cmd = 'L';
                } else if (cmd == 'm') {
                    cmd = 'l';
                }
                apply(path, cmd);
                skipSeparators();
            }
        }

        private void apply(Path path, char cmd) {
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? curX : 0, oy = rel ? curY : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'Z':
                    path.close();
                    curX = startX;
                    curY = startY;
                    break;
                case 'M':
                    curX = ox + num();
                    curY = oy + num();
                    startX = curX;
                    startY = curY;
                    path.moveTo(curX, curY);
                    break;
                case 'L':
                    lineTo(path, ox + num(), oy + num());
                    break;
                case 'H':
                    lineTo(path, ox + num(), curY);
                    break;
                case 'V':
                    lineTo(path, curX, oy + num());
                    break;
                case 'C': {
                    float x1 = ox + num(), y1 = oy + num(), x2 = ox + num(), y2 = oy + num();
                    cubicTo(path, x1, y1, x2, y2, ox + num(), oy + num());
                    break;
                }
                case 'S': {
                    boolean smooth = "CcSs".indexOf(prevCmd) >= 0;
                    float x1 = smooth ? 2 * curX - ctrlX : curX, y1 = smooth ? 2 * curY - ctrlY : curY;
                    float x2 = ox + num(), y2 = oy + num();
                    cubicTo(path, x1, y1, x2, y2, ox + num(), oy + num());
                    break;
                }
                case 'Q': {
                    float x1 = ox + num(), y1 = oy + num();
                    quadTo(path, x1, y1, ox + num(), oy + num());
                    break;
                }
                case 'T': {
                    boolean smooth = "QqTt".indexOf(prevCmd) >= 0;
                    float x1 = smooth ? 2 * curX - ctrlX : curX, y1 = smooth ? 2 * curY - ctrlY : curY;
                    quadTo(path, x1, y1, ox + num(), oy + num());
                    break;
                }
                case 'A': {
                    float rx = num(), ry = num(), rotation = num();
                    boolean largeArc = flag(), sweep = flag();
                    arcTo(path, rx, ry, rotation, largeArc, sweep, ox + num(), oy + num());
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown command " + cmd);
            }
            if ("CcSsQqTt".indexOf(cmd) < 0) {
                ctrlX = curX;
                ctrlY = curY;
            }
            prevCmd = cmd;
        }

        private void lineTo(Path path, float x, float y) {
            path.lineTo(x, y);
            curX = x;
            curY = y;
        }

        private void cubicTo(Path path, float x1, float y1, float x2, float y2, float x, float y) {
            path.cubicTo(x1, y1, x2, y2, x, y);
            ctrlX = x2;
            ctrlY = y2;
            curX = x;
            curY = y;
        }

        private void quadTo(Path path, float x1, float y1, float x, float y) {
            path.quadTo(x1, y1, x, y);
            ctrlX = x1;
            ctrlY = y1;
            curX = x;
            curY = y;
        }

        /** Endpoint-to-center conversion of the SVG arc, then Bezier pieces of at most 90 degrees. */
        private void arcTo(Path path, float rx, float ry, float rotationDeg, boolean largeArc, boolean sweep,
                           float x, float y) {
            double x0 = curX, y0 = curY;
            rx = Math.abs(rx);
            ry = Math.abs(ry);
            if (rx == 0 || ry == 0 || (x0 == x && y0 == y)) {
                lineTo(path, x, y);
                return;
            }
            double phi = Math.toRadians(rotationDeg), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x0 - x) / 2, dy = (y0 - y) / 2;
            double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
            double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
            if (lambda > 1) {
                rx *= Math.sqrt(lambda);
                ry *= Math.sqrt(lambda);
            }
            double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
            double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
            double coef = Math.sqrt(Math.max(0, num / den)) * (largeArc == sweep ? -1 : 1);
            double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
            double cx = cos * cxp - sin * cyp + (x0 + x) / 2, cy = sin * cxp + cos * cyp + (y0 + y) / 2;
            double theta1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
            double dTheta = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - theta1;
            if (sweep && dTheta < 0) {
                dTheta += 2 * Math.PI;
            } else if (!sweep && dTheta > 0) {
                dTheta -= 2 * Math.PI;
            }
            int pieces = (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2) - 1e-9);
            double step = dTheta / pieces, k = 4.0 / 3.0 * Math.tan(step / 4);
            double t = theta1;
            for (int i = 0; i < pieces; i++) {
                double c1 = Math.cos(t), s1 = Math.sin(t), c2 = Math.cos(t + step), s2 = Math.sin(t + step);
                double[] p1 = point(cx, cy, rx, ry, cos, sin, c1 - k * s1, s1 + k * c1);
                double[] p2 = point(cx, cy, rx, ry, cos, sin, c2 + k * s2, s2 - k * c2);
                double[] p = point(cx, cy, rx, ry, cos, sin, c2, s2);
                path.cubicTo((float) p1[0], (float) p1[1], (float) p2[0], (float) p2[1], (float) p[0], (float) p[1]);
                t += step;
            }
            curX = x;
            curY = y;
        }

        private static double[] point(double cx, double cy, double rx, double ry, double cos, double sin,
                                      double ux, double uy) {
            double px = rx * ux, py = ry * uy;
            return new double[]{cx + cos * px - sin * py, cy + sin * px + cos * py};
        }

        private boolean flag() {
            skipSeparators();
            char c = s.charAt(pos++);
            if (c != '0' && c != '1') {
                throw new IllegalArgumentException("bad arc flag at " + (pos - 1));
            }
            return c == '1';
        }

        private float num() {
            skipSeparators();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                pos++;
            }
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isDigit(c)) {
                    pos++;
                } else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else if ((c == 'e' || c == 'E') && pos > start) {
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                        pos++;
                    }
                } else {
                    break;
                }
            }
            if (pos == start) {
                throw new IllegalArgumentException("number expected at " + pos);
            }
            return Float.parseFloat(s.substring(start, pos));
        }

        private void skipSeparators() {
            while (pos < s.length() && (s.charAt(pos) == ',' || Character.isWhitespace(s.charAt(pos)))) {
                pos++;
            }
        }
    }
}
