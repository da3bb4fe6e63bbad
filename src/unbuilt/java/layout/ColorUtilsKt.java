package layout;

import ui.graphics.q0_2;

import kotlin.jvm.functions.Function0;

public abstract class ColorUtilsKt {
    // Returns value, or the result of compute when value is NaN.
    private static float resolveFloat(float value, Function0 compute) {
        if (Float.isNaN(value)) {
            return ((Number) compute.invoke()).floatValue();
        }
        return value;
    }

    /**
     * compute is invoked only when value is NaN, so it is never run for ordinary values.
     */
    public static float floatOrCompute(float value, Function0 compute) {
        return resolveFloat(value, compute);
    }

    // Scales the colour's alpha by the given factor; NaN or a factor of at least 1 leaves the colour unchanged.
    public static long modulateAlpha(long color, float alpha) {
        // A factor below 1 scales the existing alpha, so 0.5 on an alpha of 0.8 gives 0.4.
        if (Float.isNaN(alpha) || alpha >= 1.0F) {
            return color;
        }
        return q0_2.l(color, q0_2.o(color) * alpha, 0.0F, 0.0F, 0.0F, 14, (Object)null);
    }
}
