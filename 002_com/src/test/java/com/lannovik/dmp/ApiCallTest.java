/*
 * Drives the published API endpoints through MockMvc with signed client requests. It checks
 * results, refusals, file downloads, test runs, call logging, dashboard statistics and generated
 * documents. The inherited helpers save groups, APIs and clients, grant access, and sign and send
 * the calls. The setup saves one shared set of APIs and clients, which several tests use. The one
 * test that changes a shared grant sets it back before it returns, so the tests do not depend on
 * their order.
 */
package com.lannovik.dmp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lannovik.dmp.entity.ApiLogEntity;
import com.lannovik.dmp.service.ApiLogService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Calls of the published APIs with a client's signature, their refusals, downloads, test runs, the
 * call log, the dashboard's statistics and the API documents.
 */
class ApiCallTest extends ApiWebTest {

    /**
     * Used directly to save log entries in a tight loop, without going through an HTTP call.
     */
    @Autowired
    private ApiLogService apiLogService;

    /** the APIs and clients of these tests, saved once */
    private static String group;
    private static String sqlApi;
    private static JsonNode clientA;
    private static JsonNode clientB;
    private static JsonNode clientC;

    /**
     * JUnit builds a new test instance for each test and runs this before each one. The static
     * fields and the null check on group mean the saving happens only on the first run, so the
     * APIs and clients exist once while the class is loaded.
     */
    @BeforeEach
    void apisAndClients() throws Exception {
        if (group != null) {
            return;
        }
        group = saveGroup("c-调用组", "0");
        // dept is a user parameter the caller must send. org is a sys parameter whose ${org}
        // template is filled from the calling client's org attribute, so a client sees only its
        // own organization's rows.
        ObjectNode sql = api("c-人员", "/c/person", "sql", "select id, name, dept, org from person where dept = #{dept} and org = #{org} order by id", "list", group);
        param(sql, "dept", "string", true, "user", null);
        sqlApi = saveApi(param(sql, "org", "string", false, "sys", "${org}"));
        // The script returns every parameter after conversion, plus the simple class name of each
        // value. This lets the tests see which Java types the declared parameter types produce.
        ObjectNode groovy = api("c-问候", "/c/hello", "groovy", "class H {\n def process(Map p) {\n"
                + "  [greeting: '你好, ' + p.name, times: p.times * 2, ids: p.ids, day: p.day?.time, who: p.who,\n"
                + "   kinds: p.collectEntries { k, v -> [k, v?.getClass()?.simpleName] }]\n }\n}", "raw", group);
        param(groovy, "name", "string", true, "user", null);
        param(groovy, "times", "number", false, "user", "3");
        // A numberArray parameter: the call sends "1,2,3", which arrives as three numbers.
        param(groovy, "ids", "numberArray", false, "user", "0");
        param(groovy, "day", "date", false, "user", null);
        // A sys parameter with no declared type, filled from two client attributes. For clientA,
        // org o1 and region east give "o1-east".
        String groovyApi = saveApi(param(groovy, "who", null, false, "sys", "${org}-${region}"));
        String splApi = saveApi(api("c-脚本", "/c/spl", "spl", "c_stats", "list", group));
        // Saves a transition whose table input selects by dept, with d1 as the default, and feeds
        // a result output. Its id is then read back by name, because the save response is only
        // checked for success.
        assertOk(manageJson("/manage/trans/save", mapper.createObjectNode().put("name", "c-转换").put("content", "{\"nodes\":["
                + "{\"id\":\"t1\",\"name\":\"src\",\"type\":\"table-input\",\"x\":0,\"y\":0,\"datasource\":\"apidata\","
                + "\"sql\":\"select id, name from person where dept = ?\",\"params\":[{\"expression\":\"dept\"}],"
                + "\"metadata\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]},"
                + "{\"id\":\"t2\",\"name\":\"out\",\"type\":\"result-output\",\"x\":0,\"y\":100}],"
                + "\"edges\":[{\"id\":\"e1\",\"sourceNodeId\":\"t1\",\"targetNodeId\":\"t2\"}],"
                + "\"params\":[{\"name\":\"dept\",\"dataType\":\"STRING\",\"defaultValue\":\"d1\"}]}")));
        String transition = jdbcTemplate.queryForObject("SELECT id FROM dmp_transition WHERE name = 'c-转换'", String.class);
        String transApi = saveApi(param(api("c-转换接口", "/c/trans", "trans", transition, "dataset", group), "dept", "string", false, "user", null));

        // The extra pairs become client attributes that fill sys templates. clientB and clientC
        // get only org, and only clientA has a region.
        clientA = saveClient("c-客户端甲", "org", "o1", "region", "east");
        clientB = saveClient("c-客户端乙", "org", "o2");
        clientC = saveClient("c-客户端丙", "org", "o1");
        // clientA may call all four APIs. clientB gets only the SQL API, with a grant that ended
        // in 2020, and clientC gets no grant at all.
        for (String apiId : List.of(sqlApi, groovyApi, splApi, transApi)) {
            grant(clientA, apiId, null);
        }
        grant(clientB, sqlApi, "2020/01/01 00:00:00");
    }

    @Test
    void sqlApiGivesTheRowsOfTheClientsOrg() throws Exception {
        // clientA's org o1 fills the sys parameter, so of the d1 rows only the two in o1 come
        // back, in id order.
        JsonNode resp = call("/c/person", clientA, Map.of("dept", "d1"));
        assertThat(resp.path("returnType").asText()).isEqualTo("list");
        assertThat(assertOk(resp).findValuesAsText("NAME")).containsExactly("张三", "赵六");
    }

    @Test
    void groovyApiGetsConvertedParametersAndTheSysTemplate() throws Exception {
        // Only name, ids and day are sent. times falls back to its default, and who comes from the
        // client's attributes.
        JsonNode data = assertOk(call("/c/hello", clientA, Map.of("name", "世界", "ids", "1,2,3", "day", "2024-02-03")));
        assertThat(data.path("greeting").asText()).isEqualTo("你好, 世界");
        // the default "3" as a number
        assertThat(data.path("times").asInt()).isEqualTo(6);
        assertThat(data.path("ids")).extracting(JsonNode::asInt).containsExactly(1, 2, 3);
        // day arrives as a Date and is returned as epoch milliseconds. java.sql.Date.toString
        // prints it back as yyyy-MM-dd in the JVM's time zone.
        assertThat(new java.sql.Date(data.path("day").asLong()).toString()).isEqualTo("2024-02-03");
        assertThat(data.path("who").asText()).isEqualTo("o1-east");
        assertThat(data.path("kinds").path("day").asText()).isEqualTo("Date");
    }

    @Test
    void refusalsOfTheCall() throws Exception {
        Map<String, String> d1 = Map.of("dept", "d1");
        long now = System.currentTimeMillis();
        // A timestamp four minutes old is still accepted, while six minutes is refused below, so
        // the accepted age lies between the two.
        MockHttpServletRequestBuilder fourMinutesOld = signed("/c/person", clientA, now - TimeUnit.MINUTES.toMillis(4), d1);
        // The builder is kept so that the very same signed request, with the same timestamp, can
        // be sent a second time.
        assertThat(json(fourMinutesOld).path("code").asInt()).isEqualTo(200);
        // the same request again
        assertThat(json(fourMinutesOld).path("message").asText()).isEqualTo("请求重复");
        assertThat(json(signed("/c/person", clientA, now - TimeUnit.MINUTES.toMillis(6), d1)).path("message").asText()).isEqualTo("请求参数已过期");
        // A well-formed but wrong signature is refused, and so is a dept that differs from the one
        // that was signed; both get the signature error.
        assertThat(json(signed("/c/person", clientA, now, d1, Map.of("_SING_", "0123456789abcdef0123456789abcdef"))).path("message").asText()).isEqualTo("签名错误");
        assertThat(json(signed("/c/person", clientA, now, d1, Map.of("dept", "d2"))).path("message").asText()).isEqualTo("签名错误");
        // clientC has no grant and clientB's grant has ended. A call without dept names the
        // missing parameter, and an unknown appKey is refused on its own.
        assertThat(call("/c/person", clientC, d1).path("message").asText()).isEqualTo("接口未授权");
        assertThat(call("/c/person", clientB, d1).path("message").asText()).isEqualTo("授权过期");
        assertThat(call("/c/person", clientA, Map.of()).path("message").asText()).isEqualTo("缺少必填参数:dept");
        assertThat(json(get("/api/c/person").param("_APPKEY_", "nobody")).path("message").asText()).isEqualTo("appKey不存在");
        // a signature with the client's secret: for a logged-in user only
        MockHttpServletRequestBuilder sign = get("/api/sign").param("_APPKEY_", clientA.path("appKey").asText()).param("dept", "d1");
        // Without a login, the sign endpoint redirects to the login page. Through the logged-in
        // manage helper, it returns a 32-character signature.
        assertThat(mockMvc.perform(sign).andReturn().getResponse().getRedirectedUrl()).isEqualTo("/login");
        assertThat(assertOk(manage(sign)).asText()).hasSize(32);
        assertThat(call("/c/nothing", clientA, d1).path("message").asText()).isEqualTo("接口不存在");
        // a grant that ends in the future lets the client in
        grant(clientB, sqlApi, "2099/01/01 00:00:00");
        assertThat(assertOk(call("/c/person", clientB, d1)).findValuesAsText("NAME")).containsExactly("李四");
        grant(clientB, sqlApi, "2020/01/01 00:00:00");
    }

    @Test
    void downloadsAsJsonAndCsv() throws Exception {
        // _DOWNLOAD_ asks for a file, while _FILETYPE_ and _FILENAME_ choose CSV and the file's
        // base name.
        Map<String, String> params = Map.of("dept", "d1", "_DOWNLOAD_", "true", "_FILETYPE_", "csv", "_FILENAME_", "人员");
        MockHttpServletResponse csv = mockMvc.perform(signed("/c/person", clientA, System.currentTimeMillis(), params)).andReturn().getResponse();
        // The non-ASCII name is sent in the RFC 5987 filename* form: UTF-8 bytes, percent-encoded,
        // with the extension appended.
        assertThat(csv.getHeader("Content-Disposition")).contains("filename*=UTF-8''%E4%BA%BA%E5%91%98.csv");
        List<String> lines = new String(csv.getContentAsByteArray(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
        // a BOM, the header of the first row's keys (as the row map gives them), a line per row
        assertThat(lines.get(0)).startsWith("\uFEFF");
        // The BOM is cut off and the names are upper-cased, so the check holds whatever case and
        // order the columns arrive in. The position of NAME then selects that column from each
        // data row.
        List<String> header = List.of(lines.get(0).substring(1).toUpperCase().split(","));
        assertThat(header).containsExactlyInAnyOrder("ID", "NAME", "DEPT", "ORG");
        assertThat(lines.subList(1, lines.size())).extracting(line -> line.split(",")[header.indexOf("NAME")]).containsExactly("张三", "赵六");

        // Without _FILETYPE_ the download is JSON. The d2 rows of org o1 hold a single person.
        MockHttpServletResponse json = mockMvc.perform(signed("/c/person", clientA, System.currentTimeMillis(), Map.of("dept", "d2", "_DOWNLOAD_", "true")))
                .andReturn().getResponse();
        assertThat(json.getHeader("Content-Disposition")).contains(".json");
        assertThat(mapper.readTree(json.getContentAsString(StandardCharsets.UTF_8)).findValuesAsText("NAME")).containsExactly("王五");
    }

    @Test
    void splAndTransitionApisReachTheEngine() throws Exception {
        // the engine stand-in runs no script: no result set, and an empty data set of the transition
        JsonNode spl = call("/c/spl", clientA, Map.of("year", "2024"));
        // The SPL API yields null data but keeps its list return type. The year parameter it is
        // sent is not declared on that API.
        assertThat(assertOk(spl).isNull()).isTrue();
        assertThat(spl.path("returnType").asText()).isEqualTo("list");
        JsonNode trans = assertOk(call("/c/trans", clientA, Map.of("dept", "d2")));
        assertThat(trans.path("datas")).isEmpty();
        assertThat(trans.has("columns")).isTrue();
    }

    @Test
    void testRunsOfASavedApiAndOfADraft() throws Exception {
        // logged in and unsigned: every parameter comes from the request, the sys one too
        assertThat(assertOk(manage(get("/test/api/c/person").param("dept", "d1").param("org", "o2"))).findValuesAsText("NAME")).containsExactly("李四");
        // A draft is posted as JSON to /testApi and run without being saved. Its path has no
        // leading slash and has a trailing one, and the run still succeeds.
        ObjectNode draft = api("c-草稿", "c/draft/", "sql", "select name from person where dept = #{dept} order by id", "list", group);
        param(draft, "dept", "string", true, "user", null);
        assertThat(assertOk(manageJson("/testApi?dept=d2", draft)).findValuesAsText("NAME")).containsExactly("王五");
        // Without ?dept= the required parameter is missing. The count below confirms that neither
        // run stored the draft.
        assertThat(manageJson("/testApi", draft).path("message").asText()).isEqualTo("缺少必填参数:dept");
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_info WHERE name = 'c-草稿'", Integer.class)).isZero();
        // A boolean parameter: the text "true" reaches the script as a Boolean, and the raw return
        // type passes it through unchanged.
        ObjectNode flag = param(api("c-开关", "/c/flag", "groovy", "class F { def process(Map p) { p.on } }", "raw", group), "on", "boolean", false, "user", null);
        assertThat(assertOk(manageJson("/testApi?on=true", flag)).isBoolean()).isTrue();
    }

    @Test
    void returnTypesShapeTheResult() throws Exception {
        Map<String, JsonNode> results = new HashMap<>();
        // Runs the same select over the three d1 rows under each return type, keeping each result
        // by type.
        for (String type : List.of("list", "map", "simple", "dataset", "void")) {
            ObjectNode draft = api("c-形状", "/c/shape", "sql", "select name, id from person where dept = 'd1' order by id", type, group);
            results.put(type, assertOk(manageJson("/testApi", draft)));
        }
        assertThat(results.get("list").findValuesAsText("NAME")).containsExactly("张三", "李四", "赵六");
        // map keeps the first row, simple keeps the first column of that row, dataset adds column
        // metadata with a jdbcType for name and id, and void returns no data.
        assertThat(results.get("map").path("NAME").asText()).isEqualTo("张三");
        assertThat(results.get("simple").asText()).isEqualTo("张三");
        assertThat(results.get("dataset").path("columns").findValuesAsText("jdbcType")).containsExactlyInAnyOrder("string", "number");
        assertThat(results.get("dataset").path("datas")).hasSize(3);
        assertThat(results.get("void").isNull()).isTrue();
        // a page of the select, the limit of a list
        ObjectNode paged = api("c-分页", "/c/page", "sql", "select #{page('name')} from person\n@pageIgnoreTag() {\norder by id\n@}", "list", group);
        for (String name : List.of("_isPage_", "_pageNo_", "_pageSize_")) {
            param(paged, name, "string", false, "user", null);
        }
        assertThat(assertOk(manageJson("/testApi?_isPage_=true&_pageNo_=2&_pageSize_=3", paged)).findValuesAsText("NAME")).containsExactly("赵六");
        // resultLimit caps the list at 2 rows, although the table holds more people.
        ObjectNode limited = api("c-限量", "/c/limit", "sql", "select name from person order by id", "list", group).put("resultLimit", 2);
        assertThat(assertOk(manageJson("/testApi", limited))).hasSize(2);
        // a Groovy list of maps as a data set: columns from the first row, rows up to the limit
        ObjectNode groovy = api("c-集合", "/c/set", "groovy", "class S { def process(Map p) { (1..4).collect { [i: it, sq: it * it] } } }", "dataset", group)
                .put("resultLimit", 3);
        // Four generated maps with a limit of 3 give rows for 1, 2 and 3, whose squares come back
        // as the strings "1", "4" and "9".
        JsonNode set = assertOk(manageJson("/testApi", groovy));
        assertThat(set.path("columns").findValuesAsText("name")).containsExactly("i", "sq");
        assertThat(set.path("datas").findValuesAsText("sq")).containsExactly("1", "4", "9");
    }

    @Test
    void callsAreLoggedAndCounted() throws Exception {
        // A fresh API and client, so the log and the counts hold only this test's calls.
        String api = saveApi(api("c-统计", "/c/stats", "groovy", "class S { def process(Map p) { 'ok' } }", "raw", group));
        JsonNode client = saveClient("c-统计客户端");
        grant(client, api, null);
        call("/c/stats", client, Map.of());
        call("/c/stats", client, Map.of());
        // A bad signature makes the third call fail. It is still logged, with status 0.
        json(signed("/c/stats", client, System.currentTimeMillis(), Map.of(), Map.of("_SING_", "bad")));
        String appKey = client.path("appKey").asText();
        // the log is written after the response, on another thread
        JsonNode logs = null;
        // Polls at most 50 times, 100 ms apart (about five seconds), until all three entries are
        // visible.
        for (int i = 0; i < 50 && (logs == null || logs.path("total").asInt() < 3); i++) {
            Thread.sleep(100);
            logs = assertOk(manage(get("/manage/api/log/find").param("appKey", appKey)));
        }
        assertThat(logs.path("total").asInt()).isEqualTo(3);
        JsonNode failed = assertOk(manage(get("/manage/api/log/find").param("appKey", appKey).param("status", "0")));
        assertThat(failed.path("total").asInt()).isEqualTo(1);
        assertThat(failed.path("records").get(0).path("errorMsg").asText()).contains("签名错误");
        assertThat(failed.path("records").get(0).path("apiPath").asText()).isEqualTo("/c/stats");
        // Filtering by a part of the client name, with a start time long past, finds the same
        // three entries.
        assertThat(assertOk(manage(get("/manage/api/log/find").param("clientName", "c-统计").param("visitTimeStar", "2000-01-01 00:00:00")))
                .path("total").asInt()).isEqualTo(3);

        // Both the per-API count and the per-client count include the failed call, so each is 3.
        JsonNode stats = assertOk(manage(get("/manage/dashboard/accessStats")));
        assertThat(stats.path("apiAccessStats").findParents("apiId")).filteredOn(n -> n.path("apiId").asText().equals(api))
                .extracting(n -> n.path("accessCount").asInt()).containsExactly(3);
        assertThat(stats.path("clientAccessStats").findParents("clientId")).filteredOn(n -> n.path("clientName").asText().equals("c-统计客户端"))
                .extracting(n -> n.path("accessCount").asInt()).containsExactly(3);
        // Queries day and hour buckets for today. For hours, the sum is checked rather than a
        // single bucket, since the three calls may fall in different hours.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        JsonNode byDay = assertOk(manage(get("/manage/dashboard/apiAccessStatsByTime").param("apiId", api)
                .param("startAtTime", today).param("endAtTime", today).param("dimension", "day")));
        assertThat(byDay.get(0).path("dimension").asText()).isEqualTo(today);
        assertThat(byDay.get(0).path("count").asInt()).isEqualTo(3);
        JsonNode byHour = assertOk(manage(get("/manage/dashboard/apiAccessStatsByTime").param("apiId", api)
                .param("startAtTime", today + " 00").param("endAtTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH").format(new java.util.Date()))
                .param("dimension", "hour")));
        assertThat(byHour.get(0).path("dimension").asText()).startsWith(today + " ");
        assertThat(byHour.findValues("count").stream().mapToInt(JsonNode::asInt).sum()).isEqualTo(3);
        // week is refused with the dimension error message.
        assertThat(manage(get("/manage/dashboard/apiAccessStatsByTime").param("startAtTime", today).param("endAtTime", today).param("dimension", "week"))
                .path("message").asText()).isEqualTo("dimension参数错误");

        // This call makes sure the apidata source has been used before its health is read.
        call("/c/person", clientA, Map.of("dept", "d1"));
        assertThat(assertOk(manage(get("/manage/dashboard/dataSourceHealth"))).findParents("dataSourceName"))
                .filteredOn(n -> n.path("dataSourceName").asText().equals("apidata")).extracting(n -> n.path("loaded").asBoolean()).containsExactly(true);
        // Without containDisabled, the count matches the enabled APIs in the table. With it, the
        // count covers all APIs, and likewise all clients.
        assertThat(assertOk(manage(get("/manage/dashboard/apiCount"))).asInt())
                .isEqualTo(jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_info WHERE enabled = TRUE", Integer.class));
        assertThat(assertOk(manage(get("/manage/dashboard/apiCount").param("containDisabled", "true"))).asInt())
                .isEqualTo(jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_info", Integer.class));
        assertThat(assertOk(manage(get("/manage/dashboard/clientCount").param("containDisabled", "true"))).asInt())
                .isEqualTo(jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_client", Integer.class));
    }

    @Test
    void firstSavesAtTheSameTimeCountInOneRow() throws Exception {
        // the log is saved on other threads, here all at once for an API and a client without counts
        for (int i = 0; i < 10; i++) {
            // Ten entries for the same new API id and client id, so none of the saves finds an
            // existing statistics row.
            ApiLogEntity entry = new ApiLogEntity();
            entry.setId("c-race-" + i);
            entry.setApiId("c-race");
            entry.setClientId("c-race");
            apiLogService.saveApiLog(entry);
        }
        // Waits up to about five seconds for the ten log rows before reading the counters.
        for (int i = 0; i < 50 && jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_log WHERE api_id = 'c-race'", Integer.class) < 10; i++) {
            Thread.sleep(100);
        }
        // A single row per id with a count of 10 shows that the concurrent first saves merged into
        // one row and lost no increment.
        assertThat(jdbcTemplate.queryForList("SELECT access_count FROM dmp_api_access_stats WHERE api_id = 'c-race'", Integer.class)).containsExactly(10);
        assertThat(jdbcTemplate.queryForList("SELECT access_count FROM dmp_client_access_stats WHERE client_id = 'c-race'", Integer.class)).containsExactly(10);
    }

    @Test
    void documentsAsMarkdownHtmlAndPdf() throws Exception {
        // The Markdown for the SQL API alone holds its group and API headings, its path under
        // /api, and a row for the user parameter dept. The sys parameter org and the other APIs do
        // not appear.
        String md = assertOk(manage(get("/manage/api/doc/markdown").param("apiIds", sqlApi))).asText();
        assertThat(md).startsWith("# 接口文档").contains("[TOC]", "## c-调用组", "### c-人员", "`/api/c/person`", "| dept |").doesNotContain("c-问候", "| org |");

        String html = manageResponse(get("/manage/api/doc/html").param("apiId", sqlApi)).getContentAsString(StandardCharsets.UTF_8);
        assertThat(html).contains("<style>", "c-人员</h2>", "<td>dept</td>");
        // With two group ids, the online page shows a table of contents and the Groovy API of the
        // shared group.
        String online = manageResponse(get("/manage/api/doc/online").param("groupIds", "0", group)).getContentAsString(StandardCharsets.UTF_8);
        assertThat(online).contains("md-toc", "c-问候");

        // Each type field yields an attachment named api_doc plus that type. The PDF is read
        // through PDFBox's text extraction, and the other two are read as UTF-8 text.
        for (String type : List.of("md", "html", "pdf")) {
            MockHttpServletResponse file = manageResponse(post("/manage/api/doc/download").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"type\":\"" + type + "\",\"apiIds\":[\"" + sqlApi + "\"]}"));
            assertThat(file.getHeader("Content-Disposition")).isEqualTo("attachment;filename=api_doc." + type);
            if (type.equals("pdf")) {
                try (PDDocument pdf = PDDocument.load(file.getContentAsByteArray())) {
                    assertThat(new PDFTextStripper().getText(pdf)).contains("接口文档", "c-人员", "请求参数");
                }
            } else {
                assertThat(file.getContentAsString(StandardCharsets.UTF_8)).contains("c-人员");
            }
        }
    }

    @Test
    void documentsKeepTheGroupsAboveAnApiAndFieldsWithoutChildren() throws Exception {
        // An outer group holding two inner groups, of which only c-doc-b receives APIs.
        String outer = saveGroup("c-doc", "0");
        saveGroup("c-doc-a", outer);
        String inner = saveGroup("c-doc-b", outer);
        // The return descriptions: an object whose only child, org, is itself an object with no
        // children, and an array whose schema is object with no children.
        ObjectNode object = api("c-对象", "/c/object", "groovy", "class O { def process(Map p) { [:] } }", "raw", inner)
                .put("returnDesc", "{\"type\":\"object\",\"children\":[{\"name\":\"org\",\"type\":\"object\"}]}");
        ObjectNode array = api("c-数组", "/c/array", "groovy", "class A { def process(Map p) { [] } }", "raw", inner)
                .put("returnDesc", "{\"type\":\"array\",\"schema\":\"object\"}");
        String md = assertOk(manage(get("/manage/api/doc/markdown").param("apiIds", saveApi(object), saveApi(array)))).asText();
        // The document keeps the outer group and c-doc-b above the APIs, leaves out the empty
        // c-doc-a, and still prints the childless org field.
        assertThat(md).contains("## c-doc\n", "### c-doc-b\n", "c-对象", "\"org\"", "c-数组").doesNotContain("c-doc-a");
    }
}
