/*
 * Drives one reader through three card types in turn under Robolectric. A HardwareInterface is
 * opened on the attached USB device and is then shared by a Reader, a ReaderAT45D041 and a
 * ReaderAT88SC153. Each of these is opened, powered and closed before the next one starts. The
 * processor card gets ISO 7816-4 UPDATE BINARY and READ BINARY commands, and the memory cards get
 * their own command calls. Every reply lands in the same rx buffer, with its length in
 * rxLength[0].
 */
package brisato.ccid;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import standin.CcidCardReader;

/**
 * Example: opens the USB reader, powers the card and prints its ATR, then writes and reads back
 * data on each card type (processor card, AT45D041, AT88SC153), and closes. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        CcidCardReader device = CcidCardReader.attach(context, 0x058F, 0x9520);
        HardwareInterface hw = new HardwareInterface(HWType.eUSB);
        // Init claims the device's smart-card interface. All three readers below send through this
        // one hw, so it has to come first.
        hw.Init(manager, device.usbDevice);

        Reader reader = new Reader(hw);
        System.out.println("open: " + reader.open() + ", power on: " + reader.setPower(Reader.CCID_POWERON));
        System.out.println("ATR: " + reader.getAtrString());
        // A command APDU: class 0, UPDATE BINARY (D6), offset 0x0010 in P1-P2, Lc 5, then the five
        // bytes of "hello".
        byte[] update = {0, (byte) 0xD6, 0, 0x10, 5, 'h', 'e', 'l', 'l', 'o'};
        byte[] rx = new byte[64];
        // A one-element array, so each call can hand back the reply length in rxLength[0].
        int[] rxLength = {0};
        reader.transmit(update, update.length, rx, rxLength);
        byte[] read = {0, (byte) 0xB0, 0, 0x10, 5};
        reader.transmit(read, read.length, rx, rxLength);
        // The reply is the data followed by two status bytes. A five-byte read gives rxLength[0]
        // 7: the text is rx[0..4], and SW1 and SW2 are rx[5] and rx[6].
        System.out.println("processor card wrote 'hello', read '" + new String(rx, 0, rxLength[0] - 2) + "' SW "
                + String.format("%02X%02X", rx[rxLength[0] - 2], rx[rxLength[0] - 1]));
        System.out.println("close: " + reader.close());

        ReaderAT45D041 flash = new ReaderAT45D041(hw);
        flash.open();
        flash.setPower(Reader.CCID_POWERON);
        byte[] text = "DataFlash page 12".getBytes();
        flash.AT45D041Cmd((byte) 0x82, 12, 0, text.length, text, 1, rx, rxLength);
        flash.AT45D041Cmd((byte) 'R', 12, 0, text.length, new byte[text.length], 2, rx, rxLength);
        System.out.println("AT45D041 wrote '" + new String(text) + "', read '" + new String(rx, 0, rxLength[0]) + "'");
        flash.close();

        ReaderAT88SC153 crypto = new ReaderAT88SC153(hw);
        crypto.open();
        crypto.setPower(Reader.CCID_POWERON);
        int verified = crypto.AT88SC153Cmd_VerifyPassword((byte) 0, false, (byte) 0x22, (byte) 0, (byte) 0);
        byte[] zone = {10, 20, 30, 40};
        crypto.AT88SC153Cmd_WriteEeprom((byte) 2, (byte) 8, (byte) zone.length, zone);
        // Only rxLength[0] bytes of the shared 64-byte rx are printed, so leftovers from earlier
        // replies are cut off.
        crypto.AT88SC153Cmd_ReadEeprom((byte) 2, (byte) 8, (byte) zone.length, rx, rxLength);
        System.out.println("AT88SC153 password " + (verified == 0 ? "verified" : "refused") + ", zone 2 wrote "
                + Arrays.toString(zone) + ", read " + Arrays.toString(Arrays.copyOf(rx, rxLength[0])));
        System.out.println("close: " + crypto.close());
    }
}
