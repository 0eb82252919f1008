/*
 * Packs Java strings into zero-filled byte buffers whose sizes come from the TalnozaAPI
 * field-length constants, chosen by a type key, and prints a PointValue according to its type
 * letter. Str2ByteArr builds one buffer and StrArr2ByteArr lays several strings side by side in
 * equal slots. Both ask getBytesArrSize for the slot length, so an unknown key throws before any
 * byte is written.
 */
package co.talnoza.api;

import com.sun.jna.Native;

public class Utils {

    /**
     * Keeps only the low byte of each char, so characters above U+00FF lose their high byte, and
     * the text must be shorter than the slot. With SERVER_NAME (16 bytes), a 15-char name fills
     * indexes 0 to 14 and index 15 gets the zero, while a 16-char name makes the terminator write
     * throw ArrayIndexOutOfBoundsException. An empty string yields 16 zero bytes.
     */
    public static byte[] Str2ByteArr(String str, String type) {

        int size = getBytesArrSize(type);
        byte[] _byte = new byte[size];
        int i = 0;
        for (; i < str.length(); i++) {
            _byte[i] = (byte) str.charAt(i);
        }
        _byte[i] = 0;
        return _byte;
    }

    /**
     * Slot i starts at i * size, and the rest of each slot stays zero. With TAG_NAME (64) and two
     * names, the result is 128 bytes, with the second name starting at index 64. Each name is
     * encoded with the platform default charset, and its bytes must fit in size. No terminator is
     * added, so a name of exactly size bytes has none.
     */
    public static byte[] StrArr2ByteArr(String[] str_arr, String type) {

        int samplePointsNum = str_arr.length;
        int size = getBytesArrSize(type);
        byte[] _byte = new byte[samplePointsNum * size];
        for (int i = 0; i < samplePointsNum; i++) {
            System.arraycopy(str_arr[i].getBytes(), 0, _byte, i * size, str_arr[i].getBytes().length);
        }
        return _byte;
    }

    /**
     * SOURCE_SERVER shares the device-name length, and a null key throws NullPointerException from
     * the switch.
     */
    private static int getBytesArrSize(String type) {
        int size;
        switch (type) {
            case "SERVER_NAME":
                size = TalnozaAPI.C_SERVERNAME_LEN;
                break;
            case "SERVER_ADDR":
                size = TalnozaAPI.C_SERVERADDR_LEN;
                break;
            case "DEVICE_NAME":
                size = TalnozaAPI.C_DEVICENAME_LEN;
                break;
            case "USER_NAME":
                size = TalnozaAPI.C_USERNAME_LEN;
                break;
            case "PASSWORD":
                size = TalnozaAPI.C_PASSWORD_LEN;
                break;
            case "TAG_NAME":
                size = TalnozaAPI.C_TAGNAME_LEN;
                break;
            case "TAG_DESCRIPTOR":
                size = TalnozaAPI.C_TAGDESC_LEN;
                break;
            case "TAG_ENGUNITS":
                size = TalnozaAPI.C_TAGUNIT_LEN;
                break;
            case "TAG_ENUMDESC":
                size = TalnozaAPI.C_ENUMDESC_LEN;
                break;
            case "SOURCE_SERVER":
                size = TalnozaAPI.C_DEVICENAME_LEN;
                break;
            case "SOURCE_GROUP":
                size = TalnozaAPI.C_GROUPNAME_LEN;
                break;
            case "SOURCE_TAG":
                size = TalnozaAPI.C_SOURCETAG_LEN;
                break;
            case "VAL_SVAL":
                size = TalnozaAPI.C_STRINGVALUE_LEN;
                break;
            default:
                throw new IllegalArgumentException("The 'type' argument is illegal !");
        }
        return size;
    }

    public static void PrintPointValue(String serverName, String pointTag, TalnozaAPI.PointValue.ByReference pointValue, int pointNum) {
        // printf adds no newline, so the count and the point line printed next share one output
        // line.
        System.out.printf("\t count: %d", pointNum);
        PrintPointValue(serverName, pointTag, pointValue);
    }

    public static void PrintPointValue(String serverName, String pointTag, TalnozaAPI.PointValue.ByReference pointValue) {
        // Masking with 0xff turns the signed type byte into its letter. Lower and upper case
        // select the same union member, and any other letter prints nothing.
        switch ((char) (pointValue.type & 0xff)) {
            case 'R':
            case 'r':
                System.out.println("\t" + "server: " + serverName + ", tag: " + pointTag + ", timestamp: " + pointValue.timeDate + ", type: " + (char) (pointValue.type & 0xff) + ", state: " + pointValue.state + ", val: " + pointValue.val.rval);
                break;
            case 'L':
            case 'l':
                System.out.println("\t" + "server: " + serverName + ", tag: " + pointTag + ", timestamp: " + pointValue.timeDate + ", type: " + (char) (pointValue.type & 0xff) + ", state: " + pointValue.state + ", val: " + pointValue.val.lval);
                break;
            case 'S':
            case 's':
                // Decodes sval up to its terminating zero byte with the platform default charset.
                System.out.println("\t" + "server: " + serverName + ", tag: " + pointTag + ", timestamp: " + pointValue.timeDate + ", type: " + (char) (pointValue.type & 0xff) + ", state: " + pointValue.state + ", val: " + Native.toString(pointValue.val.sval));
                break;
            case 'B':
            case 'b':
                String val = pointValue.val.bval == 0 ? "FALSE" : "TRUE";
                System.out.println("\t" + "server: " + serverName + ", tag: " + pointTag + ", timestamp: " + pointValue.timeDate + ", type: " + (char) (pointValue.type & 0xff) + ", state: " + pointValue.state + ", val: " + val);
                break;
        }

    }
}
