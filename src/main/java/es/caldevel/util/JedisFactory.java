/*
 * Keeps one shared Redis pool on the default port. The cache helpers borrow a connection for each
 * operation and close it with try-with-resources, which returns it to the pool.
 */
package es.caldevel.util;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Pool de conexiones a Redis, en el host que indica la configuracion (redis_host).
 */
public class JedisFactory {

	public static JedisPool jedisPool;

	private static String redisHost;

	private JedisFactory() {
	}

	public static synchronized void setRedisHost(String host) {
		// Rebuilds the pool only when there is none, it was closed, or the host changed; the same
		// host again does nothing. A null host throws here.
		if (jedisPool == null || jedisPool.isClosed() || !host.equals(redisHost)) {
			if (jedisPool != null) {
				jedisPool.destroy();
			}
			redisHost = host;
			jedisPool = new JedisPool(new JedisPoolConfig(), host, Protocol.DEFAULT_PORT);
		}
	}

	public static Jedis getResource() {
		if (jedisPool == null || jedisPool.isClosed()) {
			// Falls back to localhost when no host was ever set.
			setRedisHost(redisHost == null ? "localhost" : redisHost);
		}
		return jedisPool.getResource();
	}

	public static void putInCache(String key, String value, int seconds) {
		try (Jedis jedis = getResource()) {
			// seconds is the key's expiry time.
			jedis.setex(key, seconds, value);
		}
	}

	public static String getFromCache(String key) {
		try (Jedis jedis = getResource()) {
			return jedis.get(key);
		}
	}

	public static void removeFromCache(String key) {
		try (Jedis jedis = getResource()) {
			jedis.del(key);
		}
	}
}
