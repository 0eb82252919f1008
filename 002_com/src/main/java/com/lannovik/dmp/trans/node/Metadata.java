package com.lannovik.dmp.trans.node;

import lombok.Data;

import java.io.Serializable;

/**
 * 节点输出数据的一个字段：字段名和类型（string, int, long, float, decimal, number, date, time, datetime）
 */
@Data
public class Metadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String type;
}
