/*
 * Builds a 256x360 grey fingerprint image. The shape seed fixes the ridge angle, curvature and
 * centre, and the noise seed adds Gaussian noise. So the same shape seed with different noise
 * seeds gives the same ridges with different noise.
 */
package com.quanetia.android.biometric;

import java.util.Random;

/** Makes grey fingerprint images: ridges whose direction and curve a seed fixes, plus noise. */
public final class Fingers {
    public static final int WIDTH = 256, HEIGHT = 360;

    public static byte[] finger(long seed, long noiseSeed) {
        Random shape = new Random(seed), noise = new Random(noiseSeed);
        double angle = shape.nextDouble() * Math.PI, curve = 0.002 + shape.nextDouble() * 0.004;
        double cx = WIDTH * shape.nextDouble(), cy = HEIGHT * shape.nextDouble();
        byte[] image = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double along = (x - cx) * Math.cos(angle) + (y - cy) * Math.sin(angle);
                double across = (x - cx) * -Math.sin(angle) + (y - cy) * Math.cos(angle);
                // The ridges repeat every 9 pixels along the rotated axis and bend by curve times
                // the square of the distance across.
                double ridge = Math.sin(2 * Math.PI / 9 * (along + curve * across * across));
                // Grey values are 128 plus or minus 90 plus noise with a spread of 12, clamped to
                // 0..255 before the cast, so 255 is stored as byte -1.
                image[y * WIDTH + x] = (byte) Math.max(0, Math.min(255, 128 + 90 * ridge + noise.nextGaussian() * 12));
            }
        }
        return image;
    }
}
