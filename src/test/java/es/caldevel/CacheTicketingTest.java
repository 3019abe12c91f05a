/*
 * Checks the cross-node cache clearing kept in Redis. Each clear is a key clcache:<millis> whose
 * value holds a kind letter, a cache name and a key. N removes that exact key from the named
 * cache, and S removes every key starting with it. clearCacheKeysRedis applies the clears found
 * there to the local CacheTicketing, while local remove and removeStartingWith publish theirs for
 * the other nodes.
 */
package es.caldevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import es.caldevel.CacheTicketing.TipoCache;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.JedisFactory;
import redis.clients.jedis.Jedis;

class CacheTicketingTest {

	@Test
	void aClearPublishedByAnotherNodeRemovesTheKeysFromTheLocalCache() throws Exception {
		// Fails early when Redis is off, since everything below goes through it.
		assertTrue(ConfiguracionTicketing.getInstance().getRedisActive());
		// The nanoTime suffix keeps these keys apart from those of other runs that are still
		// cached or published.
		String key = "i6_" + System.nanoTime();
		CacheTicketing.put(TipoCache.PRINCIPAL, key, "evento");
		CacheTicketing.put(TipoCache.SECUNDARIA, key, "evento");
		CacheTicketing.put(TipoCache.CMS, key + "_es", "pagina");
		CacheTicketing.put(TipoCache.CMS, "x" + key, "pagina");
		// Applies whatever clears are already published before the two written below.
		CacheTicketing.clearCacheKeysRedis();

		Thread.sleep(5);
		try (Jedis jedis = JedisFactory.getResource()) {
			long now = System.currentTimeMillis();
			// The 20 second expiry lets these entries vanish on their own. The two keys differ by
			// one millisecond, so neither overwrites the other.
			jedis.setex("clcache:" + now, 20, "N:main:" + key);
			jedis.setex("clcache:" + (now + 1), 20, "S:cms:" + key);
		}
		CacheTicketing.clearCacheKeysRedis();

		assertNull(CacheTicketing.get(TipoCache.PRINCIPAL, key));
		// Left untouched because the N clear named only the main cache.
		assertEquals("evento", CacheTicketing.get(TipoCache.SECUNDARIA, key));
		assertNull(CacheTicketing.get(TipoCache.CMS, key + "_es"));
		// Kept because x plus the key does not start with the key.
		assertEquals("pagina", CacheTicketing.get(TipoCache.CMS, "x" + key));
	}

	@Test
	void aLocalClearIsPublishedForTheOtherNodesAndNotReappliedHere() throws Exception {
		String key = "i6_" + System.nanoTime();
		CacheTicketing.put(TipoCache.JS, key + "_1", "js");
		CacheTicketing.put(TipoCache.JS, key + "_2", "js");
		CacheTicketing.put(TipoCache.PRINCIPAL, key, "evento");

		CacheTicketing.removeStartingWith(TipoCache.JS, key);
		Thread.sleep(2); // a clear is published under clcache:<millis>: two in the same millisecond are one
		CacheTicketing.remove(TipoCache.PRINCIPAL, key);

		assertNull(CacheTicketing.get(TipoCache.JS, key + "_1"));
		assertNull(CacheTicketing.get(TipoCache.JS, key + "_2"));
		try (Jedis jedis = JedisFactory.getResource()) {
			List<String> published = jedis.mget(jedis.keys("clcache:*").toArray(new String[0]));
			assertTrue(published.contains("S:js:" + key));
			assertTrue(published.contains("N:main:" + key));
		}

		// Putting the entry back and reading the clears again shows that this node's own N:main
		// clear is not applied to it a second time.
		CacheTicketing.put(TipoCache.PRINCIPAL, key, "evento2");
		Thread.sleep(5);
		CacheTicketing.clearCacheKeysRedis();
		assertEquals("evento2", CacheTicketing.get(TipoCache.PRINCIPAL, key));
	}
}
