/*
 * Serializable data carrier for one organisation record; records form a tree through parentId, and
 * organType separates organisations from departments. Every field is a String, and Lombok supplies
 * accessors, equals, hashCode, toString, a builder and both constructors.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema
public class OrganDto implements Serializable {

    /**
     * Fixed version for Java serialization; change it only when older serialized forms should stop
     * being readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 机构ID
     */
    @Schema(description = "机构ID")
    private String id;

    /**
     * 机构名称
     */
    @Schema(description = "机构名称")
    private String organName;

    /**
     * 机构编码
     */
    @Schema(description = "机构编码")
    private String organCode;

    /**
     * 机构电话
     */
    @Schema(description = "机构电话")
    private String tel;

    /**
     * 机构地址
     */
    @Schema(description = "机构地址")
    private String address;

    /**
     * 描述
     */
    @Schema(description = "描述")
    private String remark;

    /**
     * 法人
     */
    @Schema(description = "法人")
    private String legalPerson;

    /**
     * 网址
     */
    @Schema(description = "网址")
    private String website;

    /**
     * 上级机构ID
     */
    @Schema(description = "上级机构ID")
    private String parentId;

    /**
     * 删除标志 1是 0否
     */
    @Schema(description = "删除标志 1是 0否")
    private String deleted;

    /**
     * 层级码 100100
     */
    @Schema(description = "层级码 100100")
    private String tierCode;

    /**
     * 类型 1机构 2部门
     */
    @Schema(description = "类型 1机构 2部门")
    private String organType;

}
