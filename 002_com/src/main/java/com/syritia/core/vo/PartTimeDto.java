/*
 * Serializable record of a user's part-time post in another organisation, carrying organCode and
 * organName alongside organId.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Chained accessors make each setter return this, so several values can be set in one expression.
 */
@Getter
@Setter
@Accessors(chain = true)
@Schema(description = "兼职信息")
public class PartTimeDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identifies this part-time record itself, separate from userId and organId.
     */
    private String id;

    /**
     * 用户id
     */
    @Schema(description = "用户id")
    private String userId;

    /**
     * 兼职机构id
     */
    @Schema(description = "兼职机构id")
    private String organId;

    /**
     * 兼职机构代码
     */
    @Schema(description = "兼职机构代码")
    private String organCode;

    /**
     * 职务
     */
    @Schema(description = "职务")
    private String post;

    /**
     * 机构名称
     */
    @Schema(description = "机构名称")
    private String organName;
}
