/*
 * Holds a fixed table of 100 announce strings that is built once and read by numeric id.
 * getInstance creates the single instance on its first call and returns that same object on every
 * later call. getAnnounceKeyById reads one slot directly by index. Nothing here writes to the
 * table after construction, and only single String elements ever leave the class, so each id from
 * 0 to 99 keeps returning the same string for as long as the instance lives.
 */
package com.cymevia.securecomm.api.account;

/**
 * The constructor is private, so getInstance is the only way to obtain this object.
 */
public class AnnounceKey {
    /**
     * Sized to 100 and filled at every index from 0 through 99, so no slot is left null; the array
     * itself is never returned to callers.
     */
    private String[] key_array;
    /**
     * Null until the first getInstance call, and never reset afterwards.
     */
    private static AnnounceKey announceKey = null;

    /**
     * Runs only when getInstance finds no cached instance, so the table is normally built once.
     */
    private AnnounceKey() {
        // The length fixes the valid id range at 0 to 99; getAnnounceKeyById has no bound of its
        // own and relies on the array length.
        key_array = new String[100];
        // Ids are positional: the string stored at index n is what id n returns, so moving or
        // reordering these assignments changes what callers receive for an id.
        key_array[0] = "ANNOUNCE_KEY_PLACEHOLDER_00";
        key_array[1] = "ANNOUNCE_KEY_PLACEHOLDER_01";
        key_array[2] = "ANNOUNCE_KEY_PLACEHOLDER_02";
        key_array[3] = "ANNOUNCE_KEY_PLACEHOLDER_03";
        key_array[4] = "ANNOUNCE_KEY_PLACEHOLDER_04";
        key_array[5] = "ANNOUNCE_KEY_PLACEHOLDER_05";
        key_array[6] = "ANNOUNCE_KEY_PLACEHOLDER_06";
        key_array[7] = "ANNOUNCE_KEY_PLACEHOLDER_07";
        key_array[8] = "ANNOUNCE_KEY_PLACEHOLDER_08";
        key_array[9] = "ANNOUNCE_KEY_PLACEHOLDER_09";
        key_array[10] = "ANNOUNCE_KEY_PLACEHOLDER_10";
        key_array[11] = "ANNOUNCE_KEY_PLACEHOLDER_11";
        key_array[12] = "ANNOUNCE_KEY_PLACEHOLDER_12";
        key_array[13] = "ANNOUNCE_KEY_PLACEHOLDER_13";
        key_array[14] = "ANNOUNCE_KEY_PLACEHOLDER_14";
        key_array[15] = "ANNOUNCE_KEY_PLACEHOLDER_15";
        key_array[16] = "ANNOUNCE_KEY_PLACEHOLDER_16";
        key_array[17] = "ANNOUNCE_KEY_PLACEHOLDER_17";
        key_array[18] = "ANNOUNCE_KEY_PLACEHOLDER_18";
        key_array[19] = "ANNOUNCE_KEY_PLACEHOLDER_19";
        key_array[20] = "ANNOUNCE_KEY_PLACEHOLDER_20";
        key_array[21] = "ANNOUNCE_KEY_PLACEHOLDER_21";
        key_array[22] = "ANNOUNCE_KEY_PLACEHOLDER_22";
        key_array[23] = "ANNOUNCE_KEY_PLACEHOLDER_23";
        key_array[24] = "ANNOUNCE_KEY_PLACEHOLDER_24";
        key_array[25] = "ANNOUNCE_KEY_PLACEHOLDER_25";
        key_array[26] = "ANNOUNCE_KEY_PLACEHOLDER_26";
        key_array[27] = "ANNOUNCE_KEY_PLACEHOLDER_27";
        key_array[28] = "ANNOUNCE_KEY_PLACEHOLDER_28";
        key_array[29] = "ANNOUNCE_KEY_PLACEHOLDER_29";
        key_array[30] = "ANNOUNCE_KEY_PLACEHOLDER_30";
        key_array[31] = "ANNOUNCE_KEY_PLACEHOLDER_31";
        key_array[32] = "ANNOUNCE_KEY_PLACEHOLDER_32";
        key_array[33] = "ANNOUNCE_KEY_PLACEHOLDER_33";
        key_array[34] = "ANNOUNCE_KEY_PLACEHOLDER_34";
        key_array[35] = "ANNOUNCE_KEY_PLACEHOLDER_35";
        key_array[36] = "ANNOUNCE_KEY_PLACEHOLDER_36";
        key_array[37] = "ANNOUNCE_KEY_PLACEHOLDER_37";
        key_array[38] = "ANNOUNCE_KEY_PLACEHOLDER_38";
        key_array[39] = "ANNOUNCE_KEY_PLACEHOLDER_39";
        key_array[40] = "ANNOUNCE_KEY_PLACEHOLDER_40";
        key_array[41] = "ANNOUNCE_KEY_PLACEHOLDER_41";
        key_array[42] = "ANNOUNCE_KEY_PLACEHOLDER_42";
        key_array[43] = "ANNOUNCE_KEY_PLACEHOLDER_43";
        key_array[44] = "ANNOUNCE_KEY_PLACEHOLDER_44";
        key_array[45] = "ANNOUNCE_KEY_PLACEHOLDER_45";
        key_array[46] = "ANNOUNCE_KEY_PLACEHOLDER_46";
        key_array[47] = "ANNOUNCE_KEY_PLACEHOLDER_47";
        key_array[48] = "ANNOUNCE_KEY_PLACEHOLDER_48";
        key_array[49] = "ANNOUNCE_KEY_PLACEHOLDER_49";
        // Assignments continue in strict index order with no gaps, which keeps every id in range
        // mapped to a non-null string.
        key_array[50] = "ANNOUNCE_KEY_PLACEHOLDER_50";
        key_array[51] = "ANNOUNCE_KEY_PLACEHOLDER_51";
        key_array[52] = "ANNOUNCE_KEY_PLACEHOLDER_52";
        key_array[53] = "ANNOUNCE_KEY_PLACEHOLDER_53";
        key_array[54] = "ANNOUNCE_KEY_PLACEHOLDER_54";
        key_array[55] = "ANNOUNCE_KEY_PLACEHOLDER_55";
        key_array[56] = "ANNOUNCE_KEY_PLACEHOLDER_56";
        key_array[57] = "ANNOUNCE_KEY_PLACEHOLDER_57";
        key_array[58] = "ANNOUNCE_KEY_PLACEHOLDER_58";
        key_array[59] = "ANNOUNCE_KEY_PLACEHOLDER_59";
        key_array[60] = "ANNOUNCE_KEY_PLACEHOLDER_60";
        key_array[61] = "ANNOUNCE_KEY_PLACEHOLDER_61";
        key_array[62] = "ANNOUNCE_KEY_PLACEHOLDER_62";
        key_array[63] = "ANNOUNCE_KEY_PLACEHOLDER_63";
        key_array[64] = "ANNOUNCE_KEY_PLACEHOLDER_64";
        key_array[65] = "ANNOUNCE_KEY_PLACEHOLDER_65";
        key_array[66] = "ANNOUNCE_KEY_PLACEHOLDER_66";
        key_array[67] = "ANNOUNCE_KEY_PLACEHOLDER_67";
        key_array[68] = "ANNOUNCE_KEY_PLACEHOLDER_68";
        key_array[69] = "ANNOUNCE_KEY_PLACEHOLDER_69";
        key_array[70] = "ANNOUNCE_KEY_PLACEHOLDER_70";
        key_array[71] = "ANNOUNCE_KEY_PLACEHOLDER_71";
        key_array[72] = "ANNOUNCE_KEY_PLACEHOLDER_72";
        key_array[73] = "ANNOUNCE_KEY_PLACEHOLDER_73";
        key_array[74] = "ANNOUNCE_KEY_PLACEHOLDER_74";
        key_array[75] = "ANNOUNCE_KEY_PLACEHOLDER_75";
        key_array[76] = "ANNOUNCE_KEY_PLACEHOLDER_76";
        key_array[77] = "ANNOUNCE_KEY_PLACEHOLDER_77";
        key_array[78] = "ANNOUNCE_KEY_PLACEHOLDER_78";
        key_array[79] = "ANNOUNCE_KEY_PLACEHOLDER_79";
        key_array[80] = "ANNOUNCE_KEY_PLACEHOLDER_80";
        key_array[81] = "ANNOUNCE_KEY_PLACEHOLDER_81";
        key_array[82] = "ANNOUNCE_KEY_PLACEHOLDER_82";
        key_array[83] = "ANNOUNCE_KEY_PLACEHOLDER_83";
        key_array[84] = "ANNOUNCE_KEY_PLACEHOLDER_84";
        key_array[85] = "ANNOUNCE_KEY_PLACEHOLDER_85";
        key_array[86] = "ANNOUNCE_KEY_PLACEHOLDER_86";
        key_array[87] = "ANNOUNCE_KEY_PLACEHOLDER_87";
        key_array[88] = "ANNOUNCE_KEY_PLACEHOLDER_88";
        key_array[89] = "ANNOUNCE_KEY_PLACEHOLDER_89";
        key_array[90] = "ANNOUNCE_KEY_PLACEHOLDER_90";
        key_array[91] = "ANNOUNCE_KEY_PLACEHOLDER_91";
        key_array[92] = "ANNOUNCE_KEY_PLACEHOLDER_92";
        key_array[93] = "ANNOUNCE_KEY_PLACEHOLDER_93";
        key_array[94] = "ANNOUNCE_KEY_PLACEHOLDER_94";
        key_array[95] = "ANNOUNCE_KEY_PLACEHOLDER_95";
        key_array[96] = "ANNOUNCE_KEY_PLACEHOLDER_96";
        key_array[97] = "ANNOUNCE_KEY_PLACEHOLDER_97";
        key_array[98] = "ANNOUNCE_KEY_PLACEHOLDER_98";
        // This is the last slot; 99 is the highest id accepted.
        key_array[99] = "ANNOUNCE_KEY_PLACEHOLDER_99";
    }

    /**
     * Creates the instance lazily; the first call builds the table and later calls return the
     * cached object without rebuilding it.
     */
    public static AnnounceKey getInstance() {
        if (announceKey == null) {
            announceKey = new AnnounceKey();
        }
        return announceKey;
    }

    /**
     * Returns the string at keyId with no translation, so id 0 gives the first slot and id 99 the
     * last. A negative id, or any id of 100 or more, throws ArrayIndexOutOfBoundsException. The
     * throws clause names that exception, but it is unchecked, so callers are not forced to catch
     * it.
     */
    public String getAnnounceKeyById(int keyId) throws ArrayIndexOutOfBoundsException {
        return key_array[keyId];
    }

}
