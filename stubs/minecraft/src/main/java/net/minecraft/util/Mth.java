// Stand-in for the host (the game client): maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float m_14031_(float value) {
        // Exact Math.sin; the game reads a precomputed table, so its results differ slightly.
        return (float) Math.sin(value);
    }

    public static float m_14154_(float value) {
        return Math.abs(value);
    }
}
