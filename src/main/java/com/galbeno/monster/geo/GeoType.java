package com.galbeno.monster.geo;

import com.galbeno.monster.db.Document;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A GeoJSON-style shape: a Point {"type":"Point","coordinates":[x,y]} or a Polygon
 * {"type":"Polygon","coordinates":[[[x,y],...],...]}. x is the longitude and y the latitude, as
 * the geohash expects.
 */
public class GeoType {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    // A polygon covers its bounding box with at most this many geohash cells.
    private static final int MAX_CELLS = 64;

    private final boolean polygon;

    // A point is one ring holding its one coordinate pair.
    private final double[][][] rings;

    private GeoType(boolean polygon, double[][][] rings) {
        this.polygon = polygon;
        this.rings = rings;
    }

    /**
     * Reads a Point, a Polygon or a {"$geoWithin": shape} clause; anything else gives null.
     */
    public static GeoType fromDoc(Document doc) {
        if (doc == null) {
            return null;
        }
        if (doc.get("$geoWithin") instanceof Map) {
            return fromDoc(doc.getAsDocument("$geoWithin"));
        }
        String type = doc.getString("type");
        List coords = doc.getList("coordinates");
        if ("Point".equalsIgnoreCase(type) && coords.size() >= 2) {
            return new GeoType(false, new double[][][] { { pair(coords) } });
        }
        if ("Polygon".equalsIgnoreCase(type) && coords.size() > 0) {
            double[][][] rings = new double[coords.size()][][];
            for (int r = 0; r < rings.length; r++) {
                List ring = (List) coords.get(r);
                rings[r] = new double[ring.size()][];
                for (int i = 0; i < ring.size(); i++) {
                    rings[r][i] = pair((List) ring.get(i));
                }
            }
            return new GeoType(true, rings);
        }
        return null;
    }

    private static double[] pair(List xy) {
        return new double[] { ((Number) xy.get(0)).doubleValue(), ((Number) xy.get(1)).doubleValue() };
    }

    /**
     * Ray casting over every edge of every ring (even-odd), so holes given as inner rings are
     * outside. Only a polygon contains anything.
     */
    public boolean checkInside(GeoType point) {
        if (!polygon || point.polygon) {
            return false;
        }
        double x = point.rings[0][0][0];
        double y = point.rings[0][0][1];
        boolean inside = false;
        for (double[][] ring : rings) {
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                if ((ring[i][1] > y) != (ring[j][1] > y)
                        && x < (ring[j][0] - ring[i][0]) * (y - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * A point gives its one geohash of accuracy characters. A polygon gives the geohash cells, at
     * the longest length up to accuracy that needs no more than MAX_CELLS of them, that cover its
     * bounding box: every point inside has a geohash starting with one of them.
     */
    public static Set<String> encodeGeohash(GeoType shape, int accuracy) {
        Set<String> out = new TreeSet<String>();
        if (!shape.polygon) {
            double[] p = shape.rings[0][0];
            int lonBits = (5 * accuracy + 1) / 2, latBits = 5 * accuracy / 2;
            out.add(encode(cell(p[0], 180, lonBits), cell(p[1], 90, latBits), accuracy));
            return out;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[][] ring : shape.rings) {
            for (double[] p : ring) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        // Cells are numbered the same way points are, so a point between the box's corners has a
        // column and row between theirs. Length 1 is 8 x 4 cells, so the loop always stops.
        for (int len = accuracy; len >= 1; len--) {
            int lonBits = (5 * len + 1) / 2, latBits = 5 * len / 2;
            long c0 = cell(minX, 180, lonBits), c1 = cell(maxX, 180, lonBits);
            long r0 = cell(minY, 90, latBits), r1 = cell(maxY, 90, latBits);
            if ((c1 - c0 + 1) * (r1 - r0 + 1) <= MAX_CELLS || len == 1) {
                for (long c = c0; c <= c1; c++) {
                    for (long r = r0; r <= r1; r++) {
                        out.add(encode(c, r, len));
                    }
                }
                break;
            }
        }
        return out;
    }

    // The cell number of v among 2^bits cells over -limit..limit, by halving the range.
    private static long cell(double v, double limit, int bits) {
        double lo = -limit, hi = limit;
        long n = 0;
        for (int i = 0; i < bits; i++) {
            double mid = (lo + hi) / 2;
            n <<= 1;
            if (v >= mid) {
                n |= 1;
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return n;
    }

    // Interleaves column and row bits, column first, five bits to a base32 character.
    private static String encode(long col, long row, int length) {
        int lonBits = (5 * length + 1) / 2, latBits = 5 * length / 2;
        StringBuilder hash = new StringBuilder();
        int ch = 0;
        for (int i = 0; i < 5 * length; i++) {
            long bit = i % 2 == 0 ? col >> (--lonBits) : row >> (--latBits);
            ch = (ch << 1) | (int) (bit & 1);
            if (i % 5 == 4) {
                hash.append(BASE32.charAt(ch));
                ch = 0;
            }
        }
        return hash.toString();
    }
}
