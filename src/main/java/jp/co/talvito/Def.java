/*
 * Collects the constants shared by the reader code. These include command and reply headers, byte
 * sizes of reply fields, Gen2 memory offsets, timeout bounds, register names and bit masks, file
 * paths and per-model firmware layout values. CommandGenerator takes its HEAD_ strings,
 * RW_BLOCKSIZE, ReadKind_EPC and FREQUENCY_CMD_CH_NUM from here. Every member is static final and
 * the class holds no logic.
 */
package jp.co.talvito;

import java.util.ArrayList;
import java.util.Arrays;

class Def {

    /**
     * Equals the length of BLOCKDATA_RESPHEAD (",b:"), three bytes.
     */
    public static final int BLOCKDATA_RESPHEAD_SIZE = 3;

    /**
     * Both bounds are even: the offset maximum 131070 is 65535 × 2 and the length maximum is 255 ×
     * 2 = 510, with lengths starting at 2.
     */
    public static final int ReadBank_offset_Min = 0;
    public static final int ReadBank_offset_Max = 131070;

    public static final int ReadBank_length_Min = 2;
    public static final int ReadBank_length_Max = 2 * 255;

    /**
     * Gen2 layout in blocks: CRC at 0 for one block and PC at 1 for one block, so the EPC starts
     * at 1 + 1 = 2.
     */
    public static final char GEN2_CRCOFFSET = 0;
    public static final char GEN2_CRCBLOCKS = 1;
    public static final char GEN2_PCOFFSET = 1;
    public static final char GEN2_PCBLOCKS = 1;
    public static final char GEN2_EPCOFFSET = 2;

    /**
     * Each head size of 3 matches a three-byte marker below, such as ",d:" or ",e:"; the TD, T+
     * and BR heads are two bytes.
     */
    public static final int EPC_RESPHEAD_SIZE = 3;

    public static final int MULTI_EPC_FLG_SIZE = 2;
    public static final int MULTI_EPC_LEN_SIZE = 1;
    public static final int MULTIEPC_RESPHEAD_SIZE = 3;
    public static final int BARCODE_RESPHEAD_SIZE = 3;
    public static final int CMD_ERR_SIZE = 3;
    public static final int TD_RESPHEAD_SIZE = 2;
    public static final int TPLUS_RESPHEAD_SIZE = 2;
    public static final int BR_RESPHEAD_SIZE = 2;

    public static final int BARCODE_TYPE_SIZE = 1;
    public static final int CMD_ERR_CODE_SIZE = 2;
    public static final int BARCODE_LENGHT_SIZE = 2;
    public static final int BARCODE_SPLIT_SIZE = 1;

    /**
     * Twelve characters, which is six bytes at two hex characters each.
     */
    public static final int BT_MAC_ADRESS_LEN = 12;


    public static final String KEY_DEVICETYPE = "DeviceType";
    public static final String MODEL_NAME_UF2200 = "UF-2200";
    public static final String MODEL_NAME_UF2200HXB = "UF-2200-HxB";




    public static final String REGISTER_FRC = "FRC";
    public static final String REGISTER_PCW = "PCW";



    public static final String REGIST_MSS = "MSS";
    public static final String REGIST_GCW = "GCW";
    public static final String REGIST_SW0 = "SW0";
    public static final String REGIST_PWR = "PWR";
    /**
     * REGIST_FRC holds the same string as REGISTER_FRC, so both names refer to one register.
     */
    public static final String REGIST_FRC = "FRC";
    public static final String REGIST_PP1 = "PP1";
    public static final String REGIST_PI1 = "PI1";
    public static final String REGIST_S11 = "S11";
    public static final String REGIST_T11 = "T11";





    public static final String FW_FILE_PATH = "/TEC/SDK/";
    /**
     * Regex: \A anchors the match at the start of the input, followed by the literal prefix,
     * exactly 14 digits and ".dat", so "LowLevelConfigration_12345678901234.dat" matches but a
     * name with 13 digits does not. With no end anchor, Matcher.find also accepts text after
     * ".dat".
     */
    public static final String BACKUP_FILENAME_PATTERN = "\\ALowLevelConfigration_"+ "\\d{14}" +"\\.dat";



    /**
     * genWriteTagIDCommand divides the current ID length by this value to get its block count.
     */
    public static final int RW_BLOCKSIZE = 2;



    /**
     * Reply markers as raw bytes; TD_ERROR_RESPHEAD is five bytes, the two-byte TD head plus the
     * three-byte ",e:" marker that CMD_ERR also holds.
     */
    public static final byte[] MULTIEPC_RESPHEAD = {',','d',':'};
    public static final byte[] TD_ERROR_RESPHEAD = {'T','D',',','e',':'};
    public static final byte[] BARCODE_RESPHEAD = {',','d',':'};
    public static final byte[] CMD_ERR = {',','e',':'};
    public static final byte[] EPC_RESPHEAD = {',','d',':'};
    public static final byte[] BLOCKDATA_RESPHEAD = {',','b',':'};

    /**
     * genReadDataTagExCommand compares against ReadKind_EPC; the TID and USER values 2 and 3 match
     * the a:02 and a:03 banks written by the TID and user-data read commands.
     */
    public static final int ReadKind_ID = 0;
    public static final int ReadKind_EPC = 1;
    public static final int ReadKind_TID = 2;
    public static final int ReadKind_USER = 3;
    public static final int ReadKind_RESERVED = 4;

    /**
     * Each entry is a regex over a two-character code, where "." matches any second character.
     * Some codes match more than one entry: 15 matches both "4[^1]|15" and "1.|41", and 32 matches
     * both "32" and "3[^1]". The specific 3x codes therefore come before the broader "3[^1]",
     * while 41 matches only the last entry.
     */
    public static final String[] ERRPRIORITY_PATTERN = {
            "2.",
            "4[^1]|15", // 4[^1] avoids matching "41"
            "5.",
            "32",
            "3C",
            "39",
            "37",
            "3[^1]",    // 3[^1] avoids matching "31"
            "31",
            "1.|41"
    };


    public static final String DEVICETYPE_SETTING_PATH = "/TEC/SDK/";
    public static final String DEVICETYPE_SETTING_FILENAME = "deviceType.txt";

    public static final String FW_SETTING_BACKUP_PATH = "/TEC/LowLevelConfigration/";

    public static final String HEAD_BT = "BT";
    public static final String HEAD_IO = "IO";
    public static final String HEAD_KT = "KT";
    public static final String HEAD_SM = "SM";
    public static final String HEAD_TMINUS = "T-";
    public static final String HEAD_TPLUS = "T+";
    public static final String HEAD_TR = "TR";
    public static final String HEAD_TV = "TV";

    /**
     * The SM, KT, WM and CW reply heads are all "A", so the head alone does not tell those replies
     * apart; HEAD_RECEIV_MV includes its trailing comma.
     */
    public static final String HEAD_RECEIV_BR = "BR";
    public static final String HEAD_RECEIV_SM = "A";
    public static final String HEAD_RECEIV_KT = "A";
    public static final String HEAD_RECEIV_WM = "A";
    public static final String HEAD_RECEIV_RM = "RM";
    public static final String HEAD_RECEIV_CW = "A";
    public static final String HEAD_RECEIV_MULTI_R = "R+";
    public static final String HEAD_RECEIV_MULTI_W = "W+";
    public static final String HEAD_RECEIV_EV = "EV";
    public static final String HEAD_RECEIV_MV = "MV,";

    public static final String HEAD_RECEIV_BR_DATA = ",d:";
    public static final String HEAD_RECEIV_BR_ERR_DATA  = ",e:";


    public static final int MAX_DATAEVENT_BUF_SIZE = 3000;

    /**
     * Positions chain together: the 20-character model name at 16 ends at 35, the three-character
     * region runs from 36 to 38, and the four-character firmware version runs from 41 to 44.
     */
    public static final int MODEL_NAME_LENGTH = 20;
    public static final int MODEL_NAME_LOCATION = 16;
    public static final int FIRMWARE_VERSION_LOCATION = 41;
    public static final int FIRMWARE_VERSION_LENGTH = 4;
    public static final int REGION_LOCATION = 36;
    public static final int REGION_LENGHT = 3;



    /**
     * Each region code is three characters, matching REGION_LENGHT.
     */
    public static final String REGION_HMR_JP1 = "JP1";
    public static final String REGION_HRB_JP2 = "JP2";
    public static final String REGION_HMB_JP4 = "JP4";
    public static final String REGION_HRB_JP5 = "JP5";
    public static final String REGION_HLB_JP3 = "JP3";
    public static final String REGION_HLB_JP6 = "JP6";

    /**
     * Each version string is four characters, matching FIRMWARE_VERSION_LENGTH.
     */
    public static final String FIRMWARE_VERSION_A = "#00A";
    public static final String FIRMWARE_VERSION_C = "#00C";
    public static final String FIRMWARE_VERSION_B = "#00B";
    public static final String FIRMWARE_VERSION_D = "#00D";
    public static final String FIRMWARE_VERSION_E = "#00E";
    public static final String FIRMWARE_VERSION_H = "#00H";


    public static final int REGISTER_PHASE_BIT = 0x012D0000;
    /**
     * Each REGISTER_Dn is bit n alone, e.g. D17 is 1 << 17 = 0x20000 and D22 is 1 << 22 =
     * 0x400000.
     */
    public static final int REGISTER_D0 =  0x00000001;
    public static final int REGISTER_D1 =  0x00000002;
    public static final int REGISTER_D17 = 0x00020000;
    public static final int REGISTER_D20 = 0x00100000;
    public static final int REGISTER_D22 = 0x00400000;

    public static final char LF = '\n';
    public static final char CR = '\r';

    /**
     * The connect default 3 × 12 × 1000 = 36000 lies within its 12000 to 60000 bounds, and the
     * communication default 8000 lies within 6000 to 600000.
     */
    public static final int CONNECT_TIMEOUT = 3 * 12 * 1000;
    public static final int CONNECT_MIN_TIMEOUT = 12 * 1000;
    public static final int CONNECT_MAX_TIMEOUT = 60 * 1000;
    public static final int COMMUNI_TIMEOUT = 1 * 8 * 1000;
    public static final int COMMUNI_MIN_TIMEOUT = 6 * 1000;
    public static final int COMMUNI_MAX_TIMEOUT = 600 * 1000;





    /**
     * 4, 8, 0x10, 0x20 and 0x40 are distinct single bits, while MULTI_EPC_FLG and MULTI_EPC_REPORT
     * share 0x80.
     */
    public static final char MULTI_EPC_FLG = 0x80;
    public static final char MULTI_EPC_READ_TIME = 4;
    public static final char MULTI_EPC_PHASE = 8;
    public static final char MULTI_EPC_RDCT = 0x20;
    public static final char MULTI_EPC_ANT = 0x40;
    public static final char MULTI_EPC_FREQ = 0x10;
    public static final char MULTI_EPC_REPORT = 0x80;

    /**
     * genConfigurationWriteFrequencyCommand packs four channels into one register value; the total
     * of 12 makes three such groups.
     */
    public static final int FREQUENCY_CMD_CH_NUM = 4;
    public static final int FREQUENCY_CMD_CH_TOTAL = 12;


    public static final int SEND_SIZE = 256;

    /**
     * Q ranges from 0 to 15 inclusive.
     */
    public static final int Q_MIN = 0;
    public static final int Q_MAX = 15;

    /**
     * final fixes only the reference: the ArrayList itself can still be changed with add or
     * remove, and any change is seen by every user of the constant.
     */
    public static final ArrayList<String> FW_SETTINGS_BACKUP_REGISTER_LIST = new ArrayList<String>(Arrays.asList(
            "GCW",
            "RTO",
            "SCW",
            "PCW",
            "PSW",
            "MSS",
            "MS1",
            "MS2",
            "MS3",
            "MS4",
            "MS5",
            "MS6",
            "MS7",
            "MS8",
            "FRC",
            "FR1",
            "FR2",
            "FR3",
            "PWR",
            "TC1",
            "TC2",
            "TC3",
            "TC4",
            "CST",
            "LED",
            "PID",
            "P2P",
            "PP1",
            "PI1",
            "PI2",
            "PI3",
            "PI4",
            "PI5",
            "PI6",
            "PI7",
            "PI8",
            "S11",
            "S21",
            "S31",
            "S41",
            "S51",
            "S61",
            "S71",
            "S81",
            "T11",
            "T21",
            "T31",
            "T41",
            "T51",
            "T61",
            "T71",
            "T81",
            "P20",
            "P21",
            "P22",
            "P23",
            "P24",
            "P25",
            "P26",
            "P27",
            "P28",
            "P29",
            "P2A",
            "P2B",
            "P2C",
            "P2D",
            "P2E",
            "P2F",
            "P2G",
            "HOP",
            "BT1",
            "LN1",
            "LN2",
            "LN3",
            "PN1",
            "PN2",
            "PN3",
            "PN4",
            "E01",
            "E02",
            "E03",
            "E04",
            "E05",
            "E06",
            "E07",
            "E08",
            "E09",
            "E10",
            "E11",
            "E12",
            "E13",
            "E14",
            "E15",
            "E16",
            "E17",
            "E18",
            "E19",
            "E20",
            "E21",
            "E22",
            "E23",
            "BS1",
            "BS2",
            "BS3",
            "SR1",
            "SR2",
            "SR3"
    ));

    /** definition of UF-2200 */
    public static final int UF2200_FWVER_SIZE = 0x34;
    public static final int UF2200_FWVER_ADDR = 0x100;
    public static final int UF2200_FWVersionNameOffset = 3;
    public static final int UF2200_FWVersionSize = 5;
    public static final int UF2200_HardwareNameSize = 13;
    public static final int UF2200_FWVersionDateSize = 10;
    public static final int UF2200_RegionNameSize = 4;
    public static final int UF2200_ModelNameSize = 20;
    public static final int UF2200_TEXT_MAXSIZE = 0x65000;
    /**
     * The size info sits right after the version block (0x100 + 0x34 = 0x134), and the write-end
     * flag follows the four size bytes (0x134 + 4 = 0x138).
     */
    public static final int UF2200_SIZEINFO_ADDR = 0x134;
    public static final int UF2200_SIZEINFO_SIZE = 4;
    public static final int UF2200_WRTENDFLG_ADDR = 0x138;
    public static final int UF2200_WRTENDFLG_SIZE = 2;
    public static final int UF2200_WRTENDFLG_DATA1 = 0x5A;
    public static final int UF2200_WRTENDFLG_DATA2 = 0xA5;
    public static final int UF2200_CSUMDATA_SIZE = 2;
    public static final int UF2200_CompareModelNameSize = 20;

    /** definition of UF-3000 */
    public static final int UF3000_FWVER_SIZE = 0x34;
    /**
     * UF-3000 values match UF-2200 except for the larger text maximum (0xe0000 against 0x65000)
     * and a model-name comparison size of 9 instead of 20.
     */
    public static final int UF3000_FWVER_ADDR = 0x100;
    public static final int UF3000_FWVersionNameOffset = 3;
    public static final int UF3000_FWVersionSize = 5;
    public static final int UF3000_HardwareNameSize = 13;
    public static final int UF3000_FWVersionDateSize = 10;
    public static final int UF3000_RegionNameSize = 4;
    public static final int UF3000_ModelNameSize = 20;
    public static final int UF3000_TEXT_MAXSIZE = 0xe0000;
    public static final int UF3000_SIZEINFO_ADDR = 0x134;
    public static final int UF3000_SIZEINFO_SIZE = 4;
    public static final int UF3000_WRTENDFLG_ADDR = 0x138;
    public static final int UF3000_WRTENDFLG_SIZE = 2;
    public static final int UF3000_WRTENDFLG_DATA1 = 0x5A;
    public static final int UF3000_WRTENDFLG_DATA2 = 0xA5;
    public static final int UF3000_CSUMDATA_SIZE = 2;
    public static final int UF3000_CompareModelNameSize = 9;


    /**
     * UF_2200 holds the same string as MODEL_NAME_UF2200.
     */
    public static final String UF_2200 = "UF-2200";
    public static final String UF_3000 = "UF-3000";
}
