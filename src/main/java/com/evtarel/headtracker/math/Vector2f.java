/*
 * Holds a two-component vector of doubles and measures the angle between two such vectors.
 */
package com.evtarel.headtracker.math;

public class Vector2f extends Renderable {
    protected double[] points = new double[2];

    public Vector2f(){

    }

    public Vector2f(double x, double y){
        points[0] = x;
        points[1] = y;
    }

    public static double angleBetween(Vector2f v, Vector2f u) {
        // Difference of polar angles, shifted into [0, 2π): v=(1,0), u=(0,-1) gives -π/2, returned
        // as 3π/2.
        double angle = Math.atan2(u.getY(), u.getX()) - Math.atan2(v.getY(), v.getX());
        if (angle < 0) {
            angle += Math.PI * 2;
        }
        return angle;
    }

    public double getX(){return points[0];}

    public double getY(){return points[1];}
}
