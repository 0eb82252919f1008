/*
 * Drives the transition endpoints over MockMvc, each request carrying the current user's session
 * token in a JSESSIONID header. TABLE_FLOW and CSV_FLOW are flow graphs in JSON, used both as
 * stored content and as input for script generation. The tests check the generated script text,
 * saving and searching, the group tree, sharing by user, role and organ, and locking. catchScripts
 * swaps the engine's JDBC driver for a proxy that records scripts and close calls, and
 * restoreEngine puts the original drivers back. tearDown empties the transition tables but keeps
 * group '0', the root.
 */
package com.lannovik.dmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.json.JSONObject;

import com.fasterxml.jackson.databind.JsonNode;
import com.syritia.core.WebTest;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The transition jobs over HTTP, logged in: transitions, runs, groups, sharing, the workbench and
 * locking.
 */
class TransitionJobsTest extends WebTest {

    /** table input -> value mapping -> result output, with a date and a string parameter */
    static final String TABLE_FLOW = "{\"nodes\":["
            + "{\"id\":\"t1\",\"name\":\"src\",\"type\":\"table-input\",\"x\":0,\"y\":0,\"datasource\":\"pg\","
            + "\"sql\":\"select id,state from orders where day=? and who=?\",\"params\":[{\"expression\":\"day\"},{\"expression\":\"who\"}],"
            + "\"metadata\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"state\",\"type\":\"string\"}]},"
            + "{\"id\":\"t2\",\"name\":\"mapped\",\"type\":\"value-mapping\",\"x\":0,\"y\":100,\"valueField\":\"state\","
            + "\"targetField\":\"stateName\",\"mapValues\":[{\"sourceValue\":\"1\",\"targetValue\":\"open\"}]},"
            + "{\"id\":\"t3\",\"name\":\"out\",\"type\":\"result-output\",\"x\":0,\"y\":200}],"
            + "\"edges\":[{\"id\":\"e1\",\"sourceNodeId\":\"t1\",\"targetNodeId\":\"t2\"},{\"id\":\"e2\",\"sourceNodeId\":\"t2\",\"targetNodeId\":\"t3\"}],"
            + "\"params\":[{\"name\":\"day\",\"dataType\":\"DATE\",\"defaultValue\":\"2024-05-01\"},"
            + "{\"name\":\"who\",\"dataType\":\"STRING\",\"defaultValue\":\"ann\"}]}";

    /** CSV input -> field split -> CSV output */
    static final String CSV_FLOW = "{\"nodes\":["
            + "{\"id\":\"c1\",\"name\":\"csvIn\",\"type\":\"csv-input\",\"x\":0,\"y\":0,\"filePath\":\"/data/in.csv\",\"hasTitle\":true},"
            + "{\"id\":\"c2\",\"name\":\"split\",\"type\":\"field-split\",\"x\":0,\"y\":100,\"valueField\":\"addr\",\"separator\":\"-\","
            + "\"newFields\":[{\"name\":\"city\"},{\"name\":\"street\"}]},"
            + "{\"id\":\"c3\",\"name\":\"csvOut\",\"type\":\"csv-output\",\"x\":0,\"y\":200,\"filePath\":\"/data/out.csv\",\"separator\":\";\"}],"
            + "\"edges\":[{\"id\":\"e1\",\"sourceNodeId\":\"c1\",\"targetNodeId\":\"c2\"},{\"id\":\"e2\",\"sourceNodeId\":\"c2\",\"targetNodeId\":\"c3\"}]}";

    /**
     * Tokens are kept per user id, so switching back to a user within a test reuses that user's
     * session instead of logging in again.
     */
    private final Map<String, String> tokens = new HashMap<>();
    /** the statements and connections the engine's driver saw closed */
    private final List<String> closed = new ArrayList<>();
    /**
     * This is the token call sends, switched by loginAs.
     */
    private String token;

    @BeforeEach
    void logIn() throws Exception {
        loginAs("trans-owner");
    }

    @AfterEach
    void tearDown() {
        jdbcTemplate.update("delete from dmp_transition");
        // Group '0' is the root of the tree and has to survive between tests; the tree and move
        // tests expect it first.
        jdbcTemplate.update("delete from dmp_transition_group where id <> '0'");
        jdbcTemplate.update("delete from sys_trans_auth");
    }

    @Test
    void getSplOfTheThreeKindsOfTransitions() throws Exception {
        // getSpl takes the raw flow JSON as a text body and returns the generated script in data.
        String spl = call(post("/manage/trans/getSpl").contentType(MediaType.TEXT_PLAIN).content(TABLE_FLOW)).path("data").asText();
        // The expected script runs as follows. The source's connect comes first, then one line per
        // parameter: DATE defaults are wrapped in date() and STRING ones are quoted. Node steps
        // are indented under a block, and each node's preview is logged as JSON capped at 20 rows.
        // The last node's result is capped at 1000 rows, and the connection is closed before the
        // final return.
        assertThat(spl).startsWith(">pg=connect(\"pg\")\n>day=date(\"2024-05-01\")\n>who=\"ann\"\n>__logData=create(")
                .contains("\t>src=pg.query(\"select id,state from orders where day=? and who=?\",day,who)\n")
                .contains("\t>mapped.run(case(string(state),\"1\":\"open\";state):stateName)\n")
                .contains("json(if(src.count()>20,src.m(1:20),src))")
                .endsWith("return if(mapped.count()>1000,mapped.m(1:1000),mapped),__logData\n>pg.close()\nreturn null,__logData\n");

        // The CSV flow names no datasource, so no connect is made. Input with hasTitle becomes
        // import@t, the split becomes alter with the new field names, and the output exports with
        // its own separator.
        spl = call(post("/manage/trans/getSpl").contentType(MediaType.TEXT_PLAIN).content(CSV_FLOW)).path("data").asText();
        assertThat(spl).doesNotContain("connect(")
                .contains("\t>__file=file(\"/data/in.csv\")\n\t>csvIn=__file.import@t()\n")
                .contains("\t>split.alter(city,street)\n")
                .contains("\t>csvOut=split\n\t>__file=file(\"/data/out.csv\")\n\t>__file.export(csvOut;\";\")\n");
    }

    @Test
    void saveUpdateGetListFindImportDelete() throws Exception {
        // A null parent makes G1 a top-level group, which is why groupPath reads /G1.
        String groupId = saveGroup("G1", null);
        save(new JSONObject().set("name", "first").set("groupId", groupId).set("content", CSV_FLOW));
        save(new JSONObject().set("name", "second").set("groupId", groupId).set("content", CSV_FLOW));
        JsonNode first = findByName("first");
        // "Owner" is the full name loginAs made for "trans-owner": the text after the first
        // hyphen, with a capital first letter.
        assertThat(first.path("creator").asText()).isEqualTo("Owner");
        assertThat(first.path("groupPath").asText()).isEqualTo("/G1");

        // saved again with changes: the script is made from the new content
        save(new JSONObject().set("id", first.path("id").asText()).set("name", "first2").set("content", TABLE_FLOW));
        JsonNode got = call(get("/manage/trans/getById").param("id", first.path("id").asText())).path("data");
        assertThat(got.path("name").asText()).isEqualTo("first2");
        assertThat(got.path("groupName").asText()).isEqualTo("G1");
        assertThat(got.path("spl").asText()).contains(">src=pg.query(");
        JsonNode byIds = call(post("/manage/trans/getByIds").contentType(MediaType.APPLICATION_JSON)
                .content("[\"" + first.path("id").asText() + "\"]")).path("data");
        assertThat(byIds).hasSize(1);

        // pageSize 1 gives one row, while total still counts both transitions in the group.
        JsonNode page = call(get("/manage/trans/listByGroupId").param("groupId", groupId).param("pageSize", "1"))
                .path("data");
        assertThat(page.path("total").asInt()).isEqualTo(2);
        assertThat(page.path("data")).hasSize(1);
        assertThat(page.path("data").get(0).path("groupName").asText()).isEqualTo("G1");

        // imp1 comes in with no group, and imp2 goes into G1 with locked set to 1.
        call(post("/manage/trans/importTransitions").contentType(MediaType.APPLICATION_JSON).content(
                "[{\"name\":\"imp1\",\"content\":\"{}\"},{\"name\":\"imp2\",\"groupId\":\"" + groupId + "\",\"locked\":1}]"));
        // The name search matches on part of the name: "imp" finds imp1 and imp2.
        assertThat(find("name", "imp").path("total").asInt()).isEqualTo(2);
        // Three are in G1: first2, second and imp2.
        assertThat(find("groupId", groupId).path("total").asInt()).isEqualTo(3);
        // All four transitions (first2, second, imp1, imp2) count as created by the user who
        // imported or saved them.
        assertThat(find("creatorId", "trans-owner").path("total").asInt()).isEqualTo(4);
        assertThat(find("creatorId", "nobody").path("total").asInt()).isZero();
        // The locked flag sent with imp2 is not kept on import.
        assertThat(findByName("imp2").path("locked").asInt()).isZero();

        call(post("/manage/trans/delete").param("id", first.path("id").asText()));
        // getById for a removed id answers with null data rather than an error code.
        assertThat(call(get("/manage/trans/getById").param("id", first.path("id").asText())).path("data").isNull()).isTrue();
    }

    @Test
    void executeAndExecuteByIdSendTheScriptToTheEngine() throws Exception {
        // The driver must be swapped before execute, or the request would reach the real engine
        // driver.
        List<String> scripts = catchScripts();
        JsonNode result = call(post("/manage/trans/execute").contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().set("name", "run").set("content", TABLE_FLOW).toString()));
        // no script runs in the engine stand-in: two empty data sets come back
        assertThat(result.path("code").asInt()).isEqualTo(200);
        // Two empty data sets come back. The statement is closed before the connection, and each
        // exactly once.
        assertThat(result.path("data")).hasSize(2);
        assertThat(closed).containsExactly("statement", "connection");
        // Scripts sent to the engine start with "=" and, when executed from content, include the
        // per-node preview JSON.
        assertThat(scripts.get(0)).startsWith("=>pg=connect(\"pg\")").contains("json(if(src.count()>20");

        String id = findByName("run").path("id").asText();
        // Request parameters named after flow parameters override defaults: who becomes bob while
        // day keeps its default. Running by id leaves out the preview logging.
        result = call(post("/manage/trans/executeById").param("id", id).param("who", "bob"));
        assertThat(result.path("code").asInt()).isEqualTo(200);
        assertThat(result.path("data").path("datas")).isEmpty();
        assertThat(scripts.get(1)).contains(">day=date(\"2024-05-01\")\n>who=\"bob\"\n").doesNotContain("json(if(");

        JsonNode params = call(get("/manage/trans/getTransParamListById").param("id", id)).path("data");
        // Parameters come back in the order they were declared in the flow.
        assertThat(params).extracting(p -> p.path("name").asText() + ":" + p.path("dataType").asText())
                .containsExactly("day:DATE", "who:STRING");
    }

    @Test
    void metadataAndDataOfOneNodeComeFromItsPreview() throws Exception {
        List<String> scripts = catchScripts();
        String body = new JSONObject().set("nodeId", "t1").set("content", TABLE_FLOW).toString();
        // Both calls preview node t1 through a cursor on its own connection. The scripts below
        // show metadata fetching 1 row and data fetching 1000, with the cursor and the connection
        // closed before return.
        JsonNode metadata = call(post("/manage/trans/getMetadataById").contentType(MediaType.APPLICATION_JSON).content(body));
        assertThat(metadata.path("data")).isEmpty();
        JsonNode data = call(post("/manage/trans/getDataByNodeId").contentType(MediaType.APPLICATION_JSON).content(body));
        assertThat(data.path("data").path("columns")).isEmpty();
        assertThat(scripts).containsExactly(
                "=>__datasource=connect(\"pg\")\n>src=__datasource.cursor(\"select id,state from orders where day=? and who=?\",day,who)\n"
                        + ">__data=src.fetch(1)\n>src.close()\n>__datasource.close()\nreturn __data\n",
                "=>__datasource=connect(\"pg\")\n>src=__datasource.cursor(\"select id,state from orders where day=? and who=?\",day,who)\n"
                        + ">__data=src.fetch(1000)\n>src.close()\n>__datasource.close()\nreturn __data\n");
    }

    @Test
    void groupsNestTreeAndDeleteOnlyWhenEmpty() throws Exception {
        String a = saveGroup("A", null);
        String b = saveGroup("B", a);
        save(new JSONObject().set("name", "inB").set("groupId", b).set("content", CSV_FLOW));

        // The first tree node is always the root, id "0", and paths are built from group names
        // from the root down.
        JsonNode root = call(post("/manage/transGroup/tree")).path("data").get(0);
        JsonNode groupA = root.path("children").get(0);
        assertThat(root.path("id").asText()).isEqualTo("0");
        assertThat(groupA.path("path").asText()).isEqualTo("/A");
        assertThat(groupA.path("children").get(0).path("path").asText()).isEqualTo("/A/B");
        assertThat(groupA.path("children").get(0).path("children")).isEmpty();

        // isInclude=true adds transitions as leaves under their group, flagged by trans and with
        // the transition name appended to the path.
        JsonNode withTrans = call(post("/manage/transGroup/tree").param("isInclude", "true")).path("data")
                .get(0).path("children").get(0).path("children").get(0);
        JsonNode trans = withTrans.path("children").get(0);
        assertThat(trans.path("trans").asBoolean()).isTrue();
        assertThat(trans.path("path").asText()).isEqualTo("/A/B/inB");

        // A group with a transition anywhere beneath it (here in subgroup B) is refused with code
        // 600; once the transition is gone, the delete goes through.
        JsonNode refused = call(post("/manage/transGroup/delete").param("id", a));
        assertThat(refused.path("code").asInt()).isEqualTo(600);
        call(post("/manage/trans/delete").param("id", trans.path("id").asText()));
        assertThat(call(post("/manage/transGroup/delete").param("id", a)).path("code").asInt()).isEqualTo(200);
    }

    @Test
    void movedGroupTakesItsSubgroupsAlongAndTheRootSavedAgainStaysTheRoot() throws Exception {
        String a = saveGroup("A", null);
        String b = saveGroup("B", null);
        saveGroup("C", a);
        // Saving A with a new parentId moves it under B. Its child C follows, so C's path becomes
        // /B/A/C.
        call(post("/manage/transGroup/save").param("id", a).param("name", "A").param("parentId", b));
        // The root is saved again under a new name, and it keeps id "0" and its place at the top
        // of the tree.
        call(post("/manage/transGroup/save").param("id", "0").param("name", "分组"));

        JsonNode root = call(post("/manage/transGroup/tree")).path("data").get(0);
        assertThat(root.path("id").asText()).isEqualTo("0");
        assertThat(root.path("children").get(0).path("children").get(0).path("children").get(0).path("path").asText())
                .isEqualTo("/B/A/C");

        // deleting B takes the groups beneath it along
        call(post("/manage/transGroup/delete").param("id", b));
        // After B is deleted, only the root row is left.
        assertThat(jdbcTemplate.queryForList("select id from dmp_transition_group", String.class)).containsExactly("0");
    }

    @Test
    void sharingReachesUsersThroughUserRoleAndOrgan() throws Exception {
        // trans-reader gets trans-role, and trans-parttimer gets a part-time post in trans-organ.
        // Their home organ is trans-organ-x, so only the part-time post links them to the organ
        // grant.
        jdbcTemplate.update("insert into sys_user_role(user_id, role_id) values('trans-reader', 'trans-role')");
        jdbcTemplate.update("insert into sys_part_time(id, user_id, organ_id) values('trans-pt', 'trans-parttimer', 'trans-organ')");
        save(new JSONObject().set("name", "shared").set("content", CSV_FLOW));
        save(new JSONObject().set("name", "mine only").set("content", CSV_FLOW));
        String transId = findByName("shared").path("id").asText();

        // The grant levels are user 1, role 2 and organ 1.
        call(post("/transAuth/save").contentType(MediaType.APPLICATION_JSON).content("{\"transId\":\"" + transId + "\","
                + "\"userList\":[{\"id\":\"trans-reader\",\"shareLevel\":1}],\"roleList\":[{\"id\":\"trans-role\",\"shareLevel\":2}],"
                + "\"organList\":[{\"id\":\"trans-organ\",\"shareLevel\":1}]}"));
        JsonNode grants = call(post("/transAuth/getTransAuth").param("transId", transId)).path("data");
        assertThat(grants.path("userList").get(0).path("id").asText()).isEqualTo("trans-reader");
        assertThat(grants.path("roleList").get(0).path("shareLevel").asInt()).isEqualTo(2);
        assertThat(grants.path("organList").get(0).path("id").asText()).isEqualTo("trans-organ");

        loginAs("trans-reader"); // directly at 1 and through the role at 2: the highest level
        JsonNode shared = call(post("/workbench/sharedTrans").param("pageNo", "1").param("pageSize", "10"))
                .path("data").path("data");
        assertThat(shared).hasSize(1);
        assertThat(shared.get(0).path("shareLevel").asInt()).isEqualTo(2);
        // creator shows the owner's full name, not the reader's.
        assertThat(shared.get(0).path("creator").asText()).isEqualTo("Owner");
        // myTrans lists only transitions the user created, and the reader created none.
        assertThat(call(post("/workbench/myTrans").param("pageNo", "1").param("pageSize", "10"))
                .path("data").path("total").asInt()).isZero();

        loginAs("trans-parttimer"); // through the part-time organ
        // sharedTrans also filters by part of the name; the part-timer's level comes from the
        // organ grant alone.
        shared = call(post("/workbench/sharedTrans").param("name", "shar").param("pageNo", "1").param("pageSize", "10"))
                .path("data").path("data");
        assertThat(shared.get(0).path("shareLevel").asInt()).isEqualTo(1);

        loginAs("trans-owner");
        JsonNode mine = call(post("/workbench/myTrans").param("pageNo", "1").param("pageSize", "10")).path("data");
        assertThat(mine.path("total").asInt()).isEqualTo(2);
        // An owner does not see their own transitions among shared ones, even though they carry
        // grants.
        assertThat(call(post("/workbench/sharedTrans").param("pageNo", "1").param("pageSize", "10"))
                .path("data").path("total").asInt()).isZero();

        // saved again with empty lists: no grant is left
        call(post("/transAuth/save").contentType(MediaType.APPLICATION_JSON).content("{\"transId\":\"" + transId + "\"}"));
        // Saving with no lists replaces the earlier grants with nothing.
        assertThat(jdbcTemplate.queryForObject("select count(*) from sys_trans_auth", Integer.class)).isZero();
    }

    @Test
    void lockingKeepsOthersFromSaving() throws Exception {
        save(new JSONObject().set("name", "locked one").set("content", CSV_FLOW));
        String id = findByName("locked one").path("id").asText();
        // setLocked answers true when the lock is taken, and isLocked answers with the full name
        // of whoever holds it.
        assertThat(call(post("/transAuth/setLocked").param("transId", id).param("locked", "true")).path("data").asBoolean()).isTrue();
        assertThat(call(post("/transAuth/isLocked").param("transId", id)).path("data").asText()).isEqualTo("Owner");

        loginAs("trans-reader");
        // Another user cannot release the lock (false), and saving over a locked transition is
        // refused with code 600 and the lock message.
        assertThat(call(post("/transAuth/setLocked").param("transId", id).param("locked", "false")).path("data").asBoolean()).isFalse();
        JsonNode refused = call(post("/manage/trans/save").contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().set("id", id).set("name", "taken").toString()));
        assertThat(refused.path("code").asInt()).isEqualTo(600);
        assertThat(refused.path("message").asText()).isEqualTo("转换流程已被锁定，不能修改！");

        loginAs("trans-owner");
        assertThat(call(post("/transAuth/setLocked").param("transId", id).param("locked", "false")).path("data").asBoolean()).isTrue();
        // Once unlocked, isLocked answers with null data.
        assertThat(call(post("/transAuth/isLocked").param("transId", id)).path("data").isNull()).isTrue();
    }

    /** logs in as this user (full name: the id's last part with a capital), made in trans-organ-x if new */
    private void loginAs(String userId) throws Exception {
        // On first use the user row is created or overwritten by H2's MERGE … KEY(id). Its
        // password is PWD_123456, matching the "123456" used to log in, and its organ is
        // trans-organ-x. For example, "trans-owner" gives the name "owner" and the full name
        // "Owner".
        if (!tokens.containsKey(userId)) {
            String name = userId.substring(userId.indexOf('-') + 1);
            String fullname = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            jdbcTemplate.update("merge into sys_user(id, username, pwd, fullname, organ_id, enabled) key(id) values(?, ?, ?, ?, 'trans-organ-x', 1)",
                    userId, userId, PWD_123456, fullname);
            // The session id mixes the user id with nanoTime, so each login in the run gets its
            // own session.
            tokens.put(userId, token(userId, "123456", "trans-" + userId + System.nanoTime()));
        }
        token = tokens.get(userId);
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json(request.header("JSESSIONID", token));
    }

    private void save(JSONObject trans) throws Exception {
        JsonNode result = call(post("/manage/trans/save").contentType(MediaType.APPLICATION_JSON).content(trans.toString()));
        // Every save is required to answer 200, so a refused save fails the test here and not at a
        // later lookup.
        assertThat(result.path("code").asInt()).isEqualTo(200);
    }

    private String saveGroup(String name, String parentId) throws Exception {
        call(parentId == null ? post("/manage/transGroup/save").param("name", name)
                : post("/manage/transGroup/save").param("name", name).param("parentId", parentId));
        // The id is read back by name, so group names must be unique within a test; queryForObject
        // throws when more than one row matches.
        return jdbcTemplate.queryForObject("select id from dmp_transition_group where name = ?", String.class, name);
    }

    private JsonNode find(String key, String value) throws Exception {
        return call(get("/manage/trans/find").param(key, value)).path("data");
    }

    private JsonNode findByName(String name) throws Exception {
        // Takes the first row of the first page, which assumes the name matches a single
        // transition or the wanted one comes first.
        return find("name", name).path("data").get(0);
    }

    /**
     * Takes the place of the engine's driver for jdbc:esproc:local:// until the test ends, keeping
     * the scripts sent to it (and in closed what is closed) and answering as the engine stand-in
     * does: no result set.
     */
    private List<String> catchScripts() throws Exception {
        // Loading the class lets the engine's driver register itself with DriverManager, so it is
        // present to be taken out below instead of turning up later.
        Class.forName("com.esproc.jdbc.InternalDriver");
        List<Driver> engines = new ArrayList<>();
        for (Driver driver : Collections.list(DriverManager.getDrivers())) {
            // Every registered driver that accepts the engine's local URL is removed and kept in
            // engines, so the catcher is the only one that answers that URL.
            if (driver.acceptsURL("jdbc:esproc:local://")) {
                engines.add(driver);
                DriverManager.deregisterDriver(driver);
            }
        }
        List<String> scripts = new ArrayList<>();
        Statement statement = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Statement.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("executeQuery")) {
                        // executeQuery's only argument is the script text, which is recorded in
                        // order of sending.
                        scripts.add((String) args[0]);
                    } else if (method.getName().equals("close")) {
                        closed.add("statement");
                    }
                    // Methods that return boolean get false, and everything else gets null, so
                    // executeQuery returns no result set.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        closed.add("connection");
                    }
                    // Only createStatement returns something (the recording statement); every
                    // other connection method returns null.
                    return method.getName().equals("createStatement") ? statement : null;
                });
        Driver catcher = new Driver() {
            public Connection connect(String url, Properties info) {
                // Returning null for other URLs follows the Driver contract, so DriverManager goes
                // on to other drivers for them.
                return acceptsURL(url) ? connection : null;
            }
            public boolean acceptsURL(String url) {
                return url.startsWith("jdbc:esproc:local://");
            }
            public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
                return new DriverPropertyInfo[0];
            }
            public int getMajorVersion() {
                return 1;
            }
            public int getMinorVersion() {
                return 0;
            }
            public boolean jdbcCompliant() {
                return false;
            }
            public Logger getParentLogger() {
                return null;
            }
        };
        DriverManager.registerDriver(catcher);
        // The restore step takes the catcher out and puts the engine drivers back; restoreEngine
        // runs it after the test.
        restore = () -> {
            DriverManager.deregisterDriver(catcher);
            for (Driver engine : engines) {
                DriverManager.registerDriver(engine);
            }
        };
        return scripts;
    }

    /**
     * Stays null in tests that never called catchScripts, so restoreEngine has nothing to undo.
     */
    private ThrowingRunnable restore;

    /**
     * Unlike Runnable, this may throw, which the DriverManager calls in restore need.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @AfterEach
    void restoreEngine() throws Exception {
        if (restore != null) {
            restore.run();
            // Cleared after running, so the drivers are never registered twice.
            restore = null;
        }
    }
}
