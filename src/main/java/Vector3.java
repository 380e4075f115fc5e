/**
 * Mutable three-component float vector whose operations change it in place, with a static dot
 * product and a turn-direction test.
 */
public final class Vector3 {

    public float x;
    public float y;
    public float z;

    public Vector3() {
        this(0.0f, 0.0f, 0.0f);
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public final boolean equals(Object other) {
        // The cast makes a non-Vector3 argument throw ClassCastException and a null argument throw
        // NullPointerException; components are compared exactly.
        Vector3 vector = (Vector3) other;
        if (vector.x == this.x && vector.y == this.y && vector.z == this.z) {
            return true;
        }
        return false;
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void add(float dx, float dy, float dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    public final void add(Vector3 other) {
        this.add(other.x, other.y, other.z);
    }

    public final void addScaled(Vector3 other, float factor) {
        this.x += other.x * factor;
        this.y += other.y * factor;
        this.z += other.z * factor;
    }

    public final void scale(float factor) {
        this.x *= factor;
        this.y *= factor;
        this.z *= factor;
    }

    public final float length() {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    public final void normalize() {
        float length = this.length();
        // A zero vector divides 0 by 0 and leaves NaN in every component.
        this.x /= length;
        this.y /= length;
        this.z /= length;
    }

    public static float dot(Vector3 first, Vector3 second) {
        return second.x * first.x + second.y * first.y + second.z * first.z;
    }

    public static int orientation(Vector3 first, Vector3 second) {
        // Compares the two terms of the Y component of first × second: -1 when it is positive,
        // otherwise 1, including for parallel vectors; e.g. first (0, 0, 1) and second (1, 0, 0)
        // give -1.
        return first.z * second.x > first.x * second.z ? -1 : 1;
    }
}
