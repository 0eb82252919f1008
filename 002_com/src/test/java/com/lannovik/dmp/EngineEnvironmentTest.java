/*
 * Checks how EnvironmentManager turns data source configs, saved through DataSourceConfigService
 * as in-memory H2 databases, into the engine's XML config and into cached connection pools. Each
 * test saves configs named engine_on (enabled) and/or engine_off (disabled). It then calls
 * loadEsprocEnv, loadDataSourceEnv, getDataSource or an EsprocDataSource, and checks the XML, the
 * captured log lines and the map returned by getLoadedDataSource. After every test,
 * removeDataSources deletes both names from the config store and from the pool cache.
 */
package com.lannovik.dmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.syritia.core.WebTest;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The extension hands each test that declares a CapturedOutput parameter everything written to the
 * console while it runs, which is how log lines are asserted.
 */
@ExtendWith(OutputCaptureExtension.class)
class EngineEnvironmentTest extends WebTest {

    @Autowired
    private EnvironmentManager environmentManager;
    @Autowired
    private DataSourceConfigService dataSourceConfigService;

    @AfterEach
    void removeDataSources() {
        for (String name : new String[]{"engine_on", "engine_off"}) {
            dataSourceConfigService.deleteDataSourceConfig(name);
            // The cached pool is dropped as well as the stored config, because a pool left loaded
            // would still show up in a later test's getLoadedDataSource checks.
            environmentManager.deleteLoadedDataSource(name);
        }
    }

    private void addDataSource(String name, boolean enabled) {
        DataSourceConfigEntity entity = new DataSourceConfigEntity();
        entity.setName(name);
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
        // closes, so pools built later still reach the same database.
        entity.setUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        entity.setDriver("org.h2.Driver");
        entity.setType("0");
        entity.setUsername("sa");
        entity.setPassword("");
        entity.setEnabled(enabled);
        dataSourceConfigService.saveDataSourceConfig(entity);
    }

    @Test
    void startLoadsConfigAndRegistersEnabledPools(CapturedOutput output) throws Exception {
        addDataSource("engine_on", true);
        addDataSource("engine_off", false);

        // what the start runs
        String xml = environmentManager.loadEsprocEnv();
        environmentManager.loadDataSourceEnv();

        // The disabled config is left out of the XML altogether, while the enabled one gets its
        // own DB element.
        assertThat(xml).contains("<DB name=\"engine_on\">").doesNotContain("engine_off").contains("<Esproc>");
        assertThat(output).contains("configuration loaded, data sources [engine_on]")
                .contains("session factory [" + Constants.INTERNAL_DS_NAME + "] registered")
                .contains("session factory [engine_on] registered")
                .doesNotContain("session factory [engine_off]");
        assertThat(environmentManager.getLoadedDataSource()).containsKey("engine_on").doesNotContainKey("engine_off");
    }

    @Test
    void debugLogOfTheConfigShowsNoPassword(CapturedOutput output) throws Exception {
        addDataSource("engine_on", true);
        // The password is written by plain SQL after saving, so the stored value is known exactly,
        // whatever saveDataSourceConfig does with the entity's password.
        jdbcTemplate.update("UPDATE dmp_datasource_config SET password = 'pw-of-engine-on' WHERE name = 'engine_on'");
        LoggingSystem loggingSystem = LoggingSystem.get(getClass().getClassLoader());
        // Only at DEBUG does the config get logged; setting the level back to null in the finally
        // block returns the logger to its inherited level for later tests.
        loggingSystem.setLogLevel(EnvironmentManager.class.getName(), LogLevel.DEBUG);
        try {
            String xml = environmentManager.loadEsprocEnv();
            assertThat(xml).contains("<property name=\"password\" value=\"pw-of-engine-on\"/>");
        } finally {
            loggingSystem.setLogLevel(EnvironmentManager.class.getName(), null);
        }
        // The returned XML keeps the real password, but the logged copy shows it masked.
        assertThat(output).contains("<property name=\"password\" value=\"******\"/>").doesNotContain("pw-of-engine-on");
    }

    @Test
    void engineDataSourceResolvesThePoolOnUse() throws Exception {
        addDataSource("engine_on", true);
        // The data source holds only a name and a factory, and resolves the pool when a connection
        // is asked for.
        EsprocDataSource dataSource = new EsprocDataSource("engine_on", new DataSourceFactory(environmentManager));
        // a pool dropped from the cache is built again on use
        environmentManager.deleteLoadedDataSource("engine_on");
        try (Connection connection = dataSource.getConnection()) {
            assertThat(connection.getMetaData().getURL()).startsWith("jdbc:h2:mem:engine_on");
        }
        assertThat(environmentManager.getLoadedDataSource()).containsKey("engine_on");
        // A disabled config gives no pool, so getConnection fails with an SQLException naming the
        // source.
        assertThatThrownBy(() -> new EsprocDataSource("engine_off", new DataSourceFactory(environmentManager)).getConnection())
                .isInstanceOf(SQLException.class).hasMessageContaining("engine_off");
    }

    @Test
    void concurrentFirstUsesOfADataSourceShareOnePool() throws Exception {
        addDataSource("engine_on", true);
        environmentManager.deleteLoadedDataSource("engine_on");
        // Four threads race on the first getDataSource after the cache was cleared.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<HikariDataSource>> uses = threads.invokeAll(
                Collections.<Callable<HikariDataSource>>nCopies(4, () -> environmentManager.getDataSource("engine_on")));
        threads.shutdown();
        for (Future<HikariDataSource> use : uses) {
            // Each thread got the very instance now cached, so the race built one pool and not
            // four.
            assertThat(use.get()).isSameAs(environmentManager.getLoadedDataSource().get("engine_on"));
        }
    }

    @Test
    void savedEngineConfigIsReadBackAndBuiltAtTheNextStart() throws Exception {
        // nanoTime makes the session id unique, so this login cannot collide with sessions from
        // other tests.
        String admin = token("admin", "123456", "esproc-" + System.nanoTime());
        // splPath arrives comma separated and comes out as one splPath element per entry in the
        // XML checked below.
        assertThat(json(post("/manage/esproc/save").header("JSESSIONID", admin).param("charset", "GBK")
                .param("splPath", "spl,more").param("mainPath", "/data/spl").param("fetchCount", "500")).path("code").asInt())
                .isEqualTo(200);
        JsonNode config = json(get("/manage/esproc/get").header("JSESSIONID", admin)).path("data");
        assertThat(config.path("charset").asText()).isEqualTo("GBK");
        assertThat(config.path("configName").asText()).isEqualTo("default");

        // loadEsprocEnv reads back what the HTTP save stored, so the saved charset, paths and
        // fetch count reach the next start.
        String xml = environmentManager.loadEsprocEnv();
        assertThat(xml).contains("<charSet>GBK</charSet>").contains("<mainPath>/data/spl</mainPath>")
                .contains("<fetchCount>500</fetchCount>").contains("<splPath>spl</splPath>").contains("<splPath>more</splPath>");
    }
}
