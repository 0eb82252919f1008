/*
 * Builds the Redis client beans: a Lettuce connection factory from the spring.redis settings and a
 * RedisTemplate that stores String keys and JSON values. The template is created only if a
 * RedisConnectionFactory bean exists, and creating it opens and closes one connection, so an
 * unreachable server fails at startup instead of on first use.
 */
package com.lannovik.dmp.config;

import com.lannovik.dmp.NotProguard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@NotProguard
public class CacheConfig {

  private static final Logger log = LoggerFactory.getLogger(CacheConfig.class);

  /**
   * Redis的连接, from the spring.redis.* settings and only when spring.redis.host is set: Redis'
   * auto-configuration stays off, so without that setting there is no factory, no template and
   * CacheService caches nothing. Declared before redisTemplate, whose condition looks for it.
   */
  @ConditionalOnProperty(prefix = "spring.redis", name = "host")
  @Bean
  public LettuceConnectionFactory redisConnectionFactory(Environment environment) {
    // If the spring.redis section cannot be bound, a fresh RedisProperties is used, so every unset
    // field takes that class's default.
    RedisProperties properties = Binder.get(environment).bind("spring.redis", RedisProperties.class).orElseGet(RedisProperties::new);
    // Only host, port, database, username and password are taken; other spring.redis settings such
    // as pool or timeout do not reach this factory.
    RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration(properties.getHost(), properties.getPort());
    configuration.setDatabase(properties.getDatabase());
    configuration.setUsername(properties.getUsername());
    configuration.setPassword(RedisPassword.of(properties.getPassword()));
    return new LettuceConnectionFactory(configuration);
  }

  @ConditionalOnBean(RedisConnectionFactory.class)
  @Bean
  public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {

    //编码
    RedisSerializer<String> stringSerializer = new StringRedisSerializer();
    //Key、HashKey采用String序列化
    Jackson2JsonRedisSerializer<Object> jsonSerializer = new Jackson2JsonRedisSerializer<Object>(Object.class);


    // Keys and hash keys use the String serializer; values and hash values are written as JSON by
    // Jackson, and because the target type is Object they read back as plain maps, lists and
    // scalars rather than the original classes.
    RedisTemplate<String, Object> template = new RedisTemplate<String, Object>();
    template.setConnectionFactory(redisConnectionFactory);
    //key序列化方式------设置key的序列化方式
    template.setKeySerializer(stringSerializer);
    //value序列化------ 字符串和value都存json形式的数据, 便于查看
    template.setValueSerializer(jsonSerializer);
    template.setHashKeySerializer(stringSerializer);
    //value hashmap序列化
    template.setHashValueSerializer(jsonSerializer);
    // Fail-fast check: one connection is opened and closed right away; a failure is logged and
    // rethrown, so this bean and the context startup fail.
    try {
      RedisConnection redisConnection = redisConnectionFactory.getConnection();
      redisConnection.close();
    } catch (RuntimeException e) {
      log.error("无法连接redis.请检查redis配置", e);
      throw e;
    }

    return template;
  }
}
