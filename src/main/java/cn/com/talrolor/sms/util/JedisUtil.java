/*
 * Wraps common Redis commands in static methods that share one lazily built Jedis pool. Each
 * method borrows a connection in try-with-resources, so the connection goes back to the pool even
 * when the command throws, and callers never hold a Jedis themselves. Host, port, timeout and pool
 * size come from SystemMessage with fallbacks, and the idle-eviction settings come from Constant.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.sms.cache.Constant;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis 操作封装，连接池参数取自 system.properties（redis_*）与 Constant 中的空闲检测设置。
 */
public class JedisUtil {

    private static JedisPool pool;

    /**
     * Synchronized so that concurrent first callers build a single pool; the settings are read
     * only here, so a later change to a property doesn't reach an existing pool.
     */
    private static synchronized JedisPool getPool() {
        if (pool == null) {
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(SystemMessage.getInteger("redis_maxTotal", 200));
            config.setMaxIdle(SystemMessage.getInteger("redis_maxIdle", 20));
            config.setTestWhileIdle(Constant.testWhileIdle);
            config.setTimeBetweenEvictionRunsMillis(Constant.timeBetweenEvictionRunsMillis);
            config.setMinEvictableIdleTimeMillis(Constant.minEvictableIdleTimeMillis);
            config.setNumTestsPerEvictionRun(Constant.numTestsPerEvictionRun);
            pool = new JedisPool(config, SystemMessage.getString("redis_host", "127.0.0.1"),
                    SystemMessage.getInteger("redis_port", 6379), SystemMessage.getInteger("redis_timeout", 5000));
        }
        return pool;
    }

    public static String get(String key) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.get(key);
        }
    }

    public static boolean exists(String key) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.exists(key);
        }
    }

    public static String set(String key, String value) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.set(key, value);
        }
    }

    /**
     * Sets the key with an expiry; true when Redis answered OK.
     */
    public static boolean set(String key, String value, long time, TimeUnit unit) {
        try (Jedis jedis = getPool().getResource()) {
            // psetex takes milliseconds, so any unit is accepted: 2 SECONDS is sent as 2000 ms.
            return "OK".equals(jedis.psetex(key, unit.toMillis(time), value));
        }
    }

    public static String setex(String key, String value, int seconds) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.setex(key, seconds, value);
        }
    }

    public static boolean setnx(String key, String value) {
        try (Jedis jedis = getPool().getResource()) {
            // Redis replies 1 when it created the key and 0 when the key already existed, so false
            // means the value was not written.
            return jedis.setnx(key, value) == 1;
        }
    }

    public static Long expire(String key, int seconds) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.expire(key, seconds);
        }
    }

    public static long ttl(String key) {
        try (Jedis jedis = getPool().getResource()) {
            // Redis answers -2 for a missing key and -1 for a key that has no expiry.
            return jedis.ttl(key);
        }
    }

    public static Long del(String... keys) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.del(keys);
        }
    }

    public static Long delObject(String key) {
        // Same as del with one key, returning how many keys went, 0 or 1.
        return del(key);
    }

    public static Long incrBy(String key, long delta) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.incrBy(key, delta);
        }
    }

    public static Long hset(String key, String field, String value) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.hset(key, field, value);
        }
    }

    public static Map<String, String> hgetAll(String key) {
        try (Jedis jedis = getPool().getResource()) {
            return jedis.hgetAll(key);
        }
    }

    public static long lpush(int db, String key, String... values) {
        try (Jedis jedis = getPool().getResource()) {
            // The list is written in database db rather than the default used by the other
            // methods; lpush puts the values at the head and returns the new list length.
            jedis.select(db);
            return jedis.lpush(key, values);
        }
    }
}
