package com.syritia.core.shiro;

import com.fasterxml.jackson.databind.JsonNode;
import com.lannovik.dmp.Application;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The AD realm against a directory server in the test, with the Shiro cache in Redis (database 15
 * of the redis-server on 127.0.0.1:6379) and the captcha off.
 */
@SpringBootTest(classes = Application.class, properties = {"shiro.realm=adRealm", "shiro.cacheType=redis", "shiro.enableCaptcha=false", "spring.redis.host=127.0.0.1", "spring.redis.database=15"})
@ActiveProfiles("test")
class DirectoryLoginRedisSessionTest {

    // Key of the Redis hash that holds the active sessions; each session is one field of it.
    private static final byte[] SESSIONS = "shiro:cache:shiro-activeSessionCache".getBytes(StandardCharsets.UTF_8);
    private static InMemoryDirectoryServer directory;

    @DynamicPropertySource
    static void directory(DynamicPropertyRegistry registry) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 lets the system choose a free port; the null means no SSL socket factory.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
        // Both directory entries have the password dirPass, but only ldapuser gets a local row in
        // setUp.
        for (String uid : new String[]{"ldapuser", "norow"}) {
            directory.add("dn: uid=" + uid + ",ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: " + uid,
                    "cn: " + uid, "sn: " + uid, "userPassword: dirPass");
        }
        directory.startListening();
        // The supplier is read when the context asks for the property, and by then getListenPort
        // gives the chosen port.
        registry.add("ad.url", () -> "ldap://127.0.0.1:" + directory.getListenPort());
    }

    @AfterAll
    static void stopDirectory() {
        // The true closes open client connections as the server stops.
        directory.shutDown(true);
    }

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private AbstractShiroFilter shiroFilter;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        mockMvc = MockMvcBuilders.webAppContextSetup(context).addFilters(shiroFilter).build();
        // the local row of the directory user; its local password is not the directory's
        jdbcTemplate.update("MERGE INTO sys_user (id, username, pwd, fullname, organ_id, enabled) KEY (id) "
                + "VALUES ('d-u1', 'ldapuser', '8d737818e911086c37382e6551f6d9ed', '目录用户', '1', 1)");
    }

    private JsonNode login(String username, String password) throws Exception {
        // The body carries no captcha or uuid because the captcha is turned off by the test
        // properties.
        String body = objectMapper.createObjectNode().put("username", username).put("password", password).toString();
        return objectMapper.readTree(mockMvc.perform(post("/login").contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void directoryUserWithLocalRowLogsIn() throws Exception {
        JsonNode ok = login("ldapuser", "dirPass");
        assertThat(ok.path("code").asInt()).as(ok.toString()).isEqualTo(200);
        String token = ok.path("data").path("token").asText();
        JsonNode user = objectMapper.readTree(mockMvc.perform(get("/verifyToken").param("token", token))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        // The id is that of the local row, so the directory login is tied to it by username.
        assertThat(user.path("data").path("id").asText()).isEqualTo("d-u1");

        // 123456 works against the local row's pwd but fails here, so the password is checked only
        // against the directory; an empty one is refused too.
        assertThat(login("ldapuser", "123456").path("message").asText()).isEqualTo("账号或密码错误");
        assertThat(login("ldapuser", "").path("message").asText()).isEqualTo("账号或密码错误");
        // norow passes the directory check but has no local row, so it is refused as unknown.
        assertThat(login("norow", "dirPass").path("message").asText()).isEqualTo("用户名不存在");
    }

    @Test
    void sessionIsKeptInRedis() throws Exception {
        LettuceConnectionFactory factory = new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
        // The same database number as spring.redis.database, so this connection sees the
        // application's keys.
        factory.setDatabase(15);
        factory.afterPropertiesSet();
        try (RedisConnection redis = factory.getConnection()) {
            // Clears database 15 first so the single field counted below comes from this login
            // alone.
            redis.serverCommands().flushDb();
            String token = login("ldapuser", "dirPass").path("data").path("token").asText();
            assertThat(redis.hashCommands().hKeys(SESSIONS)).hasSize(1)
                    .allMatch(key -> new String(key, StandardCharsets.ISO_8859_1).contains(token));
            JsonNode user = objectMapper.readTree(mockMvc.perform(get("/verifyToken").param("token", token))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
            assertThat(user.path("data").path("username").asText()).isEqualTo("ldapuser");

            mockMvc.perform(get("/logout").header("JSESSIONID", token));
            // Logout removes the session's field from the hash.
            assertThat(redis.hashCommands().hLen(SESSIONS)).isZero();
        } finally {
            // Closes the connection factory that this test created outside the context.
            factory.destroy();
        }
    }
}
