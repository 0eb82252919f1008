package co.talnoza.api;

import co.talnoza.api.TalnozaAPI.PointValue.ValUnion;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import static co.talnoza.api.TalnozaAPI.Enum_Aggregate_Function.*;
import static co.talnoza.api.TalnozaAPI.STAT_QUALITY_BAD;
import static co.talnoza.api.TalnozaAPI.STAT_QUALITY_GOOD;
import static co.talnoza.api.TalnozaExample.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the binding, through TalnozaAPI.INSTANCE on the library the build puts on
 * jna.library.path. Each test starts on a server holding the example's four points.
 */
class TalnozaAPITest {
    /**
     * Fixed base timestamp in epoch milliseconds, so the times written and the times expected back
     * are exact; other values sit at offsets from it, such as T0 + 60_000 for one minute later.
     */
    static final long T0 = 1_714_550_400_000L;

    @BeforeEach
    void connect() {
        // Agcn_Startup must come before Agcn_Connect. It gets allowEvents 1 and the calling
        // thread's kernel id from gettid, not a Java thread id; the subscription test later waits
        // for its signal on this same thread.
        TalnozaAPI.Option.ByReference option = new TalnozaAPI.Option.ByReference();
        option.threadID = LinuxC.INSTANCE.gettid();
        option.allowEvents = 1;
        assertEquals(0, API.Agcn_Startup(option));
        assertEquals(0, API.Agcn_Connect(SERVER, "127.0.0.1", "admin", "admin", 0));
        for (int i = 0; i < TAGS.length; i++) {
            // The last argument 0 refuses a tag that already exists with -1, and 1 replaces it, as
            // pointsAreFoundByDeviceMaskAndId shows; every add here must return 0.
            assertEquals(0, API.Agpt_AddPoint(SERVER, point(TAGS[i], TYPES.charAt(i), STAT_QUALITY_GOOD), 0));
        }
    }

    @AfterEach
    void cleanup() {
        // Ends the session begun by Agcn_Startup; the next connect() relies on this, since it
        // expects all four adds to succeed again.
        assertEquals(0, API.Agcn_Cleanup());
    }

    @Test
    void connectionsAreListedAndCountedDown() {
        // A second connect under the same name still lists one server, but Agcn_Disconnect then
        // counts down: 1, then 0, then -1 once nothing is left.
        assertEquals(0, API.Agcn_Connect(SERVER, "127.0.0.1", "admin", "admin", 0));
        TalnozaAPI.ServerInfo.ByReference first = new TalnozaAPI.ServerInfo.ByReference();
        // toArray(2) lays out two ServerInfo structures in one block with first as element 0, so
        // the native call fills them in place; count goes in as the room there is (2) and comes
        // back as the number filled (1).
        TalnozaAPI.ServerInfo[] infos = (TalnozaAPI.ServerInfo[]) first.toArray(2);
        IntByReference count = new IntByReference(infos.length);
        assertTrue(API.Agcn_ServerInfo(count, first));
        assertEquals(1, count.getValue());
        assertEquals(SERVER, Native.toString(infos[0].serverName));
        assertEquals("admin", Native.toString(infos[0].userName));
        assertEquals(1, infos[0].isConnected);

        // An unknown name gives -1 and leaves the real connection alone.
        assertEquals(-1, API.Agcn_Disconnect("nosuch"));
        assertEquals(1, API.Agcn_Disconnect(SERVER));
        assertEquals(0, API.Agcn_Disconnect(SERVER));
        assertEquals(-1, API.Agcn_Disconnect(SERVER));
        // Once fully disconnected, the list is empty and point calls on the name fail, as the next
        // line checks.
        API.Agcn_ServerInfo(count, first);
        assertEquals(0, count.getValue());
        assertEquals(-1, API.Agpt_PointExist(SERVER, "pump.on"));
    }

    @Test
    void pointsAreFoundByDeviceMaskAndId() {
        // pump.on already exists from connect() and the overwrite flag is 0, so the add is
        // refused.
        assertEquals(-1, API.Agpt_AddPoint(SERVER, point("pump.on", 'B', STAT_QUALITY_GOOD), 0));
        assertEquals(0, API.Agpt_PointExist(SERVER, "pump.on"));
        TalnozaAPI.Point.ByReference p = new TalnozaAPI.Point.ByReference();
        // Agpt_Point fills p by tag; its id is used below to go the other way with Agpt_Tag.
        assertEquals(0, API.Agpt_Point(SERVER, "pump.mode", p));
        assertEquals("pump.mode", Native.toString(p.tag));
        assertEquals('S', p.type);
        assertEquals("pump", Native.toString(p.pointSource));
        assertEquals("pump/pump.mode", Native.toString(p.sourceTag));
        assertEquals(STAT_QUALITY_GOOD, p.state);

        IntByReference count = new IntByReference();
        // Only boiler.temp and boiler.runs have boiler as device; a device with no points gives -1
        // rather than a count of 0.
        assertEquals(0, API.Agpt_PointCount(SERVER, "boiler", count));
        assertEquals(2, count.getValue());
        assertEquals(-1, API.Agpt_PointCount(SERVER, "nodevice", count));
        assertEquals(List.of("pump.mode", "pump.on"), tags(API.Agpt_GetPointByDevice(SERVER, "pump")));
        // The mask keeps tags whose part after the dot starts with r or m: boiler.runs and
        // pump.mode match, boiler.temp and pump.on do not.
        assertEquals(List.of("boiler.runs", "pump.mode"), tags(API.Agpt_GetPointByTagMask(SERVER, "*.[rm]*")));
        // Agpt_Tag writes into a caller buffer sized C_FULL_TAGNAME_LEN; Native.toString reads it
        // up to the first zero byte.
        byte[] tag = new byte[TalnozaAPI.C_FULL_TAGNAME_LEN];
        assertEquals(0, API.Agpt_Tag(SERVER, p.id, tag));
        assertEquals("pump.mode", Native.toString(tag));

        // Overwrite flag 1 replaces pump.mode with a copy in bad state. Removing by
        // STAT_QUALITY_BAD then deletes it, so neither its tag nor its id resolves, and a second
        // removal finds nothing and gives -1.
        assertEquals(0, API.Agpt_AddPoint(SERVER, point("pump.mode", 'S', STAT_QUALITY_BAD), 1));
        assertEquals(0, API.Agpt_RemovePoint(SERVER, STAT_QUALITY_BAD));
        assertEquals(-1, API.Agpt_PointExist(SERVER, "pump.mode"));
        assertEquals(-1, API.Agpt_Tag(SERVER, p.id, tag));
        assertEquals(-1, API.Agpt_RemovePoint(SERVER, STAT_QUALITY_BAD));
    }

    @Test
    void writtenValuesShowInTheSnapshot() {
        // Agpt_SetPointValue and Agar_PutValue both store a value; a write to the unknown tag is
        // refused with -1.
        assertEquals(0, API.Agpt_SetPointValue(SERVER, "boiler.temp",
                value(T0, 'R', new ValUnion(21.5f)), 0, ""));
        assertEquals(0, API.Agar_PutValue(SERVER, "pump.mode", value(T0 + 1, 'S',
                new ValUnion(Utils.Str2ByteArr("auto", "VAL_SVAL"))), 0));
        assertEquals(-1, API.Agar_PutValue(SERVER, "nosuch", value(T0, 'L', new ValUnion(1)), 0));

        // Tags are packed into fixed TAG_NAME slots, one per tag, and the count 3 says how many
        // slots to read; the unknown middle tag yields no row, so two rows come back.
        byte[] tags = Utils.StrArr2ByteArr(new String[]{"boiler.temp", "nosuch", "pump.mode"}, "TAG_NAME");
        NativeLong rs = API.Agda_Snapshot(SERVER, tags, 3);
        assertEquals(List.of("boiler.temp " + T0 + " 21.5", "pump.mode " + (T0 + 1) + " auto"), rows(rs));
        // The first close frees the record set; closing the same handle again returns false.
        assertTrue(API.Agda_CloseRecordset(rs));
        assertFalse(API.Agda_CloseRecordset(rs));
    }

    @Test
    void historyIsReadBetweenTimesAndAggregated() {
        // Four readings one minute apart: boiler.temp gets 20, 21, 22, 23 and boiler.runs gets 0
        // to 3.
        for (int i = 0; i < 4; i++) {
            long t = T0 + i * 60_000L;
            API.Agpt_SetPointValue(SERVER, "boiler.temp", value(t, 'R', new ValUnion(20f + i)), 0, "");
            API.Agar_PutValue(SERVER, "boiler.runs", value(t, 'L', new ValUnion(i)), 0);
        }
        // Both ends of the span count, so minutes 1 to 3 give 21, 22 and 23. The minimum 21
        // carries timestamp T0 + 60_000, the average is 22, and AF_COUNT answers 3 with type L
        // rather than R.
        NativeLong rs = API.Agda_TimedValue(SERVER, "boiler.temp", T0 + 60_000, T0 + 180_000, 0);
        byte[] tag = Utils.Str2ByteArr("boiler.temp", "TAG_NAME");
        TalnozaAPI.PointValue.ByReference v = new TalnozaAPI.PointValue.ByReference();
        assertEquals(0, API.Agda_TimedValueAggregate(rs, tag, v, 0, AF_MINIMUM));
        assertEquals(21f, v.val.rval);
        assertEquals(T0 + 60_000, v.timeDate);
        assertEquals(0, API.Agda_TimedValueAggregate(rs, tag, v, 0, AF_MAXIMUM));
        assertEquals(23f, v.val.rval);
        assertEquals(0, API.Agda_TimedValueAggregate(rs, tag, v, 0, AF_AVERAGE));
        assertEquals(22f, v.val.rval);
        assertEquals(0, API.Agda_TimedValueAggregate(rs, tag, v, 0, AF_COUNT));
        assertEquals('L', v.type);
        assertEquals(3, v.val.lval);
        byte[] other = Utils.Str2ByteArr("boiler.runs", "TAG_NAME");
        // An aggregate for a tag that is not in this record set gives -1.
        assertEquals(-1, API.Agda_TimedValueAggregate(rs, other, v, 0, AF_COUNT));
        // Aggregates do not use up the set: all three rows can still be read after them.
        assertEquals(3, rows(rs).size());
        API.Agda_CloseRecordset(rs);

        byte[] both = Utils.StrArr2ByteArr(new String[]{"boiler.temp", "boiler.runs"}, "TAG_NAME");
        // Rows come grouped by tag in the order requested, each tag's rows in time order, two per
        // tag for the two included minutes.
        rs = API.Agda_TimedValues(SERVER, both, 2, T0 + 60_000, T0 + 120_000, 0);
        assertEquals(List.of("boiler.temp " + (T0 + 60_000) + " 21.0", "boiler.temp " + (T0 + 120_000) + " 22.0",
                "boiler.runs " + (T0 + 60_000) + " 1", "boiler.runs " + (T0 + 120_000) + " 2"), rows(rs));
        API.Agda_CloseRecordset(rs);

        // With a 120_000 ms step from T0 the test expects 21 in v; a span starting 2000 ms before
        // any stored value with a 1000 ms step is expected to fail with -1.
        assertEquals(0, API.Agda_TimedValueStatistic(SERVER, "boiler.temp", T0, T0 + 180_000, 120_000, v));
        assertEquals(21f, v.val.rval);
        assertEquals(-1, API.Agda_TimedValueStatistic(SERVER, "boiler.temp", T0 - 2000, T0 + 180_000, 1000, v));
    }

    @Test
    void continuousAggregatesWeighValuesByTheTimeTheyHoldAndMidIsTheMedian() {
        float[] values = {4f, 10f, 1f, 7f};
        long[] seconds = {0, 10, 40, 50};
        for (int i = 0; i < values.length; i++) {
            API.Agpt_SetPointValue(SERVER, "boiler.temp", value(T0 + seconds[i] * 1000, 'R', new ValUnion(values[i])),
                    0, "");
        }
        NativeLong rs = API.Agda_TimedValue(SERVER, "boiler.temp", T0, T0 + 60_000, 0);
        byte[] tag = Utils.Str2ByteArr("boiler.temp", "TAG_NAME");
        TalnozaAPI.PointValue.ByReference v = new TalnozaAPI.PointValue.ByReference();
        // 4 for 10 000 ms, 10 for 30 000, 1 for 10 000, 7 until the span's end for 10 000:
        // 40 000 + 300 000 + 10 000 + 70 000 = 420 000, over the 60 000 ms of the span 7
        assertEquals(0, API.Agda_TimedValueAggregate(rs, tag, v, 0, AF_SUMMARY_FOR_CONTINOUS));
        assertEquals(420_000f, v.val.rval);
        assertEquals(0, API.Agda_TimedValueAggregate(rs, tag, v, 0, AF_AVERAGE_FOR_CONTINOUS));
        assertEquals(7f, v.val.rval);
        // 1, 4, 7, 10: the mean of the middle two, (4 + 7) / 2
        assertEquals(0, API.Agda_TimedValueAggregate(rs, tag, v, 0, AF_MID));
        assertEquals(5.5f, v.val.rval);
        // AF_MID keeps the point's type R, unlike AF_COUNT, which answers in L.
        assertEquals('R', v.type);
        API.Agda_CloseRecordset(rs);
    }

    @Test
    void subscribedWritesSignalTheThreadThatBlocksTheSignal() {
        LinuxC c = LinuxC.INSTANCE;
        // Blocking the signal before subscribing keeps one that arrives early pending for
        // sigtimedwait, instead of it going to a handler or the default action; old keeps the
        // previous mask for the finally block.
        LinuxC.Sigset.ByReference sigs = signals(TalnozaAPI.MYSIG_SUBDATAARRIVAL);
        LinuxC.Sigset.ByReference old = new LinuxC.Sigset.ByReference();
        assertEquals(0, c.pthread_sigmask(LinuxC.SIG_BLOCK, sigs, old));
        try {
            byte[] two = Utils.StrArr2ByteArr(new String[]{"boiler.temp", "pump.on"}, "TAG_NAME");
            assertEquals(0, API.Agda_Subscribe(SERVER, two, 2));
            API.Agpt_SetPointValue(SERVER, "pump.on", value(T0, 'B', new ValUnion((byte) 1)), 0,
                    "");
            // A write to a subscribed tag must signal this thread within 2 s, and sigtimedwait
            // returns the signal number, expected to be SIGUSR1. Only then is the value read with
            // Agda_GetSubscribeValue, which takes server and tag as zero-padded byte buffers.
            assertEquals(TalnozaAPI.SIGUSR1, c.sigtimedwait(sigs, null, timeout(2, 0)));
            byte[] server = Utils.Str2ByteArr(SERVER, "SERVER_NAME");
            TalnozaAPI.PointValue.ByReference v = new TalnozaAPI.PointValue.ByReference();
            assertTrue(API.Agda_GetSubscribeValue(server, Utils.Str2ByteArr("pump.on", "TAG_NAME"), v));
            assertEquals(1, v.val.bval);
            assertEquals(T0, v.timeDate);

            // boiler.runs is not subscribed, so no signal may come within 100 ms and sigtimedwait
            // times out with -1; after Agda_Unsubscribe a write to pump.on likewise brings no
            // signal and no stored subscription value.
            API.Agar_PutValue(SERVER, "boiler.runs", value(T0, 'L', new ValUnion(5)), 0);
            assertEquals(-1, c.sigtimedwait(sigs, null, timeout(0, 100_000_000)));
            assertEquals(0, API.Agda_Unsubscribe(SERVER, two, 2));
            API.Agpt_SetPointValue(SERVER, "pump.on", value(T0 + 1, 'B', new ValUnion((byte) 0)), 0, "");
            assertEquals(-1, c.sigtimedwait(sigs, null, timeout(0, 100_000_000)));
            assertFalse(API.Agda_GetSubscribeValue(server, Utils.Str2ByteArr("pump.on", "TAG_NAME"), v));
        } finally {
            // Restored in finally so that a failed assertion still leaves the thread's mask as it
            // was for later tests.
            assertEquals(0, c.pthread_sigmask(LinuxC.SIG_SETMASK, old, null));
        }
        // SIG_SETMASK puts the earlier mask back, so the signal is no longer blocked.
        LinuxC.Sigset.ByReference now = new LinuxC.Sigset.ByReference();
        // SIG_BLOCK with an empty set changes nothing and only copies the current mask into now.
        // Minus binds tighter than shift, and shift tighter than &, so the check reads bit SIGUSR1
        // - 1 of the first word, that signal's place, which must be 0.
        c.pthread_sigmask(LinuxC.SIG_BLOCK, signals(), now);
        assertEquals(0, now.val[0].longValue() & 1L << TalnozaAPI.SIGUSR1 - 1);
    }

    @Test
    void registeredDeviceListsAndWritesItsPoints() {
        // Registering boiler succeeds, and while it is registered, registering pump is expected to
        // fail with -1.
        assertEquals(0, API.Agar_Register(SERVER, "boiler", 2, new TalnozaAPI.DeviceConf.ByReference()));
        assertEquals(-1, API.Agar_Register(SERVER, "pump", 2, new TalnozaAPI.DeviceConf.ByReference()));
        // index starts at 0 and each Agar_NextDevicePoint call advances it, returning 0 while it
        // filled dp; the points come with local ids 1 and 2 in the order the tags were added.
        IntByReference index = new IntByReference(0);
        TalnozaAPI.DevicePoint.ByReference dp = new TalnozaAPI.DevicePoint.ByReference();
        List<String> points = new ArrayList<>();
        while (API.Agar_NextDevicePoint(SERVER, index, dp) == 0) {
            points.add(dp.localID + " " + Native.toString(dp.sourceTag) + " " + (char) dp.type);
        }
        assertEquals(List.of("1 boiler/boiler.temp R", "2 boiler/boiler.runs L"), points);

        // Only the registered device goes online: the list shows boiler with 1 and pump with 0,
        // each with two points.
        assertEquals(0, API.Agar_SetDeviceStatus(SERVER, 1));
        NativeLong rs = API.Agpt_DeviceInfo(SERVER);
        // The same index is reset to 0 before stepping the device record set.
        index.setValue(0);
        TalnozaAPI.DeviceInfo.ByReference device = new TalnozaAPI.DeviceInfo.ByReference();
        List<String> devices = new ArrayList<>();
        while (API.Agpt_NextDeviceInfo(rs, index, device)) {
            devices.add(Native.toString(device.deviceName) + " " + device.isOnline + " " + device.pointCount);
        }
        API.Agda_CloseRecordset(rs);
        assertEquals(List.of("boiler 1 2", "pump 0 2"), devices);

        // Local ids are passed as text. Id 2 is boiler.runs, so 42 written by its server id dp.id
        // shows when the point is read by tag; local id 3 does not exist and gives -1.
        assertEquals(0, API.Agar_GetDevicePoint(SERVER, "2", dp));
        assertEquals(2, dp.localID);
        assertEquals("boiler/boiler.runs", Native.toString(dp.sourceTag));
        assertEquals(0, API.Agar_PutValueById(SERVER, dp.id, value(T0, 'L', new ValUnion(42))));
        TalnozaAPI.Point.ByReference p = new TalnozaAPI.Point.ByReference();
        API.Agpt_Point(SERVER, "boiler.runs", p);
        assertEquals(42, p.val.lval);
        assertEquals(-1, API.Agar_GetDevicePoint(SERVER, "3", dp));

        // Only the registered device can be unregistered, and afterwards the device status can no
        // longer be set.
        assertEquals(-1, API.Agar_Unregister(SERVER, "pump"));
        assertEquals(0, API.Agar_Unregister(SERVER, "boiler"));
        assertEquals(-1, API.Agar_SetDeviceStatus(SERVER, 0));
    }

    @Test
    void timesConvert() {
        LongByReference serverTime = new LongByReference();
        // The server runs on this machine, so its clock must agree with System.currentTimeMillis
        // within 5 s; an unknown connection name gives -1.
        assertEquals(0, API.Agtm_ServerTime(SERVER, serverTime));
        assertTrue(Math.abs(serverTime.getValue() - System.currentTimeMillis()) < 5000);
        assertEquals(-1, API.Agtm_ServerTime("nosuch", serverTime));
        // Agtm_Time2Long reads the fields as local time in the system zone, milliseconds included,
        // matching the java.time conversion. Agtm_Long2String prints year, month and day without
        // separators and drops the milliseconds.
        long t = API.Agtm_Time2Long(2024, 5, 1, 8, 30, 15, 250);
        assertEquals(LocalDateTime.of(2024, 5, 1, 8, 30, 15, 250_000_000).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli(), t);
        byte[] text = new byte[32];
        API.Agtm_Long2String(t, text);
        assertEquals("20240501 08:30:15", Native.toString(text));
    }

    /** "tag time value" for each row left in a value record set. */
    private static List<String> rows(NativeLong rs) {
        byte[] tag = new byte[TalnozaAPI.C_TAGNAME_LEN];
        TalnozaAPI.PointValue.ByReference v = new TalnozaAPI.PointValue.ByReference();
        List<String> rows = new ArrayList<>();
        // Reads until Agda_NextValue returns false and leaves closing to the caller. R and L print
        // as numbers and any other type as the string member, so 21f prints as 21.0.
        while (API.Agda_NextValue(rs, tag, v, 0)) {
            String val = v.type == 'R' ? String.valueOf(v.val.rval) : v.type == 'L' ? String.valueOf(v.val.lval)
                    : Native.toString(v.val.sval);
            rows.add(Native.toString(tag) + " " + v.timeDate + " " + val);
        }
        return rows;
    }
}
