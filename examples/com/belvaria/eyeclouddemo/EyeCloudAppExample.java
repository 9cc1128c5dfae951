package com.belvaria.eyeclouddemo;

import android.os.Environment;

import com.belvaria.scanner.EyeFrames;
import com.belvaria.scanner.presenter.IrisPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.EyeCloudServer;

/**
 * Starts the EyeCloud web-service stand-in and the app under Robolectric, and does what a user
 * would: the steps in -Dsteps, separated by ';', each "enrol NAME IMAGE" (fills the enrol screen,
 * presses Enrol) or "identify IMAGE" (presses Identify). The camera shows the image (a 1920x1080
 * grey PNG or JPEG) until the screen answers, and what the screen shows is printed. Without
 * -Dsteps it makes two sample frames in target/frames and enrols and identifies with them.
 */
@RunWith(RobolectricTestRunner.class)
public class EyeCloudAppExample {
    @Test
    public void run() throws Exception {
        // Steps run in order; an empty property falls back to the sample below.
        String steps = System.getProperty("steps", "");
        if (steps.isEmpty()) {
            new File("target/frames").mkdirs();
            // Two frames from different seeds, so the last identify is of an eye that was never
            // enrolled.
            save(EyeFrames.frame(31, 32), "target/frames/anna.png");
            save(EyeFrames.frame(33, 34), "target/frames/boris.png");
            steps = "enrol Anna target/frames/anna.png; identify target/frames/anna.png; identify target/frames/boris.png";
        }
        EyeCloudServer server = EyeCloudServer.start(0);
        // Set before the activity is built below, so the app sees this device model from its
        // start.
        ShadowBuild.setModel("HCTX_LS_5512");
        File config = new File(Environment.getExternalStorageDirectory(), "BelvaRia/Config.txt");
        config.getParentFile().mkdirs();
        // Written before the screen is built: the IP is the local server's address, and REMOTEURL
        // is left empty.
        Files.write(config.toPath(), ("<IP>" + server.address() + "</IP><Language>EN</Language><REMOTEURL></REMOTEURL>"
                + "<SOUND>1</SOUND>").getBytes(StandardCharsets.UTF_8));
        System.out.println("EyeCloud stand-in on " + server.address());
        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        for (String step : steps.split(";")) {
            // The image path is the last word and the name the second, so a name with a space
            // keeps only its first part.
            String[] words = step.trim().split("\\s+");
            byte[] frame = load(words[words.length - 1]);
            // Any step not starting with enrol is run as identify.
            if (words[0].equals("enrol")) {
                EnrollActivity enrol = IrisActivityTest.enrolScreen();
                IrisActivityTest.fill(enrol, words[1], "FRA");
                enrol.findViewById(R.id.btn_Enrol).performClick();
                // The camera shows this frame until the PIN view has text.
                IrisActivityTest.waitFor(() -> !IrisActivityTest.text(enrol, R.id.enrollPINTextView).isEmpty(), frame);
                System.out.println(step.trim() + " -> PIN " + IrisActivityTest.text(enrol, R.id.enrollPINTextView));
                IrisPresenter.getInstance().release();
            } else {
                String toast = IrisActivityTest.identify(screen, frame);
                StringBuilder shown = new StringBuilder(step.trim() + " -> " + toast);
                for (int id : new int[]{R.id.nameTextBox, R.id.EnrollPINTextView, R.id.SexTextBox, R.id.EyeTextView,
                        R.id.hdTextBox, R.id.DBSizeTextView, R.id.FocusTextView, R.id.DiameterTextView}) {
                    shown.append(" | ").append(IrisActivityTest.text(screen, id));
                }
                System.out.println(shown);
            }
        }
        IrisPresenter.getInstance().release();
        server.stop();
    }

    /**
     * grey holds WIDTH x HEIGHT bytes, row by row, one per pixel.
     */
    static void save(byte[] grey, String path) throws Exception {
        BufferedImage image = new BufferedImage(EyeFrames.WIDTH, EyeFrames.HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, EyeFrames.WIDTH, EyeFrames.HEIGHT, grey);
        ImageIO.write(image, "png", new File(path));
    }

    /**
     * Images larger than WIDTH x HEIGHT are cut to their top-left part; smaller ones leave the
     * rest black (0).
     */
    static byte[] load(String path) throws Exception {
        BufferedImage image = ImageIO.read(new File(path));
        byte[] grey = new byte[EyeFrames.WIDTH * EyeFrames.HEIGHT];
        for (int y = 0; y < Math.min(image.getHeight(), EyeFrames.HEIGHT); y++) {
            for (int x = 0; x < Math.min(image.getWidth(), EyeFrames.WIDTH); x++) {
                // Colour pixels become the mean of R, G and B: pure red (255, 0, 0) gives 85.
                int rgb = image.getRGB(x, y);
                // A grey image's own samples: getRGB would convert them from linear grey to sRGB.
                grey[y * EyeFrames.WIDTH + x] = (byte) (image.getType() == BufferedImage.TYPE_BYTE_GRAY
                        ? image.getRaster().getSample(x, y, 0) : ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3);
            }
        }
        return grey;
    }
}
