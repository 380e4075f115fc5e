// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

/** A 4x4 matrix, stored row-major; vectors are columns (v' = M v). */
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform transform) {
        set(transform);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /**
     * An array shorter than 16 fails here and in get with an index exception from arraycopy, where
     * M3G throws IllegalArgumentException.
     */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * transform */
    public void postMultiply(Transform transform) {
        mul(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        mul(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        mul(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** this = this * R, R a counter-clockwise rotation of angle degrees about (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return;
        }
        // A zero axis with a nonzero angle divides by zero here and leaves NaN entries, where M3G
        // throws IllegalArgumentException.
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        double x = ax / len, y = ay / len, z = az / len;
        double a = Math.toRadians(angle);
        double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        mul(new float[] {
            (float) (t * x * x + c), (float) (t * x * y - s * z), (float) (t * x * z + s * y), 0,
            (float) (t * x * y + s * z), (float) (t * y * y + c), (float) (t * y * z - s * x), 0,
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c), 0,
            0, 0, 0, 1});
    }

    public void invert() {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
        }
        double[] inv = new double[16];
        for (int i = 0; i < 4; i++) {
            inv[i * 5] = 1;
        }
        // Gauss-Jordan elimination with partial pivoting.
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = r;
                }
            }
            if (a[pivot * 4 + col] == 0) {
                throw new ArithmeticException("singular matrix");
            }
            for (int k = 0; k < 4; k++) {
                double tmp = a[col * 4 + k];
                a[col * 4 + k] = a[pivot * 4 + k];
                a[pivot * 4 + k] = tmp;
                tmp = inv[col * 4 + k];
                inv[col * 4 + k] = inv[pivot * 4 + k];
                inv[pivot * 4 + k] = tmp;
            }
            double p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                inv[col * 4 + k] /= p;
            }
            for (int r = 0; r < 4; r++) {
                double f = a[r * 4 + col];
                if (r != col && f != 0) {
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[col * 4 + k];
                        inv[r * 4 + k] -= f * inv[col * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    /** Multiplies each 4 consecutive floats, taken as a column vector, by this matrix in place. */
    public void transform(float[] vectors) {
        // A length that is not a multiple of 4 fails partway with an index exception after the
        // earlier vectors have already changed, where M3G throws IllegalArgumentException.
        for (int v = 0; v < vectors.length; v += 4) {
            float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
            for (int r = 0; r < 4; r++) {
                vectors[v + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    private void mul(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += m[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
