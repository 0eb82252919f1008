/*
 * Walks the binding once from start to finish and prints each return code instead of checking it,
 * so failure codes show too. The thread blocks the subscription signal first and restores its old
 * mask last. In between it starts the library with its own thread id, connects, and keeps points
 * and values. It then reads history, subscribes, acts as a device, converts times and shows how
 * Utils sizes buffers, and finally disconnects and cleans up. Its constants and helpers are shared
 * with TalnozaAPITest and UtilsTest, so changing TAGS, TYPES or TYPE_NAMES changes what those
 * tests expect.
 */
package co.talnoza.api;

import co.talnoza.api.TalnozaAPI.PointValue.ValUnion;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Example: connects to a server through the talnoza library found on jna.library.path, keeps
 * points and values, reads history, receives a subscription signal, works as a device and
 * converts times. Run it as the README says (001_api).
 */
public class TalnozaExample {
    static final TalnozaAPI API = TalnozaAPI.INSTANCE;
    /**
     * Connection name that every call after Agcn_Connect uses to pick the server.
     */
    static final String SERVER = "demo";
    /** Each point's device is the part of its tag before the dot; TYPES gives their types. */
    static final String[] TAGS = {"boiler.temp", "boiler.runs", "pump.mode", "pump.on"};
    /**
     * One type code per TAGS entry, by index: R, L, S and B for boiler.temp, boiler.runs,
     * pump.mode and pump.on.
     */
    static final String TYPES = "RLSB";
    /**
     * The buffer types Utils accepts; UtilsTest pairs them by index with their byte sizes.
     */
    static final String[] TYPE_NAMES = {"SERVER_NAME", "SERVER_ADDR", "DEVICE_NAME", "USER_NAME", "PASSWORD",
            "TAG_NAME", "TAG_DESCRIPTOR", "TAG_ENGUNITS", "TAG_ENUMDESC", "SOURCE_SERVER", "SOURCE_GROUP",
            "SOURCE_TAG", "VAL_SVAL"};

    public static void main(String[] args) {
        LinuxC c = LinuxC.INSTANCE;
        // This thread blocks the subscription signal, so it waits for it with sigtimedwait.
        LinuxC.Sigset.ByReference sigs = signals(TalnozaAPI.MYSIG_SUBDATAARRIVAL);
        LinuxC.Sigset.ByReference old = new LinuxC.Sigset.ByReference();
        // Blocked before Agcn_Startup, so a signal sent at any later point stays pending until
        // sigtimedwait; old is put back at the end.
        c.pthread_sigmask(LinuxC.SIG_BLOCK, sigs, old);
        TalnozaAPI.Option.ByReference option = new TalnozaAPI.Option.ByReference();
        option.threadID = c.gettid();
        option.allowEvents = 1;
        API.Agcn_Startup(option);

        System.out.println("== connections");
        System.out.println("connect " + SERVER + ": " + API.Agcn_Connect(SERVER, "127.0.0.1", "admin", "admin", 0));
        TalnozaAPI.ServerInfo.ByReference first = new TalnozaAPI.ServerInfo.ByReference();
        // Room for four servers in one block; count goes in as 4, and the loop uses the number
        // that comes back.
        TalnozaAPI.ServerInfo[] infos = (TalnozaAPI.ServerInfo[]) first.toArray(4);
        IntByReference count = new IntByReference(infos.length);
        API.Agcn_ServerInfo(count, first);
        for (int i = 0; i < count.getValue(); i++) {
            System.out.println("\tserver: " + Native.toString(infos[i].serverName) + ", addr: "
                    + Native.toString(infos[i].serverAddr) + ", user: " + Native.toString(infos[i].userName)
                    + ", connected: " + infos[i].isConnected);
        }
        // Prints -1, since that name was never connected.
        System.out.println("disconnect unknown server: " + API.Agcn_Disconnect("nosuch"));

        System.out.println("== points");
        for (int i = 0; i < TAGS.length; i++) {
            int rc = API.Agpt_AddPoint(SERVER, point(TAGS[i], TYPES.charAt(i), TalnozaAPI.STAT_QUALITY_GOOD), 0);
            System.out.println("add " + TAGS[i] + " (" + TYPES.charAt(i) + "): " + rc);
        }
        // An extra point in bad state gives the removal by STAT_QUALITY_BAD below something to
        // delete; pump.spare's existence check then prints -1.
        API.Agpt_AddPoint(SERVER, point("pump.spare", 'R', TalnozaAPI.STAT_QUALITY_BAD), 0);
        System.out.println("boiler.temp exists: " + API.Agpt_PointExist(SERVER, "boiler.temp"));
        TalnozaAPI.Point.ByReference p = new TalnozaAPI.Point.ByReference();
        API.Agpt_Point(SERVER, "boiler.runs", p);
        System.out.println("point: tag " + Native.toString(p.tag) + ", id " + p.id + ", type " + (char) p.type
                + ", device " + Native.toString(p.pointSource) + ", source tag " + Native.toString(p.sourceTag)
                + ", state " + p.state + ", created " + p.createDate);
        IntByReference n = new IntByReference();
        API.Agpt_PointCount(SERVER, "boiler", n);
        System.out.println("points of boiler: " + n.getValue());
        System.out.println("by device pump: " + tags(API.Agpt_GetPointByDevice(SERVER, "pump")));
        System.out.println("by mask *.temp: " + tags(API.Agpt_GetPointByTagMask(SERVER, "*.temp")));
        byte[] tag = new byte[TalnozaAPI.C_FULL_TAGNAME_LEN];
        API.Agpt_Tag(SERVER, p.id, tag);
        System.out.println("tag of id " + p.id + ": " + Native.toString(tag));
        System.out.println("remove bad points: " + API.Agpt_RemovePoint(SERVER, TalnozaAPI.STAT_QUALITY_BAD)
                + ", pump.spare exists: " + API.Agpt_PointExist(SERVER, "pump.spare"));

        System.out.println("== values");
        // t0 is built from local time fields, so the timestamps printed below depend on the system
        // zone.
        long t0 = API.Agtm_Time2Long(2024, 5, 1, 8, 0, 0, 0);
        API.Agpt_SetPointValue(SERVER, "boiler.temp", value(t0, 'R', new ValUnion(21.5f)), 0, "");
        API.Agar_PutValue(SERVER, "boiler.runs", value(t0, 'L', new ValUnion(7)), 0);
        API.Agpt_SetPointValue(SERVER, "pump.mode", value(t0, 'S',
                new ValUnion(Utils.Str2ByteArr("auto", "VAL_SVAL"))), 0, "");
        API.Agar_PutValue(SERVER, "pump.on", value(t0, 'B', new ValUnion((byte) 1)), 0);
        printValues(API.Agda_Snapshot(SERVER, Utils.StrArr2ByteArr(TAGS, "TAG_NAME"), TAGS.length));

        System.out.println("== history");
        // Minutes 1 to 4 get 21 to 24 for boiler.temp and 8 to 11 for boiler.runs, after the
        // minute-0 values 21.5 and 7.
        for (int i = 1; i <= 4; i++) {
            API.Agpt_SetPointValue(SERVER, "boiler.temp",
                    value(t0 + i * 60_000L, 'R', new ValUnion(20f + i)), 0, "");
            API.Agar_PutValue(SERVER, "boiler.runs", value(t0 + i * 60_000L, 'L', new ValUnion(7 + i)), 0);
        }
        // Minutes 0 to 3, both ends included: 21.5, 21, 22, 23.
        NativeLong rs = API.Agda_TimedValue(SERVER, "boiler.temp", t0, t0 + 180_000, 0);
        System.out.println("boiler.temp, minutes 0 to 3: aggregates, then the values");
        String[] names = {"summary", "minimum", "maximum", "average", "count", "summary for continuous",
                "average for continuous", "mid", "first", "last"};
        TalnozaAPI.PointValue.ByReference v = new TalnozaAPI.PointValue.ByReference();
        // names[f] lines up only if the aggregate codes run from 0 to 9 in the order of names;
        // each call overwrites v.
        for (int f = TalnozaAPI.Enum_Aggregate_Function.AF_SUMMARY; f <= TalnozaAPI.Enum_Aggregate_Function.AF_LAST;
             f++) {
            API.Agda_TimedValueAggregate(rs, Utils.Str2ByteArr("boiler.temp", "TAG_NAME"), v, 0, f);
            System.out.print(names[f] + ":");
            Utils.PrintPointValue(SERVER, "boiler.temp", v);
        }
        // Aggregates leave the rows unread, so all four are still printed here; printValues closes
        // the set.
        printValues(rs);
        System.out.println("boiler.temp and boiler.runs, minutes 1 to 2:");
        printValues(API.Agda_TimedValues(SERVER, Utils.StrArr2ByteArr(new String[]{"boiler.temp", "boiler.runs"},
                "TAG_NAME"), 2, t0 + 60_000, t0 + 120_000, 0));
        // Steps of 120_000 ms over t0 to t0 + 240_000; the label below names the first step.
        API.Agda_TimedValueStatistic(SERVER, "boiler.temp", t0, t0 + 240_000, 120_000, v);
        System.out.print("average of the first two minutes:");
        Utils.PrintPointValue(SERVER, "boiler.temp", v);

        System.out.println("== subscription");
        byte[] two = Utils.StrArr2ByteArr(new String[]{"boiler.temp", "pump.on"}, "TAG_NAME");
        System.out.println("subscribe: " + API.Agda_Subscribe(SERVER, two, 2));
        // Agtm_Time supplies the current time as the timestamp; the wait that follows lasts at
        // most 1 s and prints the signal number or -1.
        API.Agpt_SetPointValue(SERVER, "pump.on", value(API.Agtm_Time(), 'B', new ValUnion((byte) 0)), 0, "");
        System.out.println("signal: " + c.sigtimedwait(sigs, null, timeout(1, 0)));
        API.Agda_GetSubscribeValue(Utils.Str2ByteArr(SERVER, "SERVER_NAME"), Utils.Str2ByteArr("pump.on", "TAG_NAME"),
                v);
        Utils.PrintPointValue(SERVER, "pump.on", v);
        System.out.println("unsubscribe: " + API.Agda_Unsubscribe(SERVER, two, 2));
        // No signal is expected after unsubscribing, so the 200 ms wait prints -1.
        API.Agpt_SetPointValue(SERVER, "pump.on", value(API.Agtm_Time(), 'B', new ValUnion((byte) 1)), 0, "");
        System.out.println("signal after unsubscribing (-1: none within 0.2 s): "
                + c.sigtimedwait(sigs, null, timeout(0, 200_000_000)));

        System.out.println("== device");
        System.out.println("register boiler: "
                + API.Agar_Register(SERVER, "boiler", 2, new TalnozaAPI.DeviceConf.ByReference()));
        IntByReference index = new IntByReference(0);
        TalnozaAPI.DevicePoint.ByReference dp = new TalnozaAPI.DevicePoint.ByReference();
        // index starts at 0 and the call advances it; the loop ends on the first non-zero return.
        while (API.Agar_NextDevicePoint(SERVER, index, dp) == 0) {
            System.out.println("\tlocal id " + dp.localID + ", id " + dp.id + ", source tag "
                    + Native.toString(dp.sourceTag) + ", type " + (char) dp.type + ", timestamp " + dp.timeDate);
        }
        System.out.println("set status online: " + API.Agar_SetDeviceStatus(SERVER, 1));
        rs = API.Agpt_DeviceInfo(SERVER);
        // The index is reused for the device record set, so it goes back to 0 first.
        index.setValue(0);
        TalnozaAPI.DeviceInfo.ByReference device = new TalnozaAPI.DeviceInfo.ByReference();
        while (API.Agpt_NextDeviceInfo(rs, index, device)) {
            System.out.println("\tdevice " + Native.toString(device.deviceName) + ", online " + device.isOnline
                    + ", points " + device.pointCount);
        }
        API.Agda_CloseRecordset(rs);
        // Local id 2 is passed as text; it is read again after the write so that the new value 42
        // shows.
        API.Agar_GetDevicePoint(SERVER, "2", dp);
        System.out.println("local id 2: id " + dp.id + ", " + Native.toString(dp.sourceTag) + " = " + dp.val.lval);
        System.out.println("put 42 by id " + dp.id + ": " + API.Agar_PutValueById(SERVER, dp.id,
                value(API.Agtm_Time(), 'L', new ValUnion(42))));
        API.Agar_GetDevicePoint(SERVER, "2", dp);
        System.out.println("local id 2 now: " + dp.val.lval);
        System.out.println("unregister: " + API.Agar_Unregister(SERVER, "boiler"));

        System.out.println("== time");
        LongByReference serverTime = new LongByReference();
        API.Agtm_ServerTime(SERVER, serverTime);
        System.out.println("server time " + serverTime.getValue() + ", local time " + API.Agtm_Time());
        long t = API.Agtm_Time2Long(2024, 5, 1, 8, 30, 15, 250);
        byte[] text = new byte[32];
        API.Agtm_Long2String(t, text);
        System.out.println("2024-05-01 08:30:15.250 -> " + t + " -> " + Native.toString(text));

        System.out.println("== Utils");
        for (String type : TYPE_NAMES) {
            // A one-letter string still gets the full buffer for its type, so the sizes printed
            // belong to the types alone.
            System.out.println("\t" + type + ": " + Utils.Str2ByteArr("x", type).length + " bytes");
        }
        byte[] three = Utils.StrArr2ByteArr(new String[]{"a", "b", "c"}, "TAG_NAME");
        System.out.println("three tags: " + three.length + " bytes");
        try {
            // 16 characters leave no room for the zero byte in a 16-byte SERVER_NAME buffer, so
            // Utils throws ArrayIndexOutOfBoundsException.
            Utils.Str2ByteArr("sixteen-letters!", "SERVER_NAME");
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("16-char server name refused: " + e);
        }
        try {
            // An unknown type name throws IllegalArgumentException.
            Utils.Str2ByteArr("x", "TAG");
        } catch (IllegalArgumentException e) {
            System.out.println("type TAG refused: " + e.getMessage());
        }

        // Disconnect comes before cleanup, and only then is the old signal mask restored.
        System.out.println("disconnect: " + API.Agcn_Disconnect(SERVER) + ", cleanup: " + API.Agcn_Cleanup());
        c.pthread_sigmask(LinuxC.SIG_SETMASK, old, null);
    }

    /**
     * The device is the text before the first dot, so boiler.temp gives device boiler and source
     * tag boiler/boiler.temp; a tag without a dot makes indexOf return -1 and substring throw.
     */
    static TalnozaAPI.Point.ByReference point(String tag, char type, int state) {
        String device = tag.substring(0, tag.indexOf('.'));
        TalnozaAPI.Point.ByReference p = new TalnozaAPI.Point.ByReference();
        p.tag = Utils.Str2ByteArr(tag, "TAG_NAME");
        p.type = (byte) type;
        p.pointSource = Utils.Str2ByteArr(device, "DEVICE_NAME");
        p.sourceTag = Utils.Str2ByteArr(device + "/" + tag, "SOURCE_TAG");
        p.state = state;
        return p;
    }

    /**
     * The state is always STAT_QUALITY_GOOD; type tells readers which member of val to use, such
     * as rval for R or a VAL_SVAL buffer for S.
     */
    static TalnozaAPI.PointValue.ByReference value(long time, char type, ValUnion val) {
        TalnozaAPI.PointValue.ByReference v = new TalnozaAPI.PointValue.ByReference();
        v.timeDate = time;
        v.state = TalnozaAPI.STAT_QUALITY_GOOD;
        v.type = (byte) type;
        v.val = val;
        return v;
    }

    /** Steps a point record set by index, then closes it. */
    static List<String> tags(NativeLong recordset) {
        List<String> tags = new ArrayList<>();
        IntByReference index = new IntByReference(0);
        byte[] tag = new byte[TalnozaAPI.C_TAGNAME_LEN];
        // Each tag is copied into a C_TAGNAME_LEN buffer while index advances; the handle must not
        // be used after this method returns.
        while (API.Agpt_NextPoint(recordset, index, tag)) {
            tags.add(Native.toString(tag));
        }
        API.Agda_CloseRecordset(recordset);
        return tags;
    }

    /**
     * Prints every row of a value record set and then closes it, so the caller's handle is spent.
     */
    static void printValues(NativeLong recordset) {
        byte[] tag = new byte[TalnozaAPI.C_TAGNAME_LEN];
        TalnozaAPI.PointValue.ByReference v = new TalnozaAPI.PointValue.ByReference();
        while (API.Agda_NextValue(recordset, tag, v, 0)) {
            Utils.PrintPointValue(SERVER, Native.toString(tag), v);
        }
        API.Agda_CloseRecordset(recordset);
    }

    /**
     * Starts from an empty set; with no arguments it stays empty, which lets pthread_sigmask with
     * SIG_BLOCK read the mask without changing it.
     */
    static LinuxC.Sigset.ByReference signals(int... signals) {
        LinuxC.Sigset.ByReference set = new LinuxC.Sigset.ByReference();
        LinuxC.INSTANCE.sigemptyset(set);
        for (int sig : signals) {
            LinuxC.INSTANCE.sigaddset(set, sig);
        }
        return set;
    }

    /**
     * sigtimedwait needs nanos below one second, so 0.1 s is passed as (0, 100_000_000).
     */
    static LinuxC.Timespec.ByReference timeout(long seconds, long nanos) {
        LinuxC.Timespec.ByReference t = new LinuxC.Timespec.ByReference();
        t.tvSec = new NativeLong(seconds);
        t.tvNsec = new NativeLong(nanos);
        return t;
    }
}
