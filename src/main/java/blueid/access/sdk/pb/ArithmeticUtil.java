package blueid.access.sdk.pb;

public abstract class ArithmeticUtil {

    /**
     * Affine transformation - ((value * scale) + offset) * finalScale
     */
    public static int scaleAffine(final int value, final int scale, final int offset, final int finalScale) {
        // Int arithmetic wraps on overflow without error; e.g. (3*2+1)*10 = 70.
        return ((value * scale) + offset) * finalScale;
    }
}
