// Stand-in for the Mojang library's com.mojang.blaze3d.vertex.PoseStack: a stack of 2D moves and scales
// (the depth part is kept but unused, as nothing is rendered).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One pose: a point p is drawn at (x + scaleX * p.x, y + scaleY * p.y). */
    public record Pose(double x, double y, double z, double scaleX, double scaleY) {}

    private final Deque<Pose> stack = new ArrayDeque<>();
    private Pose pose = new Pose(0, 0, 0, 1, 1);

    /** pushPose */
    public void m_85836_() {
        stack.push(pose);
    }

    /** popPose */
    public void m_85849_() {
        pose = stack.pop();
    }

    /** translate(double) */
    public void m_85837_(double x, double y, double z) {
        pose = new Pose(pose.x + pose.scaleX * x, pose.y + pose.scaleY * y, pose.z + z, pose.scaleX, pose.scaleY);
    }

    /** translate(float) */
    public void m_252880_(float x, float y, float z) {
        m_85837_(x, y, z);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        pose = new Pose(pose.x, pose.y, pose.z, pose.scaleX * x, pose.scaleY * y);
    }

    public Pose pose() {
        return pose;
    }
}
