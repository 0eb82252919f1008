/*
 * Drives the job-management endpoints as a logged-in admin and checks the results both in
 * responses and directly in the QRTZ_JOB_INFO and QRTZ_JOB_LOG tables. Tests save jobs through
 * saveJob, which records their ids. They fire jobs with run, which waits for a new log row. After
 * each test removeJobs removes those jobs and deletes every log row. All requests go through
 * data(), which adds the session header and fails the test on any response code other than 200.
 */
package com.lannovik.dmp.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.date.DateUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lannovik.dmp.EnvironmentManager;
import com.syritia.core.WebTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The scheduled jobs of a logged-in admin through /manage/job: definitions, control, runs and
 * their logs, cleanup. Jobs are fired with triggerJob; their crons lie far ahead.
 */
class ScheduledJobsTest extends WebTest {

    /**
     * Quartz-style cron with a year field: second 0, minute 0, hour 3, day 1, month 1, year 2099.
     * The first fire time is therefore 2099-01-01 03:00:00, which saveJob expects, and no job
     * fires on its own during a test.
     */
    private static final String FAR_CRON = "0 0 3 1 1 ? 2099";

    @Autowired
    private EnvironmentManager environmentManager;

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Filled by saveJob and read by removeJobs; JUnit's default of one instance per test method
     * gives each test an empty list.
     */
    private final List<String> jobIds = new ArrayList<>();
    private String admin;

    @BeforeEach
    void logIn() throws Exception {
        // A new login for each test, with the nanoTime suffix keeping the third argument distinct
        // between tests.
        admin = token("admin", "123456", "job-" + System.nanoTime());
    }

    @AfterEach
    void removeJobs() throws Exception {
        // A job that a test has already removed is removed again here, and data() still requires
        // code 200.
        for (String jobId : jobIds) {
            data(post("/manage/job/removeJob").param("jobId", jobId));
        }
        // Every log row is deleted, including rows inserted directly, so the listing and counting
        // tests see only their own runs.
        jdbcTemplate.update("DELETE FROM QRTZ_JOB_LOG");
    }

    private JsonNode data(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode resp = json(request.header("JSESSIONID", admin));
        // The whole response is the assertion's description, so a failure shows the server's
        // message.
        assertThat(resp.path("code").asInt()).as(resp.toString()).isEqualTo(200);
        // path never returns null: a response without a data field yields a missing node.
        return resp.path("data");
    }

    /** options: a script and its parameters as name, value, type */
    private ObjectNode options(String script, String... params) {
        ObjectNode options = objectMapper.createObjectNode().put("script", script);
        ArrayNode list = options.putArray("params");
        // Parameters come in triples, and a count not divisible by 3 throws
        // ArrayIndexOutOfBoundsException; e.g. "n", "41", "number" becomes
        // {"name":"n","value":"41","type":"number"}.
        for (int i = 0; i < params.length; i += 3) {
            list.addObject().put("name", params[i]).put("value", params[i + 1]).put("type", params[i + 2]);
        }
        return options;
    }

    private String saveJob(String name, String type, Integer logExpiry, ObjectNode options) throws Exception {
        ObjectNode job = objectMapper.createObjectNode().put("jobName", name).put("jobType", type)
                .put("cron", FAR_CRON).put("enabled", 1);
        // A null logExpiry is sent as JSON null, which leaves the expiry to the server; the
        // cleanup test relies on a default of three days.
        job.put("logExpiry", logExpiry).set("options", options);
        assertThat(data(post("/manage/job/saveJob").contentType(MediaType.APPLICATION_JSON).content(job.toString())).asText())
                .startsWith("添加成功.首次运行时间:2099-01-01 03:00:00");
        // The id is read back by job name, so names must be unique within a test.
        String jobId = jdbcTemplate.queryForObject("SELECT JOB_ID FROM QRTZ_JOB_INFO WHERE JOB_NAME = ?", String.class, name);
        jobIds.add(jobId);
        return jobId;
    }

    /** fires the job now and gives the log row of that run */
    private JsonNode run(String jobId) throws Exception {
        // The count is taken before triggering so that the wait below can notice the new row.
        int before = logCount(jobId);
        data(post("/manage/job/triggerJob").param("jobId", jobId));
        // Waits at most 100 times 100 ms, about ten seconds; on timeout it goes on anyway, and the
        // caller's assertions fail instead.
        for (int i = 0; i < 100 && logCount(jobId) == before; i++) {
            Thread.sleep(100);
        }
        // Each job in these tests runs once, so the first record is the run just fired.
        return data(get("/manage/job/listJobLog").param("jobId", jobId)).path("records").get(0);
    }

    private int logCount(String jobId) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM QRTZ_JOB_LOG WHERE JOB_ID = ?", Integer.class, jobId);
    }

    @Test
    void groovyJobRunsWithItsParametersAndLogsTheResult() throws Exception {
        String jobId = saveJob("job-groovy", "groovy", 5,
                options("def process(Map p) { 'hello ' + p.name + ' ' + (p.n + 1) }", "name", "world", "string", "n", "41", "number"));

        JsonNode log = run(jobId);
        // State 1 marks a successful run and 0 a failed one.
        assertThat(log.path("state").asInt()).isEqualTo(1);
        // "41" with type number reaches the script as a number, so n + 1 gives 42 rather than
        // joining strings.
        assertThat(log.path("logInfo").asText()).isEqualTo("hello world 42");
        assertThat(log.path("jobName").asText()).isEqualTo("job-groovy");
        // The parameters are logged as JSON text with a space after each colon.
        assertThat(log.path("params").asText()).contains("\"value\": \"41\"");
        assertThat(log.path("runTime").isNumber()).isTrue();
        assertThat(log.path("fireTime").asText()).isNotEmpty();
    }

    @Test
    void parametersAreConvertedByTheirType() throws Exception {
        // The script sorts the name:value pairs, so the result does not depend on map order; dates
        // are printed in a fixed format and other values after their class name.
        String script = "def process(Map p) { p.collect { k, v -> k + ':' + (v instanceof Date ? new java.text.SimpleDateFormat('yyyy-MM-dd HH:mm').format(v) : v.getClass().simpleName + v) }.sort().join(';') }";
        // Type names match in any case ("Number", "stringarray"); comma-separated arrays become
        // lists, numbers become BigDecimal and datetime becomes a Date.
        String jobId = saveJob("job-params", "groovy", null, options(script, "n", "3.5", "Number", "flag", "true", "boolean",
                "ids", "1,2", "numberArray", "names", "a,b", "stringarray", "day", "2024-03-01 08:30", "datetime"));
        assertThat(run(jobId).path("logInfo").asText()).isEqualTo(
                "day:2024-03-01 08:30;flag:Booleantrue;ids:ArrayList[1, 2];n:BigDecimal3.5;names:ArrayList[a, b]");

        // a type without a converter fails the run
        String bad = saveJob("job-params-bad", "groovy", null, options("def process(Map p) { 1 }", "x", "1", "xml"));
        JsonNode log = run(bad);
        assertThat(log.path("state").asInt()).isZero();
        // The message is the one Enum.valueOf gives for the upper-cased type name.
        assertThat(log.path("logInfo").asText()).contains("No enum constant").contains("XML");
    }

    @Test
    void logRowKeepsTheFailureCapsTheTextAndCountsSeconds() throws Exception {
        JsonNode failed = run(saveJob("job-fail", "groovy", null, options("def process(Map p) { throw new IllegalStateException('boom') }")));
        assertThat(failed.path("state").asInt()).isZero();
        // The log keeps the exception's class name and message.
        assertThat(failed.path("logInfo").asText()).contains("IllegalStateException: boom");

        JsonNode slow = run(saveJob("job-long", "groovy", null, options("def process(Map p) { sleep(300); 'x' * 2500 }")));
        assertThat(slow.path("state").asInt()).isEqualTo(1);
        // The script returns 2500 characters, and the log keeps the first 2000.
        assertThat(slow.path("logInfo").asText()).hasSize(2000);
        // runTime is counted in seconds: the 300 ms sleep gives at least 0.3.
        assertThat(slow.path("runTime").asDouble()).isBetween(0.3, 10.0);
    }

    @Test
    void listJobLogFiltersByJobNameTimeStateAndText() throws Exception {
        String ok = saveJob("job-log-ok", "groovy", null, options("def process(Map p) { 'all fine' }"));
        String fail = saveJob("job-log-fail", "groovy", null, options("def process(Map p) { throw new RuntimeException('broken pipe') }"));
        run(ok);
        run(fail);
        String today = DateUtil.today();
        String tomorrow = DateUtil.formatDate(DateUtil.tomorrow());

        assertThat(logIds(get("/manage/job/listJobLog").param("jobId", ok))).containsExactly(ok);
        // jobName matches part of a name, so "log-fa" finds job-log-fail only.
        assertThat(logIds(get("/manage/job/listJobLog").param("jobName", "log-fa"))).containsExactly(fail);
        assertThat(logIds(get("/manage/job/listJobLog").param("state", "1"))).containsExactly(ok);
        // logInfo also matches text inside the logged message.
        assertThat(logIds(get("/manage/job/listJobLog").param("logInfo", "broken"))).containsExactly(fail);
        assertThat(logIds(get("/manage/job/listJobLog").param("startTime", today + " 00:00:00")
                .param("endTime", today + " 23:59:59"))).containsExactlyInAnyOrder(ok, fail);
        // a bare date, as the endpoint documents, takes in the whole day
        assertThat(logIds(get("/manage/job/listJobLog").param("startTime", today).param("endTime", today)))
                .containsExactlyInAnyOrder(ok, fail);
        // A start time at tomorrow's midnight excludes both of today's runs.
        assertThat(logIds(get("/manage/job/listJobLog").param("startTime", tomorrow + " 00:00:00"))).isEmpty();
        // pageSize 1 limits the records returned, but total still counts both rows.
        assertThat(data(get("/manage/job/listJobLog").param("pageSize", "1")).path("total").asInt()).isEqualTo(2);
    }

    private List<String> logIds(MockHttpServletRequestBuilder request) throws Exception {
        List<String> ids = new ArrayList<>();
        data(request).path("records").forEach(row -> ids.add(row.path("jobId").asText()));
        return ids;
    }

    private String state(String jobId) throws Exception {
        return data(get("/manage/job/getTriggerState").param("jobId", jobId)).asText();
    }

    private JsonNode findJobs(String name, String value) throws Exception {
        return data(get("/manage/job/findJobs").param(name, value)).path("records");
    }

    @Test
    void jobsAreFoundAndControlled() throws Exception {
        String jobId = saveJob("job-ctl", "groovy", null, options("def process(Map p) { 1 }"));
        // An empty jobType applies no filter and finds the job as well.
        assertThat(findJobs("jobType", "groovy")).hasSize(1);
        assertThat(findJobs("jobType", "sql")).isEmpty();
        assertThat(findJobs("jobType", "")).hasSize(1);
        // Options come back parsed, so the script can be read as a field of the record.
        assertThat(findJobs("jobName", "b-ct").get(0).path("options").path("script").asText()).contains("process");
        assertThat(data(get("/manage/job/listJobs"))).hasSize(1);
        // validateJobName is false for a name already taken, but true when the given jobId is the
        // job that owns it.
        assertThat(data(get("/manage/job/validateJobName").param("jobName", "job-ctl")).asBoolean()).isFalse();
        assertThat(data(get("/manage/job/validateJobName").param("jobName", "job-ctl").param("jobId", jobId)).asBoolean()).isTrue();

        assertThat(state(jobId)).isEqualTo("正常");
        data(post("/manage/job/pauseJob").param("jobId", jobId));
        assertThat(state(jobId)).isEqualTo("暂停");
        // Pausing also clears enabled, which findJobs filters on, and resuming sets it again.
        assertThat(findJobs("enabled", "0")).hasSize(1);
        data(post("/manage/job/resumeJob").param("jobId", jobId));
        assertThat(state(jobId)).isEqualTo("正常");
        assertThat(findJobs("enabled", "0")).isEmpty();

        data(post("/manage/job/modifyJobTime").param("jobId", jobId).param("cron", "0 0 12 * * ?"));
        assertThat(findJobs("jobName", "job-ctl").get(0).path("cron").asText()).isEqualTo("0 0 12 * * ?");
        JsonNode times = data(get("/manage/job/getRecentTriggerTime").param("cron", "0 0 12 * * ?"));
        // Ten upcoming fire times are returned, each at noon for this cron.
        assertThat(times).hasSize(10);
        times.forEach(time -> assertThat(time.asText()).endsWith(" 12:00:00"));

        // standby and restart stop and start the scheduler; a disabled job stays paused
        data(post("/manage/job/pauseJob").param("jobId", jobId));
        // Standby sets status to 0; restart sets it back to 1.
        data(post("/manage/job/standby"));
        assertThat(data(get("/manage/job/status")).asInt()).isZero();
        data(post("/manage/job/restart"));
        assertThat(state(jobId)).isEqualTo("暂停");
        assertThat(data(get("/manage/job/status")).asInt()).isEqualTo(1);

        // a row the scheduler does not hold is scheduled by the reload; a disabled one stays paused
        jdbcTemplate.update("INSERT INTO QRTZ_JOB_INFO(JOB_ID, JOB_NAME, JOB_TYPE, CRON, ENABLED, OPTIONS) VALUES('job-row', 'job-row', 'groovy', ?, 1, '{}')", FAR_CRON);
        jobIds.add("job-row");
        // 不存在 is the state reported for an id the scheduler holds no job for.
        assertThat(state("job-row")).isEqualTo("不存在");
        data(post("/manage/job/reloadAllJobs"));
        assertThat(state("job-row")).isEqualTo("正常");
        assertThat(state(jobId)).isEqualTo("暂停");
    }

    @Test
    void cleanLogJobRemovesTheLogsOlderThanEachJobsExpiry() throws Exception {
        String five = saveJob("job-expiry-5", "groovy", 5, options("def process(Map p) { 1 }"));
        // With a null expiry the default applies, checked against the three-day cutoff below.
        String three = saveJob("job-expiry-default", "groovy", null, options("def process(Map p) { 1 }"));
        // Each cutoff is midnight at the start of the day N days back; a row exactly at the cutoff
        // stays, and one a second earlier is removed.
        Date cutFive = DateUtil.beginOfDay(DateUtil.offsetDay(new Date(), -5));
        Date cutThree = DateUtil.beginOfDay(DateUtil.offsetDay(new Date(), -3));
        insertLog(five, DateUtil.offsetSecond(cutFive, -1), "gone");
        insertLog(five, cutFive, "kept");
        insertLog(five, DateUtil.offsetDay(new Date(), -1), "kept");
        insertLog(three, DateUtil.offsetSecond(cutThree, -1), "gone");
        insertLog(three, DateUtil.offsetHour(cutThree, 1), "kept");

        // The cleaning job takes no options and has its own 30-day expiry; it reports a count per
        // job, including 0 for itself.
        String cleaner = saveJob("job-clean", "cleanLog", 30, objectMapper.createObjectNode());
        JsonNode log = run(cleaner);
        assertThat(log.path("state").asInt()).isEqualTo(1);
        assertThat(log.path("logInfo").asText()).contains("任务编号:" + five + ",清理1条记录;")
                .contains("任务编号:" + three + ",清理1条记录;").contains("任务编号:" + cleaner + ",清理0条记录;");
        // Of the five rows inserted, the two before their cutoffs are gone and the three others
        // remain.
        assertThat(jdbcTemplate.queryForList("SELECT LOG_INFO FROM QRTZ_JOB_LOG WHERE JOB_ID IN (?, ?)", String.class, five, three))
                .containsOnly("kept").hasSize(3);
    }

    /**
     * Writes a successful log row directly, with a random id, so that past fire times can be set.
     */
    private void insertLog(String jobId, Date fireTime, String logInfo) {
        jdbcTemplate.update("INSERT INTO QRTZ_JOB_LOG(ID, JOB_ID, STATE, FIRE_TIME, LOG_INFO) VALUES(?, ?, 1, ?, ?)",
                UUID.randomUUID().toString(), jobId, fireTime, logInfo);
    }

    @Test
    void removedJobStopsAndLosesItsLogs() throws Exception {
        String jobId = saveJob("job-removed", "groovy", null, options("def process(Map p) { 1 }"));
        run(jobId);
        assertThat(logCount(jobId)).isEqualTo(1);

        data(post("/manage/job/removeJob").param("jobId", jobId));
        // Removal unschedules the job and also deletes its log rows.
        assertThat(state(jobId)).isEqualTo("不存在");
        assertThat(logCount(jobId)).isZero();
        assertThat(data(get("/manage/job/listJobs"))).isEmpty();
    }

    @Test
    void sqlJobWritesIntoItsDataSourceAndLogsAFailingStatement() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
        // server's connection to the same URL sees the table created here.
        String url = "jdbc:h2:mem:jobs_ds;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            connection.createStatement().execute("CREATE TABLE visits(who VARCHAR(20), hits INT)");
            // Registers the H2 database under the name jobs_ds, which the SQL job's dataSource
            // option refers to.
            data(post("/manage/datasource/save").param("name", "jobs_ds").param("driver", "org.h2.Driver").param("url", url)
                    .param("username", "sa").param("password", "").param("type", "0").param("enabled", "true"));
            // #{who} and #{hits} are filled from the job parameters of the same names, typed as
            // string and number.
            ObjectNode insert = options("INSERT INTO visits(who, hits) VALUES(#{who}, #{hits})", "who", "cron", "string", "hits", "3", "number")
                    .put("type", "update").put("dataSource", "jobs_ds");
            JsonNode log = run(saveJob("job-sql", "sql", null, insert));
            assertThat(log.path("state").asInt()).isEqualTo(1);
            // An update job logs the number of affected rows.
            assertThat(log.path("logInfo").asText()).isEqualTo("1");
            ResultSet rows = connection.createStatement().executeQuery("SELECT who, hits FROM visits");
            assertThat(rows.next()).isTrue();
            assertThat(rows.getString(1) + rows.getInt(2)).isEqualTo("cron3");

            ObjectNode broken = options("INSERT INTO no_such_table(x) VALUES(1)").put("type", "update").put("dataSource", "jobs_ds");
            JsonNode failed = run(saveJob("job-sql-broken", "sql", null, broken));
            assertThat(failed.path("state").asInt()).isZero();
            // H2 reports the unquoted table name in upper case in its error message.
            assertThat(failed.path("logInfo").asText()).contains("NO_SUCH_TABLE");
        } finally {
            // Runs even when an assertion fails, removing both the saved data-source definition
            // and the one loaded in memory.
            data(post("/manage/datasource/delete").param("dsName", "jobs_ds"));
            environmentManager.deleteLoadedDataSource("jobs_ds");
        }
    }

    @Test
    void splJobCallsTheEngine() throws Exception {
        // the engine runs no script: the call gives no result; a name it can't call fails the run
        JsonNode log = run(saveJob("job-spl", "spl", null, options("dailyReport", "day", "2024-05-06", "date")));
        assertThat(log.path("state").asInt()).isEqualTo(1);
        assertThat(log.path("logInfo").isNull()).isTrue();
        // The script name is logged together with the parameters.
        assertThat(log.path("params").asText()).contains("dailyReport");

        JsonNode failed = run(saveJob("job-spl-bad", "spl", null, options("daily report")));
        assertThat(failed.path("state").asInt()).isZero();
        assertThat(failed.path("logInfo").asText()).contains("call daily report()");
    }
}
