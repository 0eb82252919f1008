/*
 * Reads the structure of one stored data source and returns it as a nested list of schemas, tables
 * and columns. It looks up the stored URL and credentials by name, opens a temporary connection
 * source and crawls the catalog with SchemaCrawler, limited to tables, columns, primary keys and
 * view information. The source is closed before the result is walked. Each schema becomes a
 * DatabaseMetadata holding its tables, and a column is flagged as a primary key when its name
 * appears among the table's primary key columns.
 */
package com.lannovik.dmp.controller;

import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.lannovik.dmp.vo.DatabaseMetadata;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import schemacrawler.inclusionrule.RegularExpressionExclusionRule;
import schemacrawler.schema.Catalog;
import schemacrawler.schema.Column;
import schemacrawler.schema.ColumnDataType;
import schemacrawler.schema.PrimaryKey;
import schemacrawler.schema.Schema;
import schemacrawler.schema.Table;
import schemacrawler.schema.TableConstraintColumn;
import schemacrawler.schema.TableConstraintType;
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
import us.fatehi.utility.datasource.MultiUseUserCredentials;

/**
 * 数据库控制层
 */
@Tag(name = "数据库信息")
@RestController("dbMetadataController")
@RequestMapping("/manage/db/")
public class DbMetadataController {

    @Resource
    private DataSourceConfigService dataSourceConfigService;

    @Operation(summary = "获取数据库信息")
    @GetMapping("/metadata")
    public RespEntity<List<DatabaseMetadata>> getDbMetadata(@Parameter(description = "数据源名",required = true) String dsName) throws Exception {
        // This system property is set on every call and applies to the whole process, so every
        // thread sees it, not only this request.
        System.setProperty("SC_WITHOUT_DATABASE_PLUGIN", "mysql");
        DataSourceConfigEntity dataSourceConfig = dataSourceConfigService.getDataSourceConfig(dsName);
        String url = dataSourceConfig.getUrl();
        String username = dataSourceConfig.getUsername();
        String password = dataSourceConfig.getPassword();

        // The connection source is built from the stored URL and credentials rather than from a
        // loaded pool, so it does not depend on the data source being loaded.
        final DatabaseConnectionSource databaseConnectionSource = DatabaseConnectionSources
                .newDatabaseConnectionSource(url, new MultiUseUserCredentials(username, password));

        // Schemas whose full name matches the pattern, for example db.INFORMATION_SCHEMA, are left
        // out of the crawl. The rule excludes matches even though it is passed to includeSchemas.
        final RegularExpressionExclusionRule exclusionRule = new RegularExpressionExclusionRule(".*INFORMATION_SCHEMA");
        final LimitOptionsBuilder limitOptionsBuilder = LimitOptionsBuilder.builder().includeSchemas(exclusionRule);
        // Only tables, their columns, primary keys and view information are retrieved. Routines,
        // indexes, foreign keys and table constraints are switched off.
        final SchemaInfoLevel schemaInfoLevel = SchemaInfoLevelBuilder.builder()
                .setRetrieveTables(true)
                .setRetrieveTableColumns(true)
                .setRetrieveRoutines(false)
                .setRetrieveIndexes(false)
                .setRetrieveForeignKeys(false)
                .setRetrievePrimaryKeys(true)
                .setRetrieveViewInformation(true)
                .setRetrieveTableConstraints(false)
                .toOptions();
        final LoadOptions loadOptions = LoadOptionsBuilder.builder().withSchemaInfoLevel(schemaInfoLevel).toOptions();
        final SchemaCrawlerOptions options =
                SchemaCrawlerOptionsBuilder.newSchemaCrawlerOptions()
                        .withLoadOptions(loadOptions)
                        .withLimitOptions(limitOptionsBuilder.toOptions());

        final Catalog catalog;
        // The finally block closes the connection source whether or not the crawl throws. The
        // catalog is then read as an in-memory result after the source has been closed.
        try {
            catalog = SchemaCrawlerUtility.getCatalog(databaseConnectionSource, options);
        } finally {
            databaseConnectionSource.close();
        }
        Collection<Schema> schemas = catalog.getSchemas();

        List<DatabaseMetadata> dbList = new ArrayList<>();

        for (Schema schema : schemas) {
            String dbName = schema.getName();
            String dbFullName = schema.getFullName();
            DatabaseMetadata databaseMetadata = new DatabaseMetadata();
            databaseMetadata.setFullname(dbFullName);
            databaseMetadata.setName(dbName);

            List<DatabaseMetadata.TableMetadata> tableMetadataList = new ArrayList<>();
            for (Table table : catalog.getTables(schema)) {
                String tableName = table.getName();
                String tableFullName = table.getFullName();
                String remarks = table.getRemarks();
                PrimaryKey primaryKey = table.getPrimaryKey();
                // Starting from an empty list means a table without a primary key yields no key
                // columns instead of reaching a null.
                List<TableConstraintColumn> constrainedColumns = new ArrayList<>();
                if (primaryKey != null) {
                    constrainedColumns = primaryKey.getConstrainedColumns();
                }

                List<String> pkColumnNameList = new ArrayList<>();
                for (TableConstraintColumn constrainedColumn : constrainedColumns) {
                    // Only columns whose constraint type is primary_key are counted as key
                    // columns.
                    if (constrainedColumn.getTableConstraint().getType() == TableConstraintType.primary_key) {
                        String constrainedColumnName = constrainedColumn.getName();
                        pkColumnNameList.add(constrainedColumnName);
                    }
                }

                DatabaseMetadata.TableMetadata tableMetadata = new DatabaseMetadata.TableMetadata();
                tableMetadata.setTableName(tableName);
                tableMetadata.setTableFullName(tableFullName);
                tableMetadata.setComment(remarks);

                List<DatabaseMetadata.ColumnMetadata> columnMetadataList = new ArrayList<>();
                for (Column column : table.getColumns()) {
                    String colName = column.getName();
                    // Key membership is checked by column name, so a composite key marks each of
                    // its columns: a key on (a, b) flags both a and b.
                    Boolean isPk = pkColumnNameList.contains(colName);
                    ColumnDataType colDataType = column.getColumnDataType();
                    String colComment = column.getRemarks();
                    DatabaseMetadata.ColumnMetadata columnMetadata = new DatabaseMetadata.ColumnMetadata();
                    columnMetadata.setName(colName);
                    // Only the type's name is kept for each column.
                    columnMetadata.setDataType(colDataType.getName());
                    columnMetadata.setPrimaryKey(isPk);
                    columnMetadata.setComment(colComment);

                    columnMetadataList.add(columnMetadata);
                }

                tableMetadata.setColumnList(columnMetadataList);
                tableMetadataList.add(tableMetadata);
            }

            databaseMetadata.setTableList(tableMetadataList);
            dbList.add(databaseMetadata);
        }

        // Schemas come out in the order the catalog returns them, and each carries all of its
        // crawled tables.
        return RespEntity.success(dbList);
    }
}
