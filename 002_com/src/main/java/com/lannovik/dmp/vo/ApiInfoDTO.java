package com.lannovik.dmp.vo;

import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.entity.ApiParamEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 接口信息及其参数: the properties of ApiInfoEntity, with options as an object and the parameter
 * list. Saving copies options into the entity's String column as its JSON (Options.toString).
 */
@Data
@Schema(description = "接口信息及参数")
@NotProguard
public class ApiInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "接口id")
    private String id;
    @Schema(description = "接口名称")
    private String name;
    @Schema(description = "接口路径")
    private String path;
    @Schema(description = "描述")
    private String description;
    @Schema(description = "接口类型(执行器名称: sql, groovy, groovyFile, spl, trans)")
    private String executorName;
    @Schema(description = "执行选项")
    private Options options;
    @Schema(description = "是否启用")
    private Boolean enabled;
    @Schema(description = "是否需要授权访问")
    private Boolean authRequired;
    @Schema(description = "创建时间")
    private Date createTime;
    @Schema(description = "返回的数据类型(raw,list,map,simple,dataset,void)")
    private String returnType;
    @Schema(description = "返回数据描述")
    private String returnDesc;
    @Schema(description = "是否使用缓存")
    private Boolean cacheEnabled;
    @Schema(description = "缓存超时时间(秒)")
    private Long expireTime;
    @Schema(description = "所属组id")
    private String groupId;
    @Schema(description = "所属组路径")
    private String groupPath;
    @Schema(description = "最大返回的记录数")
    private Integer resultLimit = 0;
    @Schema(description = "响应示例")
    private String resp_example;
    @Schema(description = "模拟响应数据")
    private String mock_data;
    @Schema(description = "参数列表")
    private List<ApiParamEntity> paramList;

    /**
     * 执行选项: the script (SQL template, Groovy source or file, SPL name, transition id), the SQL
     * type (select, update, delete, proc) and the data source name
     */
    @Data
    @Schema(description = "执行选项")
    @NotProguard
    public static class Options implements Serializable {
        private static final long serialVersionUID = 1L;

        @Schema(description = "脚本")
        private String script;
        @Schema(description = "sql类型(select,update,delete,proc)")
        private String type;
        @Schema(description = "数据源名称")
        private String datasource;

        /**
         * The JSON kept in dmp_api_info.options
         */
        @Override
        public String toString() {
            return JSONUtil.toJsonStr(this);
        }
    }
}
