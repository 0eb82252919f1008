package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据集: 列信息和数据行; a new one is empty (no columns, no rows)
 */
@Data
@Schema(description = "数据集")
@NotProguard
public class DataSetVo {
    @Schema(description = "列信息")
    private List<ColumnInfo> columns = new ArrayList<>();
    @Schema(description = "数据行")
    private List<Map<String, Object>> datas = new ArrayList<>();
}
