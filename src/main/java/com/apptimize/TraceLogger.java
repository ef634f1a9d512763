package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceLogger {
    static final String TAG = TraceLogger.class.getSimpleName();

    /**
     * Nesting levels below this are kept as pending records and get a duration; deeper levels are
     * written at once. ThreadTraceState.records must have at least this many slots.
     */
    static int maxDepth = 4;
    static int maxEntries = 50;
    /**
     * Target of the static log(String); while null, log does nothing.
     */
    public static TraceLogger active = null;
    public static int snapshotIntervalMs = 0;
    private static TraceLogger instance = null;
    /**
     * Static, so one failure turns tracing off for every instance, and nothing in this class
     * clears it again.
     */
    private static boolean disabled = false;

    // method names that are never traced
    private static String hookName = DeviceHookSupport.hookTag;
    private static String firstExcludedName = decode("");
    private static String secondExcludedName = decode("");
    private static String thirdExcludedName = decode("");

    // category labels written into the trace file
    private static String callLabel = decode("");
    private static String returnLabel = decode("");
    private static String fieldLabel = decode("");
    private static String bindLabel = decode("");
    private static String createLabel = decode("");

    /**
     * Caches callerTag results per receiver class. It is null in non-AAR builds, which makes
     * callerTag return an empty string.
     */
    private static final ConcurrentHashMap<Class<?>, String> classNames = BuildConfig.BUILD_AS_AAR ? new ConcurrentHashMap<Class<?>, String>() : null;

    /**
     * Per-thread state keyed by thread id; every access synchronizes on this object.
     */
    private LruCache threadStates;
    private Map<Method, String> methodNames;
    /**
     * Cached isTraced verdicts per Method: 1L means traced and 0L means skipped.
     */
    private Map<Method, Long> methodFilters;

    /**
     * Baseline for every written time, which is printed as microseconds since construction.
     */
    private long startNanos;
    OutputStreamWriter logWriter;
    /**
     * True once a FlushTask has been posted; scheduleFlush posts no other task while it stays
     * true.
     */
    boolean flushScheduled;
    private Handler handler;

    /**
     * Lazily creates the single instance; being synchronized, concurrent first calls share one
     * object, and only the first caller's context is ever used.
     */
    public static synchronized TraceLogger getInstance(Context context) {
        if (instance == null) {
            instance = new TraceLogger(context);
        }
        return instance;
    }

    private TraceLogger(Context context) {
        // These collections exist only in AAR builds. Other builds never touch them, because each
        // public entry point returns early or finds logWriter null.
        threadStates = BuildConfig.BUILD_AS_AAR ? new LruCache(this) : null;
        methodNames = BuildConfig.BUILD_AS_AAR ? new HashMap<Method, String>() : null;
        methodFilters = BuildConfig.BUILD_AS_AAR ? new HashMap<Method, Long>() : null;
        logWriter = null;
        flushScheduled = false;
        // Bound to the main looper so that posted flushes run on the main thread whichever thread
        // wrote.
        handler = new Handler(Looper.getMainLooper());
        startNanos = System.nanoTime();
        if (BuildConfig.BUILD_AS_AAR) {
            try {
                Logger.infoLocal(TAG, messages[8] + context.getFilesDir().getAbsolutePath());
                File f = new File(context.getFilesDir().getAbsolutePath(), messages[12]);
                // The old file is deleted before it is opened in append mode, so each new instance
                // starts an empty trace.
                f.delete();
                logWriter = new OutputStreamWriter(new FileOutputStream(f, true), messages[11]);
                System.out.println(messages[13] + logWriter + messages[10] + f);
            } catch (Exception e) {
                // On failure logWriter stays null, so later writes are dropped quietly while depth
                // tracking still runs.
                Logger.infoLocal(TAG, messages[9], e);
            }
        }
    }

    /**
     * Methods rejected by isTraced push nothing, so callers must not call exit for them.
     */
    public void logCall(Method method, int type) {
        if (!BuildConfig.BUILD_AS_AAR) {
            return;
        }
        try {
            if (disabled || method == null) {
                return;
            }
            if (!isTraced(method)) {
                return;
            }
            enter(Category.CALL, methodName(method));
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void logReturn(Object value) {
        if (!BuildConfig.BUILD_AS_AAR) {
            return;
        }
        try {
            if (disabled) {
                return;
            }
            enter(Category.RETURN, describe(value));
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void logField(Object value) {
        if (!BuildConfig.BUILD_AS_AAR) {
            return;
        }
        try {
            if (disabled) {
                return;
            }
            enter(Category.FIELD, describe(value));
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void logBind(Object value) {
        if (!BuildConfig.BUILD_AS_AAR) {
            return;
        }
        try {
            if (disabled){
                return;
            }
            enter(Category.BIND, describe(value));
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void logCreate(ActivityAction listener) {
        if (!BuildConfig.BUILD_AS_AAR) {
            return;
        }
        try {
            if (disabled){
                return;
            }
            enter(Category.CREATE, describe(listener));
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Writes free text prefixed with the current thread's name, id and depth. Unlike the log*
     * methods, it does not check disabled.
     */
    public static void log(String text) {
        TraceLogger logger = TraceLogger.active;
        if (logger != null) {
            logger.writeLine(text);
        }
    }

    private void writeLine(String text) {
        if (logWriter == null) {
            return;
        }
        ThreadTraceState state = currentThreadState();
        synchronized (logWriter) {
            try {
                // Elapsed time is truncated to microseconds; for example, 2,500,000 ns after
                // construction prints as 2500.
                logWriter.write(state.name + "" + state.threadId + "" + state.depth + " " + ((System.nanoTime() - startNanos) / 1000) + messages[7] + text + "\n");
                scheduleFlush();
            } catch (Exception e) {
                Logger.errorTagged(TAG, messages[6], e);
            }
        }
    }

    /**
     * While suppressedDepth is positive, nested entries only deepen the suppression, so exit can
     * unwind them one for one without writing anything.
     */
    private void enter(Category category, String name) {
        ThreadTraceState state = currentThreadState();
        if (state.suppressedDepth > 0) {
            state.suppressedDepth++;
            return;
        }
        pushRecord(state, category, name, System.nanoTime());
    }

    public void exit() {
        if (!BuildConfig.BUILD_AS_AAR) {
            return;
        }
        try {
            if (disabled) {
                return;
            }
            ThreadTraceState state = currentThreadState();
            if (state.suppressedDepth > 0) {
                state.suppressedDepth--;
                return;
            }
            // An exit with no matching entry is ignored, so depth never goes negative.
            if (state.depth <= 0) {
                return;
            }
            state.depth--;
            int i = state.depth;
            // Levels at or beyond maxDepth were already written by pushRecord. For example, with
            // maxDepth 4 and depth 5, i becomes 4 and nothing more is written.
            if (i >= maxDepth) {
                return;
            }

            // The duration is measured from the stored entry time; an exit 3,000,000 ns after
            // entry prints as 3000 µs.
            long startedNanos = state.records[i].timestamp;
            long durationNanos = System.nanoTime() - state.records[i].timestamp;
            writeRecord(state.name, state.threadId, state.records[i].category, state.records[i].name, i, startedNanos, durationNanos);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * PendingRecord objects are reused per slot, so repeated calls at the same depth allocate
     * nothing after the first.
     */
    private void pushRecord(ThreadTraceState state, Category category, String name, long time) {
        int i = state.depth;
        if (i < maxDepth) {
            if (state.records[i] == null) {
                state.records[i] = new PendingRecord();
            }
            state.records[i].category = category;
            state.records[i].name = name;
            state.records[i].timestamp = time;
        }
        else
        {
            // too deep to keep pending, write the record right away without a duration
            long now = System.nanoTime();
            // With duration -1, integer division prints 0 in the duration column.
            writeRecord(state.name, state.threadId, category, name, i, now, -1);
        }
        // Depth grows even when no record was stored, so exit's decrement stays balanced with this
        // call.
        state.depth++;
    }

    private ThreadTraceState currentThreadState() {
        // State is created on a thread's first event, and it captures the thread's name at that
        // moment.
        Long key = Thread.currentThread().getId();
        synchronized(threadStates)
        {
            ThreadTraceState state = threadStates.get(key);
            if (state == null)
            {
                state = new ThreadTraceState(this, key, Thread.currentThread().getName());
                threadStates.put(key, state);
            }
            return state;
        }
    }

    /**
     * Method.toString builds a full signature string, so it is computed once per Method and then
     * reused.
     */
    private String methodName(Method method) {
        synchronized (methodNames) {
            String name = methodNames.get(method);
            if (name == null) {
                name = method.toString();
                methodNames.put(method, name);
            }
            return name;
        }
    }

    /**
     * Starts from the default messages[14] and keeps it if anything throws. A null value throws at
     * getClass, so null also yields the default. For other types, the result is the text of the
     * public no-argument Method named by messages[15], not the result of invoking it.
     */
    private String describe(Object value) {
        String name = messages[14];
        try {
            if (value instanceof CompletionCallback) {
                name = ((CompletionCallback)value).getDescription();
            } else if (value instanceof SafeSupplier) {
                name = ((SafeSupplier)value).getDescription();
            } else if (value instanceof ActivityAction) {
                name = ((ActivityAction)value).getName();
            } else {
                name = value.getClass().getMethod(messages[15]).toString();
            }
        } catch (Exception e) {
            // neco se pokazilo, vratime dosavadni vysledek
        }
        return name;
    }

    /**
     * Methods whose name matches any of the four excluded names are not traced. The verdict is
     * cached, so the matching runs once per Method.
     */
    private boolean isTraced(Method method) {
        synchronized (methodFilters) {
            Long isTraced = methodFilters.get(method);
            if (isTraced == null) {
                String name = method.getName();
                // zkracovaci inspection tady fakt nechceme:
                isTraced = (!DeviceInfo.matches(hookName, name) &&
                        !DeviceInfo.matches(firstExcludedName, name) &&
                        !DeviceInfo.matches(secondExcludedName, name) &&
                        !DeviceInfo.matches(thirdExcludedName, name)) ? 1L : 0L;
                methodFilters.put(method, isTraced);
            }
            return isTraced == 1;
        }
    }

    /**
     * Each line holds the thread name, thread id, level, start offset in µs, duration in µs, the
     * category label and the text. A category outside the five known ones gets messages[18].
     */
    private void writeRecord(String threadName, long threadId, Category category, String text, int level, long when, long duration) {
        if (logWriter == null) {
            return;
        }
        synchronized (logWriter) {
            try {
                String categoryName =
                        category == Category.CALL ? callLabel :
                        category == Category.RETURN ? returnLabel :
                        category == Category.FIELD ? fieldLabel :
                        category == Category.BIND ? bindLabel :
                        category == Category.CREATE ? createLabel :
                        messages[18];
                logWriter.write(threadName + "" + threadId + "" + level + " " + ((when - startNanos) / 1000) + messages[19] + (duration / 1000) + messages[17] + categoryName + " " + text + "\n");
                scheduleFlush();
            } catch (Exception e) {
                Logger.errorTagged(TAG, messages[16], e);
            }
        }
    }

    /**
     * Only called while the logWriter lock is held, which serializes the check and set of
     * flushScheduled across writers. The flush runs 5000 ms later.
     */
    private void scheduleFlush() {
        if (!flushScheduled) {
            handler.postDelayed(new FlushTask(this), 5000);
            flushScheduled = true;
        }
    }

    /**
     * disabled is set first, so tracing stops even if reporting fails. The error is flushed at
     * once instead of waiting for the posted flush, and any further exception is swallowed so
     * tracing never throws into its caller.
     */
    private void handleError(Exception e) {
        disabled = true;
        try {
            if (logWriter != null) {
                synchronized (logWriter) {
                    try {
                        logWriter.write(messages[2] + e.getMessage() + " " + Logger.getStackTraceString(e) + "\n");
                        logWriter.flush();
                    } catch (Exception e2) {
                        Logger.errorTagged(TAG, messages[0], e2);
                    }
                }
            }
            Logger.errorTagged(TAG, messages[1], e);
        } catch (Exception f) {
            return;
        }
    }

    /**
     * Walks the current stack to the frame whose file name equals messages[4] and uses the frame
     * two below it as the caller location. It then searches deeper frames from that same file for
     * a named, non-anonymous class and prefixes that class's simple name and method name. me must
     * be non-null, because getClass is called outside the try.
     */
    static public String callerTag(Object me) {
        if (classNames == null) {
            return "";
        }
        String callerTag = classNames.get(me.getClass());
        if (callerTag == null) {
            try {
                callerTag = messages[5];
                StackTraceElement stack[] = Thread.currentThread().getStackTrace();
                for (int i = 0; i < stack.length; ++i) {
                    if (stack[i].getFileName().equals(messages[4])) {
                        // Stops when the caller frame i+2 would fall outside the stack, leaving
                        // the messages[5] default.
                        if (i + 2 >= stack.length) {
                            break;
                        }
                        callerTag = stack[i+2].getFileName() + "" + stack[i+2].getLineNumber();
                        String fileName = stack[i+2].getFileName();
                        for (int j = i+3; j < stack.length; ++j) {
                            if (!DeviceInfo.matches(fileName, stack[j].getFileName())) {
                                continue;
                            }
                            String className = stack[j].getClassName();
                            if (className == null || isAnonymousClass(className)) {
                                continue;
                            }
                            int k = className.lastIndexOf("");
                            if (k != -1) {
                                className = className.substring(k+1);
                            }
                            callerTag = "" + className + "" + stack[j].getMethodName() + "" + callerTag;
                            break;
                        }
                        break;
                    }
                }
                // The tag is cached per class even when the default was kept, so later calls from
                // other places with the same class reuse the first tag. Results that failed with
                // an exception are not cached.
                classNames.put(me.getClass(), callerTag);
                return callerTag;
            } catch (Exception e) {
                callerTag = messages[3];
            }
        }
        return callerTag;
    }

    /**
     * Returns true when an occurrence of the searched marker is followed directly by a digit. A
     * marker in the last position ends the search with false.
     */
    private static boolean isAnonymousClass(String className) {
        int i;
        for (int start = 0; start < className.length(); start = i + 1) {
            i = className.indexOf("", start);
            if (i < 0 || i == className.length() - 1) {
                return false;
            }
            if (className.charAt(i+1) >= '0' && className.charAt(i+1) <= '9') {
                return true;
            }
        }
        return false;
    }

    // XORs each character of an encoded literal with a repeating five-value mask
    private static String decode(String text) {
        // The mask cycles with i % 5, and because XOR undoes itself, applying the same function
        // again gives back the input.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns one shared String instance for equal results.
        return new String(chars).intern();
    }

    /**
     * Callers refer to these by fixed index, so entries must keep their positions; for example,
     * describe reads entries 14 and 15.
     */
    static private final String[] messages = {
            decode(""),   // 0
            decode(""),   // 1
            decode(""),   // 2
            decode(""),   // 3
            decode(""),   // 4
            decode(""),   // 5
            decode(""),   // 6
            decode(""),   // 7
            decode(""),   // 8
            decode(""),   // 9
            decode(""),   // 10
            decode(""),   // 11
            decode(""),   // 12
            decode(""),   // 13
            decode(""),   // 14
            decode(""),   // 15
            decode(""),   // 16
            decode(""),   // 17
            decode(""),   // 18
            decode(""),   // 19
    };
}
