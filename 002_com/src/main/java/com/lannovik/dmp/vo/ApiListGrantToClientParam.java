/*
 * Request body that is the reverse of the one-to-many grant: a list of interface ids is granted to
 * a single client id.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 接口列表授权给客户端的请求参数
 *
 */
@Data
@Schema(description = "接口列表授权给客户端参数")
@NotProguard
public class ApiListGrantToClientParam {

    @Schema(description = "接口id列表")
    private List<String> apiIdList;

    @Schema(description = "客户端id")
    private String clientId;

}
