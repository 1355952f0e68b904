/*
 * Drives a libpag PAGPlayer for one Flutter texture. A main-thread ValueAnimator produces progress
 * values, and each native call (composition, surface, audio, rendering, release) goes through this
 * player's lane queue, where tasks run one at a time in order. Surface and lifecycle generation
 * counters are bumped on the calling thread and checked when queued work runs. Work issued before
 * a surface swap, reinitialization, clear or release is therefore cancelled instead of touching
 * replaced state. Completions and events come back through a main-looper Handler, and release
 * closes the lane with a terminal task that frees audio, surface and player.
 */
package com.example.flutter_pag_plugin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.animation.LinearInterpolator;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.libpag.PAGFile;
import org.libpag.PAGLayer;
import org.libpag.PAGPlayer;
import org.libpag.PAGSurface;

public class FlutterPagPlayer {
  private static final AtomicLong nextFlushInstance = new AtomicLong();

  /**
   * Fixed at class-load time from System.nanoTime and reported as the process id in flush stats.
   */
  private static final long processFlushInstance =
      System.nanoTime();

  private static final AtomicLong processFlushAttempts = new AtomicLong();

  private static final AtomicLong processFlushChanged = new AtomicLong();

  static void addProcessFlushStats(HashMap<String, Object> map) {
    map.put("process_flush_instance_id", processFlushInstance);
    map.put("process_flush_changed", processFlushChanged.get());
    map.put("process_flush_attempts", processFlushAttempts.get());
  }

  /**
   * Per-composition flush tallies: initialize installs a fresh instance so counts restart for each
   * file, while the instance number keeps rising.
   */
  private static final class FlushCounters {
    final long instance = nextFlushInstance.incrementAndGet();

    final AtomicLong attempts = new AtomicLong();

    final AtomicLong changed = new AtomicLong();
  }

  /**
   * Volatile so addFlushStats sees the instance most recently installed by queued work, whatever
   * thread it runs on.
   */
  private volatile FlushCounters flushCounters = new FlushCounters();

  void addFlushStats(HashMap<String, Object> map) {
    FlushCounters counters = flushCounters;
    map.put("flush_instance_id", counters.instance);
    map.put("flush_changed", counters.changed.get());
    map.put("flush_attempts", counters.attempts.get());
    map.put("pending_native_controls", lane.queue.pendingControls());
  }

  interface Completion {
    void complete(Throwable failure);
  }

  interface LayersReply {
    void complete(List<String> layerNames, Throwable failure);
  }

  /**
   * Each player gets its own ordered queue; its slot is handed back only through
   * confirmResourcesReleased after native release succeeds.
   */
  private final WorkThreadExecutor.PlayerLane lane = WorkThreadExecutor.getInstance().newPlayerLane();

  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * The player, surface, audio player and frameReady listener are only touched inside lane tasks.
   */
  private PAGPlayer player;

  private PAGSurface surface;

  /**
   * Volatile copy of surface so getSurface callers outside the lane can read it.
   */
  private volatile PAGSurface surfaceSnapshot;

  /**
   * Bumped by setSurface, detachSurface, clear and release; queued surface and frame work captures
   * the value and cancels itself once it moves.
   */
  private final AtomicLong surfaceGeneration = new AtomicLong();

  /**
   * Bumped by initialize, clear and release; work captured under an older value is cancelled.
   */
  private final AtomicLong lifecycleGeneration = new AtomicLong();

  private MethodChannel channel;

  private Runnable frameReady;

  /**
   * Generations the frameReady listener was registered under; a drawn frame only fires it while
   * they still match.
   */
  private long frameReadyGeneration;

  private long frameReadyLifecycle;

  private long textureId;

  private volatile boolean releasing;

  private volatile boolean nativeReleased;

  private STPAGAudioPlayer audioPlayer;

  private final ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);

  private long currentPlayTime;

  private double progress;

  private double initProgress;

  private volatile long durationUs;

  private final List<Completion> releaseReplies = new ArrayList<>();

  /**
   * Guards against returning the lane slot more than once.
   */
  private final AtomicBoolean slotReturned = new AtomicBoolean();

  private boolean releasePrepared;

  private boolean releaseCompleted;

  private Throwable releaseFailure;

  private interface Validity {
    boolean current();
  }

  private boolean audioEnabled = true;

  /**
   * Each animator update stores progress and play time and requests a flush; lifecycle callbacks
   * become PAGCallback events.
   */
  public FlutterPagPlayer() {
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(
        value -> {
          if (releasing) {
            return;
          }
          progress = (float) value.getAnimatedValue();
          currentPlayTime = value.getCurrentPlayTime();
          flush();
        });
    animator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            notifyEvent("onAnimationStart");
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            notifyEvent("onAnimationCancel");
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
            notifyEvent("onAnimationRepeat");
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            ValueAnimator valueAnimator = (ValueAnimator) animation;
            int repeatCount = valueAnimator.getRepeatCount();
            // The end event is sent only when the last play time covers more full cycles than
            // repeats. For example, 1000 ms with repeatCount 2 needs at least 3000 ms, since 3000
            // / 1000 = 3 > 2. A negative (infinite) repeat count never sends it.
            if (repeatCount >= 0
                && animation.getDuration() > 0
                && currentPlayTime / animation.getDuration() > repeatCount) {
              notifyEvent("onAnimationEnd");
            }
          }
        });
  }

  public boolean isRelease() {
    return releasing;
  }

  boolean isNativeReleased() {
    return nativeReleased;
  }

  public long duration() {
    return durationUs;
  }

  public PAGSurface getSurface() {
    return surfaceSnapshot;
  }

  private PAGPlayer nativePlayer() {
    if (player == null) {
      player = new PAGPlayer();
    }
    return player;
  }

  private boolean current(long expectedSurface, long expectedLifecycle) {
    return !releasing
        && surfaceGeneration.get() == expectedSurface
        && lifecycleGeneration.get() == expectedLifecycle;
  }

  /**
   * Completions always run on the main thread; with no completion, a real failure is logged and
   * reported as onAnimationError, while stale-generation cancellations stay silent.
   */
  private void reply(Completion completion, Throwable failure) {
    if (completion != null) {
      main.post(() -> completion.complete(failure));
    } else if (failure != null && !(failure instanceof CancellationException)) {
      Log.e("FlutterPagPlayer", "Native player operation failed", failure);
      main.post(() -> notifyEvent("onAnimationError"));
    }
  }

  /**
   * The validity test runs on the lane just before the work; a rejected submit (full or closing
   * mailbox) reaches the same completion path.
   */
  private void enqueue(
      Runnable work, Completion completion, Validity validity) {
    try {
      lane.queue.submit(
          () -> {
            if (!validity.current()) {
              throw new CancellationException("PAG command owner changed");
            }
            work.run();
          },
          failure -> reply(completion, failure));
    } catch (RuntimeException failure) {
      reply(completion, failure);
    }
  }

  /**
   * Keys the work to release state and to the lifecycle generation read now, so a later
   * initialize, clear or release drops it.
   */
  private void submit(
      Runnable work, Completion completion) {
    long expectedLifecycle = lifecycleGeneration.get();
    enqueue(
        work,
        completion,
        () -> !releasing && lifecycleGeneration.get() == expectedLifecycle);
  }

  /**
   * Like submit but keyed to the surface generation, so a newer setSurface, detach, clear or
   * release drops it.
   */
  private void submitSurface(
      Runnable work, Completion completion) {
    long expectedSurface = surfaceGeneration.get();
    enqueue(
        work,
        completion,
        () -> !releasing && surfaceGeneration.get() == expectedSurface);
  }

  public void init(
      PAGFile pagFile,
      int mcsId,
      double initProgress,
      MethodChannel channel,
      long textureId,
      boolean audioEnabled) {
    initialize(
        pagFile, initProgress, channel, textureId, audioEnabled, null);
  }

  void initialize(
      PAGFile pagFile,
      double startProgress,
      MethodChannel channel,
      long textureId,
      boolean audioEnabled,
      Completion completion) {
    // Bumping first cancels queued work from the previous composition, including pending frames
    // and any earlier initialize still waiting.
    lifecycleGeneration.incrementAndGet();
    this.channel = channel;
    this.textureId = textureId;
    // Clamped to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0; the same value is the reset
    // point for configureAnimator and stop.
    this.progress = Math.max(0.0, Math.min(startProgress, 1.0));
    this.initProgress = this.progress;
    double validProgress = this.progress;
    submit(
        () -> {
          frameReady = null;
          releaseAudio();
          // The old audio player is already released; if decoding this file's audio throws, the
          // new one is released too and audioPlayer stays null.
          STPAGAudioPlayer nextAudioPlayer = new STPAGAudioPlayer();
          boolean ready = false;
          try {
            nextAudioPlayer.processAudioFromPAGFile(pagFile);
            ready = true;
          } finally {
            if (!ready) {
              nextAudioPlayer.release();
            }
          }
          audioPlayer = nextAudioPlayer;
          this.audioEnabled = audioEnabled;
          nativePlayer().setComposition(pagFile);
          nativePlayer().setProgress(validProgress);
          // configureAnimator reads this volatile field, so it sees the new file's duration only
          // after this task has run.
          durationUs = nativePlayer().duration();
          flushCounters = new FlushCounters();
        },
        completion);
  }

  public void configureAnimator(int repeatCount) {
    if (releasing) {
      return;
    }
    // PAGPlayer reports microseconds and the animator takes milliseconds, e.g. 2,500,000 us
    // becomes 2500 ms.
    animator.setDuration(durationUs / 1000);
    // Turns a total play count into ValueAnimator's extra-repeat count: 3 plays gives 2, and 0 or
    // less gives -1, which ValueAnimator treats as infinite.
    animator.setRepeatCount(Math.max(0, repeatCount) - 1);
    setProgressValue(initProgress);
  }

  public void setProgressValue(double progressValue) {
    if (releasing) {
      return;
    }
    double validProgress = Math.max(0.0, Math.min(progressValue, 1.0));
    progress = validProgress;
    // Seeks the animator to match, e.g. progress 0.25 of a 2000 ms duration is 500 ms.
    currentPlayTime = (long) (progress * animator.getDuration());
    animator.setCurrentPlayTime(currentPlayTime);
    flush();
  }

  public void start() {
    if (releasing) {
      return;
    }
    // resume() fires no start callback, so the start event is sent here; start() fires
    // onAnimationStart itself.
    if (animator.isPaused()) {
      animator.resume();
      notifyEvent("onAnimationStart");
    } else {
      animator.start();
    }
    submit(
        () -> {
          if (audioEnabled && audioPlayer != null) {
            audioPlayer.start();
          }
        },
        null);
  }

  public void pause() {
    if (releasing) {
      return;
    }
    animator.pause();
    submit(
        () -> {
          if (audioPlayer != null) {
            audioPlayer.pause();
          }
        },
        null);
  }

  public void cancel() {
    if (releasing) {
      return;
    }
    animator.cancel();
    submit(
        () -> {
          if (audioPlayer != null) {
            audioPlayer.stop();
          }
        },
        null);
  }

  public void stop() {
    // Pauses rather than cancels, then seeks back to the initial progress, leaving the animator
    // paused there.
    pause();
    setProgressValue(initProgress);
  }

  /**
   * Unlike startAudio, this also sets audioEnabled, so later start calls keep playing audio.
   */
  public void playAudio() {
    submit(
        () -> {
          audioEnabled = true;
          if (audioPlayer != null) {
            audioPlayer.start();
          }
        },
        null);
  }

  public void pauseAudio() {
    submit(
        () -> {
          // Clearing the flag keeps start and startAudio silent until playAudio is called.
          audioEnabled = false;
          if (audioPlayer != null) {
            audioPlayer.pause();
          }
        },
        null);
  }

  public void startAudio() {
    submit(
        () -> {
          if (audioEnabled && audioPlayer != null) {
            audioPlayer.start();
          }
        },
        null);
  }

  public void setMaxFrameRate(float maxFrameRate) {
    submit(() -> nativePlayer().setMaxFrameRate(maxFrameRate), null);
  }

  /**
   * Binds the new surface before releasing the old one, so the player never holds a released
   * surface; passing the current surface again does not release it.
   */
  private void replaceSurface(PAGSurface next) {
    PAGSurface previous = surface;
    nativePlayer().setSurface(next);
    surface = next;
    surfaceSnapshot = next;
    if (previous != null && previous != next) {
      previous.release();
    }
  }

  public void setSurface(PAGSurface pagSurface) {
    // Bumped before queuing, so earlier surface work and frames aimed at the old surface cancel
    // themselves.
    surfaceGeneration.incrementAndGet();
    submitSurface(
        () -> {
          frameReady = null;
          replaceSurface(pagSurface);
        },
        null);
  }

  void detachSurface(Completion completion) {
    surfaceGeneration.incrementAndGet();
    submitSurface(
        () -> {
          frameReady = null;
          replaceSurface(null);
        },
        completion);
  }

  void bindSurface(Surface androidSurface, Completion completion) {
    submitSurface(
        () -> {
          PAGSurface nextSurface = PAGSurface.FromSurface(androidSurface);
          if (nextSurface == null) {
            throw new IllegalStateException("Could not create PAGSurface");
          }
          // If installing throws, the freshly created PAGSurface is released here.
          boolean ready = false;
          try {
            replaceSurface(nextSurface);
            ready = true;
          } finally {
            if (!ready) {
              nextSurface.release();
            }
          }
        },
        completion);
  }

  public void clear() {
    clear(null);
  }

  void clear(Completion completion) {
    // Both generations move, so every earlier queued command and frame is dropped before this
    // reset runs.
    lifecycleGeneration.incrementAndGet();
    surfaceGeneration.incrementAndGet();
    submit(
        () -> {
          frameReady = null;
          releaseAudio();
          nativePlayer().setComposition(null);
          replaceSurface(null);
        },
        completion);
  }

  void runOnOwner(Runnable command, Completion completion) {
    submit(command, completion);
  }

  void layersUnderPoint(float x, float y, LayersReply reply) {
    // Filled on the lane and passed to the reply on the main thread; on cancellation or failure
    // the reply gets whatever was collected, possibly empty, with the failure.
    final List<String> layerNames = new ArrayList<>();
    submit(
        () -> {
          PAGLayer[] layers = nativePlayer().getLayersUnderPoint(x, y);
          if (layers != null) {
            for (PAGLayer layer : layers) {
              layerNames.add(layer.layerName());
            }
          }
        },
        failure -> reply.complete(layerNames, failure));
  }

  private void releaseAudio() {
    if (audioPlayer != null) {
      audioPlayer.release();
      audioPlayer = null;
    }
  }

  public void prepareForRelease() {
    // Runs at most once; removing listeners before cancel keeps cancel from sending
    // onAnimationCancel or onAnimationEnd events.
    if (releasePrepared) {
      return;
    }
    releasePrepared = true;
    animator.removeAllUpdateListeners();
    animator.removeAllListeners();
    animator.cancel();
  }

  public void release() {
    releaseAsync(failure -> {
      if (failure == null) {
        confirmResourcesReleased();
      }
    });
  }

  void confirmResourcesReleased() {
    // The slot comes back only once the terminal task has finished natively, and the
    // compare-and-set makes repeated calls harmless; after a failed release it is never returned
    // here.
    if (nativeReleased && slotReturned.compareAndSet(false, true)) {
      lane.releaseSlot.run();
    }
  }

  void releaseAsync(Completion completion) {
    // Under the lock, a finished release replays its stored result, a release in progress only
    // enlists the completion, and only the first caller goes on.
    synchronized (releaseReplies) {
      if (releaseCompleted) {
        reply(completion, releaseFailure);
        return;
      }
      if (completion != null) {
        releaseReplies.add(completion);
      }
      if (releasing) {
        return;
      }
      releasing = true;
    }
    // Moving both generations makes any work still queued cancel itself instead of running against
    // the player being torn down.
    lifecycleGeneration.incrementAndGet();
    surfaceGeneration.incrementAndGet();
    prepareForRelease();
    channel = null;
    // close drops the pending frame; queued controls still run first and cancel on their validity
    // checks, then the terminal task frees audio, surface and player.
    lane.queue.close(
        () -> {
          frameReady = null;
          releaseAudio();
          if (player != null) {
            replaceSurface(null);
            player.release();
            player = null;
          }
          nativeReleased = true;
        },
        failure -> {
          // Completions are copied and cleared under the lock but invoked outside it; later
          // releaseAsync callers receive the stored result directly.
          List<Completion> copy;
          synchronized (releaseReplies) {
            releaseFailure = failure;
            releaseCompleted = true;
            copy = new ArrayList<>(releaseReplies);
            releaseReplies.clear();
          }
          for (Completion reply : copy) {
            reply(reply, failure);
          }
          if (failure != null) {
            Log.e("FlutterPagPlayer", "Native release failed; slot quarantined", failure);
          }
        });
  }

  private void flushFrame(long expectedSurface, long expectedLifecycle, double focusedProgress) {
    // Stale or surfaceless frames are skipped; the progress used is the value captured when the
    // flush was requested.
    if (!current(expectedSurface, expectedLifecycle) || surface == null) {
      return;
    }
    nativePlayer().setProgress(focusedProgress);
    FlushCounters counters = flushCounters;
    counters.attempts.incrementAndGet();
    processFlushAttempts.incrementAndGet();
    // flush reports whether a new frame was drawn; only then do the changed counters and the
    // one-shot frameReady listener advance.
    boolean changed = nativePlayer().flush();
    if (changed) {
      counters.changed.incrementAndGet();
      processFlushChanged.incrementAndGet();
    }
    // Fires the listener once, only for a frame drawn under its own generations, and checks again
    // on the main thread in case of a swap in between.
    if (changed && frameReady != null
        && frameReadyGeneration == expectedSurface
        && frameReadyLifecycle == expectedLifecycle) {
      Runnable ready = frameReady;
      frameReady = null;
      main.post(
          () -> {
            if (current(expectedSurface, expectedLifecycle)) {
              ready.run();
            }
          });
    }
  }

  public boolean flush() {
    if (releasing) {
      return false;
    }
    // The lane keeps only the latest pending frame, so rapid animator ticks collapse into one
    // render at the newest captured progress.
    long expectedSurface = surfaceGeneration.get();
    long expectedLifecycle = lifecycleGeneration.get();
    double focusedProgress = progress;
    lane.queue.frame(
        () -> flushFrame(expectedSurface, expectedLifecycle, focusedProgress),
        failure -> reply(null, failure));
    return true;
  }

  public void renderFirstFrame(Runnable listener) {
    renderFirstFrame(listener, null);
  }

  /**
   * Registers the listener and forces a flush; if no new frame is drawn, it waits for a later
   * flush that draws one, and a cancelled or failed registration calls onFailure.
   */
  public void renderFirstFrame(Runnable listener, Runnable onFailure) {
    long expectedSurface = surfaceGeneration.get();
    long expectedLifecycle = lifecycleGeneration.get();
    double focusedProgress = progress;
    enqueue(
        () -> {
          frameReady = listener;
          frameReadyGeneration = expectedSurface;
          frameReadyLifecycle = expectedLifecycle;
          flushFrame(expectedSurface, expectedLifecycle, focusedProgress);
        },
        failure -> {
          if (failure != null && onFailure != null) {
            onFailure.run();
          }
          if (failure != null) {
            reply(null, failure);
          }
        },
        () -> current(expectedSurface, expectedLifecycle));
  }

  void notifyEvent(String event) {
    if (releasing || channel == null) {
      return;
    }
    HashMap<String, Object> result = new HashMap<>();
    result.put("textureId", textureId);
    result.put("PAGEvent", event);
    channel.invokeMethod("PAGCallback", result);
  }
}
