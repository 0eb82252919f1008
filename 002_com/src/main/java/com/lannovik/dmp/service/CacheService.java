/*
 * Wraps an optional Redis template for plain key/value get, put and delete. When no template was
 * injected, each call logs a warning and does nothing, and get returns null.
 */
package com.lannovik.dmp.service;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service("cacheService")
public class CacheService {

    private static final Logger log = LoggerFactory.getLogger(CacheService.class);

    private final RedisTemplate redisTemplate;

    /**
     * The parameter is nullable so that the service still starts without a Redis bean.
     */
    public CacheService(@Nullable RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 根据key,获取对象
     *
     * @param key 键
     * @return 值
     */
    public Object get(String key) {
        if (redisTemplate == null) {
            log.warn("无法使用缓存,请先配置缓存");
            return null;
        }
        // A null result means either a missing key or no cache configured.
        return redisTemplate.opsForValue().get(key);
    }


    /**
     * 添加缓存数据
     */
    public void put(final String key, Object value, final Long expireTime) {
        if (redisTemplate == null) {
            log.warn("无法使用缓存,请先配置缓存");
            return;
        }
        // expireTime is unboxed, so it must not be null; 0 stores with no expiry, any other value
        // is seconds, e.g. 300 keeps the entry five minutes.
        if (expireTime == 0) {
            redisTemplate.opsForValue().set(key, value);
        } else {
            redisTemplate.opsForValue().set(key, value, expireTime, TimeUnit.SECONDS);
        }
    }


    /**
     * 根据key,删除对象
     *
     * @param key 键
     */
    public void remove(String key) {
        if (redisTemplate == null) {
            log.warn("无法使用缓存,请先配置缓存");
            return;
        }
        redisTemplate.delete(key);
    }


}
