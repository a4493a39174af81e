/*
 * Builds the ASCII command strings sent to the reader. Most methods return a header,
 * comma-separated key:value fields and a closing semicolon. The single-word firmware-download
 * commands are bare strings with no fields and no terminator. Headers come from Def's HEAD_
 * constants or from literals, numeric fields are zero-padded uppercase hex from String.format, and
 * most optional passwords are added only when non-null and non-empty. The class keeps no state, so
 * its static methods can be called in any order.
 */
package jp.co.talvito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class CommandGenerator {
    /**
     * Each lock mask sets three bits in its own nibble (KILL 0xe0, EPC 0x0e, USER 0xe0000), so the
     * masks can be OR-ed together without overlap.
     */
    private static final int MASK_LOCK_KILL = 0xe0;
    private static final int MASK_LOCK_EPC = 0x0e;
    private static final int MASK_LOCK_USER = 0xe0000;

    /**
     * Each unlock mask is its lock mask with the lowest of the three bits cleared, e.g. 0xe0 (1110
     * 0000) becomes 0xc0 (1100 0000).
     */
    private static final int MASK_UNLOCK_KILL = 0xc0;
    private static final int MASK_UNLOCK_EPC = 0x0c;
    private static final int MASK_UNLOCK_USER = 0xc0000;


    /**
     * Builds "KT,d:<accessPassword>,b:<lockNo>;" with no checks; both arguments are concatenated
     * as given, so a null becomes the text "null".
     */
    public static String genDisableTagCommand(String accessPassword, String lockNo ) {
        String command = Def.HEAD_KT;
        command += ",d:" + accessPassword;
        command += ",b:" + lockNo;
        command += ";";
        return command;
    }

    /**
     * Puts "0" before the kind, so kind 3 gives "TD,f:03;"; only a kind from 0 to 9 yields a
     * two-digit field.
     */
    public static String genReadTagCommand(int kind) {
        String command = "TD";
        command += ",f:";
        command +=  "0" + kind;
        command += ";";
        return command;
    }

    /**
     * Reads bank a:03, the same number as Def.ReadKind_USER; with password "12345678", offset 0
     * and length 4 the result is "TR,f:02,a:03,d:12345678,s:00,l:04;", and the d field is skipped
     * when the password is null or empty.
     */
    public static String genReadUserDataTagCommand(String password, int offset, int length) {
        StringBuffer command = new StringBuffer( Def.HEAD_TR );
        command.append( ",f:" );
        command.append( "02" );
        command.append(",a:");
        command.append("03");
        if( password != null && 0 < password.length() ) {
            command.append( ",d:" );
            command.append( password );
        }
        // %02X writes at least two uppercase hex digits, so 10 becomes "0A" and 300 becomes "12C".
        command.append( String.format( ",s:%02X", offset ) );
        command.append( String.format( ",l:%02X", length ) );
        command.append( ";" );

        return (command.toString());
    }

    /**
     * Same layout as genReadUserDataTagCommand except the bank field is a:02, which equals
     * Def.ReadKind_TID.
     */
    public static String getReadTIDDataTagCommand(String password, int offset, int length) {
        StringBuffer command = new StringBuffer( Def.HEAD_TR );
        command.append( ",f:" );
        command.append("02");
        command.append(",a:");
        command.append("02");
        if( password != null && 0 < password.length() ) {
            command.append( ",d:" );
            command.append( password );
        }
        command.append( String.format( ",s:%02X", offset ) );
        command.append( String.format( ",l:%02X", length ) );
        command.append( ";" );

        return (command.toString());
    }

    /**
     * The leading d field carries newPass only when it is non-empty, while the p field is always
     * written with accessPassword.
     */
    public static String genLockTagCommand(String newPass, String accessPassword, int indicateTarget) {
        StringBuffer command = new StringBuffer( Def.HEAD_TV );
        if( newPass != null && 0 < newPass.length() ) {
            command.append( ",d:" );
            command.append( newPass );
        }
        command.append(",f:03");
        // target bits: 1 = EPC, 2 = USER, 4 = KILL
        int maskField = 0x00;
        // Example: indicateTarget 3 sets EPC and USER, so maskField = 0x0e | 0xe0000 = 0xE000E and
        // the field is ",m:0E000E"; 7 adds KILL for 0xE00EE.
        if ((indicateTarget & 1) != 0) {
            maskField |= MASK_LOCK_EPC;
        }
        if ((indicateTarget & 2) != 0) {
            maskField |= MASK_LOCK_USER;
        }
        if ((indicateTarget & 4) != 0) {
            maskField |= MASK_LOCK_KILL;
        }
        // %06X pads to six digits, which the widest combination, 0xE00EE, fits in.
        command.append(String.format(",m:%06X", maskField));
        command.append(",p:");
        command.append(accessPassword);
        command.append(";");

        return (command.toString());
    }

    /**
     * Mirrors genLockTagCommand with the unlock masks; indicateTarget 7 gives 0x0c | 0xc0000 |
     * 0xc0 = 0xC00CC, written ",m:0C00CC".
     */
    public static String genUnlockTagCommand(String newPass, String accessPassword, int indicateTarget) {
        StringBuffer command = new StringBuffer( Def.HEAD_TV );
        if( newPass != null && 0 < newPass.length() ) {
            command.append( ",d:" );
            command.append( newPass );
        }
        command.append(",f:03");
        // target bits: 1 = EPC, 2 = USER, 4 = KILL
        int maskField = 0x00;
        if ((indicateTarget & 1) != 0) {
            maskField |= MASK_UNLOCK_EPC;
        }
        if ((indicateTarget & 2) != 0) {
            maskField |= MASK_UNLOCK_USER;
        }
        if ((indicateTarget & 4) != 0) {
            maskField |= MASK_UNLOCK_KILL;
        }
        command.append(String.format(",m:%06X", maskField));
        command.append(",p:");
        command.append(accessPassword);
        command.append(";");

        return (command.toString());
    }

    /**
     * Offset and length follow g:83 directly as two hex digits each, and the data follows with no
     * separator; offset 2, length 4 and data "1122334455667788" give
     * ",f:03,g:8302041122334455667788", and p is omitted when accessPassword is empty.
     */
    public static String genWriteTagCommand(String newPass, int offset, int length, String data, String accessPassword) {
        StringBuffer command = new StringBuffer( Def.HEAD_TV );
        if( newPass != null && 0 < newPass.length() ) {
            command.append( ",d:" );
            command.append( newPass );
        }
        command.append(",f:03,g:83");
        command.append(String.format("%02X", offset ));
        command.append(String.format("%02X", length ));
        command.append(data);
        if( accessPassword != null && 0 < accessPassword.length() ) {
            command.append( ",p:" );
            command.append( accessPassword );
        }
        command.append( ";" );

        return (command.toString());
    }

    /**
     * The block count is currentID_Length divided by Def.RW_BLOCKSIZE (2), and the word count is
     * the new ID's character length divided by 4; a current length of 12 and a 24-character new ID
     * give "g:81" followed by "06", "06" and the new ID. newPassword must be non-null, since its
     * length is read without a check.
     */
    public static String genWriteTagIDCommand(String currentPassword, int currentID_Length, String newPassword, String accessPassword) {

        StringBuffer command = new StringBuffer( Def.HEAD_TV );
        if( currentPassword != null && 0 < currentPassword.length() ) {
            command.append( ",d:" );
            command.append( currentPassword );
        }

        command.append(",f:03");
        command.append(",g:81");

        command.append(String.format("%02X", (byte)currentID_Length / Def.RW_BLOCKSIZE));
        command.append(String.format("%02X", (byte)newPassword.length() / 4));
        command.append(newPassword);

        if( accessPassword != null && 0 < accessPassword.length() ) {
            command.append( ",p:" );
            command.append( accessPassword );
        }
        command.append( ";" );

        return (command.toString());
    }

    /**
     * A non-empty newPassword gives m:000E00 with c set to it; otherwise m:000C00 with c:00000000.
     * The two masks are the EPC lock and unlock masks (0x0e, 0x0c) shifted left by eight bits.
     */
    public static String genWriteTagAccessPasswordCommand(String currentPassword, String newPassword, String accessPassword) {

        StringBuffer command = new StringBuffer( Def.HEAD_TV );
        if( currentPassword != null && 0 < currentPassword.length() ) {
            command.append( ",d:" );
            command.append( currentPassword );
        }

        command.append(",f:03");
        if( newPassword != null && 0 < newPassword.length() ) {
            command.append(",m:000E00,c:");
            command.append(newPassword);
        } else {
            command.append(",m:000C00,c:00000000");
        }
        if( accessPassword != null && 0 < accessPassword.length() ) {
            command.append( ",p:" );
            command.append( accessPassword );
        }
        command.append( ";" );

        return (command.toString());
    }

    /**
     * Same shape as genWriteTagAccessPasswordCommand, but the new value goes in the k field and
     * there is no m field; an empty newPassword writes k:00000000.
     */
    public static String genWriteTagKillPasswordCommand(String currentPassword, String newPassword, String accessPassword) {

        StringBuffer command = new StringBuffer( Def.HEAD_TV );
        if( currentPassword != null && 0 < currentPassword.length() ) {
            command.append( ",d:" );
            command.append( currentPassword );
        }

        command.append(",f:03");
        if( newPassword != null && 0 < newPassword.length() ) {
            command.append(",k:");
            command.append(newPassword);
        } else {
            command.append(",k:00000000");
        }
        if( accessPassword != null && 0 < accessPassword.length() ) {
            command.append( ",p:" );
            command.append( accessPassword );
        }
        command.append( ";" );

        return (command.toString());
    }


    /**
     * Example: cmdId "PWR" gives "CR,d:PWR;".
     */
    public static String genConfigurationReadCommand(String cmdId){
        return("CR,d:"+cmdId+";");
    }

    /**
     * The value is written as eight hex digits, so 5 gives "CW,d:PWR,b:00000005;" and -1 gives
     * b:FFFFFFFF from its two's-complement bits.
     */
    public static String genConfigurationWriteCommand(String cmdId, int value){
        StringBuffer command = new StringBuffer( "CW" );
        command.append(",d:");
        command.append(cmdId);
        command.append(",");
        command.append("b:");
        command.append(String.format("%08X", value));
        command.append(";");
        return(command.toString());
    }

    /**
     * Appends one d field per entry in list order, e.g. ["FRC","PWR"] gives "R+,d:FRC,d:PWR;"; a
     * null list is logged and, like an empty list, gives "R+;".
     */
    public static String genConfigurationMultiReadCommand(List<String> list) {
        if (list == null) {
            Log.error("genConfigurationMultiReadCommand registers failed");
            return ("R+" + ";");
        }

        StringBuffer command = new StringBuffer("R+");
        for (int i = 0; i < list.size(); i++) {
            command.append(",d:" + list.get(i));
        }
        command.append(";");

        return (command.toString());
    }

    /**
     * Each entry becomes a d/b pair with the value as eight hex digits. HashMap iteration order is
     * unspecified, so the pair order can differ from insertion order. A null map is logged and
     * yields "W+;".
     */
    public static String genConfigurationMultiWriteCommand(HashMap<String, Integer> map) {
        if (map == null) {
            Log.error("genConfigurationMultiWriteCommand registers failed");
            return ("W+" + ";");
        }

        StringBuffer command = new StringBuffer("W+");
        Set<String> keyset = map.keySet();
        Iterator<String> ite = keyset.iterator();
        while(ite.hasNext()){
            String key=ite.next();
            command.append(",d:");
            command.append(key);

            command.append(",b:");
            command.append(String.format("%08X", map.get(key)));
        }
        command.append(";");

        return (command.toString());
    }

    /**
     * Reads register "FR" plus the channel number, e.g. channel 1 gives "CR,d:FR1;".
     */
    public static String genConfigurationReadFrequencyCommand(int channel) {
        String cmdID = "FR" + channel;

        return genConfigurationReadCommand(cmdID);
    }

    /**
     * registerList needs at least Def.FREQUENCY_CMD_CH_NUM (4) entries, and only the first four
     * are used.
     */
    public static String genConfigurationWriteFrequencyCommand(int channel, ArrayList<Integer> registerList) {
        String cmdID = "FR" + channel;

        StringBuffer command = new StringBuffer( "CW" );
        command.append(",d:");
        command.append(cmdID);
        command.append(",");

        StringBuffer register = new StringBuffer("");
        command.append("b:");
        int value;
        for (int i = 0; i < Def.FREQUENCY_CMD_CH_NUM; i++) {
            // An entry of -1 is written as 00; any other value gets bit 0x80 set, so 3 becomes
            // 0x83.
            if( registerList.get(i) != -1 ){
                value = registerList.get(i) | 0x80;
            }
            else {
                value = 0x00;
            }
            // Inserting at position 0 reverses the order: [1, -1, 3, 5] becomes 81, 00, 83, 85 and
            // is written "85830081", giving "CW,d:FR2,b:85830081;" for channel 2.
            register.insert(0, String.format("%02X", value));
        }
        command.append(register.toString());
        command.append(";");
        return(command.toString());
    }

    public static String genWriteMemoryCommand(String addr, String data) {
        return ("WM,d:" + addr + ",b:" + data + ";");
    }

    public static String genReadMemoryCommand(String addr) {
        return ("RM,d:" + addr + ";");
    }

    /**
     * Only Def.ReadKind_EPC selects bank a:01; every other readKind, TID included, selects a:03.
     */
    public static String genReadDataTagExCommand(int readKind, String accessPassword, int offset, int length) {
        StringBuffer command = new StringBuffer( Def.HEAD_TR );
        command.append( ",f:" );
        command.append( "02" );
        if (readKind == Def.ReadKind_EPC) {
            command.append(",a:");
            command.append("01");
        } else {
            command.append(",a:");
            command.append("03");
        }
        if (accessPassword != null && 0 < accessPassword.length()) {
            command.append(",d:");
            command.append(accessPassword);
        }
        command.append(String.format(",s:%02X", offset));
        command.append(String.format(",l:%02X", length));
        command.append(";");

        return (command.toString());
    }

    public static String genStartReadTagsExCommand(int readKind, int offset, int length, String accessPassword) {
        StringBuffer command = new StringBuffer( Def.HEAD_TPLUS );

        // readKind values 1, 6, 7 and 4 map to a:1, a:2, a:0 and a:3; any other value omits the a
        // field entirely.
        switch (readKind) {
            case 1:
                command.append(",a:1");
                break;
            case 6:
                command.append(",a:2");
                break;
            case 7:
                command.append(",a:0");
                break;
            case 4:
                command.append(",a:3");
                break;
        }
        // Offsets up to 0xFF use two hex digits and larger ones use four, e.g. 0x1F gives ",s:1F"
        // and 0x100 gives ",s:0100".
        if (offset <= 0xFF) {
            command.append(String.format(",s:%02X", offset));
        } else {
            command.append(String.format(",s:%04X", offset));
        }
        command.append(String.format(",l:%02X", length));

        if (accessPassword != null && !accessPassword.isEmpty()) {
            // The password is prefixed with "00" in the h field, e.g. "12345678" gives
            // ",h:0012345678".
            command.append(String.format(",h:00%s", accessPassword));
        }
        command.append(";");

        return (command.toString());
    }

    /**
     * Produces "T-;", the stop counterpart of the "T+" command from genStartReadTagsExCommand.
     */
    public static String genStopReadTagExCommand() {
        StringBuffer command = new StringBuffer( Def.HEAD_TMINUS );
        command.append(";");

        return (command.toString());
    }

    public static String genGetBatteryLevelCommand() {
        StringBuffer command = new StringBuffer( Def.HEAD_BT );
        command.append(";");

        return (command.toString());
    }

    /**
     * Produces the same "BT;" string as genGetBatteryLevelCommand.
     */
    public static String genGetBatteryExtendedDataCommand() {
        StringBuffer command = new StringBuffer( Def.HEAD_BT );
        command.append(";");

        return (command.toString());
    }

    /**
     * Both RSSI commands use the EV header and differ only in the d field: CSC here and CS2 below.
     */
    public static String genGetRssiCommand() {
        StringBuffer command = new StringBuffer( "EV" );
        command.append(",d:CSC;");

        return (command.toString());
    }

    public static String genGetRssiCommandCS2() {
        StringBuffer command = new StringBuffer("EV");
        command.append(",d:CS2;");

        return (command.toString());
    }

    public static String genSaveMemoryCommand(){
        StringBuffer command = new StringBuffer( Def.HEAD_SM );
        command.append(";");

        return (command.toString());

    }


    public static String startMonitoringTriggerSwStateCommand() {
        StringBuffer command = new StringBuffer( Def.HEAD_IO );
        command.append(";");

        return (command.toString());
    }

    /**
     * Start and stop share the BR header and differ only in f:01 versus f:00.
     */
    public static String genStartReadBarcodeCommand() {
        StringBuffer command = new StringBuffer( "BR" );
        command.append(",f:01");
        command.append(";");

        return (command.toString());
    }

    public static String genStopReadBarcodeCommand() {
        StringBuffer command = new StringBuffer( "BR" );
        command.append(",f:00");
        command.append(";");

        return (command.toString());
    }

    /**
     * This method and the single-letter commands below return bare strings with no fields and no
     * trailing semicolon.
     */
    public static String genStartTecBootCommand() {
        return "TecBoot";
    }

    public static String genWriteProgramDataCommand() {
        return "t";
    }

    public static String genCompleteDLFirmwareCommand() {
        return "u";
    }

    public static String genEraseFirmwareProgramCommand() {
        return "r";
    }

    /**
     * Uses the WM header of genWriteMemoryCommand with a fixed d field and no b field.
     */
    public static String genFirmwareDLModeInCommand() {
        return ("WM,d:PRGH8;");
    }

    /**
     * Uses the CW header with only an f field, unlike the d and b fields of
     * genConfigurationWriteCommand.
     */
    public static String genRecoveryFactoryShippingCommand() {
        StringBuffer command = new StringBuffer( "CW" );
        command.append(",f:02");
        command.append(";");

        return (command.toString());
    }

    public static String genRestartFirmWareCommand() {
        return "v";
    }

    public static String genGetFirmwareVerCommand() {
        StringBuffer command = new StringBuffer( "MV" );
        command.append(";");

        return (command.toString());
    }

    /**
     * Yields "RM,d:CSS;", the same string genReadMemoryCommand("CSS") returns.
     */
    public static String genGetCarrierSenseLevelCommand() {
        StringBuffer command = new StringBuffer( "RM" );
        command.append(",d:CSS;");

        return (command.toString());
    }
}
