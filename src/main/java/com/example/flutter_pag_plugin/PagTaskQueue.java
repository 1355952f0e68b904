/*
 * A mailbox that runs one player's native work on a shared Executor, one task per executor pass,
 * so its tasks never overlap. Control tasks queue in order up to a cap, while frame tasks coalesce
 * so only the newest pending one runs. close installs a terminal task, after which submissions are
 * rejected and frames dropped. The scheduled flag keeps at most one drain pass outstanding, and
 * each pass reschedules itself while work remains.
 */
package com.example.flutter_pag_plugin;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

final class PagTaskQueue {
  private static final int MAX_CONTROLS = 32;

  interface Completion {
    void complete(Throwable failure);
  }

  private static final class Task {
    final Runnable work;

    final Completion completion;

    Task(Runnable work, Completion completion) {
      this.work = work;
      this.completion = completion;
    }

    /**
     * Exceptions from the work are caught and handed to the completion instead of reaching the
     * executor.
     */
    void run() {
      Throwable failure = null;
      try {
        work.run();
      } catch (Throwable e) {
        failure = e;
      }
      if (completion != null) {
        completion.complete(failure);
      }
    }
  }

  private final Executor executor;

  private final ArrayDeque<Task> controls = new ArrayDeque<>();

  private Task frame;

  private Task terminal;

  private boolean scheduled;

  private boolean closing;

  PagTaskQueue(Executor executor) {
    this.executor = executor;
  }

  void submit(Runnable work, Completion completion) {
    synchronized (this) {
      // A full or closing mailbox throws rather than blocking; callers turn the exception into a
      // failed completion.
      if (closing || controls.size() >= MAX_CONTROLS) {
        throw new RejectedExecutionException("PAG player mailbox is closed or full");
      }
      Task task = new Task(work, completion);
      controls.addLast(task);
      try {
        schedule();
      } catch (RuntimeException failure) {
        controls.removeLastOccurrence(task);
        throw failure;
      }
    }
  }

  void frame(Runnable work, Completion completion) {
    synchronized (this) {
      if (closing) {
        return;
      }
      // Replaces any unrun frame, so a burst of flush requests costs a single render.
      frame = new Task(work, completion);
      schedule();
    }
  }

  void close(Runnable terminalWork, Completion completion) {
    synchronized (this) {
      if (closing) {
        throw new IllegalStateException("PAG mailbox already closing");
      }
      // Kept so that a failed schedule can restore the queue exactly as it was.
      Task droppedFrame = frame;
      closing = true;
      frame = null;
      terminal = new Task(terminalWork, completion);
      try {
        schedule();
      } catch (RuntimeException failure) {
        closing = false;
        frame = droppedFrame;
        terminal = null;
        throw failure;
      }
    }
  }

  private void schedule() {
    if (scheduled) {
      return;
    }
    scheduled = true;
    try {
      executor.execute(this::drainOne);
    } catch (RuntimeException failure) {
      scheduled = false;
      throw failure;
    }
  }

  // Runs one task per pass: queued controls first, then the terminal task, then the latest frame.
  private void drainOne() {
    Task selected;
    synchronized (this) {
      selected = controls.pollFirst();
      if (selected == null && terminal != null) {
        selected = terminal;
        terminal = null;
      }
      if (selected == null) {
        selected = frame;
        frame = null;
      }
    }
    if (selected != null) {
      boolean finished = false;
      try {
        selected.run();
        finished = true;
      } finally {
        // Only a throwing completion gets here; the flag is cleared and remaining work rescheduled
        // before the exception propagates.
        if (!finished) {
          synchronized (this) {
            scheduled = false;
            if (!controls.isEmpty() || frame != null || terminal != null) {
              schedule();
            }
          }
        }
      }
    }
    synchronized (this) {
      scheduled = false;
      if (!controls.isEmpty() || frame != null || terminal != null) {
        schedule();
      }
    }
  }

  synchronized int pendingControls() {
    return controls.size();
  }
}
