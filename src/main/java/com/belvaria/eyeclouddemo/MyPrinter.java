package com.belvaria.eyeclouddemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.common.pos.api.util.posutil.PosUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The terminal's receipt printer. StartMyPrinter powers it through PosUtil and opens its device;
 * every print call writes the printer's ESC/POS commands to the device. The device path is the
 * setting "device" of the shared preferences "printer".
 */
public class MyPrinter {
    public static final String DEFAULT_DEVICE = "/dev/ttyS1";
    /**
     * Created eagerly and shared by every caller, so there is only one device stream; the
     * synchronized methods guard it.
     */
    private static final MyPrinter instance = new MyPrinter();

    private OutputStream device;

    public static MyPrinter getInstance() {
        return instance;
    }

    public synchronized boolean PrinterReady() {
        return device != null;
    }

    public synchronized void StartMyPrinter(Context context) {
        String path = context.getSharedPreferences("printer", Context.MODE_PRIVATE).getString("device", DEFAULT_DEVICE);
        // The printer is powered on before its device is opened, and powered off again if the open
        // fails, so a failed start leaves it off.
        PosUtil.setPrinterPower(PosUtil.PRINTER_POWER_ON);
        try {
            device = new FileOutputStream(path);
            // ESC @ resets the printer to its defaults before anything is printed.
            write(0x1B, '@');
        } catch (IOException e) {
            Log.e("MyPrinter", "cannot open printer " + path + ": " + e.getMessage());
            // With no device, every print call becomes a silent no-op, because write returns at
            // once.
            device = null;
            PosUtil.setPrinterPower(PosUtil.PRINTER_POWER_OFF);
        }
    }

    /** Selects the code page: "ENG" is PC437. */
    public void SetLanguage(String language) {
        // Any other value, including null, selects table 16.
        write(0x1B, 't', "ENG".equals(language) ? 0 : 16);
    }

    /** Prints the image as a raster: pixels darker than mid grey are black. */
    public void PrintLogo(Bitmap logo) {
        // Width is counted in bytes of 8 pixels, rounded up: a 380-pixel logo gives (380 + 7) / 8
        // = 48.
        int width = (logo.getWidth() + 7) / 8, height = logo.getHeight();
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        // GS v 0 header with normal mode, then width and height as low byte and high byte; values
        // above 65535 do not fit.
        raster.write(new byte[]{0x1D, 'v', '0', 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width * 8; x += 8) {
                int bits = 0;
                for (int b = 0; b < 8; b++) {
                    // Padding pixels past the right edge count as white, so they print blank.
                    int p = x + b < logo.getWidth() ? logo.getPixel(x + b, y) : Color.WHITE;
                    // A pixel is dark only if it is mostly opaque and its mean of red, green and
                    // blue is below 128. Transparent pixels print white.
                    boolean dark = Color.alpha(p) > 127 && Color.red(p) + Color.green(p) + Color.blue(p) < 384;
                    // The leftmost pixel of each group of 8 goes in the high bit.
                    bits |= dark ? 0x80 >> b : 0;
                }
                raster.write(bits);
            }
        }
        write(raster.toByteArray());
    }

    /** Feeds the paper by lines. */
    public void WalkPrinter(int lines) {
        write(0x1B, 'd', lines);
    }

    /** Prints one line; size 1 is double width and height, align 0 left, 1 centre, 2 right. */
    public void PrintLine(String text, int size, int align) {
        write(0x1B, 'a', align);
        // 0x11 doubles both width and height.
        write(0x1D, '!', size == 1 ? 0x11 : 0);
        write((text + "\n").getBytes(StandardCharsets.UTF_8));
        // Size is reset after each line so the next line prints at normal size.
        write(0x1D, '!', 0);
    }

    public void PrintQRCode(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The stored length counts the 3 bytes '1', 'P', '0' as well: 10 bytes of text give 13,
        // sent as 13 and 0.
        int length = data.length + 3;
        write(0x1D, '(', 'k', length & 0xFF, length >> 8, '1', 'P', '0');
        write(data);
        // Prints the symbol stored by the command above, so it must follow it.
        write(0x1D, '(', 'k', 3, 0, '1', 'Q', '0');
    }

    /** Prints a CODE128 bar code. */
    public void PrintBarCode(String text) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        // 73 selects CODE128 with a length byte, so the text must be at most 255 ASCII bytes.
        write(0x1D, 'k', 73, data.length);
        write(data);
    }

    public void CutPaper() {
        write(0x1D, 'V', 1);
    }

    /**
     * Each int is cut to its low byte, so 0x1D and 'k' go out as single bytes.
     */
    private void write(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        write(data);
    }

    /**
     * Synchronized so the bytes of one call never interleave with another thread's. Each call is
     * flushed at once.
     */
    private synchronized void write(byte[] data) {
        if (device == null) {
            return;
        }
        try {
            device.write(data);
            device.flush();
        } catch (IOException e) {
            Log.e("MyPrinter", "printer write failed: " + e.getMessage());
        }
    }
}
