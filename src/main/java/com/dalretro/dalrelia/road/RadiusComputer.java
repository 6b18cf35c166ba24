/*
 * Turning profile: load sets a steering angle and a pixel radius, and caculateRadius returns the
 * arc length for a turn angle.
 */
package com.dalretro.dalrelia.road;

public class RadiusComputer {
    public int angle;
    /**
     * 半径
     */
    public float radius;

    public float caculateRadius(float carAngle) {

        float carGoDistrance = (float) (carAngle * Math.PI * radius / 180.0f);
        return carGoDistrance;
    }

    public void load(int angle, int y, int x, int screenWidth, int realWidth) {
        this.angle = angle;
        // Radius of the circle tangent at the origin through (x, y).
        float r = (y * y / (float) (2 * x) + x / 2f) / 1000;
        radius = r * screenWidth / realWidth;
    }
}
