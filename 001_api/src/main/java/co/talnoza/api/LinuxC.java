/*
 * Binds a few C library calls through JNA so Java code can block signals on a thread, wait for
 * them with a timeout, and start or join native POSIX threads. Signal sets and timeouts are passed
 * by reference as Sigset and Timespec structures. A Function callback serves as the thread start
 * routine and receives the Sigset pointer given to pthread_create. A set is built with sigemptyset
 * and then sigaddset. POSIX expects the waited signals to be blocked through pthread_sigmask
 * before sigtimedwait collects them.
 */
package co.talnoza.api;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.unix.LibCAPI;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

public interface LinuxC extends LibCAPI, Library {
    String NAME = "c";
    /**
     * The library is loaded when the interface is first initialized, and a missing library throws
     * UnsatisfiedLinkError at that point.
     */
    LinuxC INSTANCE = Native.load(NAME, LinuxC.class);

    /**
     * Returns the kernel thread id, which is a different value from the pthread_t handle that
     * pthread_self returns.
     */
    long gettid();

    /**
     * sigset_t *setp是需要监听的信号集【入参】
     * siginfo_t*info    是当前规定信号集中信号的信息【出参】
     * struct timespec *timeout是超时时间【入参】
     * 返回信号signo整型 编号【出参】
     */
    int sigtimedwait(Sigset.ByReference setp, Pointer info, Timespec.ByReference timeout);

    // 删除 set 中的所有信号。
    int sigemptyset(Sigset.ByReference set);

    //添加新的信号到信号集。
    int sigaddset(Sigset.ByReference set, int sig);

    /**
     * Use SIG_BLOCK with pthread_sigmask to keep the chosen signals pending so sigtimedwait can
     * take them.
     */
    int SIG_BLOCK = 0;          /* Block signals.  */
    int SIG_UNBLOCK = 1;        /* Unblock signals.  */
    int SIG_SETMASK = 2;       /* Set the set of blocked signals.  */

    //pthread_sigmask 用来改变或者获取线程对信号的掩码。线程只能对自己掩码进行设置
    int pthread_sigmask(int how, Sigset.ByReference set, Sigset.ByReference oset);

    //创建新的线程
    int pthread_create(NativeLongByReference newthread, Pointer attr, Function start_routine, Sigset.ByReference arg);

    //获取线程的 ID
    NativeLong pthread_self();

    /**
     * 等待目标线程的结束
     * th 是线程 ID。
     * ret 是线程结束时的返回值，由 pthread_exit 设置该返回值。
     */
    int pthread_join(NativeLong th, PointerByReference ret);

    public class Sigset extends Structure {
        /**
         * Sixteen native longs give 128 bytes where long is 8 bytes; getFieldOrder exposes this
         * array as the only field.
         */
        public NativeLong[] val = new NativeLong[16];

        public Sigset() {
        }

        /**
         * read() fills val from the native memory, so a set received through a pointer, such as
         * the start-routine argument, becomes visible in Java.
         */
        public Sigset(Pointer memory) {
            super(memory);
            read();
        }

        protected ByReference newByReference() {
            return new ByReference();
        }

        protected ByValue newByValue() {
            return new ByValue();
        }

        protected Sigset newInstance() {
            return new Sigset();
        }

        public static class ByReference extends Sigset implements Structure.ByReference {
            public ByReference() {
            }

            public ByReference(Pointer memory) {
                super(memory);
            }
        }

        public static class ByValue extends Sigset implements Structure.ByValue {
        }

        public static final List<String> FIELDS = createFieldsOrder("val");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class Timespec extends Structure {
        public NativeLong tvSec;
        /**
         * Must lie between 0 and 999999999; for example, 1.5 seconds is tvSec 1 and tvNsec
         * 500000000.
         */
        public NativeLong tvNsec;

        public Timespec() {
        }

        public Timespec(NativeLong tvSec, NativeLong tvNsec) {
            this.tvSec = tvSec;
            this.tvNsec = tvNsec;
        }

        protected ByReference newByReference() {
            return new ByReference();
        }

        protected ByValue newByValue() {
            return new ByValue();
        }

        protected Timespec newInstance() {
            return new Timespec();
        }

        public static class ByReference extends Timespec implements Structure.ByReference {
        }

        public static class ByValue extends Timespec implements Structure.ByValue {
        }

        public static final List<String> FIELDS = createFieldsOrder("tvSec", "tvNsec");

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    interface Function extends Callback {
        /**
         * The JNA callback object must stay strongly referenced for as long as the native thread
         * may call it.
         */
        void invoke(Pointer arg);
    }
}
