package com.lannovik.dmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syritia.core.WebTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Data sources, schema browsing and dictionaries of a logged-in admin, on H2 databases and, where
 * one runs on 127.0.0.1 (PGPORT, PGPASSWORD; .ci/run starts it), PostgreSQL.
 */
class DataSourceTest extends WebTest {

    private static final String SHOP_URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

    private String admin;

    @BeforeEach
    void logInAndMakeTheShopDatabase() throws Exception {
        admin = token("admin", "123456", "ds-" + System.nanoTime());
        try (Connection connection = DriverManager.getConnection(SHOP_URL, "sa", "secret");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS SALES");
            statement.execute("CREATE TABLE IF NOT EXISTS SALES.ORDERS (ID INT PRIMARY KEY, CUSTOMER VARCHAR(40))");
            statement.execute("COMMENT ON COLUMN SALES.ORDERS.CUSTOMER IS '客户'");
        }
    }

    @AfterEach
    void deleteDataSources() {
        jdbcTemplate.update("DELETE FROM dmp_datasource_config WHERE name IN ('shop', 'shop2', 'pg')");
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json(request.header("JSESSIONID", admin));
    }

    private JsonNode data(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode resp = call(request);
        assertThat(resp.path("code").asInt()).as(resp.toString()).isEqualTo(200);
        return resp.path("data");
    }

    private MockHttpServletRequestBuilder save(String name, String type, String url, String driver, String username, String password) {
        return post("/manage/datasource/save").param("name", name).param("type", type).param("url", url)
                .param("driver", driver).param("username", username).param("password", password);
    }

    private List<String> texts(JsonNode list, String field) {
        List<String> texts = new ArrayList<>();
        list.forEach(node -> texts.add(field == null ? node.asText() : node.path(field).asText()));
        return texts;
    }

    @Test
    void dataSourcesAreSavedListedTestedSwitchedAndDeleted() throws Exception {
        data(save("shop", "0", SHOP_URL, "org.h2.Driver", "sa", "secret"));
        data(save("shop2", "0", SHOP_URL, "org.h2.Driver", "sa", "secret").param("enabled", "false"));
        assertThat(call(save("shop", "0", SHOP_URL, "org.h2.Driver", "sa", "x")).path("message").asText())
                .isEqualTo("数据源名字重复,shop已经存在");
        assertThat(call(save("$sysds", "0", SHOP_URL, "org.h2.Driver", "sa", "x")).path("message").asText())
                .contains("内置数据源名称");

        assertThat(texts(data(get("/manage/datasource/allDataSource")), "name")).contains("shop", "shop2");
        assertThat(texts(data(get("/manage/datasource/dsNames")), null)).contains("shop").doesNotContain("shop2");

        JsonNode right = data(post("/manage/datasource/testConnect").param("url", SHOP_URL).param("driver", "org.h2.Driver")
                .param("username", "sa").param("password", "secret"));
        assertThat(right.path("success").asBoolean()).isTrue();
        JsonNode wrong = data(post("/manage/datasource/testConnect").param("url", SHOP_URL).param("driver", "org.h2.Driver")
                .param("username", "sa").param("password", "wrong"));
        assertThat(wrong.path("success").asBoolean()).isFalse();
        assertThat(wrong.path("msg").asText()).contains("Wrong user name or password");

        String id = jdbcTemplate.queryForObject("SELECT id FROM dmp_datasource_config WHERE name = 'shop'", String.class);
        assertThat(data(get("/manage/datasource/existDataSourceName").param("dsName", "shop")).asBoolean()).isTrue();
        assertThat(data(get("/manage/datasource/existDataSourceName").param("dsName", "shop").param("id", id)).asBoolean()).isFalse();

        data(post("/manage/datasource/enabled").param("dsName", "shop").param("enabled", "false"));
        assertThat(texts(data(get("/manage/datasource/dsNames")), null)).doesNotContain("shop");
        data(post("/manage/datasource/enabled").param("dsName", "shop").param("enabled", "true"));
        assertThat(texts(data(get("/manage/datasource/dsNames")), null)).contains("shop");

        data(post("/manage/datasource/delete").param("dsName", "shop2"));
        assertThat(texts(data(get("/manage/datasource/allDataSource")), "name")).contains("shop").doesNotContain("shop2");
    }

    @Test
    void flagsLeftEmptyOnSaveAreStoredWithTheirDefaults() throws Exception {
        data(save("shop", "0", SHOP_URL, "org.h2.Driver", "sa", "secret").param("enabled", "").param("autoConnect", "")
                .param("caseSentence", "").param("maxPoolSize", ""));
        assertThat(jdbcTemplate.queryForMap("SELECT enabled, auto_connect, case_sentence, max_pool_size FROM dmp_datasource_config WHERE name = 'shop'"))
                .containsValues(true, false, false, 10);
    }

    @Test
    void schemasTablesColumnsAndKeysOfH2() throws Exception {
        data(save("shop", "0", SHOP_URL, "org.h2.Driver", "sa", "secret"));

        JdbcTemplate shop = new JdbcTemplate(new DriverManagerDataSource(SHOP_URL, "sa", "secret"));
        Integer sessions = shop.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS", Integer.class);
        JsonNode schemas = data(get("/manage/db/metadata").param("dsName", "shop"));
        // the crawl's connections are closed
        assertThat(shop.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS", Integer.class)).isEqualTo(sessions);
        assertThat(texts(schemas, "name")).contains("SALES").doesNotContain("INFORMATION_SCHEMA");
        JsonNode orders = null;
        for (JsonNode schema : schemas) {
            if (schema.path("name").asText().equals("SALES")) {
                orders = schema.path("tableList").get(0);
            }
        }
        assertThat(orders.path("tableName").asText()).isEqualTo("ORDERS");
        assertThat(texts(orders.path("columnList"), "name")).containsExactly("ID", "CUSTOMER");
        assertThat(orders.path("columnList").get(0).path("primaryKey").asBoolean()).isTrue();
        assertThat(orders.path("columnList").get(1).path("comment").asText()).isEqualTo("客户");

        assertThat(texts(data(get("/manage/dbinfo/schemas").param("dsName", "shop")), null)).contains("SHOP.SALES");
        assertThat(texts(data(get("/manage/dbinfo/tables").param("dsName", "shop").param("dbName", "SHOP.SALES")), null))
                .containsExactly("ORDERS");
        JsonNode columns = data(get("/manage/dbinfo/columns").param("dsName", "shop").param("dbName", "SHOP.SALES").param("tableName", "orders"));
        assertThat(texts(columns, "name")).containsExactly("ID", "CUSTOMER");
        assertThat(columns.get(0).path("isPrimaryKey").asBoolean()).isTrue();
        assertThat(columns.get(1).path("remark").asText()).isEqualTo("客户");
        assertThat(call(get("/manage/dbinfo/columns").param("dsName", "shop").param("dbName", "SHOP.SALES").param("tableName", "nosuch"))
                .path("message").asText()).isEqualTo("表不存在");
    }

    @Test
    void dictionariesListValuesWithLabels() throws Exception {
        assertThat(texts(data(get("/manage/dict/listExecutor")), null)).contains("spl", "sql", "groovy");
        JsonNode splTypes = data(get("/manage/dict/splParamType"));
        assertThat(texts(splTypes, "value")).containsExactly("STRING", "NUMBER", "DATE", "TIME", "DATETIME");
        assertThat(texts(splTypes, "label")).containsExactly("字符串", "数值", "日期", "时间", "日期时间");
        assertThat(texts(data(get("/manage/dict/sqlParamType")), "value")).contains("BOOLEAN", "NUMBERARRAY")
                .containsAll(texts(splTypes, "value"));
        JsonNode calculators = data(get("/manage/dict/listCalculators"));
        assertThat(calculators.get(0).path("value").asText()).isEqualTo("ADD");
        assertThat(calculators.get(0).path("label").asText()).isEqualTo("加(A+B)");
    }

    @Test
    void schemasOfPostgresqlThroughItsPlugin() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("PGPORT", "5432") + "/postgres";
        String password = System.getenv().getOrDefault("PGPASSWORD", "postgres");
        try (Connection connection = DriverManager.getConnection(url, "postgres", password);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS dmp_test_orders (id INT PRIMARY KEY, customer VARCHAR(40))");
        } catch (Exception e) {
            Assumptions.assumeTrue(false, "no PostgreSQL on " + url + ": " + e.getMessage());
        }
        data(save("pg", "15", url, "org.postgresql.Driver", "postgres", password));

        JsonNode publicSchema = null;
        for (JsonNode schema : data(get("/manage/db/metadata").param("dsName", "pg"))) {
            if (schema.path("name").asText().equals("public")) {
                publicSchema = schema;
            }
        }
        assertThat(texts(publicSchema.path("tableList"), "tableName")).contains("dmp_test_orders");
        JsonNode columns = data(get("/manage/dbinfo/columns").param("dsName", "pg").param("dbName", "public").param("tableName", "dmp_test_orders"));
        assertThat(texts(columns, "name")).containsExactly("id", "customer");
        assertThat(columns.get(0).path("isPrimaryKey").asBoolean()).isTrue();
    }
}
