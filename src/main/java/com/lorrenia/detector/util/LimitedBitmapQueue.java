/*
 * Bounded FIFO of bitmaps on a ConcurrentLinkedQueue: add makes room by dropping the oldest entry,
 * so the queue keeps the newest frames, and poll, size, isEmpty and getQueue work on the same
 * queue.
 */
package com.lorrenia.detector.util;

import android.graphics.Bitmap;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 有限的Bitmap队列
 */
public class LimitedBitmapQueue {

    /**
     * 最大缓冲数
     */
    private final int maxSize;
    /**
     * 队列
     */
    private final ConcurrentLinkedQueue<Bitmap> queue;

    public LimitedBitmapQueue(int maxSize){
        this.maxSize = maxSize;
        this.queue = new ConcurrentLinkedQueue<>();
    }

    public void add(Bitmap object){
        // The oldest entry is removed before the new one is added, so with maxSize 3 and three
        // bitmaps queued, the first bitmap is dropped and the new one becomes the third.
        if (queue.size() >= maxSize){
            //如果队列已满
            queue.poll();
        }
        queue.add(object);
    }

    public Bitmap poll(){
        return queue.poll();
    }

    public int size(){
        return queue.size();
    }

    public Queue<Bitmap> getQueue() {
        return queue;
    }

    public boolean isEmpty(){
        return queue.isEmpty();
    }
}
