/*
 * Quaternion arithmetic on four public doubles, used for rotation interpolation. add, multiply,
 * scale, conjugate and similar methods return new instances, while set, setAxisAngle and
 * setFromMatrix write into this one, and toMatrix and toAxisAngle fill outputs the caller
 * supplies. log and exp map between unit and pure vector quaternions, and the static slerp,
 * slerpWithSpins and squad build on dot, scale and add.
 */
package sylalin.core.math;

public class Quaternion2 {
    public double w;
    public double x;
    public double y;
    public double z;
    /**
     * Below this sine magnitude, log, exp and the slerps skip dividing by the sine.
     */
    static final double epsilon = 1.0e-5;
    
    public double normSquared() {
        return w * w + x * x + y * y + z * z;
    }
    
    /**
     * Maps a unit quaternion (cos θ, v sin θ) to (0, v θ), with θ = acos(w) and the vector part
     * scaled by θ/sin θ. For w = 0.5, θ = π/3 and the scale is about 1.209. When |w| >= 1 or the
     * sine is tiny, the vector part is copied unscaled.
     */
    public Quaternion2 log() {
        Quaternion2 q = new Quaternion2();
        q.w = 0.0;
        if (Math.abs(w) < 1.0) {
            double theta = Math.acos(w);
            double sintheta = Math.sin(theta);
            if (Math.abs(sintheta) >= epsilon) {
                double scale = theta / sintheta;
                q.x = scale * x;
                q.y = scale * y;
                q.z = scale * z;
                return q;
            }
        }
        q.x = x;
        q.y = y;
        q.z = z;
        return q;
    }
    
    public double dot(Quaternion2 q) {
        return w * q.w + x * q.x + y * q.y + z * q.z;
    }
    
    /**
     * Divides the conjugate by the squared norm, so (2,0,0,0) gives (0.5,0,0,0); a zero quaternion
     * gives null.
     */
    public Quaternion2 inverse() {
        double len2 = w * w + x * x + y * y + z * z;
        if (len2 > 0.0) {
            double f = 1.0 / len2;
            return new Quaternion2(w * f, -x * f, -y * f, -z * f);
        } else
            return null;
    }
    
    public Quaternion2 set(Quaternion2 q) {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
        return this;
    }
    
    public Quaternion2 negate() {
        return new Quaternion2(-w, -x, -y, -z);
    }
    
    public Quaternion2() {
    }
    
    public Quaternion2(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public Quaternion2(Quaternion2 q) {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }
    
    public Quaternion2 add(Quaternion2 q) {
        return new Quaternion2(w + q.w, x + q.x, y + q.y, z + q.z);
    }
    
    /**
     * Writes into result q1 times exp of a quarter of log(conj(q0)·q1) minus log(conj(q1)·q2).
     */
    public void computeIntermediate(Quaternion2 q0, Quaternion2 q1, Quaternion2 q2, Quaternion2 q3, Quaternion2 result) {
        Quaternion2 qi = q0.conjugate();
        Quaternion2 qiplus = q1.conjugate();
        Quaternion2 logqi = qi.multiply(q1);
        Quaternion2 logqiim = qiplus.multiply(q2);
        Quaternion2 exp = (logqi.log().subtract(logqiim.log())).scale(0.25);
        Quaternion2 nexp = exp.negate();
        result.set(q1.multiply(exp.exp()));
        q1.multiply(nexp.exp());
    }
    
    /**
     * Takes the angle in radians and expects a unit axis; (π, 0, 0, 1) gives w ≈ 0, z = 1.
     */
    public void setAxisAngle(double angle, double x, double y, double z) {
        double rad = angle * 0.5;
        double scale = Math.sin(rad);
        w = Math.cos(rad);
        this.x = scale * x;
        this.y = scale * y;
        this.z = scale * z;
    }
    
    public Quaternion2 subtract(Quaternion2 q) {
        return new Quaternion2(w - q.w, x - q.x, y - q.y, z - q.z);
    }
    
    /**
     * Slerps the q0–q3 path toward the q1–q2 path by 2t(1−t), which is 0 at both ends, so t = 0
     * gives q0 and t = 1 gives q3.
     */
    public static Quaternion2 squad(double t, Quaternion2 q0, Quaternion2 q1, Quaternion2 q2, Quaternion2 q3) {
        return slerp(2.0 * t * (1.0 - t), slerp(t, q0, q3), slerp(t, q1, q2));
    }
    
    /**
     * Weights q0 by sin((1−t)θ)/sin θ and q1 by sin(tθ)/sin θ; with t = 0.5 and dot 0, both
     * weights are about 0.707. Signs are used as given, with no flip for a negative dot.
     */
    public static Quaternion2 slerp(double t, Quaternion2 q0, Quaternion2 q1) {
        double q0_q1 = q0.dot(q1);
        // Rounding can push the dot just past ±1, where acos gives NaN.
        if (q0_q1 < -1.0)
            q0_q1 = -1.0;
        else if (q0_q1 > 1.0)
            q0_q1 = 1.0;
        double theta = Math.acos(q0_q1);
        double sinTheta = Math.sin(theta);
        // Nearly equal or nearly opposite inputs return the q0 object itself.
        if (sinTheta < epsilon)
            return q0;
        double oSinTheta = 1.0 / sinTheta;
        double oSinThetaX = Math.sin((1.0 - t) * theta) * oSinTheta;
        double oSinThetaY = Math.sin(t * theta) * oSinTheta;
        Quaternion2 x = q0.scale(oSinThetaX);
        Quaternion2 y = q1.scale(oSinThetaY);
        return x.add(y);
    }
    
    /**
     * Hamilton product this·q, which is not commutative: (0,1,0,0)·(0,0,1,0) gives (0,0,0,1).
     */
    public Quaternion2 multiply(Quaternion2 q) {
        return new Quaternion2(w * q.w - x * q.x - y * q.y - z * q.z, w * q.x + x * q.w + y * q.z - z * q.y, w * q.y + y * q.w + z * q.x - x * q.z, w
                * q.z + z * q.w + x * q.y - y * q.x);
    }
    
    public Quaternion2 scale(double scale) {
        return new Quaternion2(scale * w, scale * x, scale * y, scale * z);
    }
    
    /**
     * With a positive trace, w comes from sqrt(trace + 1); otherwise the largest diagonal entry
     * picks the component computed first, keeping s away from zero.
     */
    public void setFromMatrix(double[][] matrix) {
        double trace = matrix[0][0] + matrix[1][1] + matrix[2][2];
        if (trace > 0.0) {
            double s = Math.sqrt(trace + 1.0);
            w = 0.5 * s;
            s = 0.5 / s;
            x = (matrix[2][1] - matrix[1][2]) * s;
            y = (matrix[0][2] - matrix[2][0]) * s;
            z = (matrix[1][0] - matrix[0][1]) * s;
        } else {
            // Cycles indices 0→1→2→0; for a half turn about x, with diagonal (1, −1, −1), i = 0
            // and s = 2, giving x = 1 and w = 0.
            int nextw[] = { 1, 2, 0 };
            int i = 0;
            if (matrix[1][1] > matrix[0][0])
                i = 1;
            if (matrix[2][2] > matrix[i][i])
                i = 2;
            int j = nextw[i];
            int k = nextw[j];
            double s = Math.sqrt((matrix[i][i] - matrix[j][j] - matrix[k][k]) + 1.0);
            double q[] = { x, y, z };
            q[i] = s * 0.5;
            s = 0.5 / s;
            w = (matrix[k][j] - matrix[j][k]) * s;
            q[j] = (matrix[j][i] + matrix[i][j]) * s;
            q[k] = (matrix[k][i] + matrix[i][k]) * s;
            x = q[0];
            y = q[1];
            z = q[2];
        }
    }
    
    public Quaternion2 scaledCopy(double scale, Quaternion2 q) {
        return new Quaternion2(scale * q.w, scale * q.x, scale * q.y, scale * q.z);
    }
    
    /**
     * Only the axis is normalized and w goes to acos as is, so the input should be unit; a zero
     * vector part yields angle 0 about (1,0,0).
     */
    public void toAxisAngle(AxisAngle result) {
        double lengthSquared = x * x + y * y + z * z;
        if (lengthSquared > 0.0) {
            result.angle = 2.0 * Math.acos(w);
            double invLength = 1.0 / Math.sqrt(lengthSquared);
            result.axisX = x * invLength;
            result.axisY = y * invLength;
            result.axisZ = z * invLength;
        } else {
            result.angle = 0.0;
            result.axisX = 1.0;
            result.axisY = 0.0;
            result.axisZ = 0.0;
        }
    }
    
    public Quaternion2 conjugate() {
        return new Quaternion2(w, -x, -y, -z);
    }
    
    /**
     * Shifts the sine arguments by π·spins·t; at t = 1 the result is q1 times (−1)^spins, which is
     * the same rotation.
     */
    public static Quaternion2 slerpWithSpins(double t, Quaternion2 q0, Quaternion2 q1, int spins) {
        double q0_q1 = q0.dot(q1);
        if (q0_q1 < -1.0)
            q0_q1 = -1.0;
        else if (q0_q1 > 1.0)
            q0_q1 = 1.0;
        double theta = Math.acos(q0_q1);
        double sinTheta = Math.sin(theta);
        if (sinTheta < epsilon)
            return q0;
        double phase = Math.PI * spins * t;
        double oSinTheta = 1.0 / sinTheta;
        double oSinThetaX = Math.sin((1.0 - t) * theta - phase) * oSinTheta;
        double oSinThetaY = Math.sin(t * theta + phase) * oSinTheta;
        Quaternion2 x = q0.scale(oSinThetaX);
        Quaternion2 y = q1.scale(oSinThetaY);
        return x.add(y);
    }
    
    /**
     * Uses no w² term, so the 3x3 result is a rotation only for unit input; (1,0,0,0) gives the
     * identity.
     */
    public void toMatrix(double[][] result) {
        double sx = 2.0 * x;
        double sy = 2.0 * y;
        double sz = 2.0 * z;
        double xs = sx * w;
        double ys = sy * w;
        double zs = sz * w;
        double xx = sx * x;
        double xy = sy * x;
        double xz = sz * x;
        double yy = sy * y;
        double yz = sz * y;
        double zz = sz * z;
        result[0][0] = 1.0 - (yy + zz);
        result[0][1] = xy - zs;
        result[0][2] = xz + ys;
        result[1][0] = xy + zs;
        result[1][1] = 1.0 - (xx + zz);
        result[1][2] = yz - xs;
        result[2][0] = xz - ys;
        result[2][1] = yz + xs;
        result[2][2] = 1.0 - (xx + yy);
    }
    
    /**
     * Ignores w: (0, π/2, 0, 0) gives (0, 1, 0, 0), undoing log.
     */
    public Quaternion2 exp() {
        double theta = Math.sqrt(x * x + y * y + z * z);
        double sintheta = Math.sin(theta);
        Quaternion2 exp = new Quaternion2();
        exp.w = Math.cos(theta);
        if (Math.abs(sintheta) >= epsilon) {
            double scale = sintheta / theta;
            exp.x = scale * x;
            exp.y = scale * y;
            exp.z = scale * z;
        } else {
            exp.x = x;
            exp.y = y;
            exp.z = z;
        }
        return exp;
    }
}
