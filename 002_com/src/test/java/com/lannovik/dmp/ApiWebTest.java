package com.lannovik.dmp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.syritia.core.WebTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The data-API tests' calls: the admin logged in, the data source "apidata" (an in-memory H2
 * database with a table of persons) and the groups, APIs, clients and grants the tests save.
 */
abstract class ApiWebTest extends WebTest {

    static final String DATA_URL = "jdbc:h2:mem:apidata;DB_CLOSE_DELAY=-1";

    final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private DataSourceConfigService dataSourceConfigService;
    @Autowired
    private EnvironmentManager environmentManager;

    private String admin;

    @BeforeEach
    void logInWithData() throws Exception {
        admin = token("admin", "123456", "api-" + System.nanoTime());
        try (Connection connection = DriverManager.getConnection(DATA_URL, "sa", ""); Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS person (id INT PRIMARY KEY, name VARCHAR(20), dept VARCHAR(10), org VARCHAR(10), birthday DATE)");
            st.execute("MERGE INTO person KEY (id) VALUES (1, '张三', 'd1', 'o1', '1990-01-02'), (2, '李四', 'd1', 'o2', '1985-05-06'), "
                    + "(3, '王五', 'd2', 'o1', '1970-07-08'), (4, '赵六', 'd1', 'o1', '2000-12-31')");
        }
        assertOk(manage(post("/manage/datasource/save").param("name", "apidata").param("driver", "org.h2.Driver")
                .param("url", DATA_URL).param("username", "sa").param("type", "0")));
    }

    @AfterEach
    void removeDataSource() {
        dataSourceConfigService.deleteDataSourceConfig("apidata");
        environmentManager.deleteLoadedDataSource("apidata");
    }

    JsonNode manage(MockHttpServletRequestBuilder request) throws Exception {
        return json(request.header("JSESSIONID", admin));
    }

    MockHttpServletResponse manageResponse(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.header("JSESSIONID", admin)).andReturn().getResponse();
    }

    JsonNode manageJson(String url, Object body) throws Exception {
        return manage(post(url).contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body)));
    }

    static JsonNode assertOk(JsonNode resp) {
        assertThat(resp.path("code").asInt()).as(resp.toString()).isEqualTo(200);
        return resp.path("data");
    }

    String saveGroup(String name, String pid) throws Exception {
        assertOk(manage(post("/manage/api/group/save").param("name", name).param("pid", pid)));
        return jdbcTemplate.queryForObject("SELECT id FROM dmp_api_group WHERE name = ? AND pid = ?", String.class, name, pid);
    }

    /** an API definition: enabled, with a signature required and no cache */
    ObjectNode api(String name, String path, String executor, String script, String returnType, String groupId) {
        ObjectNode def = mapper.createObjectNode().put("name", name).put("path", path).put("executorName", executor)
                .put("returnType", returnType).put("groupId", groupId).put("enabled", true).put("authRequired", true)
                .put("cacheEnabled", false).put("expireTime", 0);
        def.putObject("options").put("script", script).put("type", "select").put("datasource", "apidata");
        def.putArray("paramList");
        return def;
    }

    static ObjectNode param(ObjectNode def, String name, String dataType, boolean required, String paramType, String defaultValue) {
        def.withArray("paramList").addObject().put("name", name).put("dataType", dataType)
                .put("required", required).put("paramType", paramType).put("defaultValue", defaultValue);
        return def;
    }

    String saveApi(ObjectNode def) throws Exception {
        assertOk(manageJson("/manage/api/save", def));
        String path = ("/" + def.path("path").asText()).replaceAll("^//", "/").replaceAll("/$", "");
        return jdbcTemplate.queryForObject("SELECT id FROM dmp_api_info WHERE path = ?", String.class, path);
    }

    /** a client with the attributes given as name, value, ...: its id, appKey and appSecret */
    JsonNode saveClient(String name, String... attributes) throws Exception {
        ObjectNode client = mapper.createObjectNode().put("name", name).put("enabled", true);
        for (int i = 0; i < attributes.length; i += 2) {
            client.withArray("attributeList").addObject().put("attrName", attributes[i]).put("attrValue", attributes[i + 1]);
        }
        client.withArray("attributeList");
        return assertOk(manageJson("/manage/api/client/save", client));
    }

    void grant(JsonNode client, String apiId, String expiryDate) throws Exception {
        MockHttpServletRequestBuilder request = post("/manage/api/auth/saveApiAuthorization").param("clientId", client.path("id").asText()).param("apiId", apiId);
        assertOk(manage(expiryDate == null ? request : request.param("expiryDate", expiryDate)));
    }

    /** GET /api/path, signed the way the API documents say: md5 of "k1=v1&k2=v2&" (names ascending, _SING_ left out) + secret */
    MockHttpServletRequestBuilder signed(String path, JsonNode client, long timestamp, Map<String, String> params) throws Exception {
        return signed(path, client, timestamp, params, Map.of());
    }

    /** signed, then with the values of changed put in */
    MockHttpServletRequestBuilder signed(String path, JsonNode client, long timestamp, Map<String, String> params, Map<String, String> changed) throws Exception {
        TreeMap<String, String> all = new TreeMap<>(params);
        all.put("_APPKEY_", client.path("appKey").asText());
        all.put("_TS_", String.valueOf(timestamp));
        all.put("_NONCE_", Long.toHexString(System.nanoTime()));
        StringBuilder text = new StringBuilder();
        all.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        text.append(client.path("appSecret").asText());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        all.put("_SING_", String.format("%032x", new BigInteger(1, md5)));
        all.putAll(changed);
        MockHttpServletRequestBuilder request = get("/api" + path);
        all.forEach(request::param);
        return request;
    }

    JsonNode call(String path, JsonNode client, Map<String, String> params) throws Exception {
        return json(signed(path, client, System.currentTimeMillis(), params));
    }
}
