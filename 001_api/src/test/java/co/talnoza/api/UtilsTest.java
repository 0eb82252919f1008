/*
 * Checks Utils without a server: the byte buffer size for each type name, how tag arrays are
 * packed, and what PrintPointValue writes for each type code.
 */
package co.talnoza.api;

import co.talnoza.api.TalnozaAPI.PointValue.ValUnion;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static co.talnoza.api.TalnozaExample.TYPE_NAMES;
import static co.talnoza.api.TalnozaExample.value;
import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {

    @Test
    void buffersAreSizedByTypeNameAndRefuseTooLongNames() {
        // Sizes follow TYPE_NAMES order. A string one shorter than the size fills all but the last
        // byte, which stays 0, and one of full size throws.
        int[] sizes = {16, 16, 32, 32, 16, 64, 32, 16, 128, 32, 32, 128, 128};
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            byte[] b = Utils.Str2ByteArr("x".repeat(sizes[i] - 1), TYPE_NAMES[i]);
            assertEquals(sizes[i], b.length, TYPE_NAMES[i]);
            assertEquals(0, b[sizes[i] - 1]);
            String tooLong = "x".repeat(sizes[i]);
            String type = TYPE_NAMES[i];
            assertThrows(ArrayIndexOutOfBoundsException.class, () -> Utils.Str2ByteArr(tooLong, type));
        }
        assertThrows(IllegalArgumentException.class, () -> Utils.Str2ByteArr("x", "TAG"));
        // Type names must match exactly, case included, and an unknown type is refused even for an
        // empty array.
        assertThrows(IllegalArgumentException.class, () -> Utils.Str2ByteArr("x", "tag_name"));
        assertThrows(IllegalArgumentException.class, () -> Utils.StrArr2ByteArr(new String[0], "TAG"));
    }

    @Test
    void tagArraysTakeOneSlotEach() {
        byte[] b = Utils.StrArr2ByteArr(new String[]{"a", "bc", "d"}, "TAG_NAME");
        assertEquals(3 * TalnozaAPI.C_TAGNAME_LEN, b.length);
        // Each tag takes its own 64-byte slot, so bc starts at 64 with a zero after it and d at
        // 128; an empty array gives zero bytes.
        assertArrayEquals(new byte[]{'b', 'c', 0}, new byte[]{b[64], b[65], b[66]});
        assertEquals('d', b[128]);
        assertEquals(0, Utils.StrArr2ByteArr(new String[0], "TAG_NAME").length);
    }

    @Test
    void pointValuesPrintByTypeCodeInEitherCase() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The count form prints its count before the value line with no line end. Type codes
            // match in either case, a non-zero B value such as 2 prints TRUE, and the unknown type
            // X prints nothing.
            Utils.PrintPointValue("s", "t", value(5, 'r', new ValUnion(1.5f)), 3);
            Utils.PrintPointValue("s", "t", value(5, 'b', new ValUnion((byte) 2)));
            Utils.PrintPointValue("s", "t", value(5, 'B', new ValUnion((byte) 0)));
            Utils.PrintPointValue("s", "t", value(5, 'S', new ValUnion(Utils.Str2ByteArr("auto", "VAL_SVAL"))));
            Utils.PrintPointValue("s", "t", value(5, 'X', new ValUnion(7)));
        } finally {
            System.setOut(out);
        }
        String line = "\tserver: s, tag: t, timestamp: 5, type: %s, state: 16, val: %s" + System.lineSeparator();
        assertEquals("\t count: 3" + String.format(line, "r", "1.5") + String.format(line, "b", "TRUE")
                + String.format(line, "B", "FALSE") + String.format(line, "S", "auto"), printed.toString());
    }
}
