/*
 * Request body that grants one interface, by id, to a list of client ids; Lombok @Data generates
 * the accessors.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 接口授权给多个客户端的请求参数
 *
 */
@Data
@Schema(description = "接口授权给客户端参数")
@NotProguard
public class ApiGrantToClientsParam {

    @Schema(description = "接口id")
    private String apiId;

    @Schema(description = "客户端id列表")
    private List<String> clientIdList;

}
