package co.talnoza.api;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Talnoza 接口类
 */
public interface TalnozaAPI extends Library {
    /**
     * Loads the native library named talnoza through the JNA search path when the interface is
     * initialized. If it cannot be found, the first access to INSTANCE throws UnsatisfiedLinkError
     * and every later access fails with NoClassDefFoundError. Reading SCAN_* or MYSIG_* also
     * initializes the interface and so loads the library, while the plain int, byte and String
     * constants are inlined and do not.
     */
    TalnozaAPI INSTANCE = Native.load("talnoza", TalnozaAPI.class);

    /**
     * C bool values for this API: 1 for true, 0 for false.
     */
    byte agitrue = 1;
    byte agifalse = 0;

    /**
     * Byte sizes of the native fixed-length char fields. Utils writes a terminating zero into
     * these buffers, so text holds one byte less than the value.
     */
    int C_FULL_TAGNAME_LEN = 80;
    int C_SERVERNAME_LEN = 16;
    int C_SERVERADDR_LEN = 16;
    int C_USERNAME_LEN = 32;
    int C_PASSWORD_LEN = 16;
    int C_TAGNAME_LEN = 64;
    int C_TAGDESC_LEN = 32;
    int C_TAGUNIT_LEN = 16;
    int C_DEVICENAME_LEN = 32;
    int C_GROUPNAME_LEN = 32;
    int C_STRINGVALUE_LEN = 128;
    int C_SOURCETAG_LEN = 128;
    int C_ENUMDESC_LEN = 128;
    int C_FILE_PATH_LEN = 1024;

    int STAT_QUALITY_GOOD = 0x10;
    int STAT_QUALITY_BAD = 0x20;
    int STAT_QUALITY_UNKNOWN = 0x40;

    /**
     * Single-bit masks that can be ORed together: high limit plus low limit is 0x01 | 0x02 = 0x03,
     * and all six give 0x3F. They are short, like the alarm fields of Point.
     */
    short ALARM_TYPE_HILIMIT_MASK = 0x01;
    short ALARM_TYPE_LOLIMIT_MASK = 0x02;
    short ALARM_TYPE_HIHILIMIT_MASK = 0x04;
    short ALARM_TYPE_LOLOLIMIT_MASK = 0x08;
    short ALARM_TYPE_SWITCHON_MASK = 0x10;
    short ALARM_TYPE_SWITCHOFF_MASK = 0x20;

    /**
     * 数据源输入/输出方向
     */
    WinDef.BYTE SCAN_INPUT = new WinDef.BYTE(1);
    WinDef.BYTE SCAN_OUTPUT = new WinDef.BYTE(2);
    /**
     * 128 sets only the top bit. WinDef.BYTE is unsigned, but narrowed to a Java byte, as
     * Point.scan is, it reads -128, so compare with (scan & 0xff) == 128.
     */
    WinDef.BYTE SCAN_DISABLE = new WinDef.BYTE(128);

    int SIGUSR1 = 10;//用户自定义
    int SIGUSR2 = 12;//用户自定义
    /**
     * Chosen once, when the interface is initialized. 10 and 12 are SIGUSR1 and SIGUSR2 on common
     * Linux architectures; other Unix systems number these signals differently. Windows uses the
     * separate values 1125 and 1126.
     */
    int MYSIG_SUBDATAARRIVAL = SystemUtils.IS_OS_WINDOWS ? 1125 : SIGUSR1;
    int MYSIG_DISCONNECTED = SystemUtils.IS_OS_WINDOWS ? 1126 : SIGUSR2;

    String DEVICE_STATE_TAG_NAME_PREFIX = "%#_DeviceState_";


    // ----------Agcn Circuit and Option
    class Option extends Structure {
        public long timeout;
        public long reconnectInterval;
        public long threadID;
        public int allowEvents;

        public Option() {
        }

        public Option(long timeout, long reconnectInterval, long threadID, int allowEvents) {
            this.timeout = timeout;
            this.reconnectInterval = reconnectInterval;
            this.threadID = threadID;
            this.allowEvents = allowEvents;
        }

        protected ByReference newByReference() {
            return new ByReference();
        }

        protected ByValue newByValue() {
            return new ByValue();
        }

        protected Option newInstance() {
            return new Option();
        }

        public static class ByReference extends Option implements Structure.ByReference {
        }

        public static class ByValue extends Option implements Structure.ByValue {
        }

        /**
         * getFieldOrder must name every public field exactly once, spelled as in Java; JNA rejects
         * the structure when the list and the declared fields disagree.
         */
        public static final List<String> FIELDS = createFieldsOrder("timeout", "reconnectInterval", "threadID",
                "allowEvents");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    /**
     * struct SERVERINFO
     * {
     * char  serverName[C_SERVERNAME_LEN];
     * char  serverAddr[C_SERVERADDR_LEN];
     * char  userName[C_USERNAME_LEN];
     * char  password[C_PASSWORD_LEN];
     * bool  isConnected;
     * };
     */
    class ServerInfo extends Structure {
        /**
         * The lengths equal C_SERVERNAME_LEN, C_SERVERADDR_LEN, C_USERNAME_LEN and C_PASSWORD_LEN:
         * 16 + 16 + 32 + 16 = 80 bytes, so isConnected starts at offset 80.
         */
        public byte[] serverName = new byte[C_SERVERNAME_LEN];
        public byte[] serverAddr = new byte[C_SERVERADDR_LEN];
        public byte[] userName = new byte[C_USERNAME_LEN];
        public byte[] password = new byte[C_PASSWORD_LEN];
        public int isConnected;

        public ServerInfo() {
        }

        /**
         * JNA derives the layout from the array lengths, so the arrays passed in must be exactly
         * 16, 16, 32 and 16 bytes. They are stored as given, not copied.
         */
        public ServerInfo(byte[] serverName, byte[] serverAddr, byte[] userName, byte[] password, int isConnected) {
            this.serverName = serverName;
            this.serverAddr = serverAddr;
            this.userName = userName;
            this.password = password;
            this.isConnected = isConnected;
        }

        protected ByReference newByReference() {
            return new ByReference();
        }

        protected ByValue newByValue() {
            return new ByValue();
        }

        protected ServerInfo newInstance() {
            return new ServerInfo();
        }

        public static class ByReference extends ServerInfo implements Structure.ByReference {
        }

        public static class ByValue extends ServerInfo implements Structure.ByValue {
        }

        public static final List<String> FIELDS = createFieldsOrder("serverName", "serverAddr", "userName",
                "password", "isConnected");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    /**
     * struct DEVICEINFO
     * {
     * char  deviceName[C_DEVICENAME_LEN];
     * bool  isOnline;
     * long  pointCount;
     * };
     */
    class DeviceInfo extends Structure {
        /**
         * 32 bytes, matching C_DEVICENAME_LEN; isOnline and pointCount follow as 4-byte ints at
         * offsets 32 and 36.
         */
        public byte[] deviceName = new byte[C_DEVICENAME_LEN];
        public int isOnline;
        public int pointCount;

        public DeviceInfo() {
        }

        /**
         * deviceName must be exactly 32 bytes for the same layout reason.
         */
        public DeviceInfo(byte[] deviceName, int isOnline, int pointCount) {
            this.deviceName = deviceName;
            this.isOnline = isOnline;
            this.pointCount = pointCount;
        }

        protected ByReference newByReference() {
            return new ByReference();
        }

        protected ByValue newByValue() {
            return new ByValue();
        }

        protected DeviceInfo newInstance() {
            return new DeviceInfo();
        }

        public static class ByReference extends DeviceInfo implements Structure.ByReference {
        }

        public static class ByValue extends DeviceInfo implements Structure.ByValue {
        }

        public static final List<String> FIELDS = createFieldsOrder("deviceName", "isOnline", "pointCount");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }


    // ----------------Agar function 设备和设备实时点函数

    class DeviceConf extends Structure {
        /**
         * 设备数据通过防火墙标志，1设备数据通过防火墙发送，否则不通过防火墙发送
         */
        public NativeLong throghFirewall;
        /**
         * 此标志是否需要保存点表到文件标志，1需要保存，否则不需要
         */
        public NativeLong savePointtableToFile;
        /**
         * 此设备重新连接Agilor服务器时间间隔单位毫秒
         */
        public NativeLong reconnectInterval;
        /**
         * 此设备重连Agilor服务器尝试最大时间长度单位毫秒
         */
        public NativeLong reconnectMaxTime;
        /**
         * 此设备与Agilor服务器重连后，断线前未发送数据重发最大时间长度单位毫秒
         */
        public NativeLong socketResendMaxTime;
        /**
         * 此设备是否需要保存与Agilor服务器通信原始数据标志，1需要保存，否则不需要
         */
        public NativeLong saveRawData;
        /**
         * 此设备保存与Agilor服务器通信原始数据条数
         */
        public NativeLong maxRawDataCount;
        /**
         * 此设备保存与Agilor服务器通信原始数据文件大小
         */
        public NativeLong maxRawDataSize;
        /**
         * 设备发送未变化的数据标志，1变化了一定要发送，0定时发送所有数据（若没有数据更新则发送最近的一个值）
         */
        public NativeLong sendNotChangedData;
        /**
         * 设备定时发送未变化数据的时间间隔
         */
        public NativeLong sendNotChangedDataInterval;
        /**
         * 存储断线后需要发送的点数据列表的缓冲区大小
         */
        public NativeLong dataBufferSize;
        /**
         * 设备在断线后是否保存数据
         */
        public NativeLong isDataNeedBuffer;
        /**
         * 断线后保存的数据是否需要在重连恢复发送前发送
         */
        public NativeLong isBufferDataNeedSend;
        /**
         * 点表文件路径
         */
        public byte[] devicePointtablePath = new byte[C_FILE_PATH_LEN];
        /**
         * 原始数据保存文件路径
         */
        public byte[] rawDatafilePath = new byte[C_FILE_PATH_LEN];

        /**
         * Thirteen NativeLong fields come first, 4 bytes each on Windows and 8 on 64-bit Linux, so
         * the two 1024-byte path arrays start at offset 52 or 104. Names here, throghFirewall
         * included, must match the Java field names exactly.
         */
        public static final List<String> FIELDS = createFieldsOrder("throghFirewall", "savePointtableToFile",
                "reconnectInterval", "reconnectMaxTime", "socketResendMaxTime", "saveRawData",
                "maxRawDataCount", "maxRawDataSize", "sendNotChangedData",
                "sendNotChangedDataInterval", "dataBufferSize", "isDataNeedBuffer",
                "isBufferDataNeedSend", "devicePointtablePath", "rawDatafilePath");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }

        public static class ByReference extends DeviceConf implements Structure.ByReference {
        }

        public static class ByValue extends DeviceConf implements Structure.ByValue {
        }
    }

    class DevicePoint extends Structure {
        /**
         * 设备点唯一ID，由程序自定义，值不能重复
         */
        public int localID;
        /**
         * 点对应的Agilor点表中ID
         */
        public int id;
        /**
         * 数据源点名
         */
        public byte[] sourceTag = new byte[C_SOURCETAG_LEN];
        /**
         * 超值压缩最小值
         */
        public float excDev;
        /**
         * 压缩最小时间单位：是毫秒
         */
        public long excMin;
        /**
         * 压缩最大时间单位：是毫秒
         */
        public long excMax;
        /**
         * 点类型
         */
        public short type;
        /**
         * 点扫描方向输入/输出
         */
        public short scan;
        /**
         * 时间戳
         */
        public long timeDate;
        /**
         * 点质量状态
         */
        public int state;
        /**
         * 点数值
         */
        public ValUnion val;

        /**
         * The native order comes from this list, not from the declarations. excMin and excMax come
         * before excDev here even though excDev is declared first, so keep the list in native
         * order when moving fields.
         */
        public static final List<String> FIELDS = createFieldsOrder("localID", "id", "sourceTag", "excMin",
                "excMax", "excDev", "type", "scan", "timeDate", "state", "val");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }

        public static class ByReference extends DevicePoint implements Structure.ByReference {
        }

        public static class ByValue extends DevicePoint implements Structure.ByValue {
        }

        /**
         * Only the member selected with setType is written to native memory, and the no-argument
         * constructor selects none. All primitive and array members are read back together, so
         * after a native call read the member that matches the point type. The union is as large
         * as sval, 128 bytes.
         */
        public static class ValUnion extends Union {
            public float rval;
            public int lval;
            public byte bval;
            public byte[] sval = new byte[C_STRINGVALUE_LEN];

            public ValUnion() {
            }

            public ValUnion(int lval) {
                this.lval = lval;
                setType(int.class);
            }

            /**
             * Arrays of up to and including 128 bytes are accepted; a longer one throws. The array
             * is stored, not copied.
             */
            public ValUnion(byte[] sval) {
                if (sval.length > C_STRINGVALUE_LEN) {
                    throw new IllegalArgumentException("Wrong byte array length ! length must < 128");
                }
                this.sval = sval;
                setType(byte[].class);
            }

            public ValUnion(byte bval) {
                this.bval = bval;
                setType(byte.class);
            }

            public ValUnion(float rval) {
                this.rval = rval;
                setType(float.class);
            }

            public static class ByReference extends ValUnion implements Structure.ByReference {
            }

            public static class ByValue extends ValUnion implements Structure.ByValue {
            }
        }
    }

    /**
     * Codes for the functype argument of Agda_TimedValueAggregate. The native side interprets the
     * numbers, so they must not be renumbered.
     */
    interface Enum_Aggregate_Function {
        int AF_SUMMARY = 0, AF_MINIMUM = 1, AF_MAXIMUM = 2, AF_AVERAGE = 3, AF_COUNT = 4, AF_SUMMARY_FOR_CONTINOUS = 5,
                AF_AVERAGE_FOR_CONTINOUS = 6, AF_MID = 7, AF_FIRST = 8, AF_LAST = 9;
    }

    /**
     * value联合体
     * float rval;
     * long  lval;
     * BYTE  bval;
     * char  sval[C_STRINGVALUE_LEN];
     */
    class PointValue extends Structure {
        /**
         * type is a one-byte code. Utils.PrintPointValue reads rval for 'R'/'r', lval for 'L'/'l',
         * sval for 'S'/'s' and bval for 'B'/'b', so val must be read through the member matching
         * it.
         */
        public long timeDate;
        public int state;
        public byte type;
        public int blobSize;

        public PointValue() {
        }

        /**
         * timeDate is taken as an int and widened, so only timestamps within int range fit here:
         * 2,147,483,647 ms is about 24.8 days. val is stored as given.
         */
        public PointValue(int timeDate, int state, byte type, ValUnion val, int blobSize) {
            this.timeDate = timeDate;
            this.state = state;
            this.type = type;
            this.val = val;
            this.blobSize = blobSize;
        }

        public ValUnion val;


        public ByReference newByReference() {
            return new ByReference();
        }

        public ByValue newByValue() {
            return new ByValue();
        }

        public PointValue newInstance() {
            return new PointValue();
        }

        public static class ByReference extends PointValue implements Structure.ByReference {

        }

        public static class ByValue extends PointValue implements Structure.ByValue {
        }

        /**
         * val comes last natively even though it is declared after the constructors; only this
         * list decides the order.
         */
        public static final List<String> FIELDS = createFieldsOrder("timeDate", "state", "type", "blobSize", "val");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }

        /**
         * blobData holds only an address. The memory it points to is not copied and must stay
         * allocated while native code uses it. The union is 128 bytes, the size of sval.
         */
        public static class ValUnion extends Union {
            public float rval;
            public int lval;
            public byte bval;
            public byte[] sval = new byte[C_STRINGVALUE_LEN];
            public Pointer blobData;

            public ValUnion() {
            }

            public ValUnion(float rval) {
                this.rval = rval;
                setType(float.class);
            }

            public ValUnion(int lval) {
                this.lval = lval;
                setType(int.class);
            }

            public ValUnion(byte bval) {
                this.bval = bval;
                setType(byte.class);
            }

            public ValUnion(byte[] sval) {
                if (sval.length > C_STRINGVALUE_LEN)
                    throw new IllegalArgumentException("Wrong byte array length ! length must < 128");
                this.sval = sval;
                setType(byte[].class);
            }

            /**
             * With Pointer selected, only the address is written into the union.
             */
            public ValUnion(Pointer blobData) {
                this.blobData = blobData;
                setType(Pointer.class);
            }

            public static class ByReference extends ValUnion implements Structure.ByReference {
            }

            public static class ByValue extends ValUnion implements Structure.ByValue {
            }
        }

    }

    /**
     * Point 结构体
     * //current value<br/>
     * float rval;
     * long  lval;
     * BYTE  bval;
     * char  sval[C_STRINGVALUE_LEN];<br/>
     * EVALSTRUC eval;//评估点定义
     */
    class Point extends Structure {

        /**
         * tag holds C_TAGNAME_LEN (64) bytes, while Agpt_Tag needs a buffer of C_FULL_TAGNAME_LEN
         * (80).
         */
        public byte[] tag = new byte[C_TAGNAME_LEN];
        public byte[] descriptor = new byte[C_TAGDESC_LEN];
        public byte[] engunit = new byte[C_TAGUNIT_LEN];
        public int id;
        public byte type;
        public byte scan;
        public float typicalValue;
        /**
         * val sits between typicalValue and enumDesc natively. Its size is that of its largest
         * member, EvalStruc, at 132 bytes.
         */
        public ValUnion val;
        public byte[] enumDesc = new byte[C_ENUMDESC_LEN];
        public long timeDate;
        public int state;
        public byte[] pointSource = new byte[C_DEVICENAME_LEN];
        public byte[] sourceGroup = new byte[C_GROUPNAME_LEN];
        public byte[] sourceTag = new byte[C_SOURCETAG_LEN];
        public float upperLimit;
        public float lowerLimit;
        public short pushRef1;
        public short ruleRef1;
        public long excMin;
        public long excMax;
        public float excDev;
        public short alarmType;
        public short alarmState;
        public float alarmHi;
        public float alarmLo;
        public float alarmHiHi;
        public float alarmLoLo;
        public short priorityHi;
        public short priorityLo;
        public short priorityHiHi;
        public short priorityLoLo;
        public byte archive;
        public byte compress;
        public byte step;
        public int hisIdx;
        public long compMin;
        public long compMax;
        public float compDev;
        public float lastVal;
        public long lastTimeDate;
        public long createDate;

        public static final List<String> FIELDS = createFieldsOrder("tag", "descriptor", "engunit", "id", "type",
                "scan", "typicalValue", "val", "enumDesc", "timeDate", "state", "pointSource", "sourceGroup",
                "sourceTag", "upperLimit", "lowerLimit", "pushRef1", "ruleRef1", "excMin", "excMax", "excDev",
                "alarmType", "alarmState", "alarmHi", "alarmLo", "alarmHiHi", "alarmLoLo", "priorityHi",
                "priorityLo", "priorityHiHi", "priorityLoLo", "archive", "compress", "step", "hisIdx",
                "compMin", "compMax", "compDev", "lastVal", "lastTimeDate", "createDate");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }

        public static class ByReference extends Point implements Structure.ByReference {
        }

        public static class ByValue extends Point implements Structure.ByValue {
        }

        /**
         * A Structure member such as eval is read from native memory only when selected with
         * setType(EvalStruc.class) before the read; the other members are always read. Writing
         * covers only the selected member.
         */
        public static class ValUnion extends Union {
            public float rval;
            public int lval;
            public byte bval;
            public byte[] sval = new byte[C_STRINGVALUE_LEN];
            public EvalStruc eval;

            public ValUnion() {
            }

            public ValUnion(float rval) {
                this.rval = rval;
                setType(float.class);
            }

            public ValUnion(int lval) {
                this.lval = lval;
                setType(int.class);
            }

            public ValUnion(byte bval) {
                this.bval = bval;
                setType(byte.class);
            }

            public ValUnion(byte[] sval) {
                if (sval.length > C_STRINGVALUE_LEN)
                    throw new IllegalArgumentException("Wrong byte array length ! length must < 128");
                this.sval = sval;
                setType(byte[].class);
            }

            public ValUnion(EvalStruc eval) {
                this.eval = eval;
                setType(EvalStruc.class);
            }

            public static class ByReference extends ValUnion implements Structure.ByReference {
            }

            public static class ByValue extends ValUnion implements Structure.ByValue {
            }

            /**
             * Two shorts then 128 bytes: 2 + 2 + 128 = 132 bytes, which makes the enclosing union
             * 4 bytes larger than sval alone.
             */
            public static class EvalStruc extends Structure {
                public short type;
                public short key;
                public byte[] name = new byte[128];

                public EvalStruc() {
                }

                @Override
                protected List<String> getFieldOrder() {
                    return Arrays.asList("type", "key", "name");
                }

                /**
                 * Same 128-byte limit as sval; the array is stored as given.
                 */
                public EvalStruc(short type, short key, byte[] name) {
                    this.type = type;
                    this.key = key;
                    if (name.length > 128)
                        throw new IllegalArgumentException("Wrong byte array length ! length must < 128");
                    this.name = name;
                }

                public static class ByReference extends EvalStruc implements Structure.ByReference {
                }

                public static class ByValue extends EvalStruc implements Structure.ByValue {
                }

            }
        }
    }

    /**
     * 创建Agilor连接Circuit池，并分配内存空间
     */
    int Agcn_Startup(Option.ByReference option);

    /**
     * 与Agilor服务器建立连接
     *
     * @param serverName Agilor服务器名称(Ip)
     * @param serverAddr Agilor服务器地址
     * @param userName   Agilor服务器登录用户名
     * @param password   Agilor服务器登录密码
     * @param migrate    连接断开后是否迁移，0不迁移，1迁移
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示失败。
     */
    int Agcn_Connect(String serverName, String serverAddr, String userName, String password, int migrate);

    /**
     * 断开与Agilor服务器的连接
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @return 0表示与此Agilor服务器连接数据退出
     * -1表示Agilor服务器未连接
     * 其他值表示引用此Agilor服务器的连接数
     */
    int Agcn_Disconnect(String serverName);

    /**
     * 恢复Agcn_Startup分配的系统资源
     *
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示失败。
     */
    int Agcn_Cleanup();

    /**
     * 返回Agilor连接池中所有连接的服务器信息
     *
     * @param count       返回Agilor连接池中所有连接的数量
     * @param serverInfos 返回Agilor连接池中所有连接的服务器信息
     * @return true表示执行成功，false表示失败。
     */
    boolean Agcn_ServerInfo(IntByReference count, ServerInfo.ByReference serverInfos);

    // ----------------Agpt function 点对象操作函数


    /**
     * 根据pointInfo里的点描述信息添加或者修改点。
     * <p>
     * <note>此接口用于大量添加或者修改时，同步到磁盘，但是耗时比较长，如果只是添加或者修改少量点，建议不使用此方法。</note>
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param pointInfo  需要添加或者修改的点的信息
     * @param mode       为AG_POINT_ADD_ONLY只添加，为AG_POINT_ADDORUPT添加或者修改
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示失败。
     */
    int Agpt_AddPoint(String serverName, Point.ByReference pointInfo, int mode);

    /**
     * 删除此服务器上点（因为有时采用从数据库中读取点进行添加修改后，需要与现有服务器上点进行比较）
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param state      状态
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示失败。
     */
    int Agpt_RemovePoint(String serverName, int state);

    /**
     * 创建设备信息集合
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @return 返回设备信息集合
     */
    NativeLong Agpt_DeviceInfo(String serverName);

    /**
     * 从设备信息集合中返回下一个设备信息
     *
     * @param recordset  设备信息集合
     * @param index      设备信息集合
     * @param deviceInfo 设备信息
     * @return true设备信息集合中获取到数据，设备信息可用，false未找到设备信息
     */
    boolean Agpt_NextDeviceInfo(NativeLong recordset, IntByReference index, DeviceInfo.ByReference deviceInfo);

    /**
     * 返回此设备名称下点的个数
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param deviceName 设备名称
     * @param count      点的个数
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示未找到当前设备对应的点。
     */
    int Agpt_PointCount(String serverName, String deviceName, IntByReference count);

    /**
     * 创建指定设备名称的点集合
     *
     * @param serverName 服务器名称
     * @param deviceName 设备名称
     * @return
     */
    NativeLong Agpt_GetPointByDevice(String serverName, String deviceName);

    /**
     * 创建符合过滤条件tagMask的点集合
     *
     * @param serverName 服务器名称
     * @param tagMask    点名过滤条件
     * @return
     */
    NativeLong Agpt_GetPointByTagMask(String serverName, String tagMask);

    /**
     * 从点集合中获取下一个点名
     *
     * @param recordset 点集合
     * @param index     点集合中点的位置
     * @param tag       点名
     * @return true有点满足条件，false无点满足条件
     */
    boolean Agpt_NextPoint(NativeLong recordset, IntByReference index, byte[] tag);

    /**
     * 读取此名称的点
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tagName    点名
     * @param point      返回获取到的点信息
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示未找到点。
     */
    int Agpt_Point(String serverName, String tagName, Point.ByReference point);

    /**
     * 设置此点名的当前值
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tag        点名
     * @param pointValue 需要设置的值，例如：AgpointValue pointValue;
     *                   AgpointValue.type = AgPOINTVALUE.TYPE_REAL;
     *                   AgpointValue.val.rval = 199.1201;
     * @param mode       为AG_POINT_UI以此量值为报警值，修改报警状态为相应状态，为AG_POINT_SENDANDSAVE向Agilor服务器发送设置值消息，
     *                   为AG_POINT_SENDONLY只想Agilor服务器发送此设置值消息，不保存在客户端内存中
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示未找到点。
     */
    int Agpt_SetPointValue(String serverName, String tag, PointValue.ByReference pointValue, int mode,
                           String sourceTag);

    /**
     * 根据点名查找该点是否存在
     *
     * @param serverName 服务器名称或IPAddress
     * @param tagName    点名
     * @return TALNOZA_OK存在；否则不存在
     */
    int Agpt_PointExist(String serverName, String tagName);

    /**
     * 根据点id返回点名
     *
     * @param serverName 服务器名称或IPAddress
     * @param id         点id
     * @param tagName    点名，点名必须分配空间，长度必须是C_FULL_TAGNAME_LEN
     * @return TALNOZA_OK
     */
    int Agpt_Tag(String serverName, int id, byte[] tagName);


    // ----------------Agda function 数据访问函数

    /**
     * 返回点的当前值，客户端对象内存中自动保存当前值，当有此点值变化，自动更新对象内存。
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tagNames   点名
     * @param pointNum   点的数量
     * @return TALNOZA_OK
     */
    int Agda_Subscribe(String serverName, byte[] tagNames, int pointNum);

    /**
     * 取消订阅
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tagNames   点名
     * @param pointNum   点的数量
     * @return TALNOZA_OK
     */
    int Agda_Unsubscribe(String serverName, byte[] tagNames, int pointNum);

    /**
     * 取消此连接的所有点的订阅
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @return TALNOZA_OK
     */
    int Agda_UnsubscribeAll(String serverName);

    /**
     * 获取已订阅的点值
     *
     * @param serverName Agilor服务器名称
     * @param tagName    点名
     * @param value      返回获得的当前值的结构体
     * @return true存在；否则不存在
     */
    boolean Agda_GetSubscribeValue(byte[] serverName, byte[] tagName, PointValue.ByReference value);

    /**
     * 返回点的快照值
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tags       点名
     * @param num        点的数量
     * @return 返回所有点快照值的集合
     */
    NativeLong Agda_Snapshot(String serverName, byte[] tags, int num);

    /**
     * 返回此点在此时间段内的值集合
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tagName    所要查询的点名
     * @param date1      查询起始时间
     * @param date2      查询结束时间
     * @param mode       为AG_QUERY_PLAYBACK回访模式，使用在客户端显示历史值，如果不是回访模式，获取满足条件的所有点
     * @return 点的值集合
     */
    NativeLong Agda_TimedValue(String serverName, String tagName, long date1, long date2, long mode);

    /**
     * 返回点在时间范围内的值集合
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tags       点名
     * @param num        点的数量
     * @param date1      所要查询起始时间
     * @param date2      所要查询结束时间
     * @param mode       为AG_QUERY_PLAYBACK回访模式，使用在客户端显示历史值，如果不是回访模式，获取满足条件的所有点
     * @return 点的值集合记录
     */
    NativeLong Agda_TimedValues(String serverName, byte[] tags, int num, long date1, long date2, long mode);

    /**
     * 从点的值集合中获取该点的下一个值
     *
     * @param recordset
     * @param tag
     * @param value
     * @param mode
     * @return true点集合中获得下一个值，否则false
     */
    boolean Agda_NextValue(NativeLong recordset, byte[] tag, PointValue.ByReference value, int mode);

    /**
     * 返回点在时间段range_t内等时长统计值的集合
     *
     * @param serverName Agilor服务器名称或IPAddress
     * @param tagName    点名
     * @param startTime  所要查询起始时间
     * @param endTime    所要查询结束时间
     * @param range_t    毫秒统计范围
     * @param value      返回值
     * @return
     */
    int Agda_TimedValueStatistic(String serverName, String tagName, long startTime, long endTime, int range_t,
                                 PointValue.ByReference value);

    /**
     * 从点的值集合中获取点在此时间段内聚合的统计值
     *
     * @param recordset 记录集
     * @param tag       点名
     * @param value     返回值
     * @param mode      为AGIAR_FIRST返回第一个值，为AGIAR_LAST返回末尾的值，为其他值参照聚合函数参数
     * @param functype  聚合函数参数
     * @return
     */
    int Agda_TimedValueAggregate(NativeLong recordset, byte[] tag, PointValue.ByReference value, int mode,
                                 int functype);
    /**
     * function:
     * 关闭集合,注意集合数达到一定数量后不能继续建立集合
     *
     * @param recordset 集合
     * @return true关闭集合成功，否则失败
     */
    boolean Agda_CloseRecordset(NativeLong recordset);


    /**
     * 注册设备
     *
     * @param serverName 服务器名称
     * @param deviceName 设备名称
     * @param pointCount 注册点数量
     * @param deviceConf 设备属性
     * @return 返回结果，TALNOZA_OK表示执行成功，其他表示失败。
     */
    int Agar_Register(String serverName, String deviceName, int pointCount, DeviceConf.ByReference deviceConf);

    /**
     * Counterpart of Agar_Register for the same server and device name.
     */
    int Agar_Unregister(String serverName, String deviceName);

    int Agar_PutValue(String serverName, String tagName, PointValue.ByReference value, int flag);

    int Agar_PutValueById(String serverName, int id, PointValue.ByReference value);

    /**
     * index is passed by reference so the native side can update it between successive calls.
     */
    int Agar_NextDevicePoint(String serverName, IntByReference index, DevicePoint.ByReference devicePoint);

    int Agar_SetDeviceStatus(String serverName, int status);

    int Agar_GetDevicePoint(String serverName, String localID, DevicePoint.ByReference devicePoint);

    /**
     * 获取当前时间
     *
     * @return 毫秒单位时间
     */
    long Agtm_Time();

    /**
     * 获取Agilor服务器时间
     *
     * @param serverName 服务器名称或IPAddress
     * @param result     返回的服务器时间
     * @return 预留
     */
    int Agtm_ServerTime(String serverName, LongByReference result);

    /**
     * API function
     * <p>
     * 从年月日时分秒构造时间
     */
    long Agtm_Time2Long(int year, int month, int day, int hour, int minute, int second, int ms);

    /**
     * 将时间转换为时间字符串，例如yyyymmdd hh:mm:ss
     *
     * @param timeStamp    long型时间
     * @param timeSizeChar 保存转换后值的足够长的字符串空间
     */
    void Agtm_Long2String(long timeStamp, byte[] timeSizeChar);

}
