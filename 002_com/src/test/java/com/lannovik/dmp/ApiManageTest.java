package com.lannovik.dmp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The management jobs of the data APIs: groups, definitions of each kind, clients and grants.
 */
class ApiManageTest extends ApiWebTest {

    private static List<String> names(JsonNode nodes) {
        List<String> names = new ArrayList<>();
        for (JsonNode node : nodes) {
            names.add(node.path("name").asText());
            names.addAll(names(node.path("children")));
        }
        return names;
    }

    @Test
    void groupTreeChecksAndDelete() throws Exception {
        String top = saveGroup("m-部门", "0");
        String sub = saveGroup("m-子组", top);
        assertThat(manage(post("/manage/api/group/save").param("name", "m-子组").param("pid", top)).path("message").asText()).isEqualTo("名字重复");
        assertThat(jdbcTemplate.queryForObject("SELECT path FROM dmp_api_group WHERE id = ?", String.class, sub)).isEqualTo("/m-部门/m-子组");
        String apiId = saveApi(api("m-接口", "/m/g", "groovy", "class A { def process(Map p) { 1 } }", "raw", sub));

        JsonNode tree = assertOk(manage(get("/manage/api/group/tree")));
        assertThat(tree).hasSize(1);
        assertThat(tree.get(0).path("id").asText()).isEqualTo("0");
        assertThat(names(tree)).containsSubsequence("m-部门", "m-子组");
        JsonNode full = assertOk(manage(get("/manage/api/group/fullGroupTree")));
        assertThat(names(full)).containsSubsequence("m-部门", "m-子组", "m-接口");

        assertThat(assertOk(manage(get("/manage/api/group/exists").param("pid", top).param("name", "m-子组"))).asBoolean()).isTrue();
        assertThat(assertOk(manage(get("/manage/api/group/exists").param("id", sub).param("pid", top).param("name", "m-子组"))).asBoolean()).isFalse();
        assertThat(assertOk(manage(get("/manage/api/group/hasApiInfo").param("id", top))).asBoolean()).isTrue();
        assertThat(manage(post("/manage/api/group/delete").param("id", top)).path("message").asText()).isEqualTo("此分组下面配置了接口");

        assertOk(manage(post("/manage/api/deleteApiInfo").param("id", apiId)));
        assertThat(assertOk(manage(get("/manage/api/group/hasApiInfo").param("id", top))).asBoolean()).isFalse();
        assertOk(manage(post("/manage/api/group/delete").param("id", top)));
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_group WHERE id IN (?, ?)", Integer.class, top, sub)).isZero();
    }

    @Test
    void renameRewritesOnlyTheLeadingPathOfTheDescendants() throws Exception {
        String geo = saveGroup("m-geo", "0");
        String geology = saveGroup("m-geology", saveGroup("m-towns", geo));
        assertOk(manage(post("/manage/api/group/save").param("id", geo).param("name", "m-land").param("pid", "0")));
        assertThat(jdbcTemplate.queryForObject("SELECT path FROM dmp_api_group WHERE id = ?", String.class, geology)).isEqualTo("/m-land/m-towns/m-geology");
        // "_" in a path is no LIKE wildcard: /m_a reaches nothing under /mXa
        String underscore = saveGroup("m_a", "0");
        String elsewhere = saveGroup("m-c", saveGroup("mXa", "0"));
        assertOk(manage(post("/manage/api/group/save").param("id", underscore).param("name", "m_z").param("pid", "0")));
        assertThat(jdbcTemplate.queryForObject("SELECT path FROM dmp_api_group WHERE id = ?", String.class, elsewhere)).isEqualTo("/mXa/m-c");
    }

    @Test
    void apisOfEachKindFoundCheckedEnabledAndDeleted() throws Exception {
        String group = saveGroup("m-接口组", "0");
        String sub = saveGroup("m-接口子组", group);
        ObjectNode sql = api("m-人员", "m/person/", "sql", "select * from person where dept = #{dept}", "list", sub);
        String sqlId = saveApi(param(sql, "dept", "string", true, "user", null));
        String helloId = saveApi(api("m-问候", "/m/hello", "groovy", "class H { def process(Map p) { 'hi' } }", "raw", group));
        saveApi(api("m-脚本", "/m/spl", "spl", "m_stats", "list", group));
        saveApi(api("m-转换", "/m/trans", "trans", "no-such-transition", "dataset", group));
        // the path is kept with one leading "/" and no trailing one, the options as their JSON
        assertThat(jdbcTemplate.queryForObject("SELECT path FROM dmp_api_info WHERE id = ?", String.class, sqlId)).isEqualTo("/m/person");
        assertThat(jdbcTemplate.queryForObject("SELECT options FROM dmp_api_info WHERE id = ?", String.class, sqlId))
                .isEqualTo("{\"script\":\"select * from person where dept = #{dept}\",\"type\":\"select\",\"datasource\":\"apidata\"}");

        JsonNode page = assertOk(manage(get("/manage/api/find").param("groupId", group).param("pageNo", "1").param("pageSize", "3")));
        assertThat(page.path("total").asInt()).isEqualTo(4);
        assertThat(page.path("records")).hasSize(3);
        JsonNode only = assertOk(manage(get("/manage/api/find").param("groupId", group).param("groupIdOnly", "true")));
        assertThat(only.path("total").asInt()).isEqualTo(3);
        JsonNode found = assertOk(manage(get("/manage/api/find").param("executorName", "sql").param("name", "m-人")));
        assertThat(found.path("records")).hasSize(1);
        JsonNode record = found.path("records").get(0);
        assertThat(record.path("groupPath").asText()).isEqualTo("/m-接口组/m-接口子组");
        assertThat(record.path("options").path("datasource").asText()).isEqualTo("apidata");
        assertThat(record.path("paramList").get(0).path("name").asText()).isEqualTo("dept");

        assertThat(assertOk(manage(get("/manage/api/api/checkApiPath").param("id", "").param("path", "m/person/"))).asBoolean()).isTrue();
        assertThat(assertOk(manage(get("/manage/api/api/checkApiPath").param("id", sqlId).param("path", "/m/person"))).asBoolean()).isFalse();
        // neither a new API nor another one updated takes a path in use
        for (ObjectNode taken : List.of(api("m-重复", "/m/person", "sql", "select 1", "list", group), api("m-问候", "/m/person", "sql", "select 1", "list", group).put("id", helloId))) {
            assertThat(manageJson("/manage/api/save", taken).path("message").asText()).isEqualTo("path不能重复:/m/person");
        }
        // true: the name is free
        assertThat(assertOk(manage(get("/manage/api/checkApiName").param("apiName", "m-人员"))).asBoolean()).isFalse();
        assertThat(assertOk(manage(get("/manage/api/checkApiName").param("apiName", "m-无此名"))).asBoolean()).isTrue();

        assertOk(manage(post("/manage/api/setEnabled").param("id", sqlId).param("enable", "false")));
        assertThat(assertOk(manage(get("/manage/api/find").param("groupId", group).param("enabled", "false"))).path("total").asInt()).isEqualTo(1);
        assertOk(manage(post("/manage/api/deleteApiInfo").param("id", sqlId)));
        assertThat(assertOk(manage(get("/manage/api/find").param("id", sqlId))).path("total").asInt()).isZero();
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_param WHERE api_info_id = ?", Integer.class, sqlId)).isZero();

        // the engine stand-in reads no script: it declares no parameters
        assertThat(assertOk(manage(get("/manage/api/listSplParam").param("splName", "m_stats")))).isEmpty();
    }

    @Test
    void clientsWithAttributes() throws Exception {
        JsonNode client = saveClient("m-客户端", "org", "o1", "region", "east");
        String id = client.path("id").asText();
        assertThat(client.path("appKey").asText()).hasSize(16);
        assertThat(client.path("appSecret").asText()).hasSize(32);
        assertThat(client.path("attributeList")).hasSize(2);
        assertThat(manageJson("/manage/api/client/save", mapper.createObjectNode().put("name", "m-客户端").put("enabled", true))
                .path("message").asText()).isEqualTo("名字已存在");
        assertThat(assertOk(manage(get("/manage/api/client/clientExists").param("name", "m-客户端"))).asBoolean()).isTrue();
        assertThat(assertOk(manage(get("/manage/api/client/clientExists").param("id", id).param("name", "m-客户端"))).asBoolean()).isFalse();

        // an update keeps the keys and replaces the attributes
        ObjectNode update = mapper.createObjectNode().put("id", id).put("name", "m-客户端").put("enabled", true);
        update.putArray("attributeList").addObject().put("attrName", "org").put("attrValue", "o2");
        JsonNode updated = assertOk(manageJson("/manage/api/client/save", update));
        assertThat(updated.path("appKey").asText()).isEqualTo(client.path("appKey").asText());
        assertThat(updated.path("attributeList")).hasSize(1);

        assertOk(manage(post("/manage/api/client/setEnabled").param("clientId", id).param("enabled", "false")));
        JsonNode page = assertOk(manage(get("/manage/api/client/find").param("name", "m-客户").param("enabled", "false")));
        assertThat(page.path("total").asInt()).isEqualTo(1);
        assertThat(page.path("records").get(0).path("attributeList").get(0).path("attrValue").asText()).isEqualTo("o2");

        assertOk(manage(post("/manage/api/client/delete").param("id", id)));
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM dmp_api_client_attribute WHERE client_id = ?", Integer.class, id)).isZero();
        assertThat(assertOk(manage(get("/manage/api/client/find").param("name", "m-客户"))).path("total").asInt()).isZero();
    }

    @Test
    void grantsBothWaysAndRegrantOfAPair() throws Exception {
        String group = saveGroup("m-授权组", "0");
        String api1 = saveApi(api("m-授权1", "/m/grant1", "groovy", "class A { def process(Map p) { 1 } }", "raw", group));
        String api2 = saveApi(api("m-授权2", "/m/grant2", "groovy", "class A { def process(Map p) { 2 } }", "raw", group));
        JsonNode c1 = saveClient("m-授权甲");
        JsonNode c2 = saveClient("m-授权乙");
        String id1 = c1.path("id").asText();
        String id2 = c2.path("id").asText();

        assertOk(manageJson("/manage/api/auth/apiGrantToClients", mapper.createObjectNode().put("apiId", api1).putPOJO("clientIdList", List.of(id1, id2, "nobody"))));
        assertThat(assertOk(manage(get("/manage/api/auth/listAuthorizedClientIds").param("apiId", api1)))).extracting(JsonNode::asText).containsExactlyInAnyOrder(id1, id2);
        assertThat(names(assertOk(manage(get("/manage/api/auth/listAuthorizedClients").param("apiId", api1))))).containsExactlyInAnyOrder("m-授权甲", "m-授权乙");

        // a list of APIs to one client replaces that client's grants
        assertOk(manageJson("/manage/api/auth/apiListGrantToClient", mapper.createObjectNode().put("clientId", id2).putPOJO("apiIdList", List.of(api2))));
        assertThat(assertOk(manage(get("/manage/api/auth/listClientApiIds").param("clientId", id2)))).extracting(JsonNode::asText).containsExactly(api2);
        assertThat(names(assertOk(manage(get("/manage/api/auth/listClientApi").param("clientId", id1))))).containsExactly("m-授权1");

        // the same pair again: one row, its expiry date replaced, then taken away
        grant(c1, api1, "2030/01/02 03:04:05");
        String expiry = "SELECT expiry_date FROM dmp_api_authorization WHERE client_id = ? AND api_id = ?";
        assertThat(jdbcTemplate.queryForList(expiry, String.class, id1, api1)).hasSize(1).allMatch(d -> d.startsWith("2030-01-02 03:04:05"));
        grant(c1, api1, null);
        assertThat(jdbcTemplate.queryForList(expiry, String.class, id1, api1)).containsExactly((String) null);
    }
}
