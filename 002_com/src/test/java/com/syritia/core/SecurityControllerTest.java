/*
 * Exercises login and the calls around it through MockMvc with the Shiro filter from WebTest. It
 * covers captcha pictures and their one-time check, login and its refusals, and the token that
 * comes back and is then sent as the JSESSIONID header. It also covers the realm called directly,
 * password change, the menu tree per role, token verification and logout. setUp merges a branch
 * organ, an enabled user zhang and a disabled user li, a role with two modules and a part-time
 * post, so every test starts from the same rows. Most tests get a token through token() with a
 * captcha uuid that no other call uses, because each uuid can hold only one captcha.
 */
package com.syritia.core;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.Realm;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.filter.CorsFilter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The jobs of login, captcha, menu, token check and logout.
 */
class SecurityControllerTest extends WebTest {

    /**
     * Injected so the realm can be called with a token directly, without a request or the filter.
     */
    @Autowired
    private Realm realm;

    @BeforeEach
    void setUp() {
        // a user with one role that holds 用户管理 (under 系统管理) and API管理 (under 数据服务), one part-time post,
        // and a disabled user
        jdbcTemplate.update("MERGE INTO sys_organ (id, organ_name, organ_code, parent_id) KEY (id) VALUES ('t-o2', '分部', '101', '1')");
        // MERGE with KEY (id) upserts, so each run resets pwd and enabled even if a test changed
        // them.
        jdbcTemplate.update("MERGE INTO sys_user (id, username, pwd, fullname, organ_id, enabled) KEY (id) VALUES ('t-u2', 'zhang', ?, '张三', 't-o2', 1)", PWD_123456);
        jdbcTemplate.update("MERGE INTO sys_user (id, username, pwd, fullname, organ_id, enabled) KEY (id) VALUES ('t-u3', 'li', ?, '李四', 't-o2', 0)", PWD_123456);
        jdbcTemplate.update("MERGE INTO sys_role (id, role_name, role_type, organ_id) KEY (id) VALUES ('t-r2', '操作员', '1', 't-o2')");
        // The link tables are filled with plain INSERT, so the old links of this user are deleted
        // first; otherwise a second run would add the same pair again.
        jdbcTemplate.update("DELETE FROM sys_user_role WHERE user_id = 't-u2'");
        jdbcTemplate.update("INSERT INTO sys_user_role VALUES ('t-u2', 't-r2')");
        jdbcTemplate.update("DELETE FROM sys_role_module WHERE role_id = 't-r2'");
        // Gives role t-r2 only the two modules that the menu tree test expects, and no others.
        jdbcTemplate.update("INSERT INTO sys_role_module VALUES ('t-r2', '91'), ('t-r2', '22')");
        // The post is at organ '1', the parent of t-o2, and verifyToken later returns it with that
        // organ's name.
        jdbcTemplate.update("MERGE INTO sys_part_time (id, user_id, organ_id, post) KEY (id) VALUES ('t-pt1', 't-u2', '1', '顾问')");
    }

    @Test
    void captchaImagesAndVerify() throws Exception {
        // Each kind names its own endpoint: "Line" calls /captcha/createLineCaptcha with uuid
        // cap-Line, and so on for Circle, Shear and Math.
        for (String kind : new String[]{"Line", "Circle", "Shear", "Math"}) {
            byte[] png = mockMvc.perform(get("/captcha/create" + kind + "Captcha").param("uuid", "cap-" + kind))
                    .andReturn().getResponse().getContentAsByteArray();
            // A PNG file starts with one byte followed by the ASCII letters PNG, so bytes 1 to 3
            // show the body is a PNG picture.
            assertThat(new String(png, 1, 3)).isEqualTo("PNG");
        }
        // The answer is read from the table because the test cannot read the picture.
        String code = jdbcTemplate.queryForObject("SELECT code_value FROM sys_captcha WHERE uuid = 'cap-Line'", String.class);
        assertThat(json(get("/captcha/verify").param("uuid", "cap-Line").param("code", "wrong")).path("data").asBoolean()).isFalse();
        // used up by a wrong answer
        assertThat(json(get("/captcha/verify").param("uuid", "cap-Line").param("code", code)).path("message").asText()).isEqualTo("无效的uuid");
        code = jdbcTemplate.queryForObject("SELECT code_value FROM sys_captcha WHERE uuid = 'cap-Shear'", String.class);
        // The upper-cased answer is accepted, so the check ignores the case of letters.
        assertThat(json(get("/captcha/verify").param("uuid", "cap-Shear").param("code", code.toUpperCase())).path("data").asBoolean()).isTrue();
        // used up by the right answer
        assertThat(json(get("/captcha/verify").param("uuid", "cap-Shear").param("code", code)).path("message").asText()).isEqualTo("无效的uuid");
        // a uuid in use is refused, and so is a picture over the size bound
        assertThat(json(get("/captcha/createMathCaptcha").param("uuid", "cap-Math")).path("code").asInt()).isEqualTo(500);
        // A width of 1001 is refused with business code 600, not 500.
        assertThat(json(get("/captcha/createLineCaptcha").param("uuid", "cap-big").param("width", "1001")).path("code").asInt()).isEqualTo(600);
    }

    @Test
    void loginThenProtectedCall() throws Exception {
        // no token: sent to the login page, which says so
        MvcResult anonymous = mockMvc.perform(get("/menuTree")).andReturn();
        // Without a token, Shiro answers a protected call with a redirect, not with JSON.
        assertThat(anonymous.getResponse().getRedirectedUrl()).isEqualTo("/login");
        JsonNode loginPage = json(get("/login"));
        assertThat(loginPage.path("code").asInt()).isEqualTo(401);
        assertThat(loginPage.path("message").asText()).isEqualTo("用户未登录");

        // login() solves the captcha, so these two refusals come from the credentials alone.
        assertThat(login("zhang", "bad", "l-1").path("message").asText()).isEqualTo("账号或密码错误");
        assertThat(login("nobody", "123456", "l-2").path("message").asText()).isEqualTo("用户名不存在");
        // The body is built by hand because login() would always send a right captcha; uuid "none"
        // has no stored captcha.
        JsonNode wrongCaptcha = objectMapper.readTree(mockMvc.perform(post("/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"zhang\",\"password\":\"123456\",\"captcha\":\"x\",\"uuid\":\"none\"}")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        assertThat(wrongCaptcha.path("message").asText()).isEqualTo("验证码不正确");

        // Does the same as login() but keeps the MvcResult so the response header can be read.
        MvcResult result = mockMvc.perform(post("/login").contentType(MediaType.APPLICATION_JSON).content(objectMapper.createObjectNode()
                .put("username", "zhang").put("password", "123456").put("captcha", captcha("l-3")).put("uuid", "l-3").toString())).andReturn();
        String token = objectMapper.readTree(result.getResponse().getContentAsString(StandardCharsets.UTF_8)).path("data").path("token").asText();
        // The token comes back both in the body and as the JSESSIONID response header.
        assertThat(result.getResponse().getHeader("JSESSIONID")).isEqualTo(token);
        assertThat(json(get("/menuTree").header("JSESSIONID", token)).path("code").asInt()).isEqualTo(200);
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM sys_login_log WHERE user_id = 't-u2'", Integer.class)).isPositive();
        // the captcha of a login is used up, and that of a refused one too
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM sys_captcha WHERE uuid IN ('l-1', 'l-3')", Integer.class)).isZero();
    }

    @Test
    void otherOriginsCallWithTheTokenHeaderButNoCookies(@Autowired CorsFilter corsFilter) throws Exception {
        // Builds a separate MockMvc with only the CORS filter, so the preflight is answered by the
        // CORS settings alone, without Shiro.
        MockHttpServletResponse preflight = MockMvcBuilders.webAppContextSetup(context).addFilters(corsFilter).build()
                .perform(options("/menuTree").header("Origin", "http://other.example").header("Access-Control-Request-Method", "GET")
                        .header("Access-Control-Request-Headers", "JSESSIONID")).andReturn().getResponse();
        assertThat(preflight.getHeader("Access-Control-Allow-Origin")).isEqualTo("http://other.example");
        assertThat(preflight.getHeader("Access-Control-Allow-Headers")).isEqualTo("JSESSIONID");
        // With no allow-credentials header a browser will not send cookies across origins, so the
        // token has to travel in the JSESSIONID header.
        assertThat(preflight.getHeader("Access-Control-Allow-Credentials")).isNull();
    }

    @Test
    void realmRefusesUnknownWrongPasswordAndDisabled() {
        assertThatThrownBy(() -> realm.getAuthenticationInfo(new UsernamePasswordToken("nobody", "123456")))
                .isInstanceOf(UnknownAccountException.class);
        assertThatThrownBy(() -> realm.getAuthenticationInfo(new UsernamePasswordToken("zhang", "1234567")))
                .isInstanceOf(IncorrectCredentialsException.class);
        // The cast picks the String constructor. A null password is refused as wrong credentials.
        assertThatThrownBy(() -> realm.getAuthenticationInfo(new UsernamePasswordToken("zhang", (String) null)))
                .isInstanceOf(IncorrectCredentialsException.class);
        // li has the right password but enabled is 0, so the account is refused as disabled.
        assertThatThrownBy(() -> realm.getAuthenticationInfo(new UsernamePasswordToken("li", "123456")))
                .isInstanceOf(DisabledAccountException.class);
        // The primary principal is the user object, with the id and organ of the zhang row.
        assertThat(realm.getAuthenticationInfo(new UsernamePasswordToken("zhang", "123456")).getPrincipals().getPrimaryPrincipal())
                .hasFieldOrPropertyWithValue("id", "t-u2").hasFieldOrPropertyWithValue("organId", "t-o2");
    }

    @Test
    void updatePwdThenLoginWithTheNewOne() throws Exception {
        // A user of its own, reset by MERGE on each run, so changing the password affects no other
        // test's login.
        jdbcTemplate.update("MERGE INTO sys_user (id, username, pwd, fullname, organ_id, enabled) KEY (id) VALUES ('t-u4', 'wang', ?, '王五', 't-o2', 1)", PWD_123456);
        String token = token("wang", "123456", "p-1");
        assertThat(json(post("/updatePwd").header("JSESSIONID", token).param("oldPwd", "bad").param("newPwd", "654321"))
                .path("message").asText()).isEqualTo("旧密码错误");
        assertThat(json(post("/updatePwd").header("JSESSIONID", token).param("oldPwd", "123456").param("newPwd", "654321"))
                .path("code").asInt()).isEqualTo(200);
        // After the change the old password is refused like any wrong one.
        assertThat(login("wang", "123456", "p-2").path("message").asText()).isEqualTo("账号或密码错误");
        // token() asserts code 200, so this line checks that the new password works.
        token("wang", "654321", "p-3");
        // only the password changed
        assertThat(jdbcTemplate.queryForObject("SELECT enabled FROM sys_user WHERE id = 't-u4'", Integer.class)).isEqualTo(1);
    }

    /**
     * Flattens the tree depth first, each parent before its children. For [{name:A,
     * children:[{name:B}]}, {name:C}] it gives [A, B, C]. A node without "children" yields a
     * missing node, which has no elements, so the recursion stops there.
     */
    private List<String> menuNames(JsonNode menus) {
        List<String> names = new ArrayList<>();
        for (JsonNode menu : menus) {
            names.add(menu.path("name").asText());
            names.addAll(menuNames(menu.path("children")));
        }
        return names;
    }

    @Test
    void menuTreeOfAdminAndOfOneRole() throws Exception {
        JsonNode adminMenus = json(get("/menuTree").header("JSESSIONID", token("admin", "123456", "m-1"))).path("data");
        // admin gets every module: the flattened tree has as many names as sys_module has rows.
        assertThat(menuNames(adminMenus)).hasSize(jdbcTemplate.queryForObject("SELECT count(*) FROM sys_module", Integer.class));

        JsonNode menus = json(get("/menuTree").header("JSESSIONID", token("zhang", "123456", "m-2"))).path("data");
        // its two modules under their parents, and the public 工作台
        assertThat(menuNames(menus)).containsExactly("工作台", "数据服务", "API管理", "系统管理", "用户管理");
        // Index 2 is 系统管理 in the order checked above, and its first child 用户管理 has the front-end
        // path /system/user.
        assertThat(menus.get(2).path("children").get(0).path("path").asText()).isEqualTo("/system/user");
    }

    @Test
    void verifyTokenGivesUserWithRolesAndPartTimes() throws Exception {
        String token = token("zhang", "123456", "v-1");
        // The token is passed as a request parameter here, with no JSESSIONID header.
        JsonNode user = json(get("/verifyToken").param("token", token)).path("data");
        assertThat(user.path("username").asText()).isEqualTo("zhang");
        // roleIdList holds only the role id, serialized as a JSON array of strings.
        assertThat(user.path("roleIdList").toString()).isEqualTo("[\"t-r2\"]");
        assertThat(user.path("partTimeList").get(0).path("organName").asText()).isEqualTo("总部");
        assertThat(user.path("partTimeList").get(0).path("post").asText()).isEqualTo("顾问");
        // the token may come as a header too
        assertThat(json(get("/verifyToken").header("token", token)).path("data").path("id").asText()).isEqualTo("t-u2");

        // An unknown token and no token at all both give code 401 as JSON, not a redirect.
        assertThat(json(get("/verifyToken").param("token", "made-up")).path("code").asInt()).isEqualTo(401);
        assertThat(json(get("/verifyToken")).path("code").asInt()).isEqualTo(401);
    }

    @Test
    void logoutEndsTheToken() throws Exception {
        String token = token("zhang", "123456", "o-1");
        // Logout is called with the token header, and it is that session that ends.
        assertThat(json(get("/logout").header("JSESSIONID", token)).path("code").asInt()).isEqualTo(200);
        // The same token is no longer accepted by the filter, so the call is redirected again.
        assertThat(mockMvc.perform(get("/menuTree").header("JSESSIONID", token)).andReturn().getResponse().getRedirectedUrl()).isEqualTo("/login");
        assertThat(json(get("/verifyToken").param("token", token)).path("code").asInt()).isEqualTo(401);
    }

    @Test
    void indexAndTheTestCallsAnswerThroughTheHandler() throws Exception {
        String token = token("zhang", "123456", "e-1");
        // Even with a valid token, / answers with a redirect to /login.
        assertThat(mockMvc.perform(get("/").header("JSESSIONID", token)).andReturn().getResponse().getRedirectedUrl()).isEqualTo("/login");
        // These endpoints throw, and the exception handler turns each into JSON whose code and
        // message are checked here.
        JsonNode status500 = json(post("/test/status500").header("JSESSIONID", token));
        assertThat(status500.path("code").asInt()).isEqualTo(500);
        JsonNode status600 = json(post("/test/status600").header("JSESSIONID", token));
        assertThat(status600.path("code").asInt()).isEqualTo(600);
        assertThat(status600.path("message").asText()).isEqualTo("业务错误");
        // The session id on the server equals the token, and a value stored in the session comes
        // back in the same call.
        assertThat(json(get("/test/session").header("JSESSIONID", token)).path("data").asText())
                .contains("sessionId:" + token).contains("取值:session设置值测试");
        // Called without a token, /unauthorized still answers with JSON code 403.
        assertThat(json(get("/unauthorized")).path("code").asInt()).isEqualTo(403);
    }
}
