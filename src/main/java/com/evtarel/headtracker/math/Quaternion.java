package com.evtarel.headtracker.math;

/**
 * Rotation quaternion w + xi + yj + zk, in the order of SensorManager.getQuaternionFromVector.
 */
public class Quaternion {
    private double w = 1;
    private double x;
    private double y;
    private double z;

    //The identity
    public Quaternion() {
    }

    public void set(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    //Inverts in place: the conjugate over the squared norm
    public void invert() {
        double norm = w * w + x * x + y * y + z * z;
        set(w / norm, -x / norm, -y / norm, -z / norm);
    }

    //Sets this to this × r
    public void multiplyByQuat(Quaternion r) {
        set(w * r.w - x * r.x - y * r.y - z * r.z,
                w * r.x + x * r.w + y * r.z - z * r.y,
                w * r.y - x * r.z + y * r.w + z * r.x,
                w * r.z + x * r.y - y * r.x + z * r.w);
    }

    //Angles in radians: [0] about x, [1] about y, [2] about z
    public double[] toEulerAngles() {
        double sinY = Math.max(-1, Math.min(1, 2 * (w * y - z * x)));
        return new double[]{
                Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)),
                Math.asin(sinY),
                Math.atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z))};
    }
}
