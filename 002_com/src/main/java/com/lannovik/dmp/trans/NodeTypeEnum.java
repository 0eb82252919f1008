/*
 * Lists the kinds of node a transition can contain, and marks each with a flag saying whether it
 * may start a flow. TransitionEngine.getSpl reads that flag for nodes that have no incoming edge.
 * It uses the flag to decide whether such a node writes its own script or only gets an idle log
 * row. from turns a textual type name into a constant.
 */
package com.lannovik.dmp.trans;

public enum NodeTypeEnum {
    CUST_SPL(true),
    TABLE_INPUT(true),
    TABLE_CLONE(false),
    CURSOR_INPUT(true),
    FILE_CURSOR_INPUT(true),
    CURSOR_TO_TABLE(false),
    EXECUTE_SQL(true),
    EXECUTE_SPL(true),
    EXCEL_INPUT(true),
    CSV_INPUT(true),
    BTX_INPUT(true),
    JSON_INPUT(true),
    API_INPUT(true),
    AJILOR_INPUT(true),
    GENERAT_RECORDS(true),
    SWITCH_CASE(true),
    FOR_LOOP(true),
    FORK_CS(false),
    FORK_A(true),
    SET_VARIABLE(true),
    NODE_INPUT(true),
    NODE_OUTPUT(false),
    TABLE_OUTPUT(false),
    TABLE_INSERT_UPDATE(false),
    RESULT_OUTPUT(false),
    EXCEL_OUTPUT(false),
    CSV_OUTPUT(false),
    BTX_OUTPUT(false),
    JSON_OUTPUT(false),
    API_OUTPUT(false),
    TABLE_JOIN(false),
    TABLE_UNION(false),
    TABLE_GROUP(false),
    TABLE_DISTINCT(false),
    TABLE_SORT(false),
    TABLE_FILTER(false),
    TABLE_UPDATE(false),
    TABLE_ALTER(false),
    CARD_TO_TABLE(false),
    TABLE_SLICE(false),
    FIELD_SPLIT(false),
    SPLIT_TO_RECORD(false),
    TABLE_PIVOT(false),
    VALUE_RANGE(false),
    RANDOM_IDCARDNO(false),
    REGION_IDCARDNO(false),
    BIRTHDAY_IDCARDNO(false),
    SEX_IDCARDNO(false),
    VALUE_CALCULATOR(false),
    STRING_REPLACE(false),
    DATA_DESENSITIZATION(false),
    SYMMETRIC_ENCRYPT(false),
    BREAK_LOOP(false),
    CONTINUE_LOOP(false),
    VALUE_MAPPING(false);


    /**
     * True for types that getSpl lets produce script when the node has no incoming edge; a node of
     * a false-flagged type in that position only gets an idle row in __logData.
     */
    private boolean isBegin;
    private NodeTypeEnum(boolean isBegin){
        this.isBegin=isBegin;
    }

    public boolean isBegin() {
        return isBegin;
    }


    /**
     * Normalises val by upper-casing it and turning hyphens into underscores, so "table-input"
     * finds TABLE_INPUT. It returns null when no constant matches, and val must not be null.
     */
    public static NodeTypeEnum from(String val){
        String name=val.toUpperCase().replaceAll("-","_");
        for(NodeTypeEnum type:NodeTypeEnum.values()){
            //匹配枚举的type
            if(type.name().equals(name)){//枚举类的名字
                return type;
            }
        }
        return null;
    }
}
