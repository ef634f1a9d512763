/*
 * Drives the library's cross-process relay under Robolectric: the hub messenger the controller
 * exposes in the service process, fake client handlers on the main looper, and the controller's
 * dispatcher, method registry and storage lock. Service-process tests set the static service flags
 * and a fake list of running pids before setup. They then post numbered messages to the hub and
 * read what each client received as a compact string. Every send is followed by idle(), which
 * drains the hub's looper and the main looper in turn, so replies are in place before an
 * assertion.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelayTest extends SdkTestCase {

    /**
     * The flags are static on SdkController, so they are cleared both before and after each test;
     * without this a test that called startServiceProcess would make the next one run as the
     * service process.
     */
    @Before
    @After
    public void resetServiceCheck() throws Exception {
        setStatic(SdkController.class, "serviceChecked", false);
        setStatic(SdkController.class, "serviceEnabled", false);
    }

    @Test
    public void outsideTheServiceProcessTheNoOpChannelTakesTheCalls() throws Exception {
        // Setup runs with the static flags left false, so the controller is built for an ordinary
        // app process.
        Apptimize.setup(app, "app-key");
        SdkController controller = Apptimize.environment.getController();

        assertFalse(controller.isServiceEnabled());
        assertTrue(field(controller, "channel") instanceof NoOpMessengerChannel);
        assertTrue(field(controller, "sender") instanceof MessageDispatcher);
        // With the no-op channel these calls have no hub to reach; the test only checks that they
        // return without throwing.
        controller.recordValue("name", 7L);
        controller.sendMessage(Message.obtain());
        Messenger messenger = controller.getMessenger();
        assertNotNull(messenger);
        assertSame(messenger, controller.getMessenger());
    }

    @Test
    public void broadcasterRegistersRelaysAndRecordsValuesForOtherProcesses() throws Exception {
        // Pids 101 and 102 stand for other running processes; the test's own pid is listed too so
        // a client can register from it.
        Messenger hub = startServiceProcess(101, 102, android.os.Process.myPid());
        Client a = new Client();
        Client b = new Client();
        Client own = new Client();

        // A relay sent before any client registers is kept by the hub.
        deliver(hub, relayed("first"));
        send(hub, 5, 0, a, pid(101));
        // Registration replies with what 4 and then replays the kept relay, so a sees "4 2:first".
        assertEquals("4 2:first", a.take());

        send(hub, 5, 0, b, pid(102));
        send(hub, 5, 0, own, pid(android.os.Process.myPid()));
        // Pid 103 is not in the running-process list; nothing is asserted about this client.
        send(hub, 5, 0, new Client(), pid(103));
        // Drain the registration replies so the next take shows only the relay.
        b.take();
        own.take();
        deliver(hub, relayed("second"));
        assertEquals("2:second", a.take());
        assertEquals("2:second", b.take());
        assertEquals("2:second", own.take());

        // recordValue in the service process goes out as what 1 to clients of other processes: a
        // and b get "1", while own, registered with this process's pid, gets nothing.
        Apptimize.environment.getController().recordValue("name", 9L);
        idle();
        assertEquals("1", a.take());
        assertEquals("1", b.take());
        assertEquals("", own.take());
    }

    @Test
    public void oneClientAtATimeIsActiveAndPauseReachesEveryClient() throws Exception {
        Messenger hub = startServiceProcess(101, 102);
        Client a = new Client();
        Client b = new Client();
        send(hub, 5, 0, a, pid(101));
        send(hub, 5, 0, b, pid(102));
        a.take();
        b.take();

        // What 3 asks for the active role for the pid in arg1; a reply with arg1 1 grants it
        // ("+"), any other value refuses it ("-").
        send(hub, 3, 101, a, null);
        // b is refused while a holds the role, and a asking again is granted again, so a reads "3+
        // 3+".
        send(hub, 3, 102, b, null);
        send(hub, 3, 101, a, null);
        assertEquals("3+ 3+", a.take());
        assertEquals("3-", b.take());
        // What 4 from pid 101 gives up the role, so b's next request is granted.
        send(hub, 4, 101, null, null);
        send(hub, 3, 102, b, null);
        assertEquals("3+", b.take());

        // What 6 is sent twice, yet each client gets a single what-5 pause, so a repeated pause is
        // not broadcast again.
        send(hub, 6, 0, null, null);
        send(hub, 6, 0, null, null);
        assertEquals("5", a.take());
        assertEquals("5", b.take());
        Client late = new Client();
        // A client registering after the pause gets the registration reply and then the pause, "4
        // 5".
        send(hub, 5, 0, late, pid(103));
        assertEquals("4 5", late.take());
    }

    @Test
    public void eachRelayMessageRunsOnlyItsOwnHandlerWhateverTheLogLevel() throws Exception {
        // logLevel is a static field, so it is raised for this test only and put back in the
        // finally block.
        SdkController.logLevel = 1;
        try {
            Messenger hub = startServiceProcess(101);
            Client a = new Client();
            send(hub, 5, 0, a, pid(101));
            assertEquals("4", a.take());

            // The service's binder is given to the shadow application, so a bindService to
            // ApptimizeService in this process connects to it.
            IBinder binder = Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent());
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
            final List<String> states = new ArrayList<>();
            Apptimize.environment.getController().register(recorder(states));
            MessageDispatcher dispatcher = (MessageDispatcher) field(Apptimize.environment.getController(), "sender");
            // Even with logLevel 1, each message runs only its own handler, so the listener sees
            // exactly one stop and one start and the dispatcher stays open.
            dispatcher.reset();
            idle();
            assertEquals(List.of("stop", "start"), states);
            assertFalse(dispatcher.closed);
        } finally {
            SdkController.logLevel = 0;
        }
    }

    @Test
    public void serviceBindsToTheBroadcasterMessengerOnlyOnceTheLibraryStarted() throws Exception {
        // Before setup has run, the service has no messenger to hand out, so onBind yields null.
        assertNull(Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent()));

        Messenger hub = startServiceProcess();
        IBinder binder = Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent());
        assertTrue(field(Apptimize.environment.getController(), "channel") instanceof MessengerBroadcaster);
        // After setup, the service returns the very binder behind the controller's hub messenger.
        assertSame(hub.getBinder(), binder);
    }

    @Test
    public void clientRegistersWithTheServiceIsGrantedTheActiveRoleAndStopsOnPause() throws Exception {
        startServiceProcess();
        SdkController controller = Apptimize.environment.getController();
        IBinder binder = Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        final List<String> states = new ArrayList<>();
        controller.register(recorder(states));
        MessageDispatcher dispatcher = (MessageDispatcher) field(controller, "sender");

        // The state is 0 before the dispatcher is reset; after reset and idling it is 1.
        assertEquals(0, controller.getState());
        dispatcher.reset();
        idle();
        assertEquals(1, controller.getState());
        assertEquals(List.of("stop", "start"), states);

        controller.pause();
        idle();
        assertTrue(dispatcher.closed);
        assertTrue(Apptimize.callGuard.isEnabled());
    }

    @Test
    public void registryReplaysARecordedCallOnItsTarget() throws Exception {
        Apptimize.setup(app, "app-key");
        SdkController controller = Apptimize.environment.getController();
        Counter counter = new Counter();
        // build registers the handler on the controller under the name "counter" and returns it.
        Invocation handler = new MethodRegistry(counter).setName("counter")
                .addMethod("add", Counter.class.getDeclaredMethod("add", Integer.class)).build(controller);

        assertSame(handler, controller.getHandler("counter"));
        // Each result equals the counter's total: add(5) makes it 5, a name other than "add"
        // leaves it at 5, and a null argument yields 0L without changing the total, as the later
        // sum of 7 shows.
        assertEquals(5L, handler.invoke("add", 5));
        assertEquals(5L, handler.invoke("", 7));
        assertEquals(0L, handler.invoke("add", (Object) null));

        // A controller that was never started replays a recorded event directly on the registered
        // target: add(2) on top of the earlier 5 gives 7.
        SdkController unstarted = new SdkController(Apptimize.environment.getEventLogger());
        new MethodRegistry(counter).setName("counter")
                .addMethod("add", Counter.class.getDeclaredMethod("add", Integer.class)).build(unstarted);
        unstarted.recordEvent("counter", "add", 0L, new Object[]{2});
        assertEquals(7L, counter.getElapsedTime());
    }

    @Test
    public void aChecksumMismatchReportedByTheServiceReachesTheEventLogger() throws Exception {
        startServiceProcess();
        SdkController controller = Apptimize.environment.getController();
        Counter counter = new Counter();
        counter.add(3);
        // No methods are added; only the name and the target's elapsed time, 3, matter here.
        new MethodRegistry(counter).setName("counter").build(controller);
        // replyTo is the messenger the dispatcher gives out for replies, so a message sent to it
        // is handled as if it came from the service.
        Messenger replyTo = (Messenger) field(field(controller, "sender"), "replyTo");

        Message message = Message.obtain();
        // What 1 carries the registered name; the controller answers by logging a checksum
        // mismatch that holds the counter's value, 3.
        message.what = 1;
        message.getData().putString("", "counter");
        replyTo.send(message);
        idle();

        Map<DiagnosticEventType, Map<String, Object>> events = CoreTest.events(Apptimize.environment.getEventLogger());
        // idle() only drains the loopers, so the logger is polled for up to 2 s in 5 ms steps
        // before the assertion.
        long end = System.currentTimeMillis() + 2000;
        while (!events.containsKey(DiagnosticEventType.CHECKSUM_MISMATCH) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(3L, events.get(DiagnosticEventType.CHECKSUM_MISMATCH).get(""));
    }

    @Test
    public void runLockedRunsItsTaskUnderTheLockAndReportsALockFailure() throws Exception {
        Apptimize.setup(app, "app-key");
        SdkController controller = Apptimize.environment.getController();
        final List<String> ran = new ArrayList<>();
        // With the default lock the task runs before runLocked returns.
        controller.runLocked(new CompletionCallback() {
            @Override
            public void run() {
                ran.add("task");
            }
        });
        assertEquals(List.of("task"), ran);

        // A lock file whose parent directory does not exist cannot be taken; the task is then
        // skipped and a LOCK_FAILED event is logged.
        setField(controller, "storageLock", new FileStorageLock(new File(app.getFilesDir(), "missing/lock")));
        controller.runLocked(new CompletionCallback() {
            @Override
            public void run() {
                ran.add("unlocked");
            }
        });
        assertEquals(List.of("task"), ran);
        assertTrue(CoreTest.events(Apptimize.environment.getEventLogger()).containsKey(DiagnosticEventType.LOCK_FAILED));
    }

    /**
     * A synced component whose elapsed time is the running sum of the amounts passed to add; add
     * takes an Integer because the registry looks it up by that parameter type, and start, stop
     * and reset do nothing.
     */
    public static class Counter implements SyncedComponent {
        private long total;

        void add(Integer amount) {
            total += amount;
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void reset() {
        }

        @Override
        public long getElapsedTime() {
            return total;
        }
    }

    /**
     * Builds a listener that appends "start" or "stop" to the given list in call order.
     */
    private static StateListener recorder(final List<String> states) {
        return new StateListener() {
            @Override
            public void start() {
                states.add("start");
            }

            @Override
            public void stop() {
                states.add("stop");
            }
        };
    }

    /** Records each message a client process gets, as "what" with "+"/"-" for a grant and ":value" for data. */
    private static class Client extends Handler {
        /**
         * Built from this handler, so anything sent to the messenger lands in handleMessage on the
         * main looper.
         */
        final Messenger messenger = new Messenger(this);
        private final StringBuilder got = new StringBuilder();

        Client() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Entries are space-separated; for example, a grant (what 3, arg1 1) followed by a
            // relay of "x" reads "3+ 2:x".
            got.append(got.length() == 0 ? "" : " ").append(msg.what);
            if (msg.what == 3) {
                got.append(msg.arg1 == 1 ? "+" : "-");
            }
            if (msg.what == 2) {
                got.append(':').append(msg.getData().getString(""));
            }
        }

        /**
         * Idles first so pending deliveries arrive, then empties the buffer so each call returns
         * only what came since the previous one.
         */
        String take() {
            idle();
            String result = got.toString();
            got.setLength(0);
            return result;
        }
    }

    // The process of the service: the controller takes the broadcaster; the given pids are the running processes.
    private Messenger startServiceProcess(int... pids) throws Exception {
        // Setting both static flags makes setup take the service-process path, where the
        // controller gets the broadcaster as its channel.
        setStatic(SdkController.class, "serviceChecked", true);
        setStatic(SdkController.class, "serviceEnabled", true);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int pid : pids) {
            // Each pid becomes a running process named "process" plus the pid, with no package
            // list.
            processes.add(new ActivityManager.RunningAppProcessInfo("process" + pid, pid, null));
        }
        shadowOf(activityManager).setProcesses(processes);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("", activityManager);
        Apptimize.setup(app, "app-key");
        // The controller's messenger is the hub the tests post to.
        return Apptimize.environment.getController().getMessenger();
    }

    private static Message relayed(String value) {
        Message message = Message.obtain();
        message.what = 2;
        message.getData().putString("", value);
        return message;
    }

    private static Bundle pid(int pid) {
        Bundle data = new Bundle();
        data.putInt("", pid);
        return data;
    }

    private static void send(Messenger hub, int what, int arg1, Client replyTo, Bundle data) throws Exception {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        // A null client leaves replyTo unset, for messages that expect no reply.
        message.replyTo = replyTo == null ? null : replyTo.messenger;
        if (data != null) {
            message.setData(data);
        }
        deliver(hub, message);
    }

    private static void deliver(Messenger hub, Message message) throws Exception {
        // Idling right after the send means the hub has handled the message, and any reply has
        // reached its client, before the caller goes on.
        hub.send(message);
        idle();
    }

    private static void idle() {
        // A message handled on the hub's looper may post to the main looper and back again, so
        // both loopers are drained three times in turn.
        for (int i = 0; i < 3; i++) {
            shadowOf(MessageHub.getInstance().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the named field must be
        // declared there, not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null owner makes this write the static field.
        field.set(null, value);
    }
}
