/*
 * Holds the integer codes exchanged with the EcoRoute Link scantool, grouped by field:
 * indications, commands, command results, diagnostic service and parameter ids, trouble-code
 * types, protocols, sub-protocols, fuel types, test commands, ECU ids, replies and IOP codes. All
 * values are plain ints, so a byte read off the link has to be compared as an unsigned value. The
 * two static helpers work only on the command-result group: isKnownCmdResult checks membership in
 * the ten result codes and cmdResultToString turns one into text. Both list the same ten
 * constants, so a new result code must be added to both.
 */
package com.garmin.android.apps.mech.device;

/**
 * Types and constants for commands and data that are sent and received to and 
 * from the application and EcoRoute Link scantool.
 */
public class Types 
{
    // Device status indication
    public static final int IND_SHUTDOWN                = 0x90; 
 
    // The following are IND_ codes from the Indication field of data records 
    public static final int IND_J1979_RSPNS            = 0x80; 
    /**
     * Response indications sit in 0x80 to 0x84, with the J1979 codes even (0x80, 0x82, 0x84) and
     * the CAN codes odd (0x81, 0x83); protocol-scan outcomes use 0xA0 and 0xA1.
     */
    public static final int IND_J1979_ERR_RSPNS        = 0x82; 
    public static final int IND_J1979_NEG_RSPNS        = 0x84; 
    public static final int IND_CAN_RSPNS            = 0x81; 
    public static final int IND_CAN_ERR_RSPNS        = 0x83; 
    public static final int IND_PROTOCOL_SCAN_SUCCESS = 0xA0; 
    public static final int IND_PROTOCOL_SCAN_FAILED   = 0xA1;
    
    // CMDs 
    public static final int CMD_GET_DEVICE_STATUS = (byte)0x00; 
    /**
     * The first five command codes are cast through byte, which leaves 0x00 to 0x04 unchanged
     * since each fits in a signed byte; the rest continue as plain ints, so commands run 0 to 12
     * with no gaps.
     */
    public static final int CMD_SET_J1979_LIST = (byte)0x01; 
    public static final int CMD_SET_J1979_REQUEST     = (byte)0x02; 
    public static final int CMD_GET_LOG_STATUS     = (byte)0x03; 
    public static final int CMD_GET_LOG_DATA        = (byte)0x04; 
    public static final int CMD_SET_TIME = 5; 
    public static final int CMD_GET_TIME = 6; 
    public static final int CMD_GET_BATTERY_VOLTAGE = 7; 
    public static final int CMD_START_PROTOCOL_SCAN = 8;
    public static final int CMD_ABORT_PROTOCOL_SCAN = 9;
    public static final int CMD_SET_PRDC_WKUP = 10; 
    public static final int CMD_SET_RQST_LIST = 11; 
    public static final int CMD_SET_IOP_RQST = 12; 

    // CMDResult bytes 
    public static final int CMDRESULT_SUCCESS                        = 0x00; 
    public static final int CMDRESULT_INVALID_REQUEST                = 0x01; 
    public static final int CMDRESULT_CKSUM_ERROR                    = 0x02; 
    public static final int CMDRESULT_TIMEOUT                        = 0x03; 
    public static final int CMDRESULT_HW_ERROR                    = 0x04; 
    public static final int CMDRESULT_CAN_FRAME_LNGTH_ERROR        = 0x05; 
    public static final int CMDRESULT_SYM_ERROR                    = 0x06;
    /**
     * Results 0x00 to 0x06 are consecutive, then the test-mode and not-supported codes take the
     * top of the byte range, 0xFD to 0xFF. A result held in a signed Java byte (0xFF reads as -1)
     * must be masked with 0xFF before it can match these.
     */
    public static final int CMDRESULT_NOT_IN_TEST_MODE            = 0xFD;
    public static final int CMDRESULT_TEST_MODE_ERROR            = 0xFE; 
    public static final int CMDRESULT_CMD_NOT_SUPPORTED            = 0xFF; 
    
    // SID (Service Id) 
    public static final int SID_CLEAR_DIAG_CODES       = 0x04; 
    /**
     * Service ids cover 0x01 to 0x09 with no gaps, but they are declared out of numeric order, so
     * check the values rather than the listing when adding one.
     */
    public static final int SID_CURRENT_INFO           = 0x01; 
    public static final int SID_GET_DIAG_CODES         = 0x03; 
    public static final int SID_GET_PENDING_DIAG_CODES = 0x07; 
    public static final int SID_NON_CONT_SYSTEMS         = 0x06; 
    public static final int SID_O2_SENSOR_TESTS         = 0x05; 
    public static final int SID_REPORT_VEHICLE_INFO     = 0x09; 
    public static final int SID_SNAPSHOT_INFO             = 0x02; 
    public static final int SID_VEHICLE_CONTROL         = 0x08; 
    
    // PID (Parameter Id) modes for SID = 0x01
    public static final int PID_SUPPORTED_PIDS_SET1            = 0x00;
    /**
     * Parameter ids in this group run consecutively from 0x00 to 0x12.
     */
    public static final int PID_MONITOR_STATUS_SINCE_DTC_CLEAR = 0x01;
    public static final int PID_FREEZE_DTC                     = 0x02;
    public static final int PID_FUEL_SYSTEM_STATUS             = 0x03;
    public static final int PID_ENGINE_LOAD                    = 0x04;
    public static final int PID_COOLANT_TEMP                   = 0x05;
    public static final int PID_FUELTRIM_SHORT_BANK1           = 0x06;
    public static final int PID_FUELTRIM_LONG_BANK1            = 0x07;
    public static final int PID_FUELTRIM_SHORT_BANK2           = 0x08;
    public static final int PID_FUELTRIM_LONG_BANK2            = 0x09;
    public static final int PID_FUEL_PRESSURE                  = 0x0A;
    public static final int PID_INTAKE_MANIFOLD_PRESSURE       = 0x0B;
    public static final int PID_ENGINE_RPM                     = 0x0C;
    public static final int PID_VEHICLE_SPEED                  = 0x0D;
    public static final int PID_TIMING_ADVANCE                 = 0x0E;
    public static final int PID_INTAKE_AIR_TEMP                = 0x0F;
    public static final int PID_MAF_RATE                       = 0x10;
    public static final int PID_THROTTLE_POS                   = 0x11;
    public static final int PID_CMD_SECONDARY_AIR_STATUS       = 0x12;
    
    // PID (Parameter Id) modes for SID = 0x01
    public static final int PID_RUNTIME_SINCE_START            = 0x1F;
    /**
     * The three supported-PID set ids are 0x00, 0x20 and 0x40, spaced 32 apart.
     */
    public static final int PID_SUPPORTED_PIDS_SET2            = 0x20;
    public static final int PID_FUEL_RAIL_PRESSURE             = 0x22;
    public static final int PID_SUPPORTED_PIDS_SET3            = 0x40;
    /**
     * PID_VIN equals PID_FREEZE_DTC (both 0x02), so the two cannot be case labels of the same
     * switch, since Java rejects duplicate case constants.
     */
    public static final int PID_VIN                   = 0x02; 
    public static final int PID_FUEL_TYPE                      = 0x51;
    public static final int PID_BAROMETRIC_PRESSURE            = 0x33;
    public static final int PID_AMBIENT_AIR_TEMP               = 0x46;
    public static final int PID_ETHANOL_FUEL_PERCENT           = 0x52;

    // Diagnostic Trouble Codes
    public static final int DTC_TYPE_CURRENT = 'C';
    /**
     * Trouble-code types are character constants stored as ints: 'C' is 67 and 'G' is 71.
     */
    public static final int DTC_TYPE_PENDING = 'G';
    
    // Protocol codes
    public static final int PROTOCOL_TWN   = 0;
    /**
     * Protocol codes run 0 to 6 without gaps.
     */
    public static final int PROTOCOL_ISO   = 0x01;
    public static final int PROTOCOL_VPW   = 0x02; 
    public static final int PROTOCOL_PWM   = 0x03; 
    public static final int PROTOCOL_KWP   = 0x04; 
    public static final int PROTOCOL_CAN   = 0x05; 
    public static final int PROTOCOL_DEBUG = 0x06; 

    // Sub-protocol codes
    public static final int SUBPROTOCOL_KWP_5BAUD          = 0;
    /**
     * Sub-protocol numbers restart at 0 for each protocol, so KWP_FAST and CAN_29BIT_500KBPS share
     * the value 1 and a sub-protocol code says nothing without its protocol code.
     */
    public static final int SUBPROTOCOL_KWP_FAST           = 1; 
    public static final int SUBPROTOCOL_CAN_11BIT_500KBPS  = 0; 
    public static final int SUBPROTOCOL_CAN_29BIT_500KBPS  = 1; 
    public static final int SUBPROTOCOL_CAN_11BIT_250KBPS  = 2; 
    public static final int SUBPROTOCOL_CAN_29BIT_250KBPS  = 3; 
    /**
     * This count is 4, the number of CAN sub-protocols numbered 0 to 3, so it serves as an
     * exclusive upper bound when looping over them.
     */
    public static final int SUBPROTOCOL_CAN_PROTOCOL_CNT   = 4;
    
    // Fuel types      	    
    public static final int FUELTYPE_GASOLINE          = 0x01;
    /**
     * Fuel types run consecutively from 0x01 to 0x16, 22 values in all.
     */
    public static final int FUELTYPE_METHANOL          = 0x02;
    public static final int FUELTYPE_ETHANOL           = 0x03;
    public static final int FUELTYPE_DIESEL            = 0x04;
    public static final int FUELTYPE_LPG               = 0x05;
    public static final int FUELTYPE_CNG               = 0x06;
    public static final int FUELTYPE_PROPANE           = 0x07;
    public static final int FUELTYPE_ELECTRIC          = 0x08;
    public static final int FUELTYPE_BIFUEL_ON_GASOLINE= 0x09;
    public static final int FUELTYPE_BIFUEL_ON_METHANOL= 0x0A;
    public static final int FUELTYPE_BIFUEL_ON_ETHANOL = 0x0B;
    public static final int FUELTYPE_BIFUEL_ON_LPG     = 0x0C;
    public static final int FUELTYPE_BIFUEL_ON_CNG     = 0x0D;
    public static final int FUELTYPE_BIFUEL_ON_PROPANE = 0x0E;
    public static final int FUELTYPE_BIFUEL_ON_ELEC    = 0x0F;
    public static final int FUELTYPE_BIFUEL_ON_MIXED_GAS_ELEC = 0x10;
    public static final int FUELTYPE_HYBRID_GASOLINE   = 0x11;
    public static final int FUELTYPE_HYBRID_ETHANOL    = 0x12;
    public static final int FUELTYPE_HYBRID_DIESEL     = 0x13;
    public static final int FUELTYPE_HYBRID_ELECTRIC   = 0x14;
    public static final int FUELTYPE_HYBRID_MIXED_FUEL = 0x15;
    public static final int FUELTYPE_HYBRID_ALTERNATIVE= 0x16;
    
    // Test commands 
    public static final int TESTCMD_GET_ENG_STATUS       = 0xC0; 
    /**
     * Test commands occupy 0xC0 to 0xCE consecutively, apart from the 0 to 12 range of normal
     * commands.
     */
    public static final int TESTCMD_SEND_ASCII_PKT       = 0xC1; 
    public static final int TESTCMD_TOGGLE_LEDS          = 0xC2; 
    public static final int TESTCMD_TOGGLE_VPW_PINS      = 0xC3; 
    public static final int TESTCMD_TOGGLE_PWM_PINS      = 0xC4; 
    public static final int TESTCMD_TOGGLE_CAN_PINS      = 0xC5; 
    public static final int TESTCMD_TOGGLE_ISO_PINS      = 0xC6; 
    public static final int TESTCMD_TEST_EXT_MEMORY      = 0xC7; 
    public static final int TESTCMD_UUT_RESET            = 0xC8; 
    public static final int TESTCMD_READ_MEMORY          = 0xC9; 
    public static final int TESTCMD_ERASE_EXT_MEMORY      = 0xCA; 
    public static final int TESTCMD_SLEEP                 = 0xCB; 
    public static final int TESTCMD_DUMP_NVM             = 0xCC; 
    public static final int TESTCMD_CLR_RTL                = 0xCD; 
    public static final int TESTCMD_SET_RTL               = 0xCE; 

    // ECU ids
    public static final int ECU_ECOROUTE_CAN             = 0xDF;
    public static final int ECU_ECOROUTE_NON_CAN         = 0xF1;
 
    // Reply codes 
    public static final int RESPONSE_ACK = 0x06; 
    /**
     * ACK and NAK take the ASCII control character values 0x06 and 0x15.
     */
    public static final int RESPONSE_NAK = 0x15; 
    
    // IOP codes
    public static final int IOP_PRODUCT_DATA = 0xff;
    /**
     * IOP codes are not in numeric order and range from 0x0a up to 0xff, so check the existing
     * values for a clash before adding one.
     */
    public static final int IOP_PRODUCT_RQST = 0xf9;
    public static final int IOP_PRODUCT_RQST_EXTEND = 0xfe;
    public static final int IOP_UNIT_ID_DATA = 0x26;
    public static final int IOP_SYC_MODE_DATA = 0x2f;
    public static final int IOP_RGN_DATA = 0x24; 
    public static final int IOP_RGN_CMPLT = 0x2D; 
    public static final int IOP_RGN_STATUS = 0x4a; 
    public static final int IOP_RGN_STRT_RX = 0x4B; 
    public static final int IOP_RGN_DATA_RCPT = 0xBF;    
    public static final int IOP_RGN_STRT_EXT_RX = 0xBE;
    public static final int IOP_ECOROUTE_MSG = 0xBD;
    public static final int IOP_INIT_T001 = 0x7B;
    public static final int IOP_HOLD_IN_BB = 0x71;	
    public static final int IOP_CMND_DATA = 0x0a;
    public static final int IOP_EVNT_DATA = 0x0d;   
    
	/**
	 * Check whether the results code is known
	 * @param cmdResult
	 * @return true if known
	 */
	public static final boolean isKnownCmdResult(int cmdResult)
	{
		// Scans a fresh array of the ten result codes one by one; for example 0x05 matches
		// CMDRESULT_CAN_FRAME_LNGTH_ERROR and returns true, while 0x07 matches nothing.
		for (int cmd : new int[] {
				Types.CMDRESULT_SUCCESS,
				Types.CMDRESULT_INVALID_REQUEST,
				Types.CMDRESULT_CKSUM_ERROR,
				Types.CMDRESULT_TIMEOUT,
				Types.CMDRESULT_HW_ERROR,
				Types.CMDRESULT_CAN_FRAME_LNGTH_ERROR,
				Types.CMDRESULT_SYM_ERROR,
				Types.CMDRESULT_NOT_IN_TEST_MODE,
				Types.CMDRESULT_TEST_MODE_ERROR,
				Types.CMDRESULT_CMD_NOT_SUPPORTED })
		{
			if (cmdResult == cmd)
				return true;
		}
			
		// Reached when no code matched, including a negative input from an unmasked signed byte
		// such as -1 for 0xFF.
		return false;
	}
	
    /**
     * Looks up the text string associated with the numeric command result 
     * value.
     * 
     * @param cmdResult Command result
     * 
     * @return Command result text
     */
    public static final String cmdResultToString(int cmdResult)
    {
    	String s;
		// Each case mirrors one entry of the array in isKnownCmdResult, so the two agree on which
		// codes get a fixed text.
		switch (cmdResult)
		{
			case Types.CMDRESULT_SUCCESS:
				s = "success";
				break;
				
			case Types.CMDRESULT_INVALID_REQUEST:
				s = "invalid request";
				break;
				
			case Types.CMDRESULT_CKSUM_ERROR:
				s = "checksum error";
				break;
				
			case Types.CMDRESULT_TIMEOUT:
				s = "timeout";
				break;
				
			case Types.CMDRESULT_HW_ERROR:
				s = "hardware error";
				break;
				
			case Types.CMDRESULT_CAN_FRAME_LNGTH_ERROR:
				s = "CAN frame length error";
				break;
				
			case Types.CMDRESULT_SYM_ERROR:
				s = "SYM error";
				break;
				
			case Types.CMDRESULT_NOT_IN_TEST_MODE:
				s = "not in test mode";
				break;
				
			case Types.CMDRESULT_TEST_MODE_ERROR:
				s = "test mode error";
				break;
				
			case Types.CMDRESULT_CMD_NOT_SUPPORTED:
				s = "command not supported";
				break;
				
			default:
				// Unknown codes keep their number in decimal: 7 gives "unknown (7)" and 0xFC gives
				// "unknown (252)".
				s = String.format("unknown (%d)", cmdResult);
				break;
		}
		return s;
    }
}
