package com.lannovik.dmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.service.DataSourceConfigService;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@SpringBootTest
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class EngineEnvironmentTest {

    @Autowired
    private EnvironmentManager environmentManager;
    @Autowired
    private DataSourceConfigService dataSourceConfigService;
    @Autowired
    private WebApplicationContext context;

    @AfterEach
    void removeDataSources() {
        for (String name : new String[]{"engine_on", "engine_off"}) {
            dataSourceConfigService.deleteDataSourceConfig(name);
            environmentManager.deleteLoadedDataSource(name);
        }
    }

    private void addDataSource(String name, boolean enabled) {
        DataSourceConfigEntity entity = new DataSourceConfigEntity();
        entity.setName(name);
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

        assertThat(xml).contains("<DB name=\"engine_on\">").doesNotContain("engine_off").contains("<Esproc>");
        assertThat(output).contains("configuration loaded, data sources [engine_on]")
                .contains("session factory [" + Constants.INTERNAL_DS_NAME + "] registered")
                .contains("session factory [engine_on] registered")
                .doesNotContain("session factory [engine_off]");
        assertThat(environmentManager.getLoadedDataSource()).containsKey("engine_on").doesNotContainKey("engine_off");
    }

    @Test
    void engineDataSourceResolvesThePoolOnUse() throws Exception {
        addDataSource("engine_on", true);
        EsprocDataSource dataSource = new EsprocDataSource("engine_on", new DataSourceFactory(environmentManager));
        // a pool dropped from the cache is built again on use
        environmentManager.deleteLoadedDataSource("engine_on");
        try (Connection connection = dataSource.getConnection()) {
            assertThat(connection.getMetaData().getURL()).startsWith("jdbc:h2:mem:engine_on");
        }
        assertThat(environmentManager.getLoadedDataSource()).containsKey("engine_on");
        assertThatThrownBy(() -> new EsprocDataSource("engine_off", new DataSourceFactory(environmentManager)).getConnection())
                .isInstanceOf(SQLException.class).hasMessageContaining("engine_off");
    }

    @Test
    void savedEngineConfigIsReadBackAndBuiltAtTheNextStart() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        mvc.perform(post("/manage/esproc/save").param("charset", "GBK").param("splPath", "spl,more")
                        .param("mainPath", "/data/spl").param("fetchCount", "500"))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/manage/esproc/get"))
                .andExpect(jsonPath("$.data.charset").value("GBK"))
                .andExpect(jsonPath("$.data.configName").value("default"));

        String xml = environmentManager.loadEsprocEnv();
        assertThat(xml).contains("<charSet>GBK</charSet>").contains("<mainPath>/data/spl</mainPath>")
                .contains("<fetchCount>500</fetchCount>").contains("<splPath>spl</splPath>").contains("<splPath>more</splPath>");
    }
}
