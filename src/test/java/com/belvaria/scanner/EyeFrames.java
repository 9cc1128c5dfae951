package com.belvaria.scanner;

import java.util.Random;

/**
 * Makes grey camera frames of eyes as the iris stand-in reads them: skin (170), a bright sclera
 * (225) around an iris whose ring pattern (grey 60..150) is fixed by a seed, and a dark pupil (20).
 */
public final class EyeFrames {
    public static final int WIDTH = 1920, HEIGHT = 1080;
    public static final int IRIS_RADIUS = 90, PUPIL_RADIUS = 35;

    /** A 1920x1080 frame with one eye per seed, left to right; the HCTX device sees its right half. */
    public static byte[] frame(long... seeds) {
        byte[] im = new byte[WIDTH * HEIGHT];
        java.util.Arrays.fill(im, (byte) 170);
        // All eyes sit on row 540. One eye goes at column 1400, two at 1150 and 1600. With the
        // sclera radius of 171, the leftmost pixel is 1150 - 171 = 979, which stays in the right
        // half (960 and up).
        int[] cols = seeds.length == 1 ? new int[]{1400} : new int[]{1150, 1600};
        for (int i = 0; i < seeds.length; i++) {
            draw(im, WIDTH, HEIGHT, 540, cols[i], seeds[i], IRIS_RADIUS);
        }
        return im;
    }

    /** A 640x480 eye image centred on the iris, as generateTemplateFromImage takes. */
    public static byte[] eyeImage(long seed) {
        byte[] im = new byte[640 * 480];
        java.util.Arrays.fill(im, (byte) 170);
        draw(im, 640, 480, 240, 320, seed, IRIS_RADIUS);
        return im;
    }

    static void draw(byte[] im, int width, int height, int row, int col, long seed, int irisRadius) {
        // The grid is 3 rings by 16 sectors. nextInt(91) gives 0..90, so each cell is grey
        // 60..150, and the same seed always gives the same pattern.
        int[] pattern = new int[3 * 16];
        Random random = new Random(seed);
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 60 + random.nextInt(91);
        }
        // The integer division gives 90 * 19 / 10 = 171.
        int sclera = irisRadius * 19 / 10;
        for (int y = row - sclera; y <= row + sclera; y++) {
            for (int x = col - sclera; x <= col + sclera; x++) {
                double r = Math.hypot(y - row, x - col);
                // Pixels outside the sclera disc or the image stay skin, so an eye near an edge is
                // clipped and does not index out of range.
                if (r > sclera || y < 0 || x < 0 || y >= height || x >= width) {
                    continue;
                }
                int v = 225;
                if (r <= PUPIL_RADIUS) {
                    v = 20;
                } else if (r <= irisRadius) {
                    // atan2 gives -pi..pi. Shifting by 2pi and taking the remainder maps it to
                    // 0..2pi, so the sector index is never negative.
                    double angle = (Math.atan2(y - row, x - col) + 2 * Math.PI) % (2 * Math.PI);
                    // The +1 keeps the outer edge in ring 2: at r = 90, 3 * 55 / 56 = 2.94, which
                    // truncates to 2.
                    int ring = (int) (3 * (r - PUPIL_RADIUS) / (irisRadius - PUPIL_RADIUS + 1));
                    // % 16 keeps an angle that rounds up to a full turn in sector 0, not 16.
                    v = pattern[ring * 16 + (int) (angle * 16 / (2 * Math.PI)) % 16];
                }
                im[y * width + x] = (byte) v;
            }
        }
    }
}
