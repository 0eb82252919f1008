/*
 * Holds the inputs for one executor run: script text or path, SQL type, datasource, result shape,
 * named parameters and a row limit. Lombok generates getters and chainable setters.
 * SplOptionsBuilder offers a fluent way to build these options; it defaults the return type to
 * LIST and starts with an empty parameter map.
 */
package com.lannovik.dmp.executor;

import com.lannovik.dmp.enums.ReturnTypeEnum;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.beetl.core.util.ArrayMap;

/**
 * 执行器参数
 */
@Data
@Accessors(chain = true)
public class ExecutorOptions {

    /**
     * 脚本
     */
    private String script;
    /**
     * sql类型
     */
    private String sqlType;
    /**
     * 数据源
     */
    private String datasource;
    /**
     * 返回类型
     */
    private ReturnTypeEnum returnType;
    /**
     * 参数
     */
    private Map<String, Object> param;
    /**
     * 结果集大小限制
     */
    private Integer limit;


    public static SplOptionsBuilder splOptionsBuilder() {
        return new SplOptionsBuilder();
    }

    /**
     * 执行参数构造器
     */
    public static class SplOptionsBuilder {

        private String script;
        private String datasource;
        private ReturnTypeEnum returnType = ReturnTypeEnum.LIST;
        /**
         * putParam adds to this map, but param() replaces it with the caller's map. Calling param
         * after putParam therefore discards the earlier entries, and later putParam calls write
         * into the caller's own map.
         */
        private Map<String, Object> param = new ArrayMap();
        private Integer limit;

        public SplOptionsBuilder script(String script) {
            this.script = script;
            return this;
        }

        public SplOptionsBuilder returnType(ReturnTypeEnum returnType) {
            this.returnType = returnType;
            return this;
        }

        public SplOptionsBuilder putParam(String key, Object value) {
            this.param.put(key, value);
            return this;
        }

        public SplOptionsBuilder param(Map<String, Object> param) {
            this.param = param;
            return this;
        }

        public SplOptionsBuilder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public ExecutorOptions build() {
            ExecutorOptions options = new ExecutorOptions();
            options.setScript(this.script);
            options.setDatasource(this.datasource);
            options.setReturnType(this.returnType);
            // The built options hold the builder's parameter map itself, not a copy.
            options.setParam(this.param);
            options.setLimit(this.limit);
            return options;
        }

    }
}
