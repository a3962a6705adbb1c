/*
 * Maps a test automation command byte to a readable name for logging. The names come from a table
 * filled once in a static block, and bytes missing from the table get a fallback string.
 */
package drarilix.testautomation;

import android.util.SparseArray;

/**
 * Names of the tester's commands, the first byte of a test automation packet.
 */
public final class TestAutomationCommand {
    /**
     * Keyed by the unsigned command value, 94 to 231 here. A command read from a Java byte must be
     * masked with 0xFF first: 0xA0 as a signed byte is -96, which maps to UNKNOWN(-96) rather than
     * CMD_GETVERSION.
     */
    private static final SparseArray<String> NAMES = new SparseArray<>();

    static {
        NAMES.put(94, "NOTI_CONNECTED");
        NAMES.put(96, "CMD_MKBD");
        NAMES.put(106, "CMD_GETIMG");
        NAMES.put(112, "CMD_SWRC");
        NAMES.put(128, "CMD_CCP");
        NAMES.put(144, "CMD_RRC");
        NAMES.put(146, "CMD_MIRROR");
        NAMES.put(148, "CMD_OVERHEADCONSOLE");
        NAMES.put(149, "CMD_GRIPSW");
        NAMES.put(150, "CMD_REHOSTAT");
        NAMES.put(151, "CMD_ccRC_REMOTE");
        NAMES.put(160, "CMD_GETVERSION");
        NAMES.put(161, "CMD_GETMAINVERSION");
        NAMES.put(162, "CMD_GETSUBVERSION");
        NAMES.put(163, "CMD_GETSCREENWIDTHHEIGHT");
        NAMES.put(166, "CMD_GETRESOURCEINFO");
        NAMES.put(167, "CMD_GETUILAYERINFO");
        NAMES.put(176, "CMD_LCDTOUCHEXT");
        NAMES.put(192, "CMD_KEYLOGGING_START");
        NAMES.put(193, "CMD_KEYLOGGING_SEND_MKBD_COMMAND");
        NAMES.put(194, "CMD_KEYLOGGING_SEND_SWRC_COMMAND");
        NAMES.put(195, "CMD_KEYLOGGING_SEND_CCP_COMMAND");
        NAMES.put(196, "CMD_KEYLOGGING_SEND_RRC_COMMAND");
        NAMES.put(197, "CMD_KEYLOGGING_SEND_MIRROR_COMMAND");
        NAMES.put(198, "CMD_KEYLOGGING_SEND_Touch_COMMAND");
        NAMES.put(199, "CMD_KEYLOGGING_STOP");
        NAMES.put(208, "CMD_ETHERNETSIGNAL");
        NAMES.put(209, "CMD_KEYLOGGING_SEND_OVERHEADCONSOLE_COMMAND");
        NAMES.put(210, "CMD_KEYLOGGING_SEND_ccRC_REMOTE_COMMAND");
        NAMES.put(214, "CMD_LCDTOUCH_DRAG");
        NAMES.put(215, "CMD_LCDTOUCH_FAST");
        NAMES.put(224, "CMD_RESOURCEINFO_START");
        NAMES.put(225, "CMD_RESOURCEINFO_STOP");
        NAMES.put(227, "CMD_GOTOSCENEID");
        NAMES.put(228, "CMD_GETSCENEID");
        NAMES.put(229, "CMD_GETUICINFO");
        NAMES.put(230, "CMD_CONTROLL_TIMESYNC");
        NAMES.put(231, "CMD_GETTOTALSCENEID");
    }

    /**
     * Not instantiable; only the static lookup is used.
     */
    private TestAutomationCommand() {
    }

    /**
     * The command's name, or its number for a command that has none.
     */
    public static String toString(int cmd) {
        // One map lookup with the fallback string as the default: toString(160) gives
        // "CMD_GETVERSION" and toString(5) gives "UNKNOWN(5)".
        return NAMES.get(cmd, "UNKNOWN(" + cmd + ")");
    }
}
