/*
 * Releases 8 threads at once through a latch so they race on the first MongoConnection.getDB, and
 * expects every thread to end up with one and the same client.
 */
package cn.com.talrolor.sms.util;

import static org.junit.Assert.assertEquals;

import com.mongodb.Mongo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class MongoConnectionTest {

    @Test
    public void threadsStartingTogetherShareOneClient() throws Exception {
        // The concurrent key set lets threads add without locking; more than one element means
        // more than one client was made.
        Set<Mongo> clients = ConcurrentHashMap.newKeySet();
        CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                clients.add(MongoConnection.getDB().getMongo());
            });
            threads[i].start();
        }
        // Counting down opens the latch for all waiting threads together, making the first calls
        // overlap as closely as possible.
        go.countDown();
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(1, clients.size());
    }
}
