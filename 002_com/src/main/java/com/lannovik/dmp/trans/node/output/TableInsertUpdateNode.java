/*
 * Generates script that writes the incoming node's rows into a database table through a named
 * connection. getSpl first turns the filters into a WHERE clause with its parameter list. It then
 * turns the fields into INSERT and UPDATE statements and emits a per-row upsert, a single insert
 * or a single update according to sqltype. The connection is opened before these statements and
 * closed after them, following an optional commit. As with the other nodes, it reads its input by
 * the first upstream id, registers its own name, wraps its lines in appendNodeBegin and
 * appendNodeEnd, and then calls excNextNode.
 */
package com.lannovik.dmp.trans.node.output;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TableInsertUpdateNode extends Node {

    private String datasource;//数据源连接名
    private String dbName;//数据库名称
    private String table;//表名
    /**
     * Compared case-insensitively with auto, insert and update. Any other value emits no
     * statement, but the connect, commit and close lines are still written.
     */
    private String sqltype = "auto";//循环执行新增或修改:auto, 执行一次新增:insert; 执行一次修改:update
    private boolean autoCommit = false;

    /**
     * Each filter becomes one condition joined by AND; the clause is shared by the count query and
     * the UPDATE.
     */
    List<Filter> filters = new ArrayList<>();//修改条件
    /**
     * Every field goes into the INSERT; only fields whose update flag is set go into the SET list.
     */
    List<Field> fields = new ArrayList<>();//输出字段


    @Override
    public void getSpl(final Map<String, String> nodeVarMap, final Transition transition, final String prefix, final StringBuffer stringBuffer) {

        String opts = "";
        // "@k" is added to every execute only when autoCommit is off, and then the commit line is
        // emitted before the connection is closed.
        if (!autoCommit){
            opts += "@k";
        }

        // Needs at least one incoming edge, or get(0) throws; only the first upstream node's
        // variable is written to the table.
        final List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        final String nodeVar = nodeVarMap.get(incomeNodeIds.get(0));

        // A blank datasource or table, or no fields, only logs a failure row and returns before
        // registration and excNextNode, so nothing downstream is emitted.
        if (StrUtil.isBlank(datasource) || StrUtil.isBlank(table) || fields.size() == 0) {
            stringBuffer.append(prefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"数据源、表或字段为空\")\n");
            return;
        }

        nodeVarMap.put(getId(), getName());

        appendNodeBegin(stringBuffer, prefix);
        final String cellName = TransitionUtil.getCellName(stringBuffer.toString());

        // __datasource is the shared variable that every following query, execute, commit and
        // close line uses.
        stringBuffer.append(prefix + "\t>__datasource=connect(\"" + getDatasource() + "\")\n");

        String whereSqlStr = "";
        String whereParamStr = "";
        // Every matched operator except ISNULL and ISNOTNULL adds placeholders. Each parameter
        // carries a leading comma, so whereParamStr can follow another argument directly. Filters
        // 'id = sid' and 'dt BETWEEN s, e' give 'id = ? AND dt BETWEEN ? AND ?' with ',sid,s,e'.
        for (Filter filter : filters) {
            final String tableField = filter.getTableField();
            final String oper = filter.getComparisonOperators();
            final String streamField1 = filter.getStreamField1();
            final String streamField2 = filter.getStreamField2();

            if (whereSqlStr.length() > 0){
                whereSqlStr += " AND ";
            }
            // Operators are matched ignoring case, so 'like' and 'isnull' behave like their
            // upper-case forms.
            if ("=".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " = ?";
                whereParamStr += "," + streamField1;
            } else if ("<>".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " <> ?";
                whereParamStr += "," + streamField1;
            } else if ("<".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " < ?";
                whereParamStr += "," + streamField1;
            } else if ("<=".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " <= ?";
                whereParamStr += "," + streamField1;
            } else if (">".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " > ?";
                whereParamStr += "," + streamField1;
            } else if (">=".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " >= ?";
                whereParamStr += "," + streamField1;
            } else if ("LIKE".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " LIKE ?";
                whereParamStr += "," + streamField1;
            } else if ("BETWEEN".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " BETWEEN ? AND ?";
                whereParamStr += "," + streamField1 + "," + streamField2;
            } else if ("ISNULL".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " IS NULL";
            } else if ("ISNOTNULL".equalsIgnoreCase(oper)){
                whereSqlStr += tableField + " IS NOT NULL";
            }
        }

        String insSql = "";
        // Counts the rows matching the filters; with no filters the WHERE is left off and the
        // whole table is counted.
        String selSql = "SELECT COUNT(*) AS ROWCOUNT FROM " + table + (whereSqlStr.length() > 0 ? " WHERE " + whereSqlStr : "");
        String updSql = "UPDATE " + table + " SET ";
        String insSql1 = "INSERT INTO " + table + "(";
        String insSql2 = " VALUES(";
        String insParamStr = "";
        String updParamStr = "";

        for (Field field : fields) {
            final String tableField = field.getTableField();
            final String streamField = field.getStreamField();
            final boolean update = field.isUpdate();

            // The first field is detected by the SQL still equalling its opening text, so the
            // column list and parameters have no leading comma. Fields a:x and b:y give "INSERT
            // INTO T(a,b)  VALUES(?,?)", with two spaces, and "x,y".
            if (insSql1.equalsIgnoreCase("INSERT INTO " + table + "(")) {
                insSql1 += tableField;
                insSql2 += "?";
                insParamStr += streamField;
            } else {
                insSql1 += "," + tableField;
                insSql2 += ",?";
                insParamStr += "," + streamField;
            }

            // Uses the same first-item test as the INSERT, against the opening UPDATE text, so the
            // SET list has no leading comma.
            if (update) {
                if (updSql.equalsIgnoreCase("UPDATE " + table + " SET ")) {
                    updSql += tableField + " = ?";
                    updParamStr += streamField;
                } else {
                    updSql += "," + tableField + " = ?";
                    updParamStr += "," + streamField;
                }
            }
        }

        insSql = insSql1 + ") " + insSql2 + ")";
        updSql += whereSqlStr.length() > 0 ? " WHERE " + whereSqlStr : "";
        // The SET parameters come first and the WHERE parameters after them, matching the order of
        // the placeholders. Field name:n with filter 'id = sid' gives 'UPDATE T SET name = ? WHERE
        // id = ?' with 'n,sid'.
        updParamStr += whereParamStr;

        if ("auto".equalsIgnoreCase(sqltype)) {
            // Per-row mode emits a for loop over the input. The loop's cell name is read from the
            // buffer right after the for line and passed in brackets to the query and both
            // executes.
            stringBuffer.append(prefix + "\tfor " + nodeVar + "\n");
            final String forCellName = TransitionUtil.getCellName(stringBuffer.toString());

            // whereParamStr already starts with a comma, so it follows the SQL string directly.
            // The execute calls add their own comma because their parameter lists start without
            // one.
            stringBuffer.append(prefix +"\t\t>__countDS=__datasource.query([" + forCellName + "],\"" + selSql + "\"" + whereParamStr + ")\n");
            // The count test and the UPDATE share one line, separated by a tab. A count above zero
            // takes the UPDATE, and otherwise the else line below runs the INSERT.
            stringBuffer.append(prefix + "\t\tif __countDS(1).ROWCOUNT>0"
                    + "\t>__datasource.execute" + opts + "([" + forCellName + "],\"" + updSql + "\"," + updParamStr + ")\n");
            stringBuffer.append(prefix + "\t\telse"
                    + "\t>__datasource.execute" + opts + "([" + forCellName + "],\"" + insSql + "\"," + insParamStr + ")\n");
        }

        // Insert and update modes run one execute over the whole input variable instead of
        // looping.
        if ("insert".equalsIgnoreCase(sqltype)) {
            stringBuffer.append(prefix + "\t>__datasource.execute" + opts + "(" + nodeVar + ",\"" + insSql + "\"," + insParamStr + ")\n");
        }

        if ("update".equalsIgnoreCase(sqltype)) {
            stringBuffer.append(prefix + "\t>__datasource.execute" + opts + "(" + nodeVar + ",\"" + updSql + "\"," + updParamStr + ")\n");
        }

        // The commit is emitted only without autoCommit, and it always comes before close.
        if (!autoCommit) {
            stringBuffer.append(prefix + "\t>__datasource.commit()\n");
        }

        // The connection is closed and __countDS cleared on the same line, for every sqltype.
        stringBuffer.append(prefix + "\t>__datasource.close()\t>__countDS=null\n");
        // The node's variable aliases its input, so successors see the same rows.
        stringBuffer.append(prefix + "\t>" + getName() + "=" + nodeVar + "\n");

        appendNodeEnd(stringBuffer, prefix, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, getId(), prefix, stringBuffer);
    }




    @Override
    public String getPreviewSpl(final Transition transition, final int count, final StringBuffer stringBuffer) {
        final List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node node : incomeNodes) {
            final List<Metadata> metas = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metas.stream().map(m -> m.getName()).collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metas, node.getName()));
        }
        final String nodeVar = incomeNodes.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + nodeVar + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }



    /** 字段映射 */
    public static class Field {
        private String tableField;//表字段
        private String streamField;//流字段
        /**
         * Defaults to true, so a field joins the SET list unless this flag is turned off.
         */
        private boolean update = true;//字段更新

        public void setTableField(final String tableField) {
            this.tableField = tableField;
        }
        public void setStreamField(final String streamField) {
            this.streamField = streamField;
        }
        public void setUpdate(final boolean update) {
            this.update = update;
        }
        public String getTableField() {
            return tableField;
        }
        public String getStreamField() {
            return streamField;
        }
        public boolean isUpdate() {
            return update;
        }
    }

    /** 过滤 */
    public static class Filter {
        private String tableField;//表字段
        /**
         * Defaults to '='. Only BETWEEN reads streamField2, and ISNULL and ISNOTNULL read neither
         * stream field.
         */
        private String comparisonOperators = "=";//比较运算符:等于=，不等于<>，小于<，小于等于<=，大于>，大于等于>=，LIKE类似，BETWEEN范围，ISNULL为空，ISNOTNULL不为空
        private String streamField1;//流字段1
        private String streamField2;//流字段2

        public void setTableField(final String tableField) {
            this.tableField = tableField;
        }
        public void setComparisonOperators(final String comparisonOperators) {
            this.comparisonOperators = comparisonOperators;
        }
        public void setStreamField1(final String streamField1) {
            this.streamField1 = streamField1;
        }
        public void setStreamField2(final String streamField2) {
            this.streamField2 = streamField2;
        }
        public String getTableField() {
            return tableField;
        }
        public String getComparisonOperators() {
            return comparisonOperators;
        }
        public String getStreamField1() {
            return streamField1;
        }
        public String getStreamField2() {
            return streamField2;
        }
    }
    public String getDatasource() {
        return datasource;
    }
    public String getDbName() {
        return dbName;
    }
    public String getTable() {
        return table;
    }
    public String getSqltype() {
        return sqltype;
    }
    public boolean isAutoCommit() {
        return autoCommit;
    }
    public List<Filter> getFilters() {
        return filters;
    }
    public List<Field> getFields() {
        return fields;
    }
    public void setDatasource(final String datasource) {
        this.datasource = datasource;
    }
    public void setDbName(final String dbName) {
        this.dbName = dbName;
    }
    public void setTable(final String table) {
        this.table = table;
    }
    public void setSqltype(final String sqltype) {
        this.sqltype = sqltype;
    }
    public void setAutoCommit(final boolean autoCommit) {
        this.autoCommit = autoCommit;
    }
    public void setFilters(final List<Filter> filters) {
        this.filters = filters;
    }
    public void setFields(final List<Field> fields) {
        this.fields = fields;
    }
}
