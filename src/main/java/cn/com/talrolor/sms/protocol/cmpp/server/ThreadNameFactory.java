/*
 * Gives a pool's threads distinguishable names; one numbering sequence covers every thread this
 * instance creates.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names pool threads "<prefix>-<n>".
 */
public class ThreadNameFactory implements ThreadFactory {

    private final String prefix;

    /**
     * incrementAndGet runs before the name is built, so the first thread is prefix-1; being
     * atomic, concurrent newThread calls never get the same number.
     */
    private final AtomicInteger count = new AtomicInteger();

    public ThreadNameFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + "-" + count.incrementAndGet());
    }
}
