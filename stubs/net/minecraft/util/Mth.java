// Stand-in for the host's net.minecraft.util.Mth: small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** ceil */
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return Math.min(Math.max(v, min), max); }
    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return Math.min(Math.max(v, min), max); }
    /** atan2(y, x) */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** wrapDegrees: into -180..180 */
    public static float m_14177_(float deg) {
        float d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    /** degreesDifference: the signed turn from a to b */
    public static float m_14118_(float a, float b) { return m_14177_(b - a); }

    /** ceillog2: bits needed for n different values */
    public static int m_14163_(int n) { return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1); }

    public static int clamp(int v, int min, int max) { return m_14045_(v, min, max); }
}
