/*
 * Maps a row of sys_part_time, which ties a user to an extra organ where they hold a part-time
 * post. Setters return this for chaining.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@Schema(description = "兼职表")
@TableName("sys_part_time")
public class PartTime implements Serializable {
    private static final long serialVersionUID = 1L;

    public PartTime() {
    }

    /**
     * Each row has its own primary key, so nothing here stops the same user and organ pair from
     * appearing twice.
     */
    @TableId("id")
    private String id;

    @Schema(description = "用户id")
    @TableField("user_id")
    private String userId;

    @Schema(description = "兼职机构id")
    @TableField("organ_id")
    private String organId;

    /**
     * The post is free text, one per row, so a user with several posts needs several rows.
     */
    @Schema(description = "职务")
    @TableField("post")
    private String post;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getOrganId() {
        return organId;
    }

    public String getPost() {
        return post;
    }

    public PartTime setId(final String id) {
        this.id = id;
        return this;
    }

    public PartTime setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    public PartTime setOrganId(final String organId) {
        this.organId = organId;
        return this;
    }

    public PartTime setPost(final String post) {
        this.post = post;
        return this;
    }
}
