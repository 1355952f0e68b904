/*
 * Pools frame tasks and moves each one through three queues (free, pending detect and pending
 * render), setting frameStatus on every move. Every method locks on this controller, and the
 * nested calls to addFreeFrameTask re-enter that lock. A task is taken from free and queued for
 * detect in one step, then moved to render, then returned to free by returnRenderTask or release.
 */
package com.lorrenia.stvideosdk.core.controller;

import com.lorrenia.stvideosdk.core.common.STFrameTask;

import java.util.ArrayDeque;
import java.util.Deque;

public class STFrameTaskController {

    /**
     * The contains checks keep a task from being added twice to the free deque or the render
     * deque.
     */
    private final Deque<STFrameTask> mFreeFrameDeque = new ArrayDeque<STFrameTask>();
    private final Deque<STFrameTask> mDetectFrameDeque = new ArrayDeque<STFrameTask>();
    private final Deque<STFrameTask> mRenderFrameDeque = new ArrayDeque<STFrameTask>();


    /**
     * Creates the fixed pool, 3 tasks by default; no further tasks are created here.
     */
    public STFrameTaskController(int keepFrameCount) {
        for(int i = 0; i < keepFrameCount; i++) {
            addFreeFrameTask(new STFrameTask(this));
        }
    }

    public STFrameTaskController() {
        this(3);
    }

    public STFrameTask getFreeFrameTask() {
        synchronized (this) {
            STFrameTask task = null;
            if (!mFreeFrameDeque.isEmpty()) {
                task = mFreeFrameDeque.poll();
                if(task != null) {
                    task.frameStatus = STFrameTask.FrameStatus.PENDING_DETECT;
                    mDetectFrameDeque.add(task);
                }
            }
            return task;
        }
    }

    public void addFreeFrameTask(STFrameTask task) {
        synchronized (this) {
            task.frameStatus = STFrameTask.FrameStatus.FREE;
            if(!mFreeFrameDeque.contains(task)) {
                mFreeFrameDeque.add(task);
            }
        }
    }

    // 返回可以检测的, 且是最新的
    public STFrameTask getDetectFrameTask() {
        // Tasks are added at the tail, so with three queued the first two go back to free and the
        // third is returned; an empty queue gives null.
        synchronized (this) {
            while(mDetectFrameDeque.size() > 1) {
                addFreeFrameTask(mDetectFrameDeque.poll());
            }
            STFrameTask task = mDetectFrameDeque.poll();
            return task;
        }
    }

    public void updateFrameStatusToPendingRender(STFrameTask task) {
        synchronized (this) {
            task.frameStatus = STFrameTask.FrameStatus.PENDING_RENDER;
            if(!mRenderFrameDeque.contains(task)) {
                mRenderFrameDeque.add(task);
            }
        }
    }

    /**
     * The remove does nothing if getPendingRenderFrameTask already polled the task.
     */
    public void returnRenderTask(STFrameTask task) {
        synchronized (this) {
            mRenderFrameDeque.remove(task);
            addFreeFrameTask(task);
        }
    }

    public STFrameTask getPendingRenderFrameTask() {
        synchronized (this) {
            STFrameTask task = null;
            if(!mRenderFrameDeque.isEmpty()) {
                task = mRenderFrameDeque.poll();
            }
            return task;
        }
    }

    /**
     * First returns all detect and render tasks to free, then releases every task; the released
     * tasks stay in the free deque afterward.
     */
    public void release() {
        STFrameTask task;
        synchronized (this) {
            while ((task = mDetectFrameDeque.poll()) != null) {
                addFreeFrameTask(task);
            }
            while ((task = mRenderFrameDeque.poll()) != null) {
                addFreeFrameTask(task);
            }
        }

        synchronized (this) {
            for (STFrameTask item : mFreeFrameDeque) {
                item.release();
            }
        }
    }
}
