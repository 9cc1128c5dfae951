/*
 * Drives Reader, its AT45D041 and AT88SC153 subclasses, and UsbSession against a CcidCardReader
 * attached through Robolectric's UsbManager. setUp initialises a HardwareInterface on that device
 * before each test. The device's public fields (cardPresent, firmware, mode, profile) let a test
 * set its state and check what the reader sent. Reader calls return an int that is 0 on success,
 * and failures are compared after code() masks them.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import standin.CcidCardReader;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    UsbManager manager;
    CcidCardReader device;
    HardwareInterface hw;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // open() returns 0 for this vendor and product pair, while the second test shows that
        // another vendor with the same product is refused.
        device = CcidCardReader.attach(context, 0x058F, 0x9520);
        hw = new HardwareInterface(HWType.eUSB);
        hw.Init(manager, device.usbDevice);
    }

    static int code(int ret) {
        return SCError.maskStatus(ret);
    }

    @Test
    public void openPowerAtrStatusProtocolSerialAndClose() throws Exception {
        Reader reader = new Reader(hw);
        assertEquals(0, reader.open());
        byte[] status = new byte[1];
        assertEquals(0, reader.getCardStatus(status));
        assertEquals(Reader.SLOT_STATUS_CARD_INACTIVE, status[0]);

        assertEquals(0, reader.setPower(Reader.CCID_POWERON));
        // The ATR string holds the same bytes getAtr returns, written as uppercase hex with no
        // separators.
        assertEquals("3BD518008131FE4542524953418D", reader.getAtrString());
        assertArrayEquals(CcidCardReader.ATR, reader.getAtr());
        reader.getCardStatus(status);
        assertEquals(Reader.SLOT_STATUS_CARD_ACTIVE, status[0]);
        byte[] protocol = new byte[1];
        assertEquals(0, reader.getProtocol(protocol));
        assertEquals(Reader.CCID_PROTOCOL_T1, protocol[0]);

        byte[] serial = new byte[32];
        byte[] length = new byte[1];
        assertEquals(0, reader.getSN(serial, length));
        assertEquals("BR9520-0001", new String(serial, 0, length[0]));

        // close() drops the stored ATR, and a new open() followed by power-on gets it back.
        assertEquals(0, reader.close());
        assertNull(reader.getAtr());
        assertEquals(0, reader.open());
        assertEquals(0, reader.setPower(Reader.CCID_POWERON));
        assertArrayEquals(CcidCardReader.ATR, reader.getAtr());
    }

    @Test
    public void onlyKnownVendorsOpenAndAnAbsentCardFailsToPowerOn() throws Exception {
        HardwareInterface other = new HardwareInterface(HWType.eUSB);
        // The product is again 0x9520 but the vendor is 0x1234, and open() returns 4.
        other.Init(manager, CcidCardReader.attach(RuntimeEnvironment.getApplication(), 0x1234, 0x9520).usbDevice);
        assertEquals(4, new Reader(other).open());

        // With no card present, power-on fails with masked code 5 and leaves 0x42FE as the command
        // failure code; powering with 0 then gives 8.
        device.cardPresent = false;
        Reader reader = new Reader(hw);
        assertEquals(0, reader.open());
        assertEquals(5, code(reader.setPower(Reader.CCID_POWERON)));
        assertEquals(0x42FE, reader.getCmdFailCode());
        byte[] status = new byte[1];
        reader.getCardStatus(status);
        assertEquals(Reader.SLOT_STATUS_CARD_ABSENT, status[0]);
        assertEquals(8, code(reader.setPower(0)));
    }

    @Test
    public void apdusTravelInChainedBlocksBothWays() throws Exception {
        Reader reader = new Reader(hw);
        reader.open();
        byte[] apdu = {0, (byte) 0xB0, 0, 0, 4};
        byte[] rx = new byte[1024];
        int[] rxLength = {0};
        // A transmit before power-on fails with masked code 17 and failure code 0x41FE.
        assertEquals(17, code(reader.transmit(apdu, apdu.length, rx, rxLength)));
        assertEquals(0x41FE, reader.getCmdFailCode());

        reader.setPower(Reader.CCID_POWERON);
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // Byte 4 stays 0 and bytes 5 and 6 hold 600 big-endian (0x02, 0x58), so the data starts at
        // index 7 and the command is 7 + 600 = 607 bytes long.
        byte[] update = new byte[7 + data.length];
        update[1] = (byte) 0xD6;
        update[5] = (byte) (data.length >> 8);
        update[6] = (byte) data.length;
        System.arraycopy(data, 0, update, 7, data.length);
        assertEquals(0, reader.transmit(update, update.length, rx, rxLength));
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, Arrays.copyOf(rx, rxLength[0]));

        // Asks for 0x0258 = 600 bytes; the 602-byte reply is the 600 written bytes followed by two
        // trailing bytes.
        byte[] read = {0, (byte) 0xB0, 0, 0, 0, 2, 0x58};
        assertEquals(0, reader.transmit(read, read.length, rx, rxLength));
        assertEquals(602, rxLength[0]);
        assertArrayEquals(data, Arrays.copyOf(rx, 600));

        // A receive buffer too small for the response fails the transfer and frees the reader.
        assertEquals(1, code(reader.transmit(read, read.length, new byte[100], rxLength)));
        assertEquals(0, reader.transmit(read, read.length, rx, rxLength));
    }

    @Test
    public void escapeAndSwitchModeUploadTheProfileForTheFirmware() throws Exception {
        Reader reader = new Reader(hw);
        reader.open();
        byte[] rx = new byte[16];
        int[] rxLength = {0};
        // An 8-byte escape command comes back as 8 bytes, with 20 at index 7.
        assertEquals(0, reader.escape(new byte[]{0x40, (byte) 0xC7, 0, 0, 0, 0, 0, 0}, 8, rx, rxLength));
        assertEquals(8, rxLength[0]);
        assertEquals(20, rx[7]);

        // Switching to the AT45D041 mode sets the device's mode to 7 and uploads
        // ResponseTable7.current as the first four profile bytes.
        assertEquals(0, reader.switchMode(Reader.CardModeAT45D041));
        assertEquals(7, device.mode);
        assertArrayEquals(ResponseTable7.current, Arrays.copyOf(device.profile, 4));
        // With the device's firmware set to {1, 18}, switching to mode 3 uploads
        // ResponseTable3.legacy.
        device.firmware = new byte[]{1, 18};
        assertEquals(0, reader.switchMode((byte) 3));
        assertArrayEquals(ResponseTable3.legacy, Arrays.copyOf(device.profile, 4));
    }

    @Test
    public void at45d041PagesKeepWhatIsWritten() throws Exception {
        ReaderAT45D041 reader = new ReaderAT45D041(hw);
        assertEquals(0, reader.open());
        reader.setPower(Reader.CCID_POWERON);
        byte[] data = "page seven, byte five".getBytes();
        byte[] out = new byte[300];
        int[] outLength = {0};
        // Writes the bytes with command 0x82 at page 7, offset 5, then reads the same span back
        // with 'R'; outLength[0] gives how many bytes came back.
        assertEquals(0, reader.AT45D041Cmd((byte) 0x82, 7, 5, data.length, data, 1, out, outLength));
        assertEquals(0, reader.AT45D041Cmd((byte) 'R', 7, 5, data.length, new byte[data.length], 2, out, outLength));
        assertArrayEquals(data, Arrays.copyOf(out, outLength[0]));
        assertEquals(0, reader.AT45D041Cmd((byte) 'W', 0, 0, 0, null, 3, out, outLength));
        assertEquals((byte) 0x9C, out[0]);
    }

    @Test
    public void at88sc153ZonesPasswordsChipSelectFusesAndAuthentication() throws Exception {
        ReaderAT88SC153 reader = new ReaderAT88SC153(hw);
        assertEquals(0, reader.open());
        reader.setPower(Reader.CCID_POWERON);
        byte[] data = {1, 2, 3, 4, 5};
        // A write to zone 1 fails with masked code 2 until a password is verified, and a wrong
        // password fails the same way.
        assertEquals(2, code(reader.AT88SC153Cmd_WriteEeprom((byte) 1, (byte) 4, (byte) 5, data)));
        assertEquals(2, code(reader.AT88SC153Cmd_VerifyPassword((byte) 0, false, (byte) 9, (byte) 9, (byte) 9)));
        // Password 0x22, 0, 0 at index 0 opens zone 1 to both the write and the read below.
        assertEquals(0, reader.AT88SC153Cmd_VerifyPassword((byte) 0, false, (byte) 0x22, (byte) 0, (byte) 0));
        assertEquals(0, reader.AT88SC153Cmd_WriteEeprom((byte) 1, (byte) 4, (byte) 5, data));
        byte[] read = new byte[16];
        int[] readLength = {0};
        assertEquals(0, reader.AT88SC153Cmd_ReadEeprom((byte) 1, (byte) 4, (byte) 5, read, readLength));
        assertArrayEquals(data, Arrays.copyOf(read, readLength[0]));

        // Mask 0xC0 makes the same read fail with code 2, and 0xB0 brings back the mask that
        // worked.
        reader.AT88SC153Cmd_ChangeChipSelectMask((byte) 0xC0);
        assertEquals(2, code(reader.AT88SC153Cmd_ReadEeprom((byte) 1, (byte) 4, (byte) 5, read, readLength)));
        reader.AT88SC153Cmd_ChangeChipSelectMask((byte) 0xB0);

        // After WriteFuse(0), ReadFuse reports 1 in fuse[0], and a write to zone 3 at 0x30 is
        // refused.
        assertEquals(0, reader.AT88SC153Cmd_WriteFuse((byte) 0));
        byte[] fuse = new byte[4];
        assertEquals(0, reader.AT88SC153Cmd_ReadFuse(fuse));
        assertEquals(1, fuse[0]);
        assertEquals(2, code(reader.AT88SC153Cmd_WriteEeprom((byte) 3, (byte) 0x30, (byte) 3, data)));

        byte[] nonce = {8, 7, 6, 5, 4, 3, 2, 1};
        assertEquals(0, reader.AT88SC153Cmd_InitializeAuthentication(nonce));
        // After InitializeAuthentication with this nonce, the check fails for the nonce itself and
        // passes only for device.expected(nonce).
        assertEquals(2, code(reader.AT88SC153Cmd_VerifyAuthentication(nonce)));
        assertEquals(0, reader.AT88SC153Cmd_VerifyAuthentication(device.expected(nonce)));
    }

    @Test
    public void usbSessionReadsTheSlotStatusOverItsOwnHandler() {
        // UsbSession opens the device with its own CcidReader; getStatus() is 0 while it is open
        // and 1 after close().
        UsbSession session = new UsbSession(manager, device.usbDevice, new CcidReader());
        assertEquals(0, session.getStatus());
        int[] status = {-1};
        assertEquals(0, session.readStatus(status));
        // readStatus puts the slot status in the low byte and 3 in bits 8 and up, that is, the
        // slot status ORed with 0x300.
        assertEquals(Reader.SLOT_STATUS_CARD_INACTIVE | 3 << 8, status[0]);
        session.close();
        assertEquals(1, session.getStatus());
    }
}
