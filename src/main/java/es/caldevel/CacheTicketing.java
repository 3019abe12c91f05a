package es.caldevel;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.JedisFactory;
import es.caldevel.util.LogTicketing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public final class CacheTicketing 
{
	private static final String LOG_CLASS_NAME = "CacheTicketing";
	
	/**
	 * Redis keys are this prefix followed by a timestamp in milliseconds.
	 */
	private static final String CLEAR_CACHE_KEYS = "clcache:";
	/**
	 * How long a published clear stays readable by other nodes.
	 */
	private static final int SECONDS_EXPIRATION_CACHE_CLEAR_REDIS = 20; // Segundos
	
	/**
	 * Ids must stay one character long because clearCacheKey reads the clear type from the first
	 * character only.
	 */
	private static enum CacheClearType {

		NORMAL("N"),
		STARTING_WITH("S");
		
		public final String id;
		
		CacheClearType(String id) {
			this.id = id;
		}
		
		public static CacheClearType byId(String id) {
			for (CacheClearType c : values()) {
				if (c.id.equals(id)) {
					return c;
				}
			}
			return null;
		}
	}
	
	/**
	 * Tipos de cache.
	 */
	public enum TipoCache {

		/**
		 * Ids must not contain ':' because a Redis clear message ends the cache type at the first
		 * ':' after it.
		 */
		PRINCIPAL("main"),
		SECUNDARIA("sec"),
		JS("js"),
		CMS("cms");
		
		public final String id;
		
		TipoCache(String id) {
			this.id = id;
		}
		
		public static TipoCache byId(String id) {
			for (TipoCache c : values()) {
				if (c.id.equals(id)) {
					return c;
				}
			}
			return null;
		}
	}
	
	/**
	 * Indica si la caché ha sido inicializada.
	 */
	private static boolean initialized = false;
	
	/**
	 * Caché principal.
	 */
	private static Cache<String, Object> cachePrincipal;
	/**
	 * Caché secundaria.
	 */
	private static Cache<String, Object> cacheSecundaria;
	/**
	 * Caché JS.
	 */
	private static Cache<String, Object> cacheJs;
	/**
	 * Caché CMS.
	 */
	private static Cache<String, Object> cacheCms;
	
	/**
	 * Starting at load time means clears published before this node started are never replayed,
	 * while its caches are still empty.
	 */
	private static long lastTimeClearCache = System.currentTimeMillis();
	
	private static Object lock = new Object();
	
	/**
	 * Inicializa la caché.
	 */
	static {
		init();
	}
	
	/**
	 * Constructor privado para evitar instanciación.
	 */
	private CacheTicketing() {
	}

	/**
	 * Inicializa el objeto.
	 */
	private static void init() {
		// Inicializar las cachées
		cachePrincipal = Caffeine.newBuilder()
			.maximumSize(4000)
			.expireAfterWrite(300, TimeUnit.SECONDS)
			.expireAfterAccess(180, TimeUnit.SECONDS)
			.build();
		// Main, JS and CMS entries expire 300 seconds after write or after 180 seconds without
		// access, whichever comes first. Secondary entries live much shorter, at 60 and 30
		// seconds.
		cacheSecundaria = Caffeine.newBuilder()
			.maximumSize(6000)
			.expireAfterWrite(60, TimeUnit.SECONDS)
			.expireAfterAccess(30, TimeUnit.SECONDS)
			.build();
		cacheJs = Caffeine.newBuilder()
			.maximumSize(4000)
			.expireAfterWrite(300, TimeUnit.SECONDS)
			.expireAfterAccess(180, TimeUnit.SECONDS)
			.build();
		cacheCms = Caffeine.newBuilder()
			.maximumSize(4000)
			.expireAfterWrite(300, TimeUnit.SECONDS)
			.expireAfterAccess(180, TimeUnit.SECONDS)
			.build();
		initialized = true;
	}

	/**
	 * Destruye el objeto.
	 */
	public static void destroy() {
		// Liberarlas
		cachePrincipal = null;
		cacheSecundaria = null;
		cacheJs = null;
		cacheCms = null;
		// Volver a indicar que no esta inicialiada
		initialized = false;
	}

	/**
	 * Obtiene un elemento de la caché indicada.
	 * @return Elemento encontrado, o null si no existe.
	 */
	public static Object get(TipoCache tipo, String clave) {
		// Si no inicializado
		if (!initialized) {
			// After destroy, the next call recreates the caches empty.
			init();
		}
		// Obtener el valor y devolverlo
		return (getCache(tipo).getIfPresent(clave));
	}
	
	/**
	 * Añade un elemento a la caché indicada.
	 * @param valor Valor.
	 */
	public static void put(TipoCache tipo, String clave, Object valor) {
		// Si no inicializado
		if (!initialized) {
			init();
		}
		// A null key or value is never stored. A warning is logged and nothing else happens.
		if ((valor == null) || (clave == null)) {
			StringBuilder method = new StringBuilder();
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			if ((stackTraceElements != null) && (stackTraceElements.length > 2)) {
				StackTraceElement el = stackTraceElements[2];
				method.append(el.getClassName()).append('.').append(el.getMethodName()).append(':').append(el.getLineNumber());
			}
			LogTicketing.log(Level.WARN, LOG_CLASS_NAME, "put", new StringBuilder().append("Cache ticketing key: ").append(clave).toString(), LogTicketing.ActivityLog.DATABASE, null, null, null, null, null, null, null, null);
		} else {
			// Insertar el valor
			getCache(tipo).put(clave, valor);
		}
	}

	/**
	 * Elimina un elemento de la caché indicada.
	 */
	public static void remove(TipoCache tipo, String clave) {
		remove(tipo, clave, true);
	}
	
	/**
	 * Elimina un elemento de la caché indicada.
	 */
	public static void remove(TipoCache tipo, String clave, boolean propagateRedis) {
		// Si no inicializado
		if (!initialized) {
			init();
		}
		// Invalidar el key
		getCache(tipo).invalidate(clave);
                
                if (propagateRedis) {
                    propagateCacheClearInRedis(tipo, CacheClearType.NORMAL, clave);
                }
	}
	
	/**
	 * Vacía la caché indicada.
	 */
	public static void removeAll(TipoCache tipo) {
		// Si no inicializado
		if (!initialized) {
			init();
		}
		// Invalidar todas las claves
		getCache(tipo).invalidateAll();
	}

	/**
	 * Elimina toda la caché.
	 */
	public static void removeAll() {
		// Unlike the per-type methods, this does not initialize, so before init or after destroy
		// it does nothing.
		if (initialized) {
			// Borrar todo
			cachePrincipal.invalidateAll();
			cacheSecundaria.invalidateAll();
			cacheJs.invalidateAll();
			cacheCms.invalidateAll();
		}
	}

	/**
	 * Elimina de la caché indicada todos los elementos cuyo nombre comienza por la cadena indicada.
	 */
	public static void removeStartingWith(TipoCache tipo, String keyStart) {
            removeStartingWith(tipo, keyStart, true);
	}
	
	/**
	 * Elimina de la caché indicada todos los elementos cuyo nombre comienza por la cadena indicada.
	 */
	private static void removeStartingWith(TipoCache tipo, String keyStart, boolean propagateRedis) {
		// Si no inicializado
		if (!initialized) {
			init();
		}
		Set<String> keys = getKeys(tipo);
		if (keys != null) {
			// Obtener todas las claves de la caché y recorrerlas para eliminar las inválidas
			Cache<String, Object> cache = getCache(tipo);
                        // Every key in the cache is checked, so the cost grows with its size, up
                        // to 6000 entries for the secondary cache.
                        for (String key : keys) {
                                // Si el key cumple la condición 
                                if (key.startsWith(keyStart)) {
                                        // Eliminarlo
                                        cache.invalidate(key);
                                }
                        }
		}
                
                if (propagateRedis) {
                    propagateCacheClearInRedis(tipo, CacheClearType.STARTING_WITH, keyStart);
                }
	}
	
	/**
	 * Obtiene las claves de la caché indicada.
	 * @return Claves de la caché.
	 */
	public static Set<String> getKeys(TipoCache tipo) {
		// Si no inicializado
		if (!initialized) {
			init();
		}
		// Obtener todas las claves de la caché
		return getCache(tipo).asMap().keySet();
	}
	
	/**
	 * Obtiene la caché correspondiente con el tipo.
	 * @return Caché correspondiente.
	 */
	private static Cache<String, Object> getCache(TipoCache tipo) {
		Cache<String, Object> cache;
		if (tipo == TipoCache.PRINCIPAL) {
			cache = cachePrincipal;
		} else if (tipo == TipoCache.SECUNDARIA) {
			cache = cacheSecundaria;
		} else if (tipo == TipoCache.JS) {
			cache = cacheJs;
		} else {
			cache = cacheCms;
		}
		return cache;
	}
        
        /**
         * Does nothing when any argument is null, the key is empty or Redis is inactive.
         */
        private static void propagateCacheClearInRedis(TipoCache cacheType, CacheClearType clearType, String cacheKey) {
            if ((cacheType != null) && (clearType != null) && (cacheKey != null) && (!cacheKey.isEmpty())) {
                ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
                if (config.getRedisActive()) {
                    // Aplicar antes los borrados pendientes publicados en Redis
                    clearCacheKeysRedis();
                    
                    // Clears from other nodes are applied first because lastTimeClearCache moves
                    // to now at the end, and any clear not read yet would then fall behind that
                    // mark and be skipped.
                    try (Jedis jedis = JedisFactory.getResource()) {
                        // Construir la clave y el valor
                        long timestamp = System.currentTimeMillis();
                        // Value format is type:cache:key. For example "S:main:user_" removes every
                        // key starting with "user_" from the main cache.
                        String data = new StringBuilder().append(clearType.id).append(':').append(cacheType.id).append(':').append(cacheKey).toString();
                        // Guardarlo en Redis (si la clave ya existe, usar el siguiente milisegundo libre)
                        SetParams nuevaConCaducidad = SetParams.setParams().nx().ex(SECONDS_EXPIRATION_CACHE_CLEAR_REDIS);
                        // SET with NX and a 20 second expiry. Each published clear needs its own
                        // key, so if another node already holds clcache:1000 this tries
                        // clcache:1001, and so on until one is free.
                        while (jedis.set(CLEAR_CACHE_KEYS + timestamp, data, nuevaConCaducidad) == null) {
                            timestamp++;
                        }
                    }
                    
                    lastTimeClearCache = System.currentTimeMillis();
                }
            }
        }
        
        public static void clearCacheKeysRedis() {
            synchronized (lock) {
                ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
                if (config.getRedisActive()) {
                    try (Jedis jedis = JedisFactory.getResource()) {
                        // Taken before reading the keys, so entries written during the scan are
                        // caught on the next call.
                        long newLastTimeClearCache = System.currentTimeMillis();

                        Set<String> keySet = jedis.keys(new StringBuilder().append(CLEAR_CACHE_KEYS).append('*').toString());
                        if ((keySet != null) && (!keySet.isEmpty())) {

                            int lk = CLEAR_CACHE_KEYS.length();
                            List<String> keys = new ArrayList<>();
                            for (String key : keySet) {
                                try {
                                    long timestamp = Long.parseLong(key.substring(lk));
                                    // Only clears newer than the last poll are applied, and keys
                                    // whose suffix is not a number are skipped. Entries expire
                                    // after 20 seconds, so a node that goes longer between polls
                                    // never sees them.
                                    if (timestamp > lastTimeClearCache) {
                                        keys.add(key);
                                    }
                                } catch (Exception ex) {
                                    // No pasa nada, siguiente...
                                }
                            }

                            // Recuperar los datos para borrar
                            if (!keys.isEmpty()) {
                                String[] aKeys = new String[keys.size()];
                                aKeys = keys.toArray(aKeys);
                                // A key that expired between KEYS and MGET comes back as null, and
                                // clearCacheKey ignores it.
                                List<String> dataCacheClear = jedis.mget(aKeys);
                                if ((dataCacheClear != null) && (!dataCacheClear.isEmpty())) {
                                    for (String data : dataCacheClear) {
                                        // Borrar la cache
                                        clearCacheKey(data);
                                    }
                                }
                            }                
                        }
                        
                        lastTimeClearCache = newLastTimeClearCache;
                    }
                }
            }
        }
	
	// Formato de los datos: <tipo de borrado>:<tipo de cache>:<clave>
	private static void clearCacheKey(String data) {
		if ((data != null) && (!data.isEmpty())) {
			CacheClearType clearType = CacheClearType.byId(data.substring(0, 1));
			if (clearType == null) {
				return;
			}
			
			// Character 0 is the clear type and character 1 the separator. The cache type runs to
			// the next ':', and the rest is the key, which may contain ':'. For example
			// "N:sec:a:b" removes key "a:b" from the secondary cache.
			int p = data.indexOf(':', 2);
			if (p < 0) {
				return;
			}
			TipoCache cacheType = TipoCache.byId(data.substring(2, p));
			if (cacheType == null) {
				return;
			}
			
			String cacheKey = data.substring(p + 1);
			if (cacheKey.isEmpty()) {
				return;
			}

			// Limpiar la cache
			if (clearType == CacheClearType.NORMAL) {
				// Replayed clears run with propagation off so they are not published to Redis
				// again and picked up in a loop.
				remove(cacheType, cacheKey, false);
			} else if (clearType == CacheClearType.STARTING_WITH) {
				removeStartingWith(cacheType, cacheKey, false);
			}
		}
	}
}
