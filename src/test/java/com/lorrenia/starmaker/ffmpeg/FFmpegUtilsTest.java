/*
 * Robolectric tests of FFmpegUtils and FFmpegServiceConnection running ffmpeg commands through
 * FFmpegService over a bound binder. bindFFmpegService makes Robolectric answer bindService with
 * the binder the service's own onBind returns, and onWorker runs a call on its own thread while
 * the test thread keeps idling the main looper, where the binding is delivered.
 * ShadowFailingFFmpeg replaces the native command with one that records argv, waits on a latch,
 * emits log chunks and returns 1, so a test can hold a command running. The FFmpegCmdJNI singleton
 * is cleared before and after each test so it is rebuilt under that test's shadow setup.
 */
package com.lorrenia.starmaker.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import com.lorrenia.starmaker.ffmpeg.service.FFmpegService;
import com.lorrenia.starmaker.ffmpeg.service.FFmpegServiceConnection;
import com.lorrenia.starmaker.mediacore.IFFmpegCmdAidlInterface;
import com.lorrenia.starmaker.mediacore.IFFmpegLogcatCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class FFmpegUtilsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow's fields are static and outlive a test, so each test starts with no argv seen
        // and an open gate (a latch of 0 returns from await at once).
        ShadowFailingFFmpeg.lastArgv = null;
        ShadowFailingFFmpeg.gate = new CountDownLatch(0);
        // Clearing here as well as after each test keeps a singleton built under another test's
        // shadow from being reused.
        forgetFFmpegCmdJNI();
    }

    /** The FFmpegCmdJNI singleton is made again under the next test's shadow of it. */
    @After
    public void forgetFFmpegCmdJNI() {
        ReflectionHelpers.setStaticField(FFmpegCmdJNI.class, "instance", null);
    }

    /** Delivers bindService to FFmpegService as the system does: the binder its onBind returns. */
    private void bindFFmpegService() {
        Intent intent = new Intent(app, FFmpegService.class);
        // setupService creates the service and runs its start lifecycle; the binder from onBind is
        // then registered so a bindService for this intent connects to it.
        FFmpegService service = Robolectric.setupService(FFmpegService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FFmpegService.class), service.onBind(intent));
    }

    /** Runs the call on a worker thread, as StMediaStreamPlugin does, while this thread runs the main looper. */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Up to 1000 rounds of 10 ms, about 10 seconds: each round idles the main looper so the
        // binding and posted callbacks reach the waiting worker.
        for (int i = 0; i < 1000 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Failing here keeps get from blocking forever when the caller never returned.
        assertTrue("caller still waiting", task.isDone());
        return task.get();
    }

    /** Records what the listener hears. */
    static class Recorder implements FFmpegUtils.FFmpegListener {
        /**
         * The list is synchronized because listener calls may come from threads other than the one
         * that reads the events.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStartProcess(Process process) {
            events.add("start");
        }

        @Override
        public void onStdOut(boolean err, String output) {
            events.add("out " + output);
        }

        @Override
        public void onComplete(boolean success, String content) {
            events.add("complete " + success);
        }
    }

    @Test
    public void executeRunsCommandsInFFmpegServiceAndReportsEachOutcome() throws Exception {
        bindFFmpegService();
        FFmpegUtils utils = FFmpegUtils.get(app);

        File wav = new File(app.getCacheDir(), "in.wav");
        // A real ffmpeg binary on the host is run to make a one-second sine WAV as input, so the
        // host must have ffmpeg on its path; exit status 0 is required.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=duration=1", wav.getPath()).start().waitFor());
        Recorder first = new Recorder();
        // A successful command returns 0, and its listener hears start first and complete true
        // last.
        assertEquals(0, (int) onWorker(() -> utils.execute("-i " + wav + " " + app.getCacheDir() + "/out.mp3", first)));
        assertEquals("start", first.events.get(0));
        assertEquals("complete true", first.events.get(first.events.size() - 1));

        // The second command goes to the service already bound; a missing input fails.
        Recorder second = new Recorder();
        // The service bound for the first command takes this one too; the missing input makes
        // execute return -1 and the listener end with complete false.
        assertEquals(-1, (int) onWorker(() -> utils.execute("-i \"/sdcard/in.mp4\" -hide_banner", second)));
        assertEquals("complete false", second.events.get(second.events.size() - 1));
    }

    /** ffmpeg_cmd as a test double: records argv, waits for the gate, prints log chunks, and fails. */
    @Implements(FFmpegCmdJNI.class)
    public static class ShadowFailingFFmpeg {
        static String[] lastArgv;
        /**
         * A latch of 0 lets commands through at once; tests that need a command held running
         * replace it with a latch of 1.
         */
        static CountDownLatch gate = new CountDownLatch(0);

        @RealObject
        FFmpegCmdJNI real;

        @Implementation
        protected int nativeExeCmd(int argc, String[] argv) throws InterruptedException {
            lastArgv = argv;
            // The command stays inside the native call until a test counts the latch down, which
            // holds it in progress for the refusal tests.
            gate.await();
            // Four chunks: the first two only become one line once the newline arrives in the
            // second, the third is a whole line, and the last has no newline, so the recorder
            // never gets it.
            real.logcatCallback("Input #0, mov, ");
            real.logcatCallback("from 'a b.mp4':\n");
            real.logcatCallback("  Duration: 00:00:01.00\n");
            real.logcatCallback("a b.mp4: Invalid data");
            // A return of 1 marks the command as failed, which the listeners see as complete
            // false.
            return 1;
        }
    }

    /** Lets the main looper deliver the binding until the gated command has reached ffmpeg. */
    private static void awaitGatedCommand() throws InterruptedException {
        // Up to 500 rounds of 10 ms, idling the main looper, until the shadow has recorded argv,
        // meaning the command reached the native call.
        for (int i = 0; i < 500 && ShadowFailingFFmpeg.lastArgv == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    @Config(shadows = ShadowFailingFFmpeg.class)
    public void failingCommandReportsItsLogLinesAndFailure() throws Exception {
        bindFFmpegService();
        FFmpegServiceConnection connection = new FFmpegServiceConnection(app);
        Recorder recorder = new Recorder();

        // cmdSuccess is read after exeFFmpegCmd returns and holds the outcome of the command just
        // run.
        assertFalse(onWorker(() -> {
            connection.exeFFmpegCmd("ffmepg -i \"/sdcard/a b.mp4\" -hide_banner", recorder);
            return connection.cmdSuccess;
        }));
        // Quoted text stays one argument and -y is appended.
        assertEquals(Arrays.asList("ffmepg", "-i", "/sdcard/a b.mp4", "-hide_banner", "-y"),
                Arrays.asList(ShadowFailingFFmpeg.lastArgv));
        // A line is passed on once the next chunk arrives; the unfinished last one is not.
        assertEquals(Arrays.asList("start", "out Input #0, mov, from 'a b.mp4':",
                "out   Duration: 00:00:01.00", "complete false"), recorder.events);
    }

    @Test
    @Config(shadows = ShadowFailingFFmpeg.class)
    public void commandSentWhileAnotherRunsIsRefusedAndEachListenerHearsItsOwnOutcome() throws Exception {
        bindFFmpegService();
        FFmpegServiceConnection connection = new FFmpegServiceConnection(app);
        // A latch of 1 keeps the first command waiting inside the native call until countDown.
        ShadowFailingFFmpeg.gate = new CountDownLatch(1);
        Recorder running = new Recorder();
        // The first command runs on its own thread rather than through onWorker, because it has to
        // stay running while the second is sent.
        FutureTask<Boolean> first = new FutureTask<>(() -> connection.exeFFmpegCmd("ffmepg -i a.mp4", running));
        new Thread(first).start();
        awaitGatedCommand();

        Recorder refused = new Recorder();
        // While the first waits at the gate, the second call returns false at once and its
        // listener hears only complete false, with no start.
        assertFalse(onWorker(() -> connection.exeFFmpegCmd("ffmepg -i b.mp4", refused)));
        ShadowFailingFFmpeg.gate.countDown();
        // The first call is expected to return true, while its listener's last event is complete
        // false from the failing command.
        assertTrue(onWorker(first::get));
        assertEquals(Arrays.asList("complete false"), refused.events);
        assertEquals("complete false", running.events.get(running.events.size() - 1));
        assertEquals("start", running.events.get(0));
    }

    @Test
    public void refusedOrUnservedCallsFailWithoutWaiting() throws Exception {
        FFmpegServiceConnection connection = new FFmpegServiceConnection(app);

        Recorder empty = new Recorder();
        // An empty command is refused without waiting; the listener still hears start before
        // complete false.
        assertFalse(onWorker(() -> connection.exeFFmpegCmd("", empty)));
        assertEquals(Arrays.asList("start", "complete false"), empty.events);

        // On the main thread the call would block the thread that delivers the binding.
        Recorder onMain = new Recorder();
        // Called directly on the main thread, the call returns false at once instead of blocking
        // the looper that would deliver the binding.
        assertFalse(connection.exeFFmpegCmd("ffmepg -version", onMain));
        assertEquals(Arrays.asList("start", "complete false"), onMain.events);

        // No service behind the binding: the caller is woken with a failure.
        Recorder unserved = new Recorder();
        // No binder is registered for FFmpegService in this test, and the waiting caller still
        // returns with cmdSuccess false.
        assertFalse(onWorker(() -> {
            connection.exeFFmpegCmd("ffmepg -version", unserved);
            return connection.cmdSuccess;
        }));
        assertEquals(Arrays.asList("start", "complete false"), unserved.events);
    }

    @Test
    public void commandTheServiceCannotTakeFailsWithoutWaiting() throws Exception {
        // The service's process is gone: sending the command throws.
        IFFmpegCmdAidlInterface.Stub dead = new IFFmpegCmdAidlInterface.Stub() {
            @Override public void init() {}
            @Override public void registerCallback(IFFmpegLogcatCallback cb) {}
            @Override public void unRegisterCallback() {}
            @Override public boolean exeCmd(String ffmpegCmd) throws RemoteException {
                throw new DeadObjectException();
            }
            @Override public void release() {}
        };
        // The stub is registered as the binder bindService delivers, so the connection binds but
        // every command it sends throws.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FFmpegService.class),
                new ComponentName(app, FFmpegService.class), dead);
        FFmpegServiceConnection connection = new FFmpegServiceConnection(app);
        Recorder recorder = new Recorder();

        assertFalse(onWorker(() -> {
            connection.exeFFmpegCmd("ffmepg -version", recorder);
            return connection.cmdSuccess;
        }));
        // The throw from exeCmd ends the call with start then complete false, without waiting.
        assertEquals(Arrays.asList("start", "complete false"), recorder.events);
    }

    @Test
    @Config(shadows = ShadowFailingFFmpeg.class)
    public void interruptedCallerKeepsItsFlagAndTheCommandStillRunningRefusesAnother() throws Exception {
        bindFFmpegService();
        FFmpegServiceConnection connection = new FFmpegServiceConnection(app);
        ShadowFailingFFmpeg.gate = new CountDownLatch(1);
        Recorder running = new Recorder();
        // The task returns whether the caller's interrupt flag is still set after exeFFmpegCmd
        // returns.
        FutureTask<Boolean> first = new FutureTask<>(() -> {
            connection.exeFFmpegCmd("ffmepg -i a.mp4", running);
            return Thread.currentThread().isInterrupted();
        });
        Thread caller = new Thread(first);
        caller.start();
        // Waits up to about 5 seconds for the caller to block in WAITING, so the interrupt lands
        // while it waits for the command.
        for (int i = 0; i < 500 && caller.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        awaitGatedCommand();
        // The interrupt ends the caller's wait, and the call is expected to return with the
        // interrupt flag still set.
        caller.interrupt();
        assertTrue(onWorker(first::get));

        Recorder refused = new Recorder();
        // The abandoned command is still held at the gate, so a new command is refused at once
        // with only complete false.
        assertFalse(onWorker(() -> connection.exeFFmpegCmd("ffmepg -i b.mp4", refused)));
        assertEquals(Arrays.asList("complete false"), refused.events);
        ShadowFailingFFmpeg.gate.countDown();
        // After the gate opens, this waits up to about 5 seconds for the running command's
        // listener to hear its failure.
        for (int i = 0; i < 500 && !running.events.contains("complete false"); i++) {
            Thread.sleep(10);
        }
        assertEquals("complete false", running.events.get(running.events.size() - 1));
        // Once the earlier command has finished, the connection accepts a new one and the call
        // returns true.
        assertTrue(onWorker(() -> connection.exeFFmpegCmd("ffmepg -i c.mp4", new Recorder())));
    }
}
