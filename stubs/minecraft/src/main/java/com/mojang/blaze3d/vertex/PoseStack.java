// Stand-in for the host (the game client): a stack of transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    /**
     * Holds position matrices only, where each entry of the game's stack also carries a normal
     * matrix.
     */
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        this.stack.push(new Matrix4f());
    }

    public void m_85836_() {
        this.stack.push(new Matrix4f(this.stack.peek()));
    }

    public void m_85849_() {
        this.stack.pop();
    }

    public void m_252880_(float x, float y, float z) {
        this.stack.peek().translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        this.stack.peek().scale(x, y, z);
    }

    public void m_252781_(Quaternionf rotation) {
        this.stack.peek().rotate(rotation);
    }

    /**
     * Where a point drawn at (x, y) lands on screen under the current transform.
     */
    public Vector3f transform(float x, float y) {
        return this.stack.peek().transformPosition(x, y, 0.0F, new Vector3f());
    }
}
