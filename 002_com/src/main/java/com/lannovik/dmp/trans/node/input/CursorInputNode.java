/*
 * Produces script that opens a database cursor for a configured SQL statement with positional
 * parameter expressions and binds it to the node's name. getSpl refers to the data source by its
 * name as a script variable and, through an overridden logging step, counts the cursor and records
 * a sample of rows. getPreviewSpl connects by name, fetches the preview rows, closes both cursor
 * and connection, and returns the rows. Param holds one expression; the expressions are appended
 * in list order after the SQL.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CursorInputNode extends Node {

    private String datasource;
    private String sql;
    /**
     * Starts empty, so a node with no parameters emits only the SQL. The loops in both generators
     * need this list to be non-null.
     */
    private List<Param> params = new ArrayList<>();

    @Override
    public void appendInsertLogDataLimitDataSpl(StringBuffer sb, String linePrefixSpace, int limit, int logLimit) {
        if (limit < 1) {
            sb.append(linePrefixSpace + "\tif __logData.count() < " + logLimit + "\n");
            sb.append(linePrefixSpace + "\t\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",")
                    .append("\"完成\",0,interval@ms(__beginExecuteTime,now()),\"\")\n");
        } else {
            sb.append(linePrefixSpace + "\tif __logData.count() < " + logLimit + "\n");
            sb.append(linePrefixSpace + "\t\t>__count=" + this.getName() + ".total(count(1))\n");
            // Comes after the count so that the sample fetch below starts again from the first
            // row.
            sb.append(linePrefixSpace + "\t\t>" + this.getName() + ".reset()\n");
            sb.append(linePrefixSpace + "\t\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",")
                    .append("\"完成\",__count,interval@ms(__beginExecuteTime,now()),\"\",json(" + this.getName() + ".fetch@0(" + limit + ")))\n");
        }
    }

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefixSpace, StringBuffer sb) {
        // A blank data source or SQL logs a status row and stops, so no downstream script is
        // generated from this call.
        if (StrUtil.isBlank(this.getDatasource()) || StrUtil.isBlank(this.getSql())) {
            sb.append(linePrefixSpace + ">__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"空闲\",null,null,null)\n");
            return;
        }
        // Newlines become spaces before escaping, so a multi-line statement ends up on one line
        // inside one quoted script string.
        this.sql = this.sql.replace("\n", " ");
        nodeVarMap.put(this.getId(), this.getName());
        appendNodeBegin(sb, linePrefixSpace);
        String tryCellName = TransitionUtil.getCellName(sb.toString());
        // With datasource "db", sql "select * from t where id=?" and one param "x", this gives
        // >name=db.cursor("select * from t where id=?",x).
        sb.append(linePrefixSpace + "\t>" + this.getName() + "=" + this.getDatasource() + ".cursor(\"" + TransitionUtil.escapeSplString(this.getSql()) + "\"");
        for (CursorInputNode.Param param : this.params) {
            sb.append("," + param.getExpression());
        }

        sb.append(")\n");
        appendNodeEnd(sb, linePrefixSpace, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        this.excNextNode(nodeVarMap, transition, this.getId(), linePrefixSpace, sb);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewNum, StringBuffer sb) {
        if (StrUtil.isBlank(this.getDatasource()) || StrUtil.isBlank(this.getSql())) {
            return "";
        }

        this.sql = this.sql.replace("\n", " ");
        // Unlike getSpl, the preview opens its own connection from the data source name and closes
        // it before returning.
        String spl = ">__datasource=connect(\"" + this.getDatasource() + "\")\n";
        spl += ">" + this.getName() + "=__datasource.cursor(\"" + TransitionUtil.escapeSplString(this.getSql()) + "\"";

        for (CursorInputNode.Param param : this.params) {
            spl = spl + "," + param.getExpression();
        }
        spl = spl + ")\n";
        spl = spl + ">__data=" + this.getName() + ".fetch(" + previewNum + ")\n";
        spl = spl + ">" + this.getName() + ".close()\n";
        spl = spl + ">__datasource.close()\n";
        spl = spl + "return __data\n";
        return spl;
    }

    public String getDatasource() {
        return this.datasource;
    }

    public String getSql() {
        return this.sql;
    }

    public List<Param> getParams() {
        return this.params;
    }

    public void setDatasource(final String datasource) {
        this.datasource = datasource;
    }

    public void setSql(final String sql) {
        this.sql = sql;
    }

    public void setParams(final List<Param> params) {
        this.params = params;
    }

    public static class Param {
        private String expression;

        public Param() {
        }

        public String getExpression() {
            return this.expression;
        }

        public void setExpression(final String expression) {
            this.expression = expression;
        }

        /**
         * Equal only to a Param accepted by canEqual whose expression is equal, with both null
         * counting as equal.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Param)) {
                return false;
            } else {
                CursorInputNode.Param other = (CursorInputNode.Param) o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$expression = this.getExpression();
                    Object other$expression = other.getExpression();
                    if (this$expression == null) {
                        if (other$expression != null) {
                            return false;
                        }
                    } else if (!this$expression.equals(other$expression)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof CursorInputNode.Param;
        }

        /**
         * A null expression gives 59 + 43 = 102.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            return result;
        }

        public String toString() {
            return "CursorInputNode.Param(expression=" + this.getExpression() + ")";
        }
    }
}
