package com.lannovik.dmp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Calls of the published APIs with a client's signature, their refusals, downloads, test runs, the
 * call log, the dashboard's statistics and the API documents.
 */
class ApiCallTest extends ApiWebTest {

    /** the APIs and clients of these tests, saved once */
    private static String group;
    private static String sqlApi;
    private static JsonNode clientA;
    private static JsonNode clientB;
    private static JsonNode clientC;

    @BeforeEach
    void apisAndClients() throws Exception {
        if (group != null) {
            return;
        }
        group = saveGroup("c-调用组", "0");
        ObjectNode sql = api("c-人员", "/c/person", "sql", "select id, name, dept, org from person where dept = #{dept} and org = #{org} order by id", "list", group);
        param(sql, "dept", "string", true, "user", null);
        sqlApi = saveApi(param(sql, "org", "string", false, "sys", "${org}"));
        ObjectNode groovy = api("c-问候", "/c/hello", "groovy", "class H {\n def process(Map p) {\n"
                + "  [greeting: '你好, ' + p.name, times: p.times * 2, ids: p.ids, day: p.day?.format('yyyy-MM-dd'), who: p.who,\n"
                + "   kinds: p.collectEntries { k, v -> [k, v?.getClass()?.simpleName] }]\n }\n}", "raw", group);
        param(groovy, "name", "string", true, "user", null);
        param(groovy, "times", "number", false, "user", "3");
        param(groovy, "ids", "numberArray", false, "user", "0");
        param(groovy, "day", "date", false, "user", null);
        String groovyApi = saveApi(param(groovy, "who", null, false, "sys", "${org}-${region}"));
        String splApi = saveApi(api("c-脚本", "/c/spl", "spl", "c_stats", "list", group));

        clientA = saveClient("c-客户端甲", "org", "o1", "region", "east");
        clientB = saveClient("c-客户端乙", "org", "o2");
        clientC = saveClient("c-客户端丙", "org", "o1");
        for (String apiId : List.of(sqlApi, groovyApi, splApi)) {
            grant(clientA, apiId, null);
        }
        grant(clientB, sqlApi, "2020/01/01 00:00:00");
    }

    @Test
    void sqlApiGivesTheRowsOfTheClientsOrg() throws Exception {
        JsonNode resp = call("/c/person", clientA, Map.of("dept", "d1"));
        assertThat(resp.path("returnType").asText()).isEqualTo("list");
        assertThat(assertOk(resp).findValuesAsText("NAME")).containsExactly("张三", "赵六");
    }

    @Test
    void groovyApiGetsConvertedParametersAndTheSysTemplate() throws Exception {
        JsonNode data = assertOk(call("/c/hello", clientA, Map.of("name", "世界", "ids", "1,2,3", "day", "2024-02-03")));
        assertThat(data.path("greeting").asText()).isEqualTo("你好, 世界");
        // the default "3" as a number
        assertThat(data.path("times").asInt()).isEqualTo(6);
        assertThat(data.path("ids")).extracting(JsonNode::asInt).containsExactly(1, 2, 3);
        assertThat(data.path("day").asText()).isEqualTo("2024-02-03");
        assertThat(data.path("who").asText()).isEqualTo("o1-east");
        assertThat(data.path("kinds").path("day").asText()).isEqualTo("DateTime");
    }

    @Test
    void refusalsOfTheCall() throws Exception {
        Map<String, String> d1 = Map.of("dept", "d1");
        long now = System.currentTimeMillis();
        assertThat(json(signed("/c/person", clientA, now - TimeUnit.MINUTES.toMillis(4), d1)).path("code").asInt()).isEqualTo(200);
        assertThat(json(signed("/c/person", clientA, now - TimeUnit.MINUTES.toMillis(6), d1)).path("message").asText()).isEqualTo("请求参数已过期");
        assertThat(json(signed("/c/person", clientA, now, d1).param("_SING_", "0123456789abcdef0123456789abcdef")).path("message").asText()).isEqualTo("签名错误");
        assertThat(json(signed("/c/person", clientA, now, d1).param("dept", "d2")).path("message").asText()).isEqualTo("签名错误");
        assertThat(call("/c/person", clientC, d1).path("message").asText()).isEqualTo("接口未授权");
        assertThat(call("/c/person", clientB, d1).path("message").asText()).isEqualTo("授权过期");
        assertThat(call("/c/person", clientA, Map.of()).path("message").asText()).isEqualTo("缺少必填参数:dept");
        assertThat(json(get("/api/c/person").param("_APPKEY_", "nobody")).path("message").asText()).isEqualTo("appKey不存在");
        assertThat(call("/c/nothing", clientA, d1).path("message").asText()).isEqualTo("接口不存在");
        // a grant that ends in the future lets the client in
        grant(clientB, sqlApi, "2099/01/01 00:00:00");
        assertThat(assertOk(call("/c/person", clientB, d1)).findValuesAsText("NAME")).containsExactly("李四");
        grant(clientB, sqlApi, "2020/01/01 00:00:00");
    }

    @Test
    void downloadsAsJsonAndCsv() throws Exception {
        Map<String, String> params = Map.of("dept", "d1", "_DOWNLOAD_", "true", "_FILETYPE_", "csv", "_FILENAME_", "人员");
        MockHttpServletResponse csv = mockMvc.perform(signed("/c/person", clientA, System.currentTimeMillis(), params)).andReturn().getResponse();
        assertThat(csv.getHeader("Content-Disposition")).contains("filename*=UTF-8''%E4%BA%BA%E5%91%98.csv");
        assertThat(new String(csv.getContentAsByteArray(), StandardCharsets.UTF_8).lines())
                .containsExactly("\uFEFFID,NAME,DEPT,ORG", "1,张三,d1,o1", "4,赵六,d1,o1");

        MockHttpServletResponse json = mockMvc.perform(signed("/c/person", clientA, System.currentTimeMillis(), Map.of("dept", "d2", "_DOWNLOAD_", "true")))
                .andReturn().getResponse();
        assertThat(json.getHeader("Content-Disposition")).contains(".json");
        assertThat(mapper.readTree(json.getContentAsString(StandardCharsets.UTF_8)).findValuesAsText("NAME")).containsExactly("王五");
    }
}
