/*
 * Checks that an API saved with caching enabled answers a repeated call with the same parameters
 * from Redis, even after the underlying row changes. A management test run still reads the
 * database. The property source points the application at Redis database 14 on the local host and
 * sets shiro.cacheType to redis. The inherited helpers save the group, the API and the client,
 * grant access, and sign and send the calls.
 */
package com.lannovik.dmp;

import cn.hutool.crypto.SecureUtil;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.TestPropertySource;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * The cache of an API's results in Redis (database 14 of the redis-server on 127.0.0.1:6379), on
 * when spring.redis.host is set; the sessions there too (one EhCache manager per VM).
 */
@TestPropertySource(properties = {"spring.redis.host=127.0.0.1", "spring.redis.database=14", "shiro.cacheType=redis"})
class ApiCacheTest extends ApiWebTest {

    @Autowired
    private RedisConnectionFactory redis;

    @Test
    void secondCallIsServedFromTheCache() throws Exception {
        // The cache key the test expects: the API path, an underscore, then the MD5 of the
        // parameter name joined to its value (dept and d2).
        byte[] key = ("/k/person_" + SecureUtil.md5("deptd2")).getBytes(StandardCharsets.UTF_8);
        try (var connection = redis.getConnection()) {
            // Deletes any entry left by an earlier run, so the first call below reads the database
            // and stores a fresh result.
            connection.keyCommands().del(key);
        }
        String group = saveGroup("k-缓存组", "0");
        // Caching is on with a 60-second expiry, and the TTL check at the end relies on this
        // number.
        String apiId = saveApi(param(api("k-人员", "/k/person", "sql", "select name from person where dept = #{dept} order by id", "list", group)
                .put("cacheEnabled", true).put("expireTime", 60), "dept", "string", true, "user", null));
        JsonNode client = saveClient("k-客户端");
        grant(client, apiId, null);

        assertThat(assertOk(call("/k/person", client, Map.of("dept", "d2"))).findValuesAsText("NAME")).containsExactly("王五");
        try (Connection connection = DriverManager.getConnection(DATA_URL, "sa", "")) {
            // Changes the row behind the cached result so that a cached answer and a fresh one
            // differ.
            connection.createStatement().execute("UPDATE person SET name = '王五二' WHERE id = 3");
            // the same parameters: the stored result, as a file too; others: a new one
            assertThat(assertOk(call("/k/person", client, Map.of("dept", "d2"))).findValuesAsText("NAME")).containsExactly("王五");
            MockHttpServletResponse file = mockMvc.perform(signed("/k/person", client, System.currentTimeMillis(), Map.of("dept", "d2", "_DOWNLOAD_", "true")))
                    .andReturn().getResponse();
            assertThat(file.getHeader("Content-Disposition")).contains(".json");
            assertThat(mapper.readTree(file.getContentAsString(StandardCharsets.UTF_8)).findValuesAsText("NAME")).containsExactly("王五");
            // The logged-in test run of the saved API goes around the cache and shows the changed
            // name.
            assertThat(assertOk(manage(get("/test/api/k/person").param("dept", "d2")))
                    .findValuesAsText("NAME")).containsExactly("王五二");
        } finally {
            // Restores the row even when an assertion fails, since other tests read the same
            // person data.
            try (Connection connection = DriverManager.getConnection(DATA_URL, "sa", "")) {
                connection.createStatement().execute("UPDATE person SET name = '王五' WHERE id = 3");
            }
        }
        try (var connection = redis.getConnection()) {
            // A TTL from 1 to 60 seconds shows that the entry exists and expires within the
            // configured 60. Redis reports -2 for a missing key and -1 for a key without expiry,
            // so both of those fail here.
            assertThat(connection.keyCommands().ttl(key)).isBetween(1L, 60L);
        }
    }
}
