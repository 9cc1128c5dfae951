package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.hw.ReaderHwException;

import android.hardware.usb.UsbDevice;

/**
 * Reader is the class used to establish communication between the applications and the Reader itself. This class
 * hide the CCID protocol and provides functions to transmit data to and to receive data from the card through the
 * reader
 */
public class Reader
{
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Slot Status Card Active
	 */
	public static final byte SLOT_STATUS_CARD_ACTIVE = 0;

	/**
	 * Slot Status Card Inactive
	 */
	public static final byte SLOT_STATUS_CARD_INACTIVE = 1;

	/**
	 * Slot Status Card Absent
	 */
	public static final byte SLOT_STATUS_CARD_ABSENT = 2;
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * CCID Power On
	 */
	public static final int CCID_POWERON = 1;

	/**
	 * CCID Power Off
	 */
	public static final int CCID_POWEROFF = -1;

//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Card Protocol T0
	 */
	public static final byte CCID_PROTOCOL_T0 = 0x01;

	/**
	 * Card Protocol T1
	 */
	public static final byte CCID_PROTOCOL_T1 = 0x02;

	/**
	 * Card Protocol NA (Not Applicable)
	 */
	public static final byte CCID_PROTOCOL_NA = 0x03;


	// Card modes
	public static final byte CardModeASYNC = 0x01;
	/**
	 * These card mode values are sent as byte 2 of the mode command in switchMode.
	 */
	public static final byte CardModeI2C = 0x02;
	public static final byte CardModeSLE4428 = 0x03;
	public static final byte CardModeSLE4442 = 0x04;
	public static final byte CardModeAT88SC1608 = 0x05;
	public static final byte CardModeINPHONE = 0x06;
	public static final byte CardModeAT45D041 = 0x07;
	public static final byte CardModeSLE6636 = 0x08;
	public static final byte CardModeAT88SC102 = 0x09;
	public static final byte CardModeAT88SC153 = 0x10;

//----------------------------------------------------------------------------------------------------------------------
	protected byte slot;

	private PowerState powerState;
	private AtrHolder atrHolder;
	private boolean opened;

	private AlDebug debugger;

	private boolean initialized;
	private HardwareInterface hardware;
	private int productId;
	private CcidReader commandSender;
	private DeviceDescriptor session;
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Constructs an instance of the Reader class and initializes it with the slot parameter that represents the slot number to be used.
	 * @param inter Hardware interface of the reader
	 * @param slot Slot Number. Slot numbers must be starting from zero
	 * @throws ReaderException
	 */
	public Reader(HardwareInterface inter, byte slot) throws ReaderException
	{
		// The slot is stored before initialize, so it is set even when initialize throws.
		this.setSlot(slot);
		initialize(inter);
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Constructs an instance of the Reader class and initializes it
	 * @param inter Hardware interface of the reader
	 * @throws ReaderException
	 */
	public Reader(HardwareInterface inter) throws ReaderException
	{
		// This constructor always uses slot 0.
		this.setSlot((byte)0);
		initialize(inter);
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Initializes the reader object
	 * @param inter
	 * @throws ReaderException
	 */
	private void initialize(HardwareInterface inter) throws ReaderException
	{
		debugger = AlDebug.getInstance();
		Debug.recErrString((byte) 4, Debug._LINE_());
		hardware = inter;
		
		opened = false;
		// A Reader cannot be built without a hardware interface that holds a device object. The
		// constructor throws instead of returning a code.
		if (hardware == null || hardware.getmDevObj() == null)
		{
			throw new ReaderException("Hardware Interface parameter is invalid");
		}
		initialized = false;
		commandSender = new CcidReader();
		atrHolder = new AtrHolder();
		powerState = new PowerState(null, null, (byte)0x60);
	}

//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Closes the communication with the card and releases resources related to that card.  It should always be classed before closing the connection regardless of whether or not an error occurs during the data transfers.
	 * @return
	 */
	public int close()
	{
		Debug.recErrString((byte) 4, Debug._LINE_());
		if (hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);

		// switchMode checks opened, so it must run before opened is cleared. Mode 1 is
		// CardModeASYNC, so no profile is uploaded on close.
		switchMode(CardModeASYNC);
		atrHolder.clear();
		session = null;
		atrHolder.clear();
		atrHolder = null;
		initialized = false;
		opened = false;

		int nRet = commandSender.powerOff(hardware, slot);

		// On a failed power off the method returns here. commandSender is kept and powerState is
		// not reset, but opened is already false and atrHolder is null.
		if (nRet != 0)
		{
			return nRet;
		}
		commandSender = null;
		powerState.reset();
		return nRet;
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Allows to send any control command to the reader (even if it is not a smart card
	 * reader). This method will send the Control(IOCTL) command to
	 * the Reader. If the length of txBuffer is zero, thenrxBuffer can
	 *  be null. If the length of txBuffer is non-zero then txBuffer
	 * can be NULL. The received data is stored in rxBuffer.
	 * @param txBuffer
	 * @param txLen
	 * @param rxBuffer
	 * @param rxLen
	 * @return
	 */
	public int escape(byte txBuffer[], int txLen, byte[] rxBuffer, int[] rxLen)
	{
		Debug.recErrString((byte) 4, Debug._LINE_());

		if (this.hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (isInitialized() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (!opened)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);

		// The power state is marked as busy before the escape command is sent.
		powerState.beginCommand();
		return commandSender.sendEscape(hardware, slot, txBuffer, txLen, rxBuffer, rxLen);
	}

//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Retrieves current ATR string corresponding to the card inserted.  The ATR string is defined in the document ISO 7816-3.
	 * @return
	 */
	public byte[] getAtr()
	{
		Debug.recErrString((byte) 4, Debug._LINE_());
		if (!opened)
			return null;
		// Returns null unless the reader is open.
		return atrHolder.getBytes();
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Retrieves current ATR string corresponding to the card inserted.  The ATR string is defined in the document ISO 7816-3.
	 * @return
	 */
	public String getAtrString()
	{
		Debug.recErrString((byte) 4, Debug._LINE_());
		if (!opened)
			return null;
		return atrHolder.getText();
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets current card status. This function returns the current requested status of the card in the slotNum. This information is stored in dwStatus
	 * @param dwStatus
	 * @return
	 */
	public int getCardStatus(byte[] dwStatus)
	{

		int nRet = 0;
		byte pCardStatus[] = new byte[] { 0 };
		byte pbSlotStatus[] = new byte[] { 0 };

		Debug.recErrString((byte) 4, Debug._LINE_());

		if (this.hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (isInitialized() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);
		if (dwStatus == null)
			return Debug.retCode((byte) 4, Debug._LINE_(), 8);

		nRet = commandSender.getSlotStatus(hardware, this.slot, pbSlotStatus, pCardStatus);
		Debug.recErrString((byte) 4, Debug._LINE_(), nRet);
		// A masked status of 2 counts as success and the slot status is still decoded. A masked
		// status of 1 returns the error unchanged.
		if (SCError.maskStatus(nRet) == 2)
		{
			nRet = 0;
		}
		else if (SCError.maskStatus(nRet) == 1)
		{
			return nRet;
		}
		powerState.startStatus();
		Debug.recErrString((byte) 4, Debug._LINE_(), pbSlotStatus[0]);

		// Only the low two bits of the slot status are used. The value 3 leaves dwStatus[0]
		// unchanged.
		switch (pbSlotStatus[0] & 0x03)
		{
			case 0:
				dwStatus[0] = SLOT_STATUS_CARD_ACTIVE;
			break;

			case 1:
				dwStatus[0] = SLOT_STATUS_CARD_INACTIVE;
			break;

			case 2:
				dwStatus[0] = SLOT_STATUS_CARD_ABSENT;
			break;

			default:
			break;
		}

		return nRet;
	}

//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the failure code of the last command sent to the reader.
	 * @return
	 */
	public int getCmdFailCode()
	{
		if (this.hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);
		// Returns the error code of the last command sent through commandSender.
		return commandSender.getErrorCode();
	}
	public HardwareInterface getCurrentDev()
	{
		return hardware;
	}

//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the firmware version number of the reader.
	 * @param vers
	 * @return
	 */
	private int readFirmwareVersion(byte[] vers)
	{
		byte[] pbRxBuffer = new byte[16 + 2];
		int[] pnRxLength = new int[] { 0 };
		int nRet;

		Debug.recErrString((byte) 4, Debug._LINE_());

		if (this.hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);

		byte pbTxBuffer[] = new byte[] { 0x40, (byte) 0xC7, 0, 0, 0, 0, 0, 0 };

		nRet = commandSender.sendEscape(hardware, slot, pbTxBuffer, pbTxBuffer.length, pbRxBuffer, pnRxLength);
		if (nRet == 0)
		{
			Debug.recErrString((byte) 4, Debug._LINE_(), pnRxLength[0]);
			// Only responses of 6 or 8 bytes are accepted. Any other length returns code 19.
			if ((pnRxLength[0] == 8) || (pnRxLength[0] == 6))
			{
				// The firmware version is taken from bytes 6 and 7 of the response
				vers[0] = pbRxBuffer[6];
				vers[1] = pbRxBuffer[7];
				Debug.recErrString((byte) 4, Debug._LINE_(), vers[0], vers[1]);
				nRet = 0;
			}
			else
			{
				nRet = Debug.retCode((byte) 4, Debug._LINE_(), 19);
				return nRet;
			}
		}
		return nRet;
	}

//----------------------------------------------------------------------------------------------------------------------
	private boolean isSpecialDevice()
	{
		boolean ret = true;
		HWType hwType = hardware.getHWType();
		UsbDevice aDevice;
	
		switch (hwType)
		{
			case eUSB:
				aDevice = (UsbDevice) hardware.getmDevObj();
				if ((aDevice.getVendorId() == 1423) && (aDevice.getProductId() == 0x9520))
				{
					return true;
				}
			// A USB device whose vendor and product do not match falls through to the default case
			// and yields false. Any other hardware type also yields false.
			default:
				ret = false;
			break;
		}
		return ret;
	}	
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets Current Protocol of the Reader. If the Reader is not configured yet, CCID_PROTOCOL_NA will be returned as the result.
	 * @param pProtocol Protocol that is used to communicate with the card. It can be CCID_PROTOCOL_T0(1), CCID_PROTOCOL_T1(2) or CCID_PROTOCOL_NA(3)
	 * @return
	 */
	public int getProtocol(byte[] pProtocol)
	{
		final int READ_PROTOCOL_LENGTH_MAX = 7;
		byte readProtocol[] = new byte[READ_PROTOCOL_LENGTH_MAX];
		byte[] pbProtocolRxb = new byte[1];
		int[] pnRxLength = new int[] { 0 };
		int nRet;

		Debug.recErrString((byte) 4, Debug._LINE_());
		if (this.hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (isInitialized() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);
		if (pProtocol == null)
			return Debug.retCode((byte) 4, Debug._LINE_(), 8);

		// pProtocol stays CCID_PROTOCOL_NA on failure or for any value other than 0 and 1.
		pProtocol[0] = CCID_PROTOCOL_NA;
		nRet = commandSender.getParameters(hardware, slot, readProtocol, pnRxLength, pbProtocolRxb);
		if (nRet != 0)
		{
			return nRet;
		}
		Debug.recErrString((byte) 4, Debug._LINE_(), pbProtocolRxb[0]);
		// The reader reports 0 for T=0 and 1 for T=1. These are mapped to CCID_PROTOCOL_T0 (1) and
		// CCID_PROTOCOL_T1 (2).
		if (pbProtocolRxb[0] == 0)
		{
			pProtocol[0] = CCID_PROTOCOL_T0;
		}
		else if (pbProtocolRxb[0] == 1)
		{
			pProtocol[0] = CCID_PROTOCOL_T1;
		}

		return nRet;
	}

//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Reads the serial number of the reader.
	 * @param serial
	 * @param status
	 * @return
	 */
	public int getSN(byte[] serial, byte[] status)
	{
		int nRet = 0;

		Debug.recErrString((byte) 4, Debug._LINE_());
		if (this.hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (isInitialized() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);
		if ((serial == null) || (status == null))
			return Debug.retCode((byte) 4, Debug._LINE_(), 8);

		try
		{
			// A false result and any exception from the hardware both map to code 2.
			if (hardware.getSerialNumber(serial, status) == false)
			{
				nRet = Debug.retCode((byte) 4, Debug._LINE_(), 2);
				return nRet;
			}
		}
		catch (Exception e)
		{
			nRet = Debug.retCode((byte) 4, Debug._LINE_(), 2);
			return nRet;
		}

		return nRet;
	}

//----------------------------------------------------------------------------------------------------------------------
	private boolean isInitialized()
	{
		if (initialized == false)
			return false;
		return true;
	}
	private boolean hasDevice()
	{
		if (hardware == null)
			return false;
		else if (hardware.IsDevSet() == false)
			return false;
		else
			return true;
	}	

	
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the slot and opens the communication with the reader.
	 * @param slotNumber Slot number
	 * @return
	 */
	public int open(int slotNumber)
	{
		// The slot number is narrowed to a byte before it is stored.
		setSlot((byte)slotNumber);
		return open();
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Opens the communication with the reader and it should be always called before trying any operation with the reader.
	 * @return
	 */
	public int open()
	{
		// Early failures here return raw codes 8, 19 and 4 rather than codes from Debug.retCode.
		int nRet = 0;
		boolean bIsSupported;
		Debug.recErrString((byte) 4, Debug._LINE_());

		if (hardware == null || hardware.getmDevObj() == null)
		{
			return 8;
		}
		// close drops the command sender and the ATR, so a reopen makes them again.
		if (commandSender == null)
			commandSender = new CcidReader();
		if (atrHolder == null)
			atrHolder = new AtrHolder();
		
		// Initiate reader!
		if (isSpecialDevice())
		{
			try
			{
				hardware.usbResetDevice();
			}
			catch (ReaderHwException e)
			{
				e.printStackTrace();
				return 19;
			}
		}
		
		Debug.recErrString((byte) 4, Debug._LINE_());
		if (hasDevice() == true)
		{
			// The maximum message length from the device descriptor is set before the first escape
			// command below is sent.
			session = new DeviceDescriptor(hardware);
			int lMsg = session.getValue();
			commandSender.setMaxMessageLength(lMsg);
		}
		powerState = new PowerState( null, null, (byte) 0x60 );

		HWType hwType = hardware.getHWType();
		byte[] pFwVer = new byte[] { 0, 0 };
		Debug.recErrString((byte) 4, Debug._LINE_());
		switch (hwType)
		{
			case eUSB:
				UsbDevice aDevice = (UsbDevice) hardware.getmDevObj();
				// Only the two listed vendor IDs can be accepted. productId is kept for
				// switchMode.
				if ((aDevice.getVendorId() == 0x058F) || (aDevice.getVendorId() == 0x2CE3))
				{
					productId = aDevice.getProductId();
					if ((productId >= 0x9520) && (productId <= 0x9526))
					{
						nRet = readFirmwareVersion(pFwVer);
						// Within 0x9520 to 0x9526 the reader is still accepted when the firmware
						// read fails, as long as AtrHolder.isSupportedProduct accepts it.
						if ((nRet == 0) || (AtrHolder.isSupportedProduct(hardware, aDevice.getProductId()) == true))
							bIsSupported = true;
						else
							bIsSupported = false;
					}
					else
					{
						if (readFirmwareVersion(pFwVer) == 0)
							bIsSupported = true;
						else
							bIsSupported = false;
					}
				}
				else
				{
					bIsSupported = false;
				}
			break;
			default:
				bIsSupported = false;
		}
		
		// An unsupported device drops hardware, commandSender and atrHolder. After that hasDevice
		// is false, so this instance cannot be opened again.
		if (bIsSupported == false)
		{
			hardware = null;
			commandSender = null;
			atrHolder = null;
			
			return 4;
		}
		// opened must be true before the escape below and setPower, because both refuse to run
		// while it is false.
		opened = true;
		nRet = 0;
		if (isSpecialDevice() && (CcidReader.verifyDevice(hardware)))
		{
			byte[] pbRxBuffer = new byte[8];
			int[] pnRxLength = new int[] { 0 };
			Debug.recErrString((byte) 4, Debug._LINE_());

			byte pbTxBuffer[] = new byte[] { 0x40, (byte) 0xA1, 0x05, (byte) 0x8F, 0x20, 0, 0, 0 };
			if (hasDevice() == false)
			{
				nRet = Debug.retCode((byte) 4, Debug._LINE_(), 9);
			}
			else
			{
				nRet = commandSender.sendEscape(hardware, slot, pbTxBuffer, pbTxBuffer.length, pbRxBuffer, pnRxLength);
			}
			if (nRet != 0)
			{
				// If this escape fails, open returns 19 with opened true but initialized still
				// false, so transmit, escape and getCardStatus keep refusing.
				return 19;
			}
		}
		// The card is left powered off after open, and the result of this call is not part of the
		// return value. The caller powers it on with setPower(CCID_POWERON).
		setPower(CCID_POWEROFF);
		// initialized is set last, so the methods that check isInitialized only work after a
		// complete open.
		initialized = true;
		
		return nRet;
	}


//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Activates the card/token. This function powers on the slot and stores the ATR string of the card (see getAtr()) which defines the communication protocol, data transfer rate, clock frequency and other card capabilities.
	 * @param option It can be CCID_POWERON(1) or CCID_POWEROFF(-1).
	 * @return 0 on success, otherwise an error code
	 */
	public int setPower(int option)
	{
		int nRet;
		byte[] rbRx = new byte[64];
		int[] pnRxLen = new int[] { 0 };
		Debug.recErrString((byte) 4, Debug._LINE_());

		if (hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);

		if (option == CCID_POWERON)
		{
			nRet = commandSender.powerOn(hardware, slot, (byte) 0, rbRx, pnRxLen);

			if (nRet == 0)
			{
				// The ATR is stored first because the parameter block built below is taken from
				// atrHolder.
				atrHolder.update(rbRx, pnRxLen[0]);

				byte[] pbTxBuffer = null;
				byte[] pbRxBuffer = null;
				int nTxLength = 0;
				int[] pnRxLength = new int[] { 0 };

				byte[] pbcardStatus = new byte[1];
				byte[] pbcardError = new byte[1];
				byte[] pbcardType = new byte[1];
				Debug.recErrString((byte) 4, Debug._LINE_());

				// The buffer is large enough that bytes 32 to 34 of the status response are always
				// inside it.
				byte[] pbStatusRx = new byte[300];
				int[] pnStatusRxLen = new int[] { 0 };
				int nStatusRet;
				Debug.recErrString((byte) 4, Debug._LINE_());

				// Read the card status, error and type (bytes 32 to 34 of the response)
				if (this.hasDevice() == false)
				{
					nStatusRet = Debug.retCode((byte) 4, Debug._LINE_(), 9);
				}
				else
				{
					byte pbTxBuffer2[] = new byte[] { 0x40, 0x56, 0, 0, 0, 0, 0, 0 };

					nStatusRet = commandSender.sendEscape(hardware, slot, pbTxBuffer2, pbTxBuffer2.length, pbStatusRx, pnStatusRxLen);
					Debug.recErrString((byte) 4, Debug._LINE_(), nStatusRet);
					if (nStatusRet == 0)
					{
						pbcardStatus[0] = pbStatusRx[32];
						pbcardError[0] = pbStatusRx[33];
						pbcardType[0] = pbStatusRx[34];
						Debug.recErrString((byte) 4, Debug._LINE_(), pbcardStatus[0], pbcardError[0], pbcardType[0]);
					}
				}			

				if (nStatusRet == 0)
				{
					Debug.recErrString((byte) 4, Debug._LINE_(), pbcardType[0]);
					// Card type 0x97 gets the protocol parameters taken from the ATR
					if (pbcardType[0] == (byte)(0x97)) // 0x97
					{
						byte[] pbProtocol = new byte[] { atrHolder.protocol };
						Debug.recErrString((byte) 4, Debug._LINE_(), pbProtocol[0]);

						// T=0 sends a 5 byte block with the Fi and Di indexes. T=1 sends a 7 byte
						// block with the Fi index, wait time and guard time.
						if (atrHolder.protocol == 0) // T=0
						{
							pbTxBuffer = new byte[5];
							pbRxBuffer = new byte[5];

							pbTxBuffer[0] = (byte)0x96;
							pbTxBuffer[1] = 0x0;
							pbTxBuffer[2] = atrHolder.fiIndex;
							pbTxBuffer[3] = atrHolder.diIndex;
							pbTxBuffer[4] = 0x0;

							nTxLength = 5;
						}
						else if (atrHolder.protocol == 1) // T=1
						{
							pbTxBuffer = new byte[7];
							pbRxBuffer = new byte[7];

							pbTxBuffer[0] = (byte)0x96;
							pbTxBuffer[1] = 0x0;
							pbTxBuffer[2] = atrHolder.fiIndex;
							pbTxBuffer[3] = atrHolder.waitTime;
							pbTxBuffer[4] = 0x0;
							pbTxBuffer[5] = atrHolder.guardTime;
							pbTxBuffer[6] = 0x0;

							nTxLength = 7;
						}
						int nStatus = commandSender.setParameters(hardware, slot, pbTxBuffer, nTxLength, pbRxBuffer, pnRxLength, pbProtocol);
						nRet = nStatus;
					}
				}
			}
		}
		else
		{
		    if( option == CCID_POWEROFF )
		    {
		    	nRet = commandSender.powerOff(hardware, slot);
				atrHolder.clear();
			}
		    else
		    {
		    	// Any option other than CCID_POWERON or CCID_POWEROFF returns code 8 without
		    	// touching the card.
		    	nRet = Debug.retCode((byte) 4, Debug._LINE_(), 8);
		    }
		}
		// powerState is reset only after a successful power change.
		if (nRet == 0)
		{
			powerState.reset();
		}

		return nRet;
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the communication slot of the reader where the card reside.
	 * @param nSlot
	 */
	public void setSlot( byte nSlot )
	{
		slot = nSlot;
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Switches the reader to the given card mode and uploads and verifies the matching mode profile.
	 * @param mode
	 * @return
	 */
	public int switchMode(byte mode)
	{
		int nStatus;
		byte[] pbRxBuffer = new byte[16];
		byte[] pbFwVersion = new byte[] { 0, 0 };
		int[] pnRxLength = new int[] { 0 };

		Debug.recErrString((byte) 4, Debug._LINE_(), Integer.toString(mode));

		Debug.recErrString((byte) 4, Debug._LINE_(), mode);
		if (hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);

		nStatus = readFirmwareVersion(pbFwVersion);

		boolean isToSwitchMode = true;
		// For products 0x9520 to 0x9526 a failed firmware read is tolerated, but the profile
		// upload is then skipped.
		if ((productId >= 0x9520) && (productId <= 0x9526))
		{
			if (nStatus != 0)
			{
				nStatus = 0;
				isToSwitchMode = false;
			}
		}

		// ASYNC mode only sends the mode command and never uploads a profile.
		if (mode == CardModeASYNC)
			isToSwitchMode = false;

		if (nStatus != 0)
		{
			return nStatus;
		}

		// The mode command is sent even when the profile upload is skipped.
		byte pbTxBuffer[] = new byte[] { 0x40, (byte) 0x50, mode, 0, 0, 0, 0, 0 };
		nStatus = commandSender.sendEscape(hardware, slot, pbTxBuffer, pbTxBuffer.length, pbRxBuffer, pnRxLength);
		if (nStatus != 0)
		{
			return nStatus;
		}

		if (isToSwitchMode == false)
		{
			return nStatus;
		}

		try
		{
			CardProfile profile = new CardProfile(pbFwVersion, mode);
			boolean profileValid = profile.isValid();

			Debug.recErrString((byte) 4, Debug._LINE_(), Boolean.toString(profileValid));
			if (profileValid == true)
			{
				byte pbTxBuffer2[];
				byte[] pbRxBuffer2 = new byte[256];

				byte readBuffer[] = new byte[] { 0x40, (byte) 0xC5, 0x0, 0, 0, 0, 0, 0 };

				byte writeBuffer[] = new byte[] { 0x40, (byte) 0xC4, 0x0, 0, 0, 0, 0, 0 };

				int uRetValue = 0;
				int uLength = 0;

				Debug.recErrString((byte) 4, Debug._LINE_());
				if (this.hasDevice() == false)
				{
					nStatus = Debug.retCode((byte) 4, Debug._LINE_(), 9);
				}
				else
				{
					// Write the profile in blocks of 256 bytes
					uLength = profile.length;
					int profileOffset = 0;
					int writeCount = 0;
					do
					{
						int unUpdateable = uLength - profileOffset;
						// The block is zeroed first, so a short last block is padded with zeros up
						// to the fixed 256 data bytes.
						for (int i = 0; i < 256; i++)
							pbRxBuffer2[i] = 0;
						uRetValue = 0;
						// When the rest of the profile fits in this block, only the remaining
						// bytes are copied and byte 3 of the command is set to 1 to mark the last
						// block. With a length of 600, blocks start at 0, 256 and 512, and the
						// last one carries 88 bytes.
						if (profileOffset + 256 >= uLength)
						{
							System.arraycopy( profile.data, profileOffset, pbRxBuffer2, 0, unUpdateable);
							uRetValue = 1;
						}
						else
						{
							System.arraycopy(profile.data, profileOffset, pbRxBuffer2, 0, 256);
						}
						byte uCurrent = (byte) uRetValue;
						if (this.hasDevice() == false)
						{
							nStatus = Debug.retCode((byte) 4, Debug._LINE_(), 9);
						}
						else
						{
							int[] pnLen = new int[] { 0 };
							// Each write command is the 8 byte header followed by exactly 256 data
							// bytes. Byte 2 is the block number and byte 3 is the last block flag.
							pbTxBuffer2 = new byte[256 + 8];
							pbTxBuffer2[0] = writeBuffer[0];
							pbTxBuffer2[1] = writeBuffer[1];
							pbTxBuffer2[2] = (byte) writeCount;
							pbTxBuffer2[3] = uCurrent;
							pbTxBuffer2[4] = writeBuffer[4];
							pbTxBuffer2[5] = writeBuffer[5];
							pbTxBuffer2[6] = writeBuffer[6];
							pbTxBuffer2[7] = writeBuffer[7];

							System.arraycopy(pbRxBuffer2, 0, pbTxBuffer2, 8, 256);
							nStatus = commandSender.sendEscape(hardware, slot, pbTxBuffer2, pbTxBuffer2.length, null, pnLen);
						}
						writeCount++;
						// The next block offset is writeCount times 256, so writeCount 1 gives 256
						// and 3 gives 768. The loop stops once the offset reaches the profile
						// length or 2048, so at most 8 blocks are written.
						profileOffset = (byte) writeCount;
						profileOffset = profileOffset << 8;
					} while ((profileOffset <= uLength) && (profileOffset != uLength) && (profileOffset < 2048));

					// Read the profile back and compare it with the written data
					{
						uRetValue = 0;
						int[] nIndex = new int[] { 0 };
						int[] nLen = new int[] { 0 };
						byte index = 0;
						// Reads the stored profile back block by block and compares it with
						// profile.data at a running offset. Reading always continues until 2048 bytes
						// have been counted, whatever the profile length.
						do
						{
							for (int i = 0; i < 256; i++)
								pbRxBuffer2[i] = 0;
							nLen[0] = 256;
							if (this.hasDevice() == false)
							{
								nStatus = Debug.retCode((byte) 4, Debug._LINE_(), 9);
							}
							else
							{
								pbTxBuffer2 = new byte[8];
								pbTxBuffer2[0] = readBuffer[0];
								pbTxBuffer2[1] = readBuffer[1];
								pbTxBuffer2[2] = index;
								pbTxBuffer2[3] = readBuffer[3];
								pbTxBuffer2[4] = readBuffer[4];
								pbTxBuffer2[5] = readBuffer[5];
								pbTxBuffer2[6] = readBuffer[6];
								pbTxBuffer2[7] = readBuffer[7];

								nLen[0] += 10;
								nStatus = commandSender.sendEscape(hardware, slot, pbTxBuffer2, pbTxBuffer2.length, pbRxBuffer2, nLen);
							}

							if (nStatus != 0)
							{
								return nStatus;
							}
							else
							{
								for (int i = 0; i < nLen[0]; i++)
								{
									// Bytes past the end of the profile are not compared.
									if (profile.length <= nIndex[0] + i)
										break;
									if (profile.data[nIndex[0] + i] != pbRxBuffer2[i])
									{
										Debug.recErrString((byte) 4, Debug._LINE_(), nIndex[0], i);
										
										// Any byte that differs aborts the switch with code 19 and
										// leaves the remaining blocks unread.
										return Debug.retCode((byte) 4, Debug._LINE_(), 19);
									}
								}
							}
							index++;
							// The offset advances by the length the reader actually returned, not
							// by the requested length.
							nIndex[0] += nLen[0];
						} while (nIndex[0] < 2048);
					}
				}
			}

		}
		catch (Exception e)
		{
			nStatus = Debug.retCode((byte) 4, Debug._LINE_(), 2);
		}
		return nStatus;
	}

//----------------------------------------------------------------------------------------------------------------------
	/**
	 * Transmits a command to the card and receives its response.
	 * @param pbTxBuffer
	 * @param nTxLength
	 * @param pbRxBuffer
	 * @param pnRxLength
	 * @return
	 */
	public int transmit(byte[] pbTxBuffer, int nTxLength, byte[] pbRxBuffer, int[] pnRxLength)
	{
		int nResult = 0;

		Debug.recErrString((byte) 4, Debug._LINE_());
		if (this.hasDevice() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (isInitialized() == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 9);
		if (opened == false)
			return Debug.retCode((byte) 4, Debug._LINE_(), 4);
		if ((pbTxBuffer == null) || (pbRxBuffer == null) || (pnRxLength == null))
			return Debug.retCode((byte) 4, Debug._LINE_(), 8);

		// pnRxLength[0] is passed in as well as filled in, so the caller's value on entry is used.
		nResult = commandSender.transferChained(hardware, slot, pbTxBuffer, nTxLength, pbRxBuffer, pnRxLength, pnRxLength[0]);
		// The power state is marked as busy after each transfer, whatever its result.
		powerState.beginCommand();

		return nResult;
	}
//----------------------------------------------------------------------------------------------------------------------
}
