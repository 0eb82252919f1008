/*
 * Tree of database structure: a schema holds tables, and each table holds columns with a data
 * type, a key flag and a comment. The two nested classes are plain Lombok beans with no behavior.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 数据库(schema)的元数据: 表和列
 */
@Data
@Schema(description = "数据库元数据")
@NotProguard
public class DatabaseMetadata {

    @Schema(description = "名称")
    private String name;

    @Schema(description = "全名")
    private String fullname;

    @Schema(description = "表")
    private List<TableMetadata> tableList;

    /**
     * One table of the schema together with its column list.
     */
    @Data
    @Schema(description = "表元数据")
    public static class TableMetadata {

        @Schema(description = "表名")
        private String tableName;

        @Schema(description = "表全名")
        private String tableFullName;

        @Schema(description = "注释")
        private String comment;

        @Schema(description = "列")
        private List<ColumnMetadata> columnList;
    }

    @Data
    @Schema(description = "列元数据")
    public static class ColumnMetadata {

        @Schema(description = "列名")
        private String name;

        @Schema(description = "数据类型")
        private String dataType;

        /**
         * A Boolean wrapper, so it can be null as well as true or false.
         */
        @Schema(description = "是否主键")
        private Boolean primaryKey;

        @Schema(description = "注释")
        private String comment;
    }
}
