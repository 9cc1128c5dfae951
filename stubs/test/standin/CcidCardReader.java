// Stand-in for the USB CCID smart-card reader with a card in it, which cannot be had
// here. It answers the CCID messages (power, slot status, parameters, chained transfer blocks,
// escape) and the vendor escape commands the library sends (firmware version, card status, card
// mode, profile upload and read back), and holds the cards the modes talk to: a T=1 processor card
// whose file the APDUs UPDATE/READ BINARY write and read, an AT45D041 DataFlash (pages, two
// buffers, status) and an AT88SC153 (three user zones and a configuration zone, passwords,
// authentication, fuses). What is written is what is read back.
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CcidCardReader implements ShadowUsbConnection.Device {
    /** The reader's configuration descriptor: configuration, CCID interface and class, 3 endpoints. */
    static final byte[] CONFIGURATION = {9, 2, 93, 0, 1, 1, 0, -128, 25, 9, 4, 0, 0, 3, 11, 0, 0, 0, 54, 33, 0, 1, 0,
            3, 3, 0, 0, 0, 116, 14, 0, 0, 116, 14, 0, 0, 1, -38, 38, 0, 0, 72, -37, 4, 0, 53, -2, 0, 0, 0, 7, 0, 0, 0,
            0, 0, 0, 0, -66, 4, 4, 0, 16, 1, 0, 0, -1, -1, 0, 0, 0, 1, 7, 5, -127, 3, 4, 0, 32, 7, 5, 2, 2, 16, 0, 0, 7,
            5, -125, 2, 16, 0, 0};
    static final byte[] CLOCK = {116, 14, 0, 0};
    static final byte[] RATES = {15, 7, 0, 0, -59, 7, 0, 0, 105, 9, 0, 0, -73, 9, 0, 0, -13, 12, 0, 0, 29, 14, 0, 0,
            -118, 15, 0, 0, -46, 18, 0, 0, 109, 19, 0, 0, -25, 25, 0, 0, 59, 28, 0, 0, 21, 31, 0, 0, -93, 37, 0, 0, -38,
            38, 0, 0, -50, 51, 0, 0, 117, 56, 0, 0, 42, 62, 0, 0, 71, 75, 0, 0, -76, 77, 0, 0, -80, 84, 0, 0, 63, 93, 0,
            0, -101, 103, 0, 0, -22, 112, 0, 0, -113, 116, 0, 0, 84, 124, 0, 0, 37, -115, 0, 0, -114, -106, 0, 0, 105,
            -101, 0, 0, 95, -87, 0, 0, 49, -68, 0, 0, 67, -62, 0, 0, 55, -49, 0, 0, -43, -31, 0, 0, 29, -23, 0, 0, -88,
            -8, 0, 0, 4, 3, 1, 0, 74, 26, 1, 0, 27, 45, 1, 0, -46, 54, 1, 0, -65, 82, 1, 0, 98, 120, 1, 0, -122, -124,
            1, 0, 109, -98, 1, 0, -87, -61, 1, 0, 59, -46, 1, 0, 8, 6, 2, 0, -109, 52, 2, 0, 55, 90, 2, 0, -92, 109, 2,
            0, 13, 9, 3, 0, -38, 60, 3, 0, 82, -121, 3, 0, 72, -37, 4, 0};
    /** T=1 card: TA1 Fi 1 Di 8, TD1 T=1, TD2 T=1, TA3 IFSC 254, TB3 BWI 4 CWI 5, "BRISA", TCK. */
    public static final byte[] ATR = atr(0x3B, 0xD5, 0x18, 0x00, 0x81, 0x31, 0xFE, 0x45, 'B', 'R', 'I', 'S', 'A');
    static final int MAX_DATA = 262, PAGE = 264;

    public final UsbDevice usbDevice;
    public boolean cardPresent = true;
    public int mode = 1;
    boolean powered;
    int protocol;
    byte[] parameters = new byte[5];
    public final byte[] profile = new byte[2048];
    final byte[] file = new byte[4096];
    final byte[][] pages = new byte[2048][];
    final byte[][] buffers = {new byte[PAGE], new byte[PAGE]};
    /** Zones 0..2 are user zones; zone 3 is configuration: secret at 0x20, passwords at 0x30 (write) and 0x34 (read). */
    public final byte[][] zones = new byte[4][64];
    public int fuses;
    boolean writeAllowed;
    byte[] challenge;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream chained = new ByteArrayOutputStream();
    private byte[] response = new byte[0];
    private byte[] pending;
    private boolean firstBlock;
    /** The firmware version the reader reports. */
    public byte[] firmware = {1, 20};

    /** A reader of that product id plugged in and permitted. */
    public static CcidCardReader attach(Context context, int vendorId, int productId) {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0b, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 3, 4, 16), new UsbEndpoint(0x02, 2, 16, 0),
                new UsbEndpoint(0x83, 2, 16, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{ccid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, 0, 0,
                0, "Brisato", "Reader", "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false,
                false).build(new android.hardware.usb.IUsbSerialReader.Default());
        CcidCardReader reader = new CcidCardReader(device);
        ShadowUsbConnection.attach(context, device, reader);
        return reader;
    }

    CcidCardReader(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        zones[3][0x20] = 0x11;
        zones[3][0x30] = 0x22;
        zones[3][0x34] = 0x33;
    }

    static byte[] atr(int... bytes) {
        byte[] atr = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            atr[i] = (byte) bytes[i];
            atr[bytes.length] ^= i == 0 ? 0 : (byte) bytes[i];
        }
        return atr;
    }

    public String serial() {
        return "BR" + Integer.toHexString(usbDevice.getProductId()) + "-0001";
    }

    public synchronized int control(int type, int request, int value, int index, byte[] buffer, int offset, int length) {
        // Only the configuration descriptor request and the CCID clock-frequency and data-rate
        // class requests are answered. Anything else gets -1, including the device and string
        // descriptor requests, which a real reader answers.
        byte[] answer = type == 0x80 && request == 6 && value == 0x200 ? CONFIGURATION
                : type == 0xA1 && request == 2 ? CLOCK : type == 0xA1 && request == 3 ? RATES : null;
        if (answer == null) {
            return -1;
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, n);
        return n;
    }

    public synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() != 0) {
            int n = Math.min(length, response.length);
            System.arraycopy(response, 0, buffer, offset, n);
            response = new byte[0];
            return n;
        }
        incoming.write(buffer, offset, length);
        byte[] in = incoming.toByteArray();
        if (in.length >= 10 && in.length >= 10 + dword(in, 1)) {
            incoming.reset();
            response = answer(in);
        }
        return length;
    }

    static int dword(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /** A reply: message type, data, bStatus, bError and the message-specific byte, echoing slot and seq. */
    static byte[] reply(byte[] in, int type, byte[] data, int status, int error, int specific) {
        byte[] out = new byte[10 + data.length];
        out[0] = (byte) type;
        out[1] = (byte) data.length;
        out[2] = (byte) (data.length >> 8);
        out[5] = in[5];
        out[6] = in[6];
        out[7] = (byte) status;
        out[8] = (byte) error;
        out[9] = (byte) specific;
        System.arraycopy(data, 0, out, 10, data.length);
        return out;
    }

    int iccStatus() {
        return !cardPresent ? 2 : powered ? 0 : 1;
    }

    byte[] answer(byte[] in) {
        byte[] data = Arrays.copyOfRange(in, 10, 10 + dword(in, 1));
        byte[] none = new byte[0];
        switch (in[0] & 0xff) {
            case 0x62:
                if (!cardPresent) {
                    return reply(in, 0x80, none, 0x42, 0xFE, 0);
                }
                powered = true;
                writeAllowed = false;
                return reply(in, 0x80, ATR, 0, 0, 0);
            case 0x63:
                powered = false;
                return reply(in, 0x81, none, iccStatus(), 0, 0);
            case 0x65:
                // bClockStatus: running while the card is powered, else stopped (state unknown).
                return reply(in, 0x81, none, iccStatus(), 0, powered ? 0 : 3);
            case 0x61:
                protocol = in[7];
                // Any protocol number and parameter bytes are stored and echoed back without
                // checks, whereas a real reader refuses values it does not support.
                parameters = data;
                return reply(in, 0x82, parameters, iccStatus(), 0, protocol);
            case 0x6C:
                return reply(in, 0x82, parameters, iccStatus(), 0, protocol);
            case 0x6F:
                return powered ? transfer(in, data, (in[8] & 0xff) | (in[9] & 0xff) << 8)
                        : reply(in, 0x80, none, 0x40 | iccStatus(), 0xFE, 0);
            case 0x6B:
                byte[] out = escape(data);
                return out == null ? reply(in, 0x83, none, 0x40 | iccStatus(), 0x05, 0) : reply(in, 0x83, out, iccStatus(), 0, 0);
            default:
                return reply(in, 0x81, none, 0x40 | iccStatus(), 0x00, 0);
        }
    }

    /** XfrBlock with APDU-level chaining both ways (levels 1, 3, 2 in; 1, 3, 2 out on 0x10). */
    byte[] transfer(byte[] in, byte[] data, int level) {
        if (level == 0x10) {
            return nextBlock(in);
        }
        chained.write(data, 0, data.length);
        if (level == 1 || level == 3) {
            return reply(in, 0x80, new byte[0], 0, 0, 0x10);
        }
        pending = apdu(chained.toByteArray());
        chained.reset();
        if (pending.length <= MAX_DATA) {
            return reply(in, 0x80, pending, 0, 0, 0);
        }
        firstBlock = true;
        return nextBlock(in);
    }

    byte[] nextBlock(byte[] in) {
        int n = Math.min(MAX_DATA, pending.length);
        byte[] block = Arrays.copyOf(pending, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        int chain = pending.length == 0 ? 2 : firstBlock ? 1 : 3;
        firstBlock = false;
        return reply(in, 0x80, block, 0, 0, chain);
    }

    /** The processor card: UPDATE BINARY (D6), READ BINARY (B0, Le 0 is 256; extended Le too), GET CHALLENGE (84). */
    byte[] apdu(byte[] c) {
        if (c.length < 4 || c[0] != 0) {
            return new byte[]{0x6E, 0};
        }
        // P1 and P2 always form a single offset. A P1 with its high bit set, which ISO 7816-4
        // reads as a short file identifier, puts the offset past the 4096-byte file, so the
        // command is refused.
        int offset = (c[2] & 0xff) << 8 | (c[3] & 0xff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (c[1] & 0xff) {
            case 0xD6: {
                boolean extended = c.length > 7 && c[4] == 0;
                int n = extended ? (c[5] & 0xff) << 8 | (c[6] & 0xff) : c[4] & 0xff;
                int at = extended ? 7 : 5;
                if (offset + n > file.length || at + n > c.length) {
                    return new byte[]{0x6A, (byte) 0x84};
                }
                System.arraycopy(c, at, file, offset, n);
                break;
            }
            case 0xB0: {
                int n = c.length == 7 ? (c[5] & 0xff) << 8 | (c[6] & 0xff) : c.length > 4 ? c[4] & 0xff : 0;
                n = n == 0 ? (c.length == 7 ? 65536 : 256) : n;
                if (offset + n > file.length) {
                    return new byte[]{0x6B, 0};
                }
                out.write(file, offset, n);
                break;
            }
            case 0x84: {
                // With Le 0 the challenge comes back empty rather than as 256 bytes, which is how
                // ISO 7816-4 reads Le 0 and how READ BINARY above treats it. With no Le, 8 bytes
                // come back.
                byte[] random = new byte[c.length > 4 ? c[4] & 0xff : 8];
                new java.security.SecureRandom().nextBytes(random);
                out.write(random, 0, random.length);
                break;
            }
            default:
                return new byte[]{0x6D, 0};
        }
        out.write(0x90);
        out.write(0);
        return out.toByteArray();
    }

    /** Vendor escape commands; null answers a failure. */
    byte[] escape(byte[] d) {
        if (d.length < 8 || d[0] != 0x40) {
            return null;
        }
        switch (d[1] & 0xff) {
            case 0xC7:
                return new byte[]{0x40, (byte) 0xC7, 0, 0, 0, 0, firmware[0], firmware[1]};
            case 0xA1:
                return Arrays.copyOf(d, 8);
            case 0x56: {
                byte[] status = new byte[40];
                status[32] = (byte) iccStatus();
                status[34] = (byte) (mode == 1 ? 0x97 : mode);
                return status;
            }
            case 0x50:
                mode = d[2];
                return Arrays.copyOf(d, 8);
            case 0xC4:
                System.arraycopy(d, 8, profile, (d[2] & 0xff) * 256, Math.min(256, d.length - 8));
                return new byte[0];
            case 0xC5:
                return Arrays.copyOfRange(profile, (d[2] & 0xff) * 256, (d[2] & 0xff) * 256 + 256);
            case 0x64:
                return powered && mode == 7 ? dataFlash(d) : null;
            case 0x70:
                return powered && mode == 5 ? cryptoMemory(d) : null;
            default:
                return null;
        }
    }

    /** AT45D041: opcode at 8, 3 address bytes (page << 9 | byte), then its parameters and data. */
    byte[] dataFlash(byte[] d) {
        int op = d[8] & 0xff;
        int params = op == 0x56 || op == 0x54 ? 5 : op == 'W' ? 1 : op == 'R' ? 8 : 4;
        int length = ((d[6] & 0xff) | (d[7] & 0xff) << 8) - params;
        int address = params > 1 ? (d[9] & 0xff) << 16 | (d[10] & 0xff) << 8 | (d[11] & 0xff) : 0;
        int page = (address >> 9) & 2047, at = address & 511;
        byte[] data = Arrays.copyOfRange(d, 8 + params, 8 + params + length);
        int buffer = op == 0x56 || op == 0x87 || op == 0x86 || op == 0x85 || op == 0x55 ? 1 : 0;
        if (pages[page] == null) {
            pages[page] = new byte[PAGE];
        }
        switch (op) {
            case 'W':
                return new byte[]{(byte) 0x9C};
            case 'R':
                return range(pages[page], at, length);
            case 0x54: case 0x56:
                return range(buffers[buffer], at, length);
            case 0x84: case 0x87:
                copyInto(buffers[buffer], at, data);
                return new byte[0];
            case 0x82: case 0x85:
                copyInto(buffers[buffer], at, data);
                pages[page] = buffers[buffer].clone();
                return new byte[0];
            case 0x83: case 0x86:
                pages[page] = buffers[buffer].clone();
                return new byte[0];
            case 0x53: case 0x55:
                buffers[buffer] = pages[page].clone();
                return new byte[0];
            case 0x81:
                // A page erased here, like one never written, reads back as zeros once the
                // allocation above rebuilds it, whereas erased DataFlash reads 0xFF.
                pages[page] = null;
                return new byte[0];
            default:
                return null;
        }
    }

    static byte[] range(byte[] from, int at, int length) {
        return at + length > from.length ? null : Arrays.copyOfRange(from, at, at + length);
    }

    static void copyInto(byte[] to, int at, byte[] data) {
        System.arraycopy(data, 0, to, at, Math.min(data.length, to.length - at));
    }

    /** AT88SC153 at chip select 0xB0: action at 8 (low nibble: zone/operation), then address and data. */
    byte[] cryptoMemory(byte[] d) {
        int action = d[8] & 0xff;
        if ((action & 0xf0) != 0xB0) {
            return null;
        }
        int n = action & 0x0f, zone = n >> 2 & 3;
        int addr = d.length > 9 ? d[9] & 0x3f : 0, read = d[2] & 0xff;
        switch (n & 3) {
            case 0:
                if (zone == 3 ? (fuses & 1) != 0 : !writeAllowed) {
                    return null;
                }
                copyInto(zones[zone], addr, Arrays.copyOfRange(d, 10, d.length));
                return new byte[0];
            case 1:
                return range(zones[zone], addr, Math.min(read, 64 - addr));
            case 3: {
                int at = (n & 4) != 0 ? 0x34 : 0x30;
                // A wrong password only answers null, and no failed attempt is counted as the chip
                // counts them. Only a match with the write password at 0x30 sets writeAllowed. The
                // read password at 0x34 grants nothing, because reads here need no password.
                boolean ok = Arrays.equals(Arrays.copyOfRange(d, 9, 12), Arrays.copyOfRange(zones[3], at, at + 3));
                writeAllowed |= ok && at == 0x30;
                return ok ? new byte[0] : null;
            }
            default:
                break;
        }
        switch (n) {
            case 2:
                challenge = Arrays.copyOfRange(d, 9, 17);
                return new byte[0];
            case 6:
                return challenge != null && Arrays.equals(Arrays.copyOfRange(d, 9, 17), expected(challenge))
                        ? new byte[0] : null;
            case 0xA:
                fuses |= 1 << (d[9] & 7);
                return new byte[0];
            case 0xE:
                return new byte[]{(byte) fuses};
            default:
                return null;
        }
    }

    /** The answer the card expects to its authentication nonce: HMAC-SHA256 keyed by the secret, 8 bytes. */
    public byte[] expected(byte[] nonce) {
        try {
            // The key is the eight configuration-zone bytes from 0x20. HMAC-SHA256 is not the
            // AT88SC153's own authentication cipher, so only a host that computes this same
            // function passes the check in case 6.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Arrays.copyOfRange(zones[3], 0x20, 0x28), "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(nonce), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
