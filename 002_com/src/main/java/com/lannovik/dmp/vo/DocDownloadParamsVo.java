/*
 * Request body for an API documentation export: the output format plus two optional id arrays that
 * restrict which groups and APIs are included.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 文档下载参数
 */
@Data
@Schema(description = "文档下载参数")
@NotProguard
public class DocDownloadParamsVo {
    @Schema(description = "文档类型(md,html,pdf)")
    private String type;
    @Schema(description = "分组id, 不指定时为全部")
    private String[] groupIds;
    @Schema(description = "接口id, 不指定时为全部")
    private String[] apiIds;
}
