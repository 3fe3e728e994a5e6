/*
 * Positions a body by rotating its stored x, y, z offset by latitude and then by longitude, both
 * in radians. The result goes into the wrapped ZeusBody before its position method is called. The
 * nine rotated helpers are the components of three axis rotations, and the first rotation always
 * gets an angle of 0, so it leaves the point unchanged. Each adjusted method recomputes the whole
 * chain and returns one component.
 */
package uk.dallalor.mars;

import android.content.Context;

public class ZeusSatellite {
    public ZeusBody entity;

    public float r;

    public float x;

    public float y;

    public float z;

    public float latitude;

    public float longitude;

    public ZeusSatellite(Context context, String name, ZeusConfig config) {
        // The body is built once here and reused by every position call.
        this.entity = new ZeusBody(context, name, config);
    }

    private float rotatedXX(float x, float y, float z, float phi) {
        return x;
    }

    private float rotatedXY(float x, float y, float z, float theta) {
        // With XY, rotatedZY rotates the x and z pair about the y axis by theta.
        return (float) Math.cos(theta) * x + (float) Math.sin(theta) * z;
    }

    private float rotatedXZ(float x, float y, float z, float rho) {
        // With YZ, this rotates the x and y pair about the z axis by rho.
        return (float) Math.cos(rho) * x - (float) Math.sin(rho) * y;
    }

    private float rotatedYX(float x, float y, float z, float phi) {
        // With ZX, this rotates y and z about x; every caller here passes 0, so the pair returns y
        // and z unchanged.
        return (float) Math.cos(phi) * y - (float) Math.sin(phi) * z;
    }

    private float rotatedYY(float x, float y, float z, float theta) {
        return y;
    }

    private float rotatedYZ(float x, float y, float z, float rho) {
        return (float) Math.sin(rho) * x + (float) Math.cos(rho) * y;
    }

    private float rotatedZX(float x, float y, float z, float phi) {
        return (float) Math.sin(phi) * y + (float) Math.cos(phi) * z;
    }

    private float rotatedZY(float x, float y, float z, float theta) {
        return (float) Math.cos(theta) * z - (float) Math.sin(theta) * x;
    }

    private float rotatedZZ(float x, float y, float z, float phi) {
        return z;
    }

    public float adjustedX() {
        float xx = this.rotatedXX(this.x, this.y, this.z, 0f);
        // Latitude step: cos(lat)·x + sin(lat)·z; the longitude step then mixes this value with y.
        float xy = this.rotatedXY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude);
        // The result is cos(lon)·xy − sin(lon)·y; for (1, 0, 0) with lat 0 and lon pi/2 it gives
        // 0.
        float xz = this.rotatedXZ(xy, this.rotatedYY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude), this.rotatedZY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude), this.longitude);
        return xz;
    }

    public float adjustedY() {
        float xx = this.rotatedXX(this.x, this.y, this.z, 0f);
        float xy = this.rotatedXY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude);
        // sin(lon)·xy + cos(lon)·y; the same example gives 1, so (1, 0, 0) ends at (0, 1, 0).
        float yz = this.rotatedYZ(xy, this.rotatedYY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude), this.rotatedZY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude), this.longitude);
        return yz;
    }

    public float adjustedZ() {
        float xx = this.rotatedXX(this.x, this.y, this.z, 0f);
        float xy = this.rotatedXY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude);
        // rotatedZZ returns its third argument, so the z result is cos(lat)·z − sin(lat)·x and
        // longitude does not change it.
        float zz = this.rotatedZZ(xy, this.rotatedYY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude), this.rotatedZY(xx, this.rotatedYX(this.x, this.y, this.z, 0f), this.rotatedZX(this.x, this.y, this.z, 0f), this.latitude), this.longitude);
        return zz;
    }

    public void position() {
        this.entity.x = this.adjustedX();
        this.entity.y = this.adjustedY();
        this.entity.z = this.adjustedZ();
        // All three components are written before entity.position runs, so it sees the rotated
        // values.
        this.entity.position();
    }
}
