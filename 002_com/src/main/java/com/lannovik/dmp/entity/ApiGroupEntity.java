/*
 * Represents one node of an API group tree stored in dmp_api_group, where pid holds the parent
 * group's id and path records the chain from the root. Two extra lists, children and apiInfoList,
 * are not columns. They let a loaded group hold its subgroups and its APIs, so the tree can be
 * returned as one nested object. Setters return this for chaining.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

@TableName("dmp_api_group")
@Schema(description = "api分组")
@NotProguard
public class ApiGroupEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId("id")
    private String id;
    /**
     * 组名
     */
    @Schema(description = "组名")
    @TableField("name")
    private String name;
    /**
     * 上级id
     */
    @Schema(description = "上级id")
    @TableField("pid")
    private String pid;
    /**
     * 路径(/A/A-1/A-1-1)
     */
    @Schema(description = "路径(/A/A-1/A-1-1)")
    @TableField("path")
    private String path;

    /**
     * exist = false keeps MyBatis-Plus from reading or writing this list; it stays null until
     * setChildren is called.
     */
    @Schema(description = "下级节点列表")
    @TableField(exist = false)
    private List<ApiGroupEntity> children;

    /**
     * Also outside the table mapping; it holds whatever ApiInfoEntity list is passed to
     * setApiInfoList and is null otherwise.
     */
    @Schema(description = "分组下的接口列表")
    @TableField(exist = false)
    private List<ApiInfoEntity> apiInfoList;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }

    public String getPath() {
        return path;
    }

    public List<ApiGroupEntity> getChildren() {
        return children;
    }

    public List<ApiInfoEntity> getApiInfoList() {
        return apiInfoList;
    }

    public ApiGroupEntity setId(final String id) {
        this.id = id;
        return this;
    }

    public ApiGroupEntity setName(final String name) {
        this.name = name;
        return this;
    }

    public ApiGroupEntity setPid(final String pid) {
        this.pid = pid;
        return this;
    }

    /**
     * The path is stored as given; nothing here rebuilds it when name or pid changes, so path and
     * parent can drift apart if only one is updated.
     */
    public ApiGroupEntity setPath(final String path) {
        this.path = path;
        return this;
    }

    public ApiGroupEntity setChildren(final List<ApiGroupEntity> children) {
        this.children = children;
        return this;
    }

    public ApiGroupEntity setApiInfoList(final List<ApiInfoEntity> apiInfoList) {
        this.apiInfoList = apiInfoList;
        return this;
    }
}
