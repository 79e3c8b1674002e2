/*
 * Calls generatSGIPSequence from 8 threads, 2000 times each, and counts results whose int at
 * offset 4 is not 305140709, the month, day, hour, minute and second digits of the input
 * (0305140709) read as an int; any shared parsing state that mixes calls would raise the count.
 */
package cn.com.talrolor.sms.protocol.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SequenceGeneratorTest {

    @Test
    public void sgipSequenceFromTimeHoldsTheTimeOnManyThreads() throws Exception {
        AtomicInteger wrong = new AtomicInteger();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 8; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (ByteUtil.byte2int(SequenceGenerator.generatSGIPSequence("2024-03-05 14:07:09"), 4) != 305140709) {
                        wrong.incrementAndGet();
                    }
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(0, wrong.get());
    }
}
