/*
 * Drives the administration HTTP API end to end through MockMvc, covering organs, users, roles,
 * modules, grants, logs, files and the system sync endpoints. Before each test, logIn fetches a
 * fresh admin token. The helpers send that token as the JSESSIONID header, then either unwrap the
 * response envelope's data after requiring code 200, or return its message for the refusal cases.
 * The save endpoints do not return ids, so tests find them by listing and matching a field.
 * Several tests delete what they made before asserting, so the cleanup runs even when the
 * assertion fails, and the file tests check the target/files folder on disk as well as the
 * listings.
 */
package com.syritia.core;

import cn.hutool.core.io.FileUtil;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The administration jobs of a logged-in admin: users, organs, roles, modules, grants, logs,
 * files and the system sync.
 */
class AdministrationTest extends WebTest {

    /**
     * Session token of the admin, replaced before every test by logIn.
     */
    private String admin;

    @BeforeEach
    void logIn() throws Exception {
        // The nanoTime suffix gives each call of logIn a distinct third argument.
        admin = token("admin", "123456", "adm-" + System.nanoTime());
    }

    /**
     * Sends the token as a JSESSIONID request header, not a cookie; tests pass other users' tokens
     * here to act as them.
     */
    private MockHttpServletRequestBuilder as(String token, MockHttpServletRequestBuilder request) {
        return request.header("JSESSIONID", token);
    }

    /**
     * Always runs as admin. A code other than 200 fails the test, and the whole response is shown
     * as the assertion description. The result is path("data"), so an absent field gives a missing
     * node, never null.
     */
    private JsonNode data(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode resp = json(as(admin, request));
        assertThat(resp.path("code").asInt()).as(resp.toString()).isEqualTo(200);
        return resp.path("data");
    }

    /**
     * Used for refused requests: it checks no code and returns only the message text of the
     * envelope.
     */
    private String message(MockHttpServletRequestBuilder request) throws Exception {
        return json(as(admin, request)).path("message").asText();
    }

    /**
     * Collects the text of one field from each element, in response order, so containsExactly also
     * checks ordering.
     */
    private List<String> values(JsonNode list, String field) {
        List<String> values = new ArrayList<>();
        list.forEach(node -> values.add(node.path(field).asText()));
        return values;
    }

    /**
     * Linear search that returns the id of the first element whose field equals value. If none
     * matches, the AssertionError prints the whole list.
     */
    private String idOf(JsonNode list, String field, String value) {
        for (JsonNode node : list) {
            if (value.equals(node.path(field).asText())) {
                return node.path("id").asText();
            }
        }
        throw new AssertionError(value + " not in " + list);
    }

    /**
     * Because save returns no id, the new organ is found among the direct children of parentId by
     * name, which therefore must be unique among its siblings.
     */
    private String saveOrgan(String name, String parentId) throws Exception {
        data(post("/organ/save").param("organName", name).param("parentId", parentId));
        return idOf(data(get("/organ/subOrganList").param("parentId", parentId)), "organName", name);
    }

    @Test
    void organsTreeListAndTheirRefusals() throws Exception {
        // Builds a three-level chain under organ 1, the only top-level organ according to the
        // check on subOrganList below.
        String east = saveOrgan("华东区", "1");
        String shanghai = saveOrgan("上海分公司", east);
        String pudong = saveOrgan("浦东营业部", shanghai);

        // The name filter matches substrings and only the third level contains it, so total is 1
        // and pageSize does not cut the count.
        JsonNode page = data(get("/organ/organList").param("organName", "营业部").param("pageSize", "1"));
        assertThat(page.path("total").asLong()).isEqualTo(1);
        // With parentId the list holds only direct children, so the first child of east is
        // shanghai and not its grandchild.
        assertThat(data(get("/organ/organList").param("parentId", east)).path("data").get(0).path("id").asText()).isEqualTo(shanghai);
        // Without a parentId, subOrganList returns the top level, which must be exactly organ 1.
        assertThat(values(data(get("/organ/subOrganList")), "id")).containsExactly("1");
        JsonNode tree = data(get("/organ/organTree")).get(0);
        assertThat(tree.path("value").asText()).isEqualTo("1");
        // Checks the nested value/label/children serialization as one string, so field order and
        // nesting depth both matter.
        assertThat(tree.path("children").toString()).contains("{\"value\":\"" + east + "\",\"label\":\"华东区\",\"children\":[{\"value\":\""
                + shanghai + "\",\"label\":\"上海分公司\",\"children\":[{\"value\":\"" + pudong + "\"");

        // not under itself nor under its own child
        assertThat(message(post("/organ/update").param("id", east).param("parentId", east))).isEqualTo("本机构不能用于自身上级机构");
        // pudong is a grandchild of east, so the refusal must name the descendant found, not only
        // the direct child.
        assertThat(message(post("/organ/update").param("id", east).param("parentId", pudong))).contains("浦东营业部").contains("是本机构的下级机构");
        // not deleted while it has children or users
        assertThat(message(get("/organ/deleteOrgan").param("id", shanghai))).isEqualTo("该机构包含下级机构，不能删除。");
        // pudong has no children, so giving it a user exercises the second rule alone.
        data(post("/user/save").param("username", "pudong1").param("organId", pudong));
        assertThat(message(get("/organ/deleteOrgan").param("id", pudong))).isEqualTo("该机构包含用户，不能删除。");
    }

    @Test
    void usersTheirRolesPasswordsAndPartTimes() throws Exception {
        String organ = saveOrgan("用户测试部", "1");
        data(post("/role/save").param("roleName", "用户测试角色").param("organId", organ));
        // roleList is paged, so the rows sit in the data field inside the envelope's data.
        String role = idOf(data(get("/role/roleList").param("organId", organ)).path("data"), "roleName", "用户测试角色");
        // sun gets the role and orderNo 1, zhou gets orderNo 2. Page 2 of size 1 is then expected
        // to hold zhou, while total still counts both.
        data(post("/user/save").param("username", "sun").param("fullname", "孙一").param("organId", organ).param("orderNo", "1").param("roles", role));
        data(post("/user/save").param("username", "zhou").param("fullname", "周二").param("organId", organ).param("orderNo", "2"));
        // A second save with a taken username is refused, and validateUsername reports the name as
        // not available.
        assertThat(message(post("/user/save").param("username", "sun").param("organId", organ))).isEqualTo("登录名已存在");
        assertThat(data(get("/user/validateUsername").param("username", "sun")).asBoolean()).isFalse();

        JsonNode byOrgan = data(get("/user/userList").param("organId", organ).param("pageSize", "1").param("pageNo", "2"));
        assertThat(byOrgan.path("total").asLong()).isEqualTo(2);
        assertThat(values(byOrgan.path("data"), "username")).containsExactly("zhou");
        // fullName matches a fragment of the full name, and username matches a prefix such as zho.
        assertThat(values(data(get("/user/userList").param("organId", organ).param("fullName", "孙")).path("data"), "username")).containsExactly("sun");
        assertThat(values(data(get("/user/userList").param("username", "zho")).path("data"), "username")).containsExactly("zhou");
        String sun = idOf(data(get("/user/userList").param("username", "sun")).path("data"), "username", "sun");
        assertThat(data(get("/role/getRolesByUser").param("userId", sun))).hasSize(1);

        // The update carries no roles parameter, and the next check expects the user's roles to be
        // cleared.
        data(post("/user/update").param("id", sun).param("fullname", "孙一一").param("organId", organ));
        assertThat(data(get("/role/getRolesByUser").param("userId", sun))).isEmpty();
        // A disabled user is listed under enabled=0, and its login fails with the same message as
        // a wrong password.
        data(get("/user/disableUser").param("id", sun));
        assertThat(values(data(get("/user/userList").param("organId", organ).param("enabled", "0")).path("data"), "fullname")).containsExactly("孙一一");
        assertThat(login("sun", "123456", "u-1").path("message").asText()).isEqualTo("账号或密码错误");
        data(get("/user/enableUser").param("id", sun));
        // Once enabled again the user can log in. The same sunToken stays valid through the
        // password changes below.
        String sunToken = token("sun", "123456", "u-2");
        // isDefaultPwd is true for a new user, false after updatePwd to another password, and true
        // again after the admin's resetPwd.
        assertThat(json(as(sunToken, get("/user/isDefaultPwd"))).path("data").asBoolean()).isTrue();
        json(as(sunToken, post("/updatePwd").param("oldPwd", "123456").param("newPwd", "s3cret")));
        assertThat(json(as(sunToken, get("/user/isDefaultPwd"))).path("data").asBoolean()).isFalse();
        data(get("/user/resetPwd").param("id", sun));
        assertThat(json(as(sunToken, get("/user/isDefaultPwd"))).path("data").asBoolean()).isTrue();

        // A part-time post links the user to another organ; its generated id is read back from
        // getUserPartTime.
        data(post("/user/savePartTime").param("userId", sun).param("organId", "1").param("post", "顾问"));
        String partTime = data(get("/user/getUserPartTime").param("userId", sun)).get(0).path("id").asText();
        data(post("/user/updateUserPartTime").param("id", partTime).param("post", "组长"));
        assertThat(data(get("/user/getUserPartTime").param("userId", sun)).get(0).path("post").asText()).isEqualTo("组长");
        // A missing id and an unknown id get distinct refusal messages.
        assertThat(message(post("/user/updateUserPartTime").param("post", "组长"))).isEqualTo("id不能为空");
        assertThat(message(post("/user/updateUserPartTime").param("id", "none").param("post", "组长"))).isEqualTo("没有找到对应的记录:id=none");
        data(post("/user/delUserPartTime").param("partTimeId", partTime));
        assertThat(data(get("/user/getUserPartTime").param("userId", sun))).isEmpty();

        // After deletion the login message changes from wrong password to unknown user, unlike the
        // disabled case.
        data(get("/user/deleteUser").param("id", sun));
        assertThat(login("sun", "123456", "u-3").path("message").asText()).isEqualTo("用户名不存在");
    }

    @Test
    void birthdaysComeBackInTheServersZone() throws Exception {
        // A date-only birthday is expected back as that date at midnight, with no day shift
        // between storing and reading.
        data(post("/user/save").param("username", "zheng").param("organId", "1").param("birthday", "1990-03-07"));
        JsonNode zheng = data(get("/user/userList").param("username", "zheng")).path("data").get(0);
        data(get("/user/deleteUser").param("id", zheng.path("id").asText()));
        assertThat(zheng.path("birthday").asText()).isEqualTo("1990-03-07 00:00:00");
    }

    @Test
    void rolesModulesGrantsAndProfile() throws Exception {
        data(post("/role/save").param("roleName", "报表员").param("organId", "1"));
        JsonNode all = data(get("/role/allRoleList"));
        String role = idOf(all, "roleName", "报表员");
        // validateRoleName reports a taken name as unavailable, but as available when roleId is
        // the role that owns it, as when editing its own name.
        assertThat(data(get("/role/validateRoleName").param("roleName", "报表员")).asBoolean()).isFalse();
        assertThat(data(get("/role/validateRoleName").param("roleName", "报表员").param("roleId", role)).asBoolean()).isTrue();

        // parentId 0 makes a top-level module; the next module hangs under it, and the tree must
        // nest it in the children field.
        data(post("/module/save").param("moduleName", "报表").param("url", "/report").param("orderNo", "50").param("parentId", "0").param("disabled", "0"));
        String report = idOf(data(get("/module/moduleList").param("moduleName", "报表")).path("data"), "moduleName", "报表");
        data(post("/module/save").param("moduleName", "日报").param("url", "/report/daily").param("orderNo", "51").param("parentId", report).param("disabled", "0"));
        String daily = idOf(data(get("/module/moduleList").param("parentId", report)).path("data"), "moduleName", "日报");
        assertThat(data(get("/module/allModuleTree")).toString()).contains("{\"value\":\"" + report + "\",\"label\":\"报表\",\"children\":[{\"value\":\"" + daily);

        // both ways: modules of a role, roles of a module
        data(post("/module/saveRoleModuleByRoleId").contentType(MediaType.APPLICATION_JSON)
                .content("{\"roleId\":\"" + role + "\",\"moduleIds\":[\"" + daily + "\"]}"));
        // The first call granted daily by role with a JSON body; this one grants the role to
        // module 91 by form parameters. The expected id list holds both, daily first, and module
        // 91 lists the role.
        data(post("/module/saveRoleModuleByModuleId").param("moduleId", "91").param("roleIds", role));
        assertThat(data(get("/module/moduleIdListByRoleId").param("roleId", role)).toString()).isEqualTo("[\"" + daily + "\",\"91\"]");
        assertThat(data(get("/module/RoleIdListBymoduleId").param("moduleId", "91")).toString()).isEqualTo("[\"" + role + "\"]");

        // wu holds only the new role, so its tree and menus show what that role reaches. The
        // report parent appears among the three top-level labels, although only its child daily
        // was granted.
        data(post("/user/save").param("username", "wu").param("organId", "1").param("roles", role));
        String wu = token("wu", "123456", "r-1");
        JsonNode myTree = json(as(wu, get("/module/moduleTree"))).path("data");
        assertThat(values(myTree, "label")).containsExactly("工作台", "报表", "系统管理");
        JsonNode info = json(as(wu, get("/user/userInfo"))).path("data");
        assertThat(info.path("roleIdList").toString()).isEqualTo("[\"" + role + "\"]");
        assertThat(values(info.path("menus"), "name")).containsExactly("工作台", "报表", "系统管理");
        // The home module is stored for the calling user and read back through the same token.
        json(as(wu, post("/user/updateHomeModule").param("homeModule", daily)));
        assertThat(json(as(wu, post("/user/getHomeModule"))).path("data").asText()).isEqualTo(daily);

        // After the module and the role are deleted, wu's tree no longer shows the report entry
        // with children, and the role is gone from wu's roles.
        data(get("/module/deleteModule").param("id", daily));
        data(get("/role/deleteRole").param("id", role));
        assertThat(json(as(wu, get("/module/moduleTree"))).path("data").toString()).doesNotContain("报表\",\"children");
        assertThat(data(get("/role/getRolesByUser").param("userId", info.path("userId").asText()))).isEmpty();
    }

    @Test
    void aModuleSavedWithoutDisabledIsInTheMenu() throws Exception {
        // No disabled parameter is sent. The menu is read before the delete and asserted after it,
        // so the module is removed even if the check fails.
        data(post("/module/save").param("moduleName", "周报").param("url", "/weekly").param("parentId", "0"));
        String weekly = idOf(data(get("/module/moduleList").param("moduleName", "周报")).path("data"), "moduleName", "周报");
        JsonNode menus = data(get("/menuTree"));
        data(get("/module/deleteModule").param("id", weekly));
        assertThat(values(menus, "name")).contains("周报");
    }

    @Test
    void logsListsAndCharts() throws Exception {
        // MERGE with KEY (id) inserts or updates, so reruns reuse the same row. PWD_123456 is
        // stored as pwd so that token can log in with 123456.
        jdbcTemplate.update("MERGE INTO sys_user (id, username, pwd, organ_id, enabled) KEY (id) VALUES ('log-u', 'logger', ?, '1', 1)", PWD_123456);
        String logger = token("logger", "123456", "g-1");
        json(as(logger, post("/log/saveModuleLog").param("moduleId", "91")));
        json(as(logger, post("/log/saveModuleLog").param("moduleId", "22")));
        // Saving a module log without moduleId is refused with a message.
        assertThat(json(as(logger, post("/log/saveModuleLog"))).path("message").asText()).isEqualTo("保存模块日志失败，模块ID不能为空");

        // LocalDate prints as yyyy-MM-dd, so this is midnight today, used as the lower time bound.
        String today = java.time.LocalDate.now() + " 00:00:00";
        // The username filter takes a fragment, and both module logs from this test fall after
        // today's midnight.
        JsonNode moduleLogs = data(get("/log/moduleLog").param("username", "logg").param("beginTime", today));
        assertThat(moduleLogs.path("total").asLong()).isEqualTo(2);
        assertThat(data(get("/log/moduleLog").param("username", "logg").param("moduleId", "91")).path("total").asLong()).isEqualTo(1);
        // An end time in 2000 lies before every log written here, so the total is zero.
        assertThat(data(get("/log/moduleLog").param("username", "logg").param("endTime", "2000-01-01 00:00:00")).path("total").asLong()).isZero();
        assertThat(values(data(get("/log/loginLog").param("username", "logger").param("beginTime", today)).path("data"), "ip")).containsExactly("127.0.0.1");

        // The login chart groups by day: one entry named by the first ten characters, the date,
        // counting the single login made today.
        JsonNode loginChart = data(get("/log/loginLogChartData").param("username", "logger").param("beginTime", today));
        assertThat(loginChart).hasSize(1);
        assertThat(loginChart.get(0).path("name").asText()).isEqualTo(today.substring(0, 10));
        assertThat(loginChart.get(0).path("value").asLong()).isEqualTo(1);
        // Without moduleId the module chart counts both logs; with moduleId 22 it counts one, and
        // an unknown user yields an empty list.
        assertThat(data(get("/log/moduleLogChartData").param("username", "logger")).get(0).path("value").asLong()).isEqualTo(2);
        assertThat(data(get("/log/moduleLogChartData").param("username", "logger").param("moduleId", "22")).get(0).path("value").asLong()).isEqualTo(1);
        assertThat(data(get("/log/moduleLogChartData").param("username", "nobody"))).isEmpty();
    }

    @Test
    void filesUploadFolderMoveDownloadGrantResyncDelete() throws Exception {
        File storage = new File("target/files");
        // The storage folder is wiped so the disk checks below see only files written by this
        // test.
        FileUtil.del(storage);
        byte[] bytes = "第一个文件".getBytes(StandardCharsets.UTF_8);
        // Both parts use the form field name files, and with no parentId they land at the root, so
        // their full paths are /a.txt and /b.txt.
        JsonNode uploaded = data(multipart("/file/upload").file(new MockMultipartFile("files", "a.txt", null, bytes))
                .file(new MockMultipartFile("files", "b.txt", null, new byte[]{1, 2, 3})));
        assertThat(values(uploaded, "fullpath")).containsExactly("/a.txt", "/b.txt");
        String docs = data(post("/file/mkdir").param("parentId", "0").param("dirName", "docs")).path("id").asText();
        JsonNode root = data(get("/file/listFile").param("dirId", "0"));
        // Folders are listed before files, and the upload order is kept among the files.
        assertThat(values(root, "filename")).containsExactly("docs", "a.txt", "b.txt");
        String a = idOf(root, "filename", "a.txt");
        String b = idOf(root, "filename", "b.txt");
        assertThat(values(data(get("/file/searchFile").param("dirId", "0").param("filename", "a.")), "fullpath")).containsExactly("/a.txt");

        // After the rename and the move, the disk file sits at docs/alpha.txt with unchanged
        // bytes, so both operations act on disk as well as on the rows.
        data(post("/file/updateFileInfo").param("fileId", a).param("filename", "alpha.txt").param("remark", "说明"));
        data(post("/file/moveFiles").param("fileIds", a, b).param("targetDirId", docs));
        assertThat(values(data(get("/file/listFile").param("dirId", docs)), "fullpath")).containsExactly("/docs/alpha.txt", "/docs/b.txt");
        assertThat(new File(storage, "docs/alpha.txt")).hasBinaryContent(bytes);
        // The download returns raw bytes rather than the JSON envelope, so the response is read
        // directly from mockMvc.
        assertThat(mockMvc.perform(as(admin, get("/file/download").param("fileId", a))).andReturn().getResponse().getContentAsByteArray()).isEqualTo(bytes);

        // Grants are saved as a JSON list of per-role flags, and getFileAuth returns them for the
        // folder.
        data(post("/file/saveFileAuth").param("fileId", docs).contentType(MediaType.APPLICATION_JSON)
                .content("[{\"roleId\":\"reader\",\"readable\":1,\"writeable\":0,\"authable\":0}]"));
        assertThat(data(get("/file/getFileAuth").param("fileId", docs)).get(0).path("roleId").asText()).isEqualTo("reader");

        // A file written straight to disk in a folder that has no row yet must appear after
        // syncFromDisk, with its intermediate folder in the path.
        FileUtil.writeUtf8String("by hand", new File(storage, "docs/sub/hand.txt"));
        data(get("/file/syncFromDisk"));
        assertThat(values(data(get("/file/searchFile").param("dirId", docs).param("filename", "hand")), "fullpath")).containsExactly("/docs/sub/hand.txt");

        // Deleting the folder removes its descendants' rows, its disk folder and its grants. The
        // root ends empty because everything else was moved into docs.
        data(post("/file/deleteFiles").param("fileIds", docs));
        assertThat(data(get("/file/listFile").param("dirId", "0"))).isEmpty();
        assertThat(new File(storage, "docs")).doesNotExist();
        assertThat(data(get("/file/getFileAuth").param("fileId", docs))).isEmpty();
    }

    @Test
    void fileRightsComeFromTheFoldersAboveAndPathsStayInTheStorage() throws Exception {
        String dir = data(post("/file/mkdir").param("parentId", "0").param("dirName", "shared")).path("id").asText();
        String sub = data(post("/file/mkdir").param("parentId", dir).param("dirName", "deep")).path("id").asText();
        data(multipart("/file/upload").file(new MockMultipartFile("files", "r.txt", null, new byte[]{7})).param("parentId", sub));
        // The role and user are put in the database directly. The delete before the insert keeps a
        // single user-role link on reruns.
        jdbcTemplate.update("MERGE INTO sys_role (id, role_name, organ_id) KEY (id) VALUES ('file-r', '读者', '1')");
        jdbcTemplate.update("MERGE INTO sys_user (id, username, pwd, organ_id, enabled) KEY (id) VALUES ('file-u', 'reader', ?, '1', 1)", PWD_123456);
        jdbcTemplate.update("DELETE FROM sys_user_role WHERE user_id = 'file-u'");
        jdbcTemplate.update("INSERT INTO sys_user_role VALUES ('file-u', 'file-r')");
        String reader = token("reader", "123456", "f-1");
        // Before any grant, the reader sees the file with readable 0.
        JsonNode before = json(as(reader, get("/file/searchFile").param("dirId", dir).param("filename", "r.txt"))).path("data").get(0);
        assertThat(before.path("readable").asInt()).isZero();

        // read on the folder, write on the sub-folder: the file gets both
        data(post("/file/saveFileAuth").param("fileId", dir).contentType(MediaType.APPLICATION_JSON)
                .content("[{\"roleId\":\"file-r\",\"readable\":1,\"writeable\":0,\"authable\":0}]"));
        // The grant on the sub-folder sets only writeable, while the grant on the outer folder set
        // only readable.
        data(post("/file/saveFileAuth").param("fileId", sub).contentType(MediaType.APPLICATION_JSON)
                .content("[{\"roleId\":\"file-r\",\"readable\":0,\"writeable\":1,\"authable\":0}]"));
        // The file's rights are merged from both folders above it: readable from one, writeable
        // from the other, authable from neither.
        JsonNode after = json(as(reader, get("/file/searchFile").param("dirId", dir).param("filename", "r.txt"))).path("data").get(0);
        assertThat(after.path("readable").asInt()).isEqualTo(1);
        assertThat(after.path("writeable").asInt()).isEqualTo(1);
        assertThat(after.path("authable").asInt()).isZero();
        JsonNode listed = json(as(reader, get("/file/listFile").param("dirId", sub))).path("data").get(0);
        assertThat(listed.path("readable").asInt()).isEqualTo(1);
        // This assumes shared is the first child of the tree's root node. Its own readable flag
        // and deep's writeable flag are checked.
        JsonNode tree = json(as(reader, get("/file/getDirTree"))).path("data").get(0);
        JsonNode shared = tree.path("children").get(0);
        assertThat(shared.path("readable").asInt()).isEqualTo(1);
        assertThat(shared.path("children").get(0).path("writeable").asInt()).isEqualTo(1);

        // Names that climb out of the storage with .. are refused for mkdir and for renames, and a
        // name already used under the same parent is refused.
        assertThat(message(post("/file/mkdir").param("parentId", "0").param("dirName", "../outside"))).isEqualTo("非法文件路径");
        assertThat(message(post("/file/updateFileInfo").param("fileId", sub).param("filename", "../../up"))).isEqualTo("非法文件路径");
        assertThat(message(post("/file/mkdir").param("parentId", "0").param("dirName", "shared"))).isEqualTo("文件已经存在");
        data(post("/file/deleteFiles").param("fileIds", dir));
    }

    @Test
    void folderNamesWithSpecialCharactersReachOnlyTheirOwnDescendants() throws Exception {
        // The brackets and $1 carry meaning in regular expressions and replacement strings. After
        // the rename, the child's path must show the new name literally.
        String dir = data(post("/file/mkdir").param("parentId", "0").param("dirName", "a(1)")).path("id").asText();
        data(post("/file/mkdir").param("parentId", dir).param("dirName", "x"));
        data(post("/file/updateFileInfo").param("fileId", dir).param("filename", "b$1"));
        assertThat(values(data(get("/file/listFile").param("dirId", dir)), "fullpath")).containsExactly("/b$1/x");
        // deleting a_b leaves the rows under aXb
        String ab = data(post("/file/mkdir").param("parentId", "0").param("dirName", "a_b")).path("id").asText();
        String aXb = data(post("/file/mkdir").param("parentId", "0").param("dirName", "aXb")).path("id").asText();
        data(post("/file/mkdir").param("parentId", aXb).param("dirName", "in"));
        data(post("/file/deleteFiles").param("fileIds", dir, ab));
        JsonNode kept = data(get("/file/listFile").param("dirId", aXb));
        data(post("/file/deleteFiles").param("fileIds", aXb));
        assertThat(values(kept, "fullpath")).containsExactly("/aXb/in");
    }

    @Test
    void theSuperAdminListsFilesWithAllRights() throws Exception {
        // Without any grant rows, the admin is expected to list the sub-folder with all three
        // rights set to 1.
        String dir = data(post("/file/mkdir").param("parentId", "0").param("dirName", "mine")).path("id").asText();
        data(post("/file/mkdir").param("parentId", dir).param("dirName", "sub"));
        JsonNode listed = data(get("/file/listFile").param("dirId", dir)).get(0);
        data(post("/file/deleteFiles").param("fileIds", dir));
        assertThat(new int[]{listed.path("readable").asInt(), listed.path("writeable").asInt(), listed.path("authable").asInt()}).containsExactly(1, 1, 1);
    }

    @Test
    void theFirstFolderIsMadeWithTheStorageFolder() throws Exception {
        File storage = new File("target/files");
        // With the storage folder deleted first, the first mkdir must create it together with the
        // new folder on disk.
        FileUtil.del(storage);
        String dir = data(post("/file/mkdir").param("parentId", "0").param("dirName", "first")).path("id").asText();
        boolean made = new File(storage, "first").isDirectory();
        data(post("/file/deleteFiles").param("fileIds", dir));
        assertThat(made).isTrue();
    }

    @Test
    void aNonAsciiNameIsDownloadedWithItsEncodedName() throws Exception {
        // The Content-Disposition value holds the uploaded name as percent-encoded UTF-8, both as
        // fileName and in the filename*=utf-8'' form.
        JsonNode up = data(multipart("/file/upload").file(new MockMultipartFile("files", "报告.txt", null, new byte[]{1})));
        String disposition = mockMvc.perform(as(admin, get("/file/download").param("fileId", up.get(0).path("id").asText())))
                .andReturn().getResponse().getHeader("Content-Disposition");
        data(post("/file/deleteFiles").param("fileIds", up.get(0).path("id").asText()));
        assertThat(disposition).isEqualTo("attachment;fileName=%E6%8A%A5%E5%91%8A.txt;filename*=utf-8''%E6%8A%A5%E5%91%8A.txt");
    }

    @Test
    void systemSyncOnlyFromTheWhiteList() throws Exception {
        // The sysapi calls go without the as helper, so they carry no session token.
        json(post("/sysapi/addOrgan").param("id", "sync-o").param("organName", "同步机构").param("parentId", "1"));
        json(post("/sysapi/addUser").param("id", "sync-u").param("username", "synced").param("organId", "sync-o"));
        assertThat(values(json(get("/sysapi/organList").param("parentId", "1")).path("data"), "id")).contains("sync-o");
        assertThat(values(json(get("/sysapi/userList").param("organId", "sync-o")).path("data"), "username")).containsExactly("synced");

        MockHttpServletRequestBuilder outside = get("/sysapi/organList").with(request -> {
            request.setRemoteAddr("10.1.2.3");
            return request;
        });
        assertThat(mockMvc.perform(outside).andReturn().getResponse().getStatus()).isEqualTo(401);
    }
}
