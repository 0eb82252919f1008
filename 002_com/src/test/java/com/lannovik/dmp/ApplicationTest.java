package com.lannovik.dmp;

import static org.assertj.core.api.Assertions.assertThat;

import com.lannovik.dmp.service.ApiLogService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class ApplicationTest {

    @Autowired
    private ApiLogService apiLogService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startsWithEveryTableAndCleansStatsOnReady() {
        // schema.sql ran, and the ready event emptied the statistics
        assertThat(jdbcTemplate.queryForObject("select count(*) from dmp_api_access_stats", Integer.class)).isZero();
        assertThat(jdbcTemplate.queryForObject("select count(*) from dmp_esproc_config", Integer.class)).isEqualTo(1);
        jdbcTemplate.update("insert into dmp_client_access_stats(client_id, client_name, access_count) values('c', 'c', 1)");
        apiLogService.cleanStatsData();
        assertThat(jdbcTemplate.queryForObject("select count(*) from dmp_client_access_stats", Integer.class)).isZero();
    }

    @Test
    void licenceCheckRefusesAndNothingStarts() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Application.class.getName())
                .redirectErrorStream(true).start();
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertThat(process.exitValue()).isNotZero();
        assertThat(out).contains("No valid licence is present").doesNotContain("启动H2数据库");
    }
}
