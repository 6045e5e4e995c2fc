// Stand-in for the host (the game client): takes vertices. Nothing is drawn.
package com.mojang.blaze3d.vertex;

/**
 * Declares no methods, unlike the game's interface, which takes each vertex's position, colour and
 * other data.
 */
public interface VertexConsumer {
}
