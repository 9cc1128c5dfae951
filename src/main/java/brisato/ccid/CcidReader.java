/*
 * Builds and parses CCID bulk messages for a smart-card reader. Each command fills a 10-byte
 * header (message type, length, slot, sequence number and three parameter bytes), sends it with
 * HardwareInterface.Tx and reads the reply with Rx. It then checks the reply type in byte 0 and
 * decodes the status in byte 7 and the error in byte 8. Protected wrappers choose the message type
 * and parameter bytes and pass them to private senders, which share commandLock; the lock is taken
 * with tryLock, so a concurrent command fails at once, and it is released on every return path.
 * setMaxMessageLength must run before any command, because it sizes the receive buffers and the
 * transfer chunks. Messages sent through a CcidHandler use their own sequence counter and take no
 * lock, and static helpers compare USB descriptors read from the device with fixed tables.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//*****************************************************************************
public class CcidReader
{
    //======================== SYNCHRONIZATION AND DEFINITION =============

    private static byte sequenceNumber = 0;
    /**
     * Holds the last failure as (status byte << 8) + error byte; for example, status 0x41 with
     * error 0xFE gives 0x41FE. It is reset to 0 at the start of each hardware-path command, so it
     * only describes the most recent one.
     */
    private int errorCode;
    /**
     * Stays 0 until setMaxMessageLength runs, so receive buffers sized from it would have no room
     * before then.
     */
    private int maxMessageLength;
    /**
     * This is the payload room left after the 10-byte header, and it is used as the chunk size in
     * transferChained.
     */
    private int maxDataLength;

    public final int getErrorCode()
    {
        return errorCode;
    }

    private AlDebug debug = AlDebug.getInstance();

    public byte status = 0;

    /**
     * Allows only one request/response exchange on the hardware path at a time; callers that find
     * it held get an error code instead of blocking.
     */
    private Lock commandLock;
    /**
     * Numbers only the messages sent by sendViaHandler, separately from the shared static counter.
     */
    private byte altSequenceNumber;

    //-------------------------------------------------------------------------
    public CcidReader()
    {
        // Because the counter is static, resetting it here also restarts the numbering for any
        // other live instance.
        sequenceNumber = 0;
        status = 0;
        commandLock = new ReentrantLock();
        altSequenceNumber = 0;
    }

    //-------------------------------------------------------------------------
    //=================== GENERIC METHODS ====================================

    //-------------------------------------------------------------------------
    protected final void setMaxMessageLength(int maxMsgSize) {
        // A size of 0 means none was given, so 0x110 (272) is used; maxDataLength then becomes
        // 262.
        if (maxMsgSize == 0)
            maxMsgSize = 0x110;

        maxMessageLength = maxMsgSize;
        // Every CCID message carries a 10-byte header, so the payload room is the message size
        // minus 10.
        maxDataLength = maxMessageLength - 10;
    }

    //-------------------------------------------------------------------------
    // Reads an RDR_to_PC_DataBlock (0x80), waiting again while the reader
    // asks for a time extension (status 0x80)
    private int receiveResponse(HardwareInterface hardware, byte[] receiveBuffer, int[] bufferSize) {
        int result;
        while (true) {
            try {
                // bufferSize[0] goes in as the room in receiveBuffer and is read afterwards as the
                // received length, from which callers derive the payload size.
                result = hardware.Rx(receiveBuffer, bufferSize);
            } catch (Exception e) {
                // An exception from Rx is turned into the generic transfer error code instead of
                // propagating.
                return Debug.retCode((byte) 2, Debug._LINE_(), 1);
            }

            if (result != 0)
                return result;

            Debug.recErrString((byte) 2, Debug._LINE_(), bufferSize[0]);
            // A reported length larger than maxMessageLength could not have fit the buffer, so it
            // is rejected.
            if (bufferSize[0] > maxMessageLength)
                return Debug.retCode((byte) 2, Debug._LINE_(), 1);

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[0]);
            // Byte 0 must be the DataBlock type 0x80; any other reply type is treated as an error.
            if((receiveBuffer[0]  & 0xFF) != 128)
                return Debug.retCode((byte) 2, Debug._LINE_(), 1);

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[7]);
            // Only a status byte of exactly 0x80 means a time extension. Any other status ends the
            // wait and is left for the caller to decode.
            if((receiveBuffer[7] & 0xFF) != 128)
                break;

            try {
                // The 80 ms pause gives the reader time before the next read; an interrupt only
                // cuts the pause short and the loop carries on.
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }

            // Rx overwrote the length with the size of the time-extension message, so the full
            // room is restored before reading again.
            bufferSize[0] = maxMessageLength;
        }
        return 0;
    }

    //=========================================================================
    //==================== COMMANDS ==========================================

    //=========================================================================
    //==== PowerOn
    //  sends PC_to_RDR_IccPowerOn (0x62) and copies the ATR
    //==================== PowerOnCommand
    private int powerOnCommand(HardwareInterface hardware, byte bSlot, byte bPowerSelect,
            byte[] bAtr, byte[] pATRExtendedInfo, int maxLength,
            byte[] pProtocolNum, int[] bIndex) {
        // The receive buffer is sized from maxMessageLength, so setMaxMessageLength must already
        // have run.
        byte[] sendBuffer = new byte[10];
        byte[] receiveBuffer = new byte[maxMessageLength];
        int[] bufferSize = new int[1];
        int result = 0;

        // The lock is non-blocking: if another thread holds it, the call returns code 3 at once
        // and nothing is sent.
        if (!commandLock.tryLock())
            return Debug.retCode((byte) 2, Debug._LINE_(), 3);

        errorCode = 0;
        try
        {
            // 98 is 0x62, the IccPowerOn type. When called through powerOn, bPowerSelect carries
            // the slot into byte 5 and bAtr[0] carries the power select into byte 7.
            sendBuffer[0] = 98;
            sendBuffer[1] = 0;
            sendBuffer[2] = 0;
            sendBuffer[3] = 0;
            sendBuffer[4] = 0;
            sendBuffer[5] = bPowerSelect;
            sendBuffer[6] = sequenceNumber++;
            sendBuffer[7] = bAtr[0];
            sendBuffer[8] = bAtr[1];
            sendBuffer[9] = bAtr[2];

            // Set before the exchange so that receiveResponse knows the full room available in
            // receiveBuffer.
            bufferSize[0] = maxMessageLength;
            result = hardware.Tx(sendBuffer, 10);
            if(result != 0)
            {
                commandLock.unlock();
                return result;
            }

            result = receiveResponse(hardware, receiveBuffer, bufferSize);
            if(result != 0)
            {
                commandLock.unlock();
                return result;
            }

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[7]);
            // Masking with 0xFF makes the status read as 0..255, so the later shift and
            // comparisons do not see sign extension.
            int status = 0xFF & receiveBuffer[7];
            // Bits 0-1 give the card state and are tested before the command-failed bits 6-7. As a
            // result, status 0x42 returns code 5 here, not code 2.
            int status1 = status & 3;

            if(status1 == 2) {
                result = Debug.retCode((byte) 2, Debug._LINE_(), 5);
                // For example, status 0x42 with error byte 0xFE gives errorCode 0x42FE.
                errorCode = (status << 8) + (0xFF & receiveBuffer[8]);

                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(errorCode));
            }
            else if(status1 == 1) {
                result = Debug.retCode((byte) 2, Debug._LINE_(), 17);
                errorCode = (status << 8) + (0xFF & receiveBuffer[8]);

                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(errorCode));
            }
            else if((status & 0xC0) != 0){
                result = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                errorCode = (status << 8) + (0xFF & receiveBuffer[8]);

                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(errorCode));

            }
            else {
                // The ATR length is the received length minus the header; for example, 30 bytes
                // received gives a 20-byte ATR taken from receiveBuffer[10..29].
                bIndex[0] = (bufferSize[0] - 10);

                for (int i = 0; i < bufferSize[0] - 10; i++)
                    pProtocolNum[i] = receiveBuffer[(i + 10)];

                result = 0;
                commandLock.unlock();
                return result;
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from a pProtocolNum too small for the ATR, becomes code
            // 1, and the shared unlock below still runs.
            result = Debug.retCode((byte) 2, Debug._LINE_(), 1);
        }

        commandLock.unlock();
        return result;
    }

    //=========================================================================
    //==== SimpleCommand
    //  sends a 10 byte command and expects RDR_to_PC_SlotStatus (0x81)
    private int sendSimpleCommand(HardwareInterface hardware, byte cmd, byte bSlot, byte[] bAtr,
            byte[] status, byte[] errorCode) {
        byte[] sendBuffer = new byte[10];
        // Only a 10-byte SlotStatus reply is expected, so both the buffer and the requested room
        // are fixed at 10.
        byte[] receiveBuffer = new byte[10];
        int[] bufferSize = new int[1];
        int ret = 0;

        if (!commandLock.tryLock())
            return Debug.retCode((byte) 2, Debug._LINE_(), 3);

        // The this. prefix is needed because the errorCode parameter shadows the field.
        this.errorCode = 0;
        try
        {
            sendBuffer[0] = cmd;
            sendBuffer[1] = 0;
            sendBuffer[2] = 0;
            sendBuffer[3] = 0;
            sendBuffer[4] = 0;
            // bSlot goes into byte 5, the slot field, and the three bAtr bytes fill parameter
            // bytes 7 to 9.
            sendBuffer[5] = bSlot;
            sendBuffer[6] = sequenceNumber++;
            sendBuffer[7] = bAtr[0];
            sendBuffer[8] = bAtr[1];
            sendBuffer[9] = bAtr[2];

            bufferSize[0] = 10;
            ret = hardware.Tx(sendBuffer, 10);

            if (ret != 0)
            {
                commandLock.unlock();
                return ret;
            }

            ret = hardware.Rx(receiveBuffer, bufferSize);
            if (ret != 0)
            {
                commandLock.unlock();
                return ret;
            }

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[0]);
            // 129 is 0x81, the SlotStatus type; any other reply type is a transfer error.
            if((receiveBuffer[0] & 0xFF) != 129) {
                ret = Debug.retCode((byte) 2, Debug._LINE_(), 1);
                commandLock.unlock();
                return ret;
            }

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[7]);
            // The raw status is stored before the check, so the caller sees it even when the
            // command failed.
            status[0] = receiveBuffer[7];
            // Only the command-failed bits 6-7 are tested here, so card-state bits 0-1 alone do
            // not cause an error, unlike in powerOnCommand.
            if ((status[0] & 0xC0) == 0) {
                // On success the caller receives reply byte 9 in errorCode[0].
                errorCode[0] = receiveBuffer[9];
                ret = 0;
                commandLock.unlock();
                return ret;
            }

            ret = Debug.retCode((byte) 2, Debug._LINE_(), 2);
            this.errorCode = ((status[0] << 8) + (0xFF & receiveBuffer[8]));

            Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.errorCode));
        }
        catch (Exception e) {
            ret = Debug.retCode((byte) 2, Debug._LINE_(), 1);
        }

        commandLock.unlock();
        return ret;
    }

    //========================= CommandWithData
    //  sends a command with data and expects RDR_to_PC_Parameters (0x82)
    private int sendCommandWithData(HardwareInterface hardware, byte cmd,
            byte bSlot, byte[] sendData, int sendDataLen,
            byte[] receiveData, int[] receiveDataLen, byte[] errorCode) {
        int ret = 0;
        // When sendData is null and sendDataLen is 0, as getParameters passes, the buffer is just
        // the header and the copy loop never runs.
        int bufferLength = sendDataLen + 10;
        byte[] sendBuffer = new byte[bufferLength];
        byte[] receiveBuffer = new byte[maxMessageLength];
        int[] bufferSize = new int[1];

        if (!commandLock.tryLock())
            return Debug.retCode((byte) 2, Debug._LINE_(), 3);

        this.errorCode = 0;
        try
        {
            sendBuffer[0] = cmd;
            // The data length goes into byte 1, and bytes 2 to 4 stay 0.
            sendBuffer[1] = (byte)sendDataLen;
            sendBuffer[2] = 0;
            sendBuffer[3] = 0;
            sendBuffer[4] = 0;
            sendBuffer[5] = bSlot;
            sendBuffer[6] = sequenceNumber++;
            // errorCode[0] works in both directions: its input is sent as parameter byte 7, and on
            // success it is replaced with reply byte 9. getParameters and setParameters pass
            // protocolNum here.
            sendBuffer[7] = errorCode[0];
            sendBuffer[8] = 0;
            sendBuffer[9] = 0;
            bufferSize[0] = maxMessageLength;

            for (int i = 0; i < sendDataLen; i++)
                sendBuffer[(i + 10)] = sendData[i];

            ret = hardware.Tx(sendBuffer, bufferLength);
            if (ret != 0)
            {
                commandLock.unlock();
                return ret;
            }

            ret = hardware.Rx(receiveBuffer, bufferSize);
            if (ret != 0)
            {
                commandLock.unlock();
                return ret;
            }

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[0]);
            // 130 is 0x82, the Parameters reply type.
            if((receiveBuffer[0] & 0xFF) != 130) {
                ret = Debug.retCode((byte) 2, Debug._LINE_(), 1);
                commandLock.unlock();
                return ret;
            }

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[7]);
            int statusData = 0xFF & receiveBuffer[7];
            // Here the command-failed bits are tested first, so status 0x42 yields code 2;
            // powerOnCommand and transferChained test in the reverse order.
            if ((statusData & 0xC0) != 0) {
                ret = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                this.errorCode = ((statusData << 8) + (0xFF & receiveBuffer[8]));

                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(this.errorCode));
            }
            else {
                int status = statusData & 3;
                if(status == 1) {
                    ret = Debug.retCode((byte) 2, Debug._LINE_(), 17);
                    this.errorCode = ((statusData << 8) + (0xFF & receiveBuffer[8]));

                    Debug.recErrString((byte) 2, Debug._LINE_(),
                            Integer.toHexString(this.errorCode));
                }
                else if(status == 2) {
                    ret = Debug.retCode((byte) 2, Debug._LINE_(), 5);
                    this.errorCode = ((statusData << 8) + (0xFF & receiveBuffer[8]));

                    Debug.recErrString((byte) 2, Debug._LINE_(),
                            Integer.toHexString(this.errorCode));
                }
                else {
                    // The payload length is the received length minus 10. receiveData must hold
                    // that many bytes, or the copy throws and the call ends with code 1.
                    receiveDataLen[0] = (bufferSize[0] - 10);
                    errorCode[0] = receiveBuffer[9];

                    for (int i = 0; i < bufferSize[0] - 10; i++)
                        receiveData[i] = receiveBuffer[(i + 10)];

                    ret = 0;
                    commandLock.unlock();
                    return ret;
                }
            }
        }
        catch (Exception e) {
            ret = Debug.retCode((byte) 2, Debug._LINE_(), 1);
        }

        commandLock.unlock();
        return ret;
    }

    //========================== xfrBlockChunk
    //  sends one PC_to_RDR_XfrBlock (0x6F) block, chunk is wLevelParameter
    private int sendXfrBlockChunk(HardwareInterface hardware, byte bSlot, byte cmd, byte chunk,
            byte errorCode, byte[] sendData, int sendDataLen) {
        int result = 0;
        int number = sendDataLen + 10;
        byte[] sendBuffer = new byte[number];

        Debug.recErrString((byte) 2, Debug._LINE_(), chunk, (byte) 0);
        Debug.recErrString((byte) 2, Debug._LINE_(), sendDataLen);

        // This method takes no lock of its own, since its only caller, transferChained, already
        // holds commandLock. It only sends; reading the reply is left to the caller.
        this.errorCode = 0;
        sendBuffer[0] = 111;
        // The data length is split little-endian across bytes 1 and 2; for example, 262 (0x106)
        // gives 0x06 and then 0x01.
        sendBuffer[1] = (byte)(sendDataLen % 256);
        sendBuffer[2] = (byte)(sendDataLen / 256);
        sendBuffer[3] = 0;
        sendBuffer[4] = 0;
        sendBuffer[5] = bSlot;
        sendBuffer[6] = sequenceNumber++;
        sendBuffer[7] = 0;
        // chunk fills byte 8, the low byte of the level parameter, and byte 9 stays 0.
        sendBuffer[8] = chunk;
        sendBuffer[9] = 0;
        for (int i = 0; i < sendDataLen; i++)
            sendBuffer[(i + 10)] = sendData[i];

        // The Tx result is returned unchanged, so 0 means the block was sent.
        result = hardware.Tx(sendBuffer, number);

        return result;
    }

    //=========================================================================
    //=== PowerOn
    //  powers the card on, the ATR is returned in atrResult
    protected final int powerOn(HardwareInterface hardware, byte slot, byte powerSelect,
            byte[] atrResult, int[] atrSize) {
        // paramData supplies the three parameter bytes, with powerSelect first. The (byte) 98
        // argument lands in powerOnCommand's bSlot, and slot lands in its bPowerSelect, which is
        // written to header byte 5. atrSize[0] receives the ATR length and atrResult the ATR
        // bytes.
        byte[] paramData = { 0, 0, 0 };
        paramData[0] = powerSelect;
        return powerOnCommand(hardware, (byte) 98,
                slot, paramData, null, 0, atrResult, atrSize);
    }

    //=========================================================================
    //=== PowerOff
    //  sends PC_to_RDR_IccPowerOff (0x63)
    protected final int powerOff(HardwareInterface hardware, byte slot) {
        // Status and error go into locals and are dropped, so only the return code reaches the
        // caller; getErrorCode still reports a failure.
        byte[] slotStatus = new byte[1];
        byte[] errCode = new byte[2];
        byte[] paramData = { 0, 0, 0 };
        return sendSimpleCommand(hardware, (byte) 99, slot, paramData, slotStatus, errCode);
    }

    //=========================================================================
    //=== SlotStatus
    //  sends PC_to_RDR_GetSlotStatus (0x65)
    protected final int getSlotStatus(HardwareInterface hardware,
            byte slot, byte[] slotStatus, byte[] errCode) {
        byte[] paramData = { 0, 0, 0 };
        // 101 is 0x65. slotStatus[0] receives the raw status byte, and errCode[0] receives reply
        // byte 9 on success.
        return sendSimpleCommand(hardware, (byte) 101, slot, paramData, slotStatus, errCode);
    }

    //=========================================================================
    //=== Chained XfrBlock transfer
    //  sends the data in blocks of maxDataLength and collects the response
    //  blocks until the reader reports the last one
    protected final int transferChained(HardwareInterface hardware,
            byte slot, byte[] sendData, int sendSize, byte[] receiveData, int[] receiveSize, int protocolNum) {
        // Chunks hold at most maxDataLength bytes, so each XfrBlock fits in one message.
        byte[] sendBuffer = new byte[maxDataLength];
        byte[] receiveBuffer = new byte[maxMessageLength];
        int[] bufferSize = new int[1];
        byte[] chainParameter = new byte[1];
        int result;

        // receiveSize[0] serves as the write offset into receiveData and grows with each response
        // block. It is cleared before the lock check, so it reads 0 even when the lock was busy.
        receiveSize[0] = 0;
        if (!commandLock.tryLock())
            return Debug.retCode((byte) 2, Debug._LINE_(), 3);

        boolean isFirstCommand = true;
        // While request bytes remain this stays true. After the last chunk, each further round
        // sends an empty block to fetch the next response block.
        boolean isSendCommandState = true;

        int offset = 0;
        try {
            do
            {
                Debug.recErrString((byte) 2, Debug._LINE_(), maxMessageLength);

                int dataLength = 0;
                // Level 16 with no data is what gets sent once all request data is out; it asks
                // the reader for the next block of the response.
                int command = 16;

                if (isSendCommandState == true)
                {
                    Debug.recErrString((byte) 2, Debug._LINE_(), Boolean.toString(isFirstCommand),
                            Integer.toString(sendSize));

                    // The level codes are 0 for a request that fits in one block, 1 for the first
                    // of several, 3 for a middle block and 2 for the last. For example, with
                    // maxDataLength 262 and sendSize 600, the blocks are 262 bytes with 1, 262
                    // with 3, then 76 with 2.
                    if(isFirstCommand == true) {
                        if (sendSize <= maxDataLength) {
                            dataLength = sendSize;
                            command = 0;
                        }
                        else {
                            dataLength = maxDataLength;
                            command = 1;
                        }
                        isFirstCommand = false;
                    }
                    else {
                        if (sendSize <= maxDataLength) {
                            dataLength = sendSize;
                            command = 2;
                        }
                        else {
                            dataLength = maxDataLength;
                            command = 3;
                        }
                    }
                    // With a sendSize of 0 from the start, one empty block with level 0 is sent
                    // and the send state is cleared at once.
                    sendSize -= dataLength;
                    if (sendSize == 0)
                        isSendCommandState = false;

                    System.arraycopy(sendData, offset, sendBuffer, 0, dataLength);
                }

                result = sendXfrBlockChunk(hardware, slot, (byte) 0, (byte) command, (byte) 0,
                        sendBuffer, dataLength);
                if(result != 0)
                {
                    commandLock.unlock();
                    return result;
                }

                // The offset advances by the amount just sent, so empty follow-up blocks leave it
                // unchanged.
                offset += dataLength;

                // The full room is restored each round, because receiveResponse treats
                // bufferSize[0] as an in/out value.
                bufferSize[0] = maxMessageLength;
                result = receiveResponse(hardware, receiveBuffer, bufferSize);

                if (result == 0)
                {
                    Debug.recErrString((byte) 2, Debug._LINE_(), bufferSize[0],
                            receiveBuffer[7]);

                    int status = 0xFF & receiveBuffer[7];
                    int status1 = status & 3;
                    // The order matches powerOnCommand: card-state bits are tested before the
                    // command-failed bits, and each failure stores the composed errorCode.
                    if (status1 == 2) {
                        result = Debug.retCode((byte) 2, Debug._LINE_(), 5);
                        errorCode = (status << 8) + (0xFF & receiveBuffer[8]);

                        Debug.recErrString((byte) 2, Debug._LINE_(),
                                Integer.toHexString(errorCode));
                    }
                    else if(status1 == 1) {
                        result = Debug.retCode((byte) 2, Debug._LINE_(), 17);
                        errorCode = (status << 8) + (0xFF & receiveBuffer[8]);

                        Debug.recErrString((byte) 2, Debug._LINE_(),
                                Integer.toHexString(errorCode));
                    }
                    else if((status & 0xC0) != 0) {
                        result = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                        errorCode = (status << 8) + (0xFF & receiveBuffer[8]);

                        Debug.recErrString((byte) 2, Debug._LINE_(),
                                Integer.toHexString(this.errorCode));
                    }
                    else {
                        // Byte 9 of a good reply is the chain parameter that decides whether the
                        // loop continues.
                        chainParameter[0] = receiveBuffer[9];
                    }
                }
                if(result != 0)
                {
                    commandLock.unlock();
                    return result;
                }

                Debug.recErrString((byte) 2, Debug._LINE_(), bufferSize[0]);

                // Each block's payload, the received length minus 10, is appended at
                // receiveSize[0].
                dataLength = bufferSize[0] - 10;
                System.arraycopy(receiveBuffer, 10, receiveData, receiveSize[0], dataLength);
                // The loop ends when the reader returns chain parameter 0 or 2; any other value
                // leads to another round with a level 16 request.
                receiveSize[0] += dataLength;
            } while (chainParameter[0] != 0 && chainParameter[0] != 2);
        } catch (Exception e) {
            // A transfer that throws, or response blocks past the end of receiveData, end the chain
            // with a transfer error, and the lock is released below.
            result = Debug.retCode((byte) 2, Debug._LINE_(), 1);
        }

        commandLock.unlock();
        // On a normal exit, result holds the 0 from the last receiveResponse.
        return result;
    }

    //=========================================================================
    //=== GetParameters
    //  sends PC_to_RDR_GetParameters (0x6C)
    protected final int getParameters(HardwareInterface hardware, byte slot,
            byte[] receiveData, int[] receiveSize, byte[] protocolNum) {
        // protocolNum[0] is cleared because sendCommandWithData sends it as header byte 7; on
        // success it comes back holding reply byte 9.
        protocolNum[0] = 0;
        return sendCommandWithData(hardware, (byte) 108, slot, null, 0,
                receiveData, receiveSize, protocolNum);
    }

    //=========================================================================
    //=== SetParameters
    //  sends PC_to_RDR_SetParameters (0x61)
    protected final int setParameters(HardwareInterface hardware, byte slot,
            byte[] sendData, int sendSize, byte[] receiveData, int[] receiveSize, byte[] protocolNum) {
        // protocolNum[0] is sent as header byte 7 and, on success, replaced with reply byte 9.
        // sendSize is written to header byte 1.
        return sendCommandWithData(hardware, (byte) 97, slot, sendData, sendSize,
                receiveData, receiveSize, protocolNum);
    }

    //=========================================================================
    //=== Escape
    //  sends PC_to_RDR_Escape (0x6B) and expects RDR_to_PC_Escape (0x83);
    //  receiveSize[0] is the expected length on input (0 = any)
    protected final int sendEscape(HardwareInterface hardware, byte slot,
            byte[] sendData, int sendSize, byte[] receiveData, int[] receiveSize) {
        int bufferLength = sendSize + 10;
        byte[] sendBuffer = new byte[bufferLength];
        byte[] receiveBuffer = new byte[maxMessageLength];
        int[] bufferSize = new int[1];

        if (!commandLock.tryLock())
            return Debug.retCode((byte) 2, Debug._LINE_(), 3);

        errorCode = 0;
        int ret = 0;
        int result;
        try
        {
            // ret is preset to 1, so an exception thrown before Tx makes the catch return 1.
            ret = 1;
            sendBuffer[0] = 107;
            // The length is split little-endian across bytes 1 and 2, as in sendXfrBlockChunk.
            sendBuffer[1] = (byte)(sendSize % 256);
            sendBuffer[2] = (byte)(sendSize / 256);
            sendBuffer[3] = 0;
            sendBuffer[4] = 0;
            sendBuffer[5] = slot;
            sendBuffer[6] = sequenceNumber++;
            sendBuffer[7] = 0;
            sendBuffer[8] = 0;
            sendBuffer[9] = 0;

            for (int i = 0; i < sendSize; i++)
                sendBuffer[(i + 10)] = sendData[i];

            // For example, an expected 20 bytes gives room 30, while an expected 300 against a 272
            // limit is capped at 272.
            if (receiveSize[0] == 0) {
                bufferSize[0] = maxMessageLength;
            }
            else {
                bufferSize[0] = receiveSize[0] + 10;
                if (maxMessageLength < bufferSize[0])
                    bufferSize[0] = maxMessageLength;
            }

            ret = hardware.Tx(sendBuffer, bufferLength);
            if (ret != 0)
            {
                commandLock.unlock();
                return ret;
            }

            ret = hardware.Rx(receiveBuffer, bufferSize);
            if (ret != 0)
            {
                commandLock.unlock();
                return ret;
            }

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[0]);
            // 131 is 0x83, the Escape reply type.
            if ((receiveBuffer[0] & 0xFF) != 131) {
                ret = Debug.retCode((byte) 2, Debug._LINE_(), 1);
                commandLock.unlock();
                return ret;
            }

            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuffer[7]);
            int statusData = 0xFF & receiveBuffer[7];
            // Only the command-failed bits 6-7 decide success; the card-state bits are not checked
            // here.
            if ((statusData & 0xC0) == 0) {
                // the data is only copied when the caller's buffer is large enough
                if (receiveData != null) {
                    if (receiveData.length >= bufferSize[0] - 10) {
                        for (int i = 0; i < bufferSize[0] - 10; i++)
                            receiveData[i] = receiveBuffer[(i + 10)];
                    }
                }
                // The length is reported even when receiveData was null or too small and nothing
                // was copied, so callers can compare it with their buffer.
                receiveSize[0] = bufferSize[0] - 10;
                commandLock.unlock();
                return 0;
            }

            result = Debug.retCode((byte) 2, Debug._LINE_(), 2);
            ret = result;
            // This is composed as in the other commands, for example status 0x40 with error 0x05
            // gives 0x4005.
            errorCode = (statusData << 8) + (0xFF & receiveBuffer[8]);

            Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(errorCode));
        }
        catch (Exception e) {
            result = ret;
        }

        commandLock.unlock();
        return result;
    }

    //*************************************************************************
    //*************************************************************************
    //     H  A  N  D  L  E  R   Command  C A L L S
    //*************************************************************************
    //*************************************************************************

    //==== Handler command
    /**
     * Sends a 10 byte command through the handler
     *
     * @param ccidObj CcidHandler object
     *
     * @return int 0 on success, 1 on a transfer error, 2 on an error status
     * @throws NullPointerException
     */
    private int sendViaHandler(CcidHandler ccidObj, byte cmd, byte[] bAtr,
            byte[] status, byte[] errorCode)
                    throws NullPointerException {
        byte[] sendBuffer = new byte[10];
        byte[] receiveBuffer = new byte[10];
        int[] recCount = new int[1];
        // result starts at 1, so an exception anywhere, which the empty catch swallows, returns 1.
        int result = 1;

        try {
            sendBuffer[0] = cmd;
            sendBuffer[1] = 0;
            sendBuffer[2] = 0;
            sendBuffer[3] = 0;
            sendBuffer[4] = 0;
            // Byte 5 is fixed at 0, so this path always addresses slot 0. The messages are
            // numbered by altSequenceNumber and take no commandLock.
            sendBuffer[5] = 0;
            sendBuffer[6] = altSequenceNumber++;
            sendBuffer[7] = bAtr[0];
            sendBuffer[8] = bAtr[1];
            sendBuffer[9] = bAtr[2];

            recCount[0] = 10;
            // send and receive report failure as false, and both map to result 1.
            if (!ccidObj.send(sendBuffer, 10)) {
                result = 1;
                return result;
            }

            if (!ccidObj.receive(receiveBuffer, recCount)) {
                result = 1;
                return result;
            }

            if ((receiveBuffer[0] & 0xFF) != 129) {
                result = 1;
                return result;
            }
            else {
                int statusByte = 0xFF & receiveBuffer[7];
                // The raw status is handed back before the check, so callers also see it when the
                // result is 2.
                status[0] = receiveBuffer[7];
                // Success here requires the whole upper nibble to be clear, so any of bits 4 to 7
                // gives result 2.
                if ((statusByte & 0xF0) == 0) {
                    result = 0;
                    // On success the caller receives reply byte 9.
                    errorCode[0] = receiveBuffer[9];
                    return result;
                }
                else {
                    result = 2;
                }
            }
        }
        catch (Exception e) {

        }

        return result;
    }

    //=========================================================================
    //==== PowerOff
    /**
     * Handler sends PC_to_RDR_IccPowerOff (0x63)
     *
     * @param ccidObj CcidHandler object
     *
     * @return int 0 on success
     */
    protected final int queryStatus(CcidHandler ccidObj) {
        byte[] slotStatus = new byte[1];
        byte[] errorCode = new byte[2];
        byte[] params = { 0, 0, 0 };

        // Message type 99 (0x63) is sent; the returned status and error are discarded.
        return sendViaHandler(ccidObj, (byte) 99,
                params, slotStatus, errorCode);
    }

    //=========================================================================
    //==== GetSlotStatus
    /**
     * Handler sends PC_to_RDR_GetSlotStatus (0x65)
     *
     * @param ccidObj CcidHandler object
     *
     * @return int 0 on success
     */
    protected final int queryStatusWithOutput(CcidHandler ccidObj,
            byte[] statusInfo, byte[] errorCode) {
        byte[] params = { 0, 0, 0 };

        // Message type 101 (0x65) is sent; statusInfo[0] receives the raw status even when the
        // result is 2.
        return sendViaHandler(ccidObj, (byte) 101,
                params, statusInfo, errorCode);
    }

    //=========================================================================
    //==== VerifyCCIDDescriptor
    /**
     * verifyDevice compares the configuration descriptor of the device with the
     * expected one, then checks the clock and data rate descriptors.
     * @retval true   means that all descriptors match
     *         false  means that a descriptor doesn't match or could not be read
     */
    protected static boolean verifyDevice(HardwareInterface hardware) {
        // These expected bytes are compared one by one with what the device returns, and pBufSize
        // asks usbCtrl for exactly this many.
        byte[] byteArrayConfig = {
                9, 2, 93, 0, 1, 1, 0, -128, 25, 9, 4, 0, 
                0, 3, 11, 0, 0, 0, 54, 33, 0, 1, 0, 3, 3, 0,
                0, 0, 116, 14, 0, 0, 116, 14, 0, 0, 1, -38,
                38, 0, 0, 72, -37, 4, 0, 53, -2, 0, 0, 0, 7,
                0, 0, 0, 0, 0, 0, 0, -66, 4, 4, 0, 16, 1, 0,
                0, -1, -1, 0, 0, 0, 1, 7, 5, -127, 3, 4, 0,
                32, 7, 5, 2, 2, 16, 0, 0, 7, 5, -125, 2,
                16, 0, 0 };
        boolean result = false;
        byte[] pBuffer = new byte[255];
        int[] pBufSize = { byteArrayConfig.length };

        final HWType hwType = hardware.getHWType();
        // Only USB hardware can be checked; any other type is logged and fails.
        switch(hwType) {
            case eUSB:
            {
                // A false return from usbCtrl fails the check before any comparison is made.
                if (hardware.usbCtrl(pBuffer, 128, 6,
                        512, 0, pBufSize))
                    result = true;
                else
                    result = false;
                break;
            }

            default:
            {
                result = false;
                Debug.recErrString((byte) 19, Debug._LINE_(), hwType.toString());
            }
            break;
        }

        if (result == true)
            for(int i = 0; i < byteArrayConfig.length; i++) {
                // The first differing byte is logged with its index and value, and the comparison
                // ends with false.
                if(pBuffer[i] != byteArrayConfig[i]) {
                    Debug.recErrString((byte) 19, Debug._LINE_(), Integer.toString(i),
                            Integer.toHexString(pBuffer[i] & 255));

                    result = false;
                    break;
                }
                else {
                    result = true;
                }
            }
        // && short-circuits, so verifyClock runs only if the configuration matched, and
        // verifyRates only if the clock matched too.
        return (result == true) && (verifyClock(hardware) == true) && (verifyRates(hardware) == true);
    }

    //=========================================================================
    //==== VerifyClock
    /**
     * verifyClock checks the validity of a clock-descriptor.
     * @retval  true   the clock read from the device matches clock[]
     *          false  it doesn't match or could not be read
     */
    private static boolean verifyClock(HardwareInterface hardware) {
        // These are four expected bytes, and length asks usbCtrl for exactly 4.
        byte[] clock = {116, 14, 0, 0};
        boolean result = false;
        byte[] clk = new byte[255];
        int[] length = { 4 };

        final HWType hwType = hardware.getHWType();
        // As in verifyDevice, only USB can be read; other types are logged and return false.
        switch (hwType) {
            case eUSB:
            {
                if (hardware.usbCtrl(clk,
                        161, 2, 0, 0, length))
                    result = true;
                else
                    result = false;
                break;
            }
            default:
            {
                result  = false;

                Debug.recErrString((byte) 19, Debug._LINE_(), hwType.toString());
            }
            break;

        }
        // A failed read returns false without any comparison; otherwise the first mismatch is
        // logged and returns false.
        if (result == true)
            for(int i = 0; i < 4; i++) {
                if(clk[i] != clock[i]) {
                    Debug.recErrString((byte) 19, Debug._LINE_(), Integer.toString(i),
                            Integer.toHexString(clk[i] & 255));
                    return false;
                }
            }
        else
            return false;
        return true;
    }

    //=========================================================================
    //==== VerifyRate
    /**
     * verifyRates checks the validity of data rate descriptors.
     *
     * @retval  true   the rates read from the device match rates[]
     *          false  they don't match or could not be read
     */
    private static boolean verifyRates(HardwareInterface hardware) {
        // These are the expected data-rate bytes; readRatesLength asks usbCtrl for exactly
        // rates.length bytes into the 255-byte readRates buffer.
        byte[] rates = { 15, 7, 0, 0, -59, 7, 0, 0, 105, 9, 0, 0, -73, 9, 0, 0, -13, 12, 0, 0, 29, 14, 0, 0, -118, 15,
                0, 0, -46, 18, 0, 0, 109, 19, 0, 0, -25, 25, 0, 0, 59, 28, 0, 0, 21, 31, 0, 0, -93, 37, 0, 0, -38, 38, 0, 0, -50, 51, 0,
                0, 117, 56, 0, 0, 42, 62, 0, 0, 71, 75, 0, 0, -76, 77, 0, 0, -80, 84, 0, 0, 63, 93, 0, 0, -101, 103, 0, 0, -22, 112, 0, 0,
                -113, 116, 0, 0, 84, 124, 0, 0, 37, -115, 0, 0, -114, -106, 0, 0, 105, -101, 0, 0, 95, -87, 0, 0, 49, -68, 0, 0, 67, -62,
                0, 0, 55, -49, 0, 0, -43, -31, 0, 0, 29, -23, 0, 0, -88, -8, 0, 0, 4, 3, 1, 0, 74, 26, 1, 0, 27, 45, 1, 0, -46, 54, 1, 0, -65, 82, 1, 0,
                98, 120, 1, 0, -122, -124, 1, 0, 109, -98, 1, 0, -87, -61, 1, 0, 59, -46, 1, 0, 8, 6, 2, 0, -109, 52, 2, 0, 55, 90, 2, 0, -92, 109, 2, 0,
                13, 9, 3, 0, -38, 60, 3, 0, 82, -121, 3, 0, 72, -37, 4, 0
        };
        boolean isValid = false;
        byte[] readRates = new byte[255];
        int[] readRatesLength = { rates.length };

        final HWType hwType = hardware.getHWType();
        // Only USB hardware supports this read; other types are logged and fail.
        switch(hwType) {
            case eUSB:
            {
                if (hardware.usbCtrl(readRates, 161, 3, 0, 0, readRatesLength))
                    isValid = true;
                else
                    isValid = false;
            } break;
            default:
            {
                isValid = false;

                Debug.recErrString((byte) 19, Debug._LINE_(), hwType.toString());
            }
            break;
        }

        if (isValid == true) {
            for (int i = 0; i < rates.length; i++) {
                // Any mismatch logs its index and the value read, then returns false at once; true
                // needs every byte to match.
                if (readRates[i] != rates[i]) {
                    Debug.recErrString((byte) 19, Debug._LINE_(), Integer.toString(i), Integer.toHexString(readRates[i] & 0xFF));

                    return false;
                }
            }
        }
        else {
            return false;
        }
        return true;
    }
}
