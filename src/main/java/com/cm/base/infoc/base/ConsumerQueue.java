/*
 * Buffers items in a FIFO queue and hands each to one consumer callback on a worker thread that
 * starts when needed. enqueue adds items and wakes the worker under the queue's lock. The worker
 * takes items under the same lock, waits when the queue is empty, and ends once nothing arrives in
 * time, so a later enqueue starts a new worker.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.InfocLog;

import java.util.LinkedList;
import java.util.Queue;

public final class ConsumerQueue<E> {
    /**
     * Live worker or null, read and set only while holding the queue lock, so at most one worker
     * exists at a time.
     */
    Thread consumerThread;
    final ItemConsumer<E> consumer;
    int waitTimeout;
    final Queue<E> queue;
    /**
     * Starts true, so only the first worker ever created sleeps 3000 ms before draining; later
     * workers start at once.
     */
    boolean delayFirstRun;


    static final class QueueConfig<E> {

        ItemConsumer<E> consumer = null;
    }

    public interface ItemConsumer<E> {

        void accept(E e);
    }

    ConsumerQueue(QueueConfig<E> queueConfig) {
        queue = new LinkedList<E>();
        delayFirstRun = true;
        waitTimeout = 17000;
        consumer = queueConfig.consumer;
    }


    public final void enqueue(E e) {
        // Null items are dropped.
        if(e == null) {
            return;
        }

        synchronized(queue) {
            queue.offer(e);
            if (consumerThread == null) {
                consumerThread = new Thread() {
                    public final void run() {
                        InfocLog.debug("创建消费队列线程");
                        if(delayFirstRun) {
                            delayFirstRun = false;
                            try {
                                sleep(3000L);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                        do {
                            E item;
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        queue.wait(waitTimeout);
                                    } catch (InterruptedException e1) {
                                        consumerThread = null;
                                        return;
                                    }
                                    // Thread exits when nothing arrives within the timeout
                                    if (queue.isEmpty()) {
                                        consumerThread = null;
                                        return;
                                    }
                                }
                                item = queue.poll();
                            }
                            // Items are consumed outside the lock, so enqueue callers are not
                            // blocked while an item is processed.
                            if (consumer != null)
                                consumer.accept(item);
                        } while (true);
                    }
                };
                consumerThread.start();
            }
            // Wakes the worker if it is waiting; if it is busy consuming, it still finds the item
            // because it checks isEmpty before it waits again.
            queue.notify();

        }
    }
}
