/*
 * Carries the full sharing of one process: for each user, role and organ, its id and share level.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个流程的全部授权: 共享给的用户、角色、机构. The lists are never null.
 */
@Data
@Schema(description = "流程授权")
@NotProguard
public class TransAuthParamVo {

    @Schema(description = "转换id")
    private String transId;
    @Schema(description = "用户")
    private List<Content> userList = new ArrayList<>();
    @Schema(description = "角色")
    private List<Content> roleList = new ArrayList<>();
    @Schema(description = "机构")
    private List<Content> organList = new ArrayList<>();

    /**
     * These hand-written setters take the place of the Lombok ones, so a null from JSON or a
     * caller becomes an empty list and the getters never return null.
     */
    public void setUserList(List<Content> userList) {
        this.userList = userList == null ? new ArrayList<>() : userList;
    }

    public void setRoleList(List<Content> roleList) {
        this.roleList = roleList == null ? new ArrayList<>() : roleList;
    }

    public void setOrganList(List<Content> organList) {
        this.organList = organList == null ? new ArrayList<>() : organList;
    }

    @Data
    @Schema(description = "授权对象")
    public static class Content {
        @Schema(description = "用户、角色或机构的id")
        private String id;
        /**
         * Integer, so it may be null when the request leaves it out.
         */
        @Schema(description = "分享级别,1只读，2可写")
        private Integer shareLevel;
    }
}
