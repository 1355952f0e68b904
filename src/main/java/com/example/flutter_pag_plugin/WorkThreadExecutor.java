package com.example.flutter_pag_plugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the PAG players' native work off the main thread. Each player gets a lane: its own serial
 * mailbox on the worker thread that holds the fewest lanes. A lane keeps its slot on that thread
 * until releaseSlot runs, which the player does only after its native release succeeded.
 */
final class WorkThreadExecutor {
  private static final int WORKERS = 2;

  private static final WorkThreadExecutor INSTANCE = new WorkThreadExecutor();

  static WorkThreadExecutor getInstance() {
    return INSTANCE;
  }

  static final class PlayerLane {
    final PagTaskQueue queue;

    final Runnable releaseSlot;

    PlayerLane(PagTaskQueue queue, Runnable releaseSlot) {
      this.queue = queue;
      this.releaseSlot = releaseSlot;
    }
  }

  private final ExecutorService[] workers = new ExecutorService[WORKERS];

  private final int[] lanes = new int[WORKERS];

  private WorkThreadExecutor() {
    for (int i = 0; i < WORKERS; i++) {
      String name = "PagWorker-" + i;
      workers[i] = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
      });
    }
  }

  synchronized PlayerLane newPlayerLane() {
    int worker = 0;
    for (int i = 1; i < WORKERS; i++) {
      if (lanes[i] < lanes[worker]) {
        worker = i;
      }
    }
    lanes[worker]++;
    final int slot = worker;
    return new PlayerLane(new PagTaskQueue(workers[worker]), () -> {
      synchronized (this) {
        lanes[slot]--;
      }
    });
  }
}
