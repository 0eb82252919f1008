/*
 * Serves the REST endpoints under /manage/dbinfo that list the schemas, tables and columns of a
 * configured data source. Each endpoint takes a data source name and obtains a SchemaCrawler
 * connection source from the shared Hikari pool. It then builds crawl options for a detail level
 * and optional schema and table filters, loads a catalog and maps it to plain names or
 * TableFieldInfo objects. Levels 1, 2 and 3 load schemas only, tables, and columns respectively.
 * The same options builder supplies both what to load and which schemas and tables to keep.
 */
package com.lannovik.dmp.controller;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.EnvironmentManager;
import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.enums.DataBaseTypeEnum;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.lannovik.dmp.vo.RespEntity;
import com.lannovik.dmp.vo.TableFieldInfo;
import com.zaxxer.hikari.HikariDataSource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import schemacrawler.inclusionrule.InclusionRule;
import schemacrawler.schema.Catalog;
import schemacrawler.schema.Column;
import schemacrawler.schema.NamedObject;
import schemacrawler.schema.Schema;
import schemacrawler.schema.Table;
import schemacrawler.schemacrawler.LimitOptionsBuilder;
import schemacrawler.schemacrawler.LoadOptions;
import schemacrawler.schemacrawler.LoadOptionsBuilder;
import schemacrawler.schemacrawler.SchemaCrawlerOptions;
import schemacrawler.schemacrawler.SchemaCrawlerOptionsBuilder;
import schemacrawler.schemacrawler.SchemaInfoLevel;
import schemacrawler.schemacrawler.SchemaInfoLevelBuilder;
import schemacrawler.tools.utility.SchemaCrawlerUtility;

import us.fatehi.utility.datasource.DatabaseConnectionSource;
import us.fatehi.utility.datasource.DatabaseConnectionSources;

/**
 * 数据库信息
 */
@Tag(name = "数据库信息")
@RequestMapping("/manage/dbinfo")
@RestController("dbSchemaController")
public class DbSchemaController {

    /**
     * Used only by the schema filter to trace each schema name it is offered.
     */
    private static final Logger log = LoggerFactory.getLogger(DbSchemaController.class);
    /**
     * Looks up the stored configuration by name, which gives the database type that decides the
     * SchemaCrawler plugin property.
     */
    @Resource
    private DataSourceConfigService dataSourceConfigService;
    /**
     * Supplies the Hikari pool for a data source name; every endpoint crawls through that pool.
     */
    @Resource
    private EnvironmentManager environmentManager;

    /**
     * Level 1 loads no tables, so this returns only the full names of schemas that pass the
     * system-schema filter.
     */
    @Operation(summary = "获取所有的Schema")
    @GetMapping("/schemas")
    public RespEntity<List<String>> schemas(String dsName) {
        DatabaseConnectionSource databaseConnectionSource = getDatabaseConnectionSource(dsName);

        SchemaCrawlerOptions options = getSchemaInfoLevel(1, null, null);

        Catalog catalog = SchemaCrawlerUtility.getCatalog(databaseConnectionSource, options);
        List<String> schemas = catalog.getSchemas().stream().map(NamedObject::getFullName).collect(Collectors.toList());

        return RespEntity.success(schemas);
    }

    /**
     * Level 2 loads tables but not columns; without dbName every non-system schema is searched and
     * short names are returned, so a table name present in two schemas is listed twice.
     */
    @Operation(summary = "获取指定Schema下的表")
    @GetMapping("/tables")
    public RespEntity<List<String>> tables(String dsName, @RequestParam(required = false) String dbName) {
        DatabaseConnectionSource databaseConnectionSource = getDatabaseConnectionSource(dsName);

        SchemaCrawlerOptions options = getSchemaInfoLevel(2, dbName, null);

        Catalog catalog = SchemaCrawlerUtility.getCatalog(databaseConnectionSource, options);
        List<String> list = catalog.getTables().stream().map(NamedObject::getName).collect(Collectors.toList());

        return RespEntity.success(list);
    }

    /**
     * Level 3 also loads column data types and primary keys, and the filters narrow the crawl to
     * dbName and tableName.
     */
    @Operation(summary = "获取表的列信息")
    @GetMapping("/columns")
    public RespEntity<List<TableFieldInfo>> columns(String dsName, String dbName, String tableName) {
        DatabaseConnectionSource databaseConnectionSource = getDatabaseConnectionSource(dsName);

        SchemaCrawlerOptions options = getSchemaInfoLevel(3, dbName, tableName);

        Catalog catalog = SchemaCrawlerUtility.getCatalog(databaseConnectionSource, options);
        // Schemas are walked in catalog order and the first one holding any table returns. If
        // tableName is empty the filter keeps every table, so the first table found is described
        // instead.
        for (Schema schema : catalog.getSchemas()) {
            Collection<Table> tables = catalog.getTables(schema);
            if (tables == null || tables.isEmpty()) continue;

            // Only the first table the catalog yields is used, even when several tables pass the
            // filter.
            Table table = tables.iterator().next();

            List<Column> columns = table.getColumns();
            List<TableFieldInfo> list = columns.stream().map(column -> {
                String name = column.getName();
                // The type is the text form of the column's data type object.
                String type = column.getType().toString();
                String remarks = column.getRemarks();
                // Each column of a composite primary key reports true, not just the first.
                boolean partOfPrimaryKey = column.isPartOfPrimaryKey();

                TableFieldInfo tableField = new TableFieldInfo();

                tableField.setName(name);
                tableField.setType(type);
                tableField.setRemark(remarks);
                tableField.setIsPrimaryKey(partOfPrimaryKey);

                return tableField;
            }).collect(Collectors.toList());

            return RespEntity.success(list);
        }

        // Reached when no kept schema holds a matching table; the caller gets a failure response
        // instead of an exception.
        return RespEntity.failed("表不存在");
    }

    /**
     * Prepares a crawl source for the named data source: sets the plugin property, checks that a
     * connection opens, then wraps the pool.
     */
    private DatabaseConnectionSource getDatabaseConnectionSource(String dsName) {
        DataSourceConfigEntity dataSourceConfig = dataSourceConfigService.getDataSourceConfig(dsName);
        String type = dataSourceConfig.getType();
        // The type is stored as text holding an integer code; a non-numeric value makes parseInt
        // throw NumberFormatException.
        DataBaseTypeEnum dataBaseTypeEnum = DataBaseTypeEnum.fromCode(Integer.parseInt(type));
        if (!dataBaseTypeEnum.isHasPlugin()) {
            // This is a JVM-wide property, so it affects every later crawl in the process, and
            // nothing here clears it when a later request uses a type that has a plugin.
            System.setProperty("SC_WITHOUT_DATABASE_PLUGIN", dataBaseTypeEnum.name().toLowerCase());
        }

        HikariDataSource dataSource = environmentManager.getDataSource(dsName);
        // Opening one connection first makes an unreachable database fail the request before
        // crawling. Try-with-resources hands the connection back to the pool, and the SQLException
        // is rethrown unchecked.
        try (Connection connection = dataSource.getConnection()) {
            String schema = connection.getSchema();
            String catalog = connection.getCatalog();
            System.out.println(StrUtil.format("schema={} catalog={}", schema, catalog));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }


        // SchemaCrawler takes its own connections from the same pool.
        return DatabaseConnectionSources.fromDataSource(dataSource);
    }

    /**
     * Maps level to what is loaded: 2 or 3 loads tables, and only 3 loads columns, data types and
     * primary keys. Any other level, 1 included, loads schemas only.
     */
    private SchemaCrawlerOptions getSchemaInfoLevel(int level, String dbName, String tableName) {
        SchemaCrawlerOptions options = SchemaCrawlerOptionsBuilder.newSchemaCrawlerOptions();
        SchemaInfoLevel schemaInfoLevel = SchemaInfoLevelBuilder.builder()
                // 表
                .setRetrieveTables(level == 2 || level == 3)
                // 表字段
                .setRetrieveTableColumns(level == 3)
                .setRetrieveTableConstraints(false)
                .setRetrieveTableDefinitionsInformation(false)
                .setRetrieveTableConstraintDefinitions(false)
                .setRetrieveTablePrivileges(false)
                // 视图
                .setRetrieveViewInformation(true)
                // 列字段类型
                .setRetrieveColumnDataTypes(level == 3)
                .setRetrieveDatabaseInfo(true)
                .setRetrieveIndexes(false)
                // 主键
                .setRetrievePrimaryKeys(level == 3)
                .setRetrieveRoutines(false)
                // 外键
                .setRetrieveForeignKeys(false)

                .setRetrieveAdditionalColumnAttributes(false)
                .setRetrieveAdditionalDatabaseInfo(false)
                .setRetrieveAdditionalColumnMetadata(false)
                .setRetrieveAdditionalJdbcDriverInfo(false)
                .setRetrieveServerInfo(false)
                .setRetrieveServerInfo(false)
                .setRetrieveUserDefinedColumnDataTypes(false)
                .setRetrieveTriggerInformation(false)
                .setRetrieveViewInformation(false)
                .setRetrieveViewViewTableUsage(false)
                .toOptions();
        // The info level reaches the crawler only through these load options.
        LoadOptions loadOptions = LoadOptionsBuilder.builder()
                .withSchemaInfoLevel(schemaInfoLevel)
                .toOptions();
        // The limit options are filters applied while loading, so excluded schemas and tables are
        // never read in.
        options = options
                .withLoadOptions(loadOptions)
                .withLimitOptions(
                        LimitOptionsBuilder.builder()
                                .includeSchemas((InclusionRule & Serializable) (schema) -> {
                                    log.debug("---->{}", schema);
                                    // Names ending in SYSTEM_LOBS, INFORMATION_SCHEMA or
                                    // PERFORMANCE_SCHEMA are dropped whatever their case. For
                                    // example, "information_schema" is excluded even when dbName
                                    // asks for it.
                                    if (schema.toUpperCase().endsWith("SYSTEM_LOBS") ||
                                            (schema.toUpperCase().endsWith("INFORMATION_SCHEMA")
                                                    | schema.toUpperCase().endsWith("PERFORMANCE_SCHEMA"))) {
                                        return false;
                                    }
                                    // With dbName set, only a case-insensitive exact match is
                                    // kept, so dbName "SALES" keeps schema "sales". A null or
                                    // empty dbName keeps all remaining schemas.
                                    if (StrUtil.isNotEmpty(dbName)) {
                                        return schema.equalsIgnoreCase(dbName);
                                    }
                                    return true;
                                })
                                .includeTables((InclusionRule & Serializable) (table) -> {
                                    // Table names arrive qualified, and the text after the last
                                    // dot is compared: "sales.orders" gives "orders".
                                    String shortName = StrUtil.subAfter(table, ".", true);
                                    // A null or empty tableName keeps every table in the kept
                                    // schemas.
                                    if (StrUtil.isNotEmpty(tableName)) {
                                        return shortName.equalsIgnoreCase(tableName);
                                    }
                                    return true;
                                })
                                .toOptions()
                );
        return options;
    }
}
