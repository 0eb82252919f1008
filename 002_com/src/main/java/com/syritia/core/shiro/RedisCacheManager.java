/*
 * Shiro cache manager backed by Redis: each named cache maps to one Redis hash, and all of them
 * share one template built lazily on first use. getCache hands out a cached view per name, and
 * each operation on a view asks the shared template for bound hash operations. Keys of the hash
 * and the stored values go through Java serialization, while the outer Redis key is a plain
 * string.
 */
package com.syritia.core.shiro;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Resource;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Shiro的Redis缓存 (shiro.cacheType=redis): each cache is the Redis hash "shiro:cache:" + name, its
 * keys and values in Java serialization. Redis' auto-configuration is left out: the connection is
 * CacheConfig's one factory of the spring.redis.* settings (spring.redis.host set), taken on the
 * first cache asked for.
 */
public class RedisCacheManager implements CacheManager {

    private static final String KEY_PREFIX = "shiro:cache:";

    /**
     * An ObjectProvider, so the factory is looked up only when the template is first built;
     * getObject fails then if no factory bean exists.
     */
    @Resource
    private ObjectProvider<RedisConnectionFactory> connectionFactory;

    private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<>();

    private RedisTemplate<String, Object> redisTemplate;

    @Override
    public <K, V> Cache<K, V> getCache(String name) throws CacheException {
        // Views are cheap and hold only the key, so one per name is kept and reused, e.g. name "x"
        // always maps to Redis key "shiro:cache:x".
        return caches.computeIfAbsent(name, v -> new RedisCache<K, V>(KEY_PREFIX + name));
    }

    /**
     * Synchronized so that concurrent first calls build exactly one template.
     */
    private synchronized RedisTemplate<String, Object> getRedisTemplate() {
        if (redisTemplate == null) {
            // Uses this class's loader, so cached objects of the application's own classes can be
            // deserialized.
            JdkSerializationRedisSerializer serializer = new JdkSerializationRedisSerializer(getClass().getClassLoader());
            RedisTemplate<String, Object> template = new RedisTemplate<>();
            template.setConnectionFactory(connectionFactory.getObject());
            // The outer key is stored as a readable string, while hash keys and values are
            // serialized Java objects.
            template.setKeySerializer(new StringRedisSerializer());
            template.setHashKeySerializer(serializer);
            template.setHashValueSerializer(serializer);
            // Needed because the template is built by hand rather than as a bean, so Spring does
            // not initialize it.
            template.afterPropertiesSet();
            redisTemplate = template;
        }
        return redisTemplate;
    }

    private class RedisCache<K, V> implements Cache<K, V> {

        private final String key;

        RedisCache(String key) {
            this.key = key;
        }

        private BoundHashOperations<String, K, V> hash() {
            return getRedisTemplate().boundHashOps(key);
        }

        @Override
        public V get(K k) throws CacheException {
            // A null key returns null without a call to Redis.
            return k == null ? null : hash().get(k);
        }

        @Override
        public V put(K k, V v) throws CacheException {
            // The old value is read first so it can be returned, as Shiro's Cache contract asks;
            // this costs a second round trip.
            V previous = hash().get(k);
            hash().put(k, v);
            return previous;
        }

        @Override
        public V remove(K k) throws CacheException {
            V previous = hash().get(k);
            hash().delete(k);
            return previous;
        }

        @Override
        public void clear() throws CacheException {
            // Deletes the whole hash, which empties just this cache and leaves the others.
            getRedisTemplate().delete(key);
        }

        @Override
        public int size() {
            Long size = hash().size();
            // A null size is reported as 0.
            return size == null ? 0 : size.intValue();
        }

        @Override
        public Set<K> keys() {
            return hash().keys();
        }

        @Override
        public Collection<V> values() {
            return hash().values();
        }
    }
}
