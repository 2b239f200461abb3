package com.branerix.component.client.math;

public final class Matrix {

    private double A;
    private double B;
    private double C;
    private double D;
    private double E;
    private double F;
    
    public Matrix(double a, double b, double c, double d, double e, double f) {
        A = a;
        B = b;
        C = c;
        D = d;
        E = e;
        F = f;
    }
    
    public Matrix(Matrix other) {
        A = other.A;
        B = other.B;
        C = other.C;
        D = other.D;
        E = other.E;
        F = other.F;
    }
    
    public final double getA() {
        return A;
    }

    public final void setA(double a) {
        A = a;
    }
    
    public final double getB() {
        return B;
    }

    public final void setB(double b) {
        B = b;
    }
    
    public final double getC() {
        return C;
    }

    public final void setC(double c) {
        C = c;
    }

    public final double getD() {
        return D;
    }

    public final void setD(double d) {
        D = d;
    }

    public final double getE() {
        return E;
    }

    public final void setE(double e) {
        E = e;
    }

    public final double getF() {
        return F;
    }

    public final void setF(double f) {
        F = f;
    }

    /**
     * Get the value that result if this matrix is multiplied by <code>other</code>.
     * Does <code>not</code> change this matrix.
     */
    public Matrix multiply(Matrix other) {
        return new Matrix(
            A * other.A + B * other.C,
            A * other.B + B * other.D,
            C * other.A + D * other.C,
            C * other.B + D * other.D,
            E * other.A + F * other.C + other.E,
            E * other.B + F * other.D + other.F);
    }
    
    public Matrix inverse() {
        final double invdet = 1.0 / (A * D - B * C);

        return new Matrix(
            D * invdet, -B * invdet,
            -C * invdet, A * invdet,
            (C * F - E * D) * invdet,
            -(A * F - E * B) * invdet);
    }

    public void setTranslation(Point point) {
        E = point.getX();
        F = point.getY();
    }

    public Point getTranslation() {
        return new Point(E, F);
    }
    
    /**
     * Transform a point into world space coordinates.
     * <code>point</code> is transformed as a vector with components 
     * <code>(x,y,1.0)</code>.
     */
    public Point transform(Point p) {
        double x = p.getX();
        double y = p.getY();
        return new Point(
            x * A + y * C + E,
            x * B + y * D + F);
    }
    
    /**
     * Get an identity matrix
     */
    public static Matrix identity() {
        return new Matrix(1.0, 0.0, 0.0, 1.0, 0.0, 0.0);
    }

    /**
     * Get a transformation matrix for the specified rotation.
     */
    public static Matrix rotation(double angle) {
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        return new Matrix(c, s, -s, c, 0.0, 0.0);
    }
    
    /**
     * Builds a translation matrix.
     */
    public static Matrix translation(double x, double y) {
        return new Matrix(1.0, 0.0, 0.0, 1.0, x, y);
    }

    /**
     * Builds a translation matrix.
     */
    public static Matrix translation(Point point) {
        return translation(point.getX(), point.getY());
    }

    /**
     * Builds a scaling matrix with the same scale factor in any direction.
     */
    public static Matrix scale(double factor) {
        return scale(factor, factor);
    }

    /**
     * Builds a scaling matrix
     */
    public static Matrix scale(double factorX, double factorY) {
        return new Matrix(factorX, 0.0, 0.0, factorY, 0.0, 0.0);
    }
    
    /**
     * Build a matrix that can scale, rotate and translate from a item's
     * coordinate system to the coordinate system of a parent.
     */
    public static Matrix scaleRotationTranslation(double scale, double angle, Point point) {
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        return new Matrix(
            scale * c, scale * s, -scale * s, scale * c,
            point.getX(), point.getY());
    }
}
