/*
 * Emits script that loads a delimited text file into a table bound to the node's name, or, for
 * preview, reads the first rows through a cursor. Two flags build an option suffix shared by both
 * paths, and a non-blank separator adds a separator argument. getSpl wraps the import in the
 * inherited begin and end blocks and then generates the next node, while getPreviewSpl returns a
 * standalone script that ends in return. Param is a holder compared by its expression alone.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import java.util.Map;

public class CsvInputNode extends Node {

    private String filePath;
    private String separator;
    /**
     * Both flags default to false, which gives a plain import with no option suffix.
     */
    private boolean multithreading = false;
    private boolean hasTitle = false;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefixSpace, StringBuffer sb) {
        // With no path, the node only logs a status row and returns, so downstream nodes are not
        // generated from this call.
        if (StrUtil.isEmpty(this.filePath)) {
            sb.append(linePrefixSpace + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"空闲\",null,null,null)\n");
            return;
        }
        // The converted expression is stored back into filePath, which getFilePath then returns.
        this.filePath = TransitionUtil.getRealStrExp(getFilePath(), "string");
        appendNodeBegin(sb, linePrefixSpace);
        String tryCellName = TransitionUtil.getCellName(sb.toString());
        // The suffix starts with "@" only if some flag is set, then adds m and t in that order.
        // Both flags set gives "@mt", only hasTitle gives "@t", and neither gives "".
        String joinOption = "";
        if (multithreading || hasTitle) {
            joinOption += "@";
        }
        if (multithreading) {
            joinOption += "m";
        }
        if (hasTitle) {
            joinOption += "t";
        }
        nodeVarMap.put(this.getId(), this.getName());
        sb.append(linePrefixSpace + "\t>__file=file(" + getFilePath() + ")\n");
        sb.append(linePrefixSpace + "\t>" + this.getName() + "=__file.import" + joinOption + "(");
        // A separator "|" produces the arguments ;,"|", so with hasTitle set the full call reads
        // import@t(;,"|").
        if (StrUtil.isNotBlank(separator)) {
            sb.append(";" + "," + "\"" + separator + "\"");
        }
        sb.append(")\n");
        appendNodeEnd(sb, linePrefixSpace, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition,this.getId(),linePrefixSpace,sb);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewNum, StringBuffer sb) {
        if (StrUtil.isEmpty(this.filePath)) {
            return "";
        }
        this.filePath = TransitionUtil.getRealStrExp(getFilePath(), "string");

        // Same suffix rules as getSpl, applied here to cursor instead of import so that only
        // previewNum rows are fetched.
        String joinOption = "";
        if (multithreading || hasTitle) {
            joinOption += "@";
        }
        if (multithreading) {
            joinOption += "m";
        }
        if (hasTitle) {
            joinOption += "t";
        }
        sb.append(">__file=file(" + getFilePath() + ")\n");
        sb.append(">__cursor=__file.cursor" + joinOption + "(");
        if (StrUtil.isNotBlank(separator)) {
            sb.append(";" + "," + "\"" + separator + "\"");
        }
        sb.append(")\n");
        sb.append(">" + this.getName() + "=__cursor.fetch(" + previewNum + ")\n");
        sb.append("return " + this.getName() + "\n");
        return sb.toString();
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getSeparator() {
        return this.separator;
    }

    public boolean isMultithreading() {
        return this.multithreading;
    }

    public boolean isHasTitle() {
        return this.hasTitle;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public void setSeparator(final String separator) {
        this.separator = separator;
    }

    public void setMultithreading(final boolean multithreading) {
        this.multithreading = multithreading;
    }

    public void setHasTitle(final boolean hasTitle) {
        this.hasTitle = hasTitle;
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
         * Matches another Param only when its canEqual accepts this one and the two expressions
         * are equal or both null.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Param)) {
                return false;
            } else {
                CsvInputNode.Param other = (CsvInputNode.Param) o;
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
            return other instanceof CsvInputNode.Param;
        }

        /**
         * A null expression contributes 43, so its hash is 59 + 43 = 102.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            return result;
        }

        public String toString() {
            return "CsvInputNode.Param(expression=" + this.getExpression() + ")";
        }
    }
}
