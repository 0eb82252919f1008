/*
 * Builds script lines that read a binary file into a table bound to the node's name, or, for
 * preview, fetch the first rows through a cursor. getSpl emits the import between the inherited
 * begin and end blocks and then continues with the next node. getPreviewSpl returns a script that
 * ends in return. The optional k and n pair adds a ";k:n" argument to either read, and Param is a
 * value holder compared only by its expression.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import java.util.Map;

public class BtxInputNode extends Node {

    private String filePath;
    private String k;
    private String n;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefixSpace, StringBuffer sb) {
        // An empty path logs a status row and stops, so nothing after this node is generated from
        // this call.
        if (StrUtil.isEmpty(this.filePath)) {
            sb.append(linePrefixSpace + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"空闲\",null,null,null)\n");
            return;
        }
        // The stored path becomes the converted expression, which getFilePath then returns.
        this.filePath = TransitionUtil.getRealStrExp(getFilePath(), "string");
        appendNodeBegin(sb, linePrefixSpace);
        String tryCellName = TransitionUtil.getCellName(sb.toString());
        nodeVarMap.put(this.getId(), this.getName());
        sb.append(linePrefixSpace + "\t>__file=file(" + getFilePath() + ")\n");
        sb.append(linePrefixSpace + "\t>" + this.getName() + "=__file.import@b(");
        // Both k and n must be non-blank. With k "2" and n "4" the call reads import@b(;2:4);
        // otherwise it reads import@b().
        if (StrUtil.isNotBlank(k) && StrUtil.isNotBlank(n)) {
            sb.append(";" + k + ":" + n);
        }
        sb.append(")\n");
        // Sets the shared __file name to null once the data is held in the node's own variable.
        sb.append(linePrefixSpace + "\t>__file=null\n");
        appendNodeEnd(sb, linePrefixSpace, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, this.getId(), linePrefixSpace, sb);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewNum, StringBuffer sb) {
        if (StrUtil.isEmpty(this.filePath)) {
            return "";
        }
        this.filePath = TransitionUtil.getRealStrExp(getFilePath(), "string");
        sb.append(">__file=file(" + getFilePath() + ")\n");
        sb.append(">__cursor=__file.cursor@b(");
        if (StrUtil.isNotBlank(k) && StrUtil.isNotBlank(n)) {
            sb.append(";" + k + ":" + n);
        }
        sb.append(")\n");
        // The preview reads only previewNum rows from the cursor instead of importing the whole
        // file.
        sb.append(">" + this.getName() + "=__cursor.fetch(" + previewNum + ")\n");
        sb.append("return " + this.getName() + "\n");
        return sb.toString();
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getK() {
        return this.k;
    }

    public String getN() {
        return this.n;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public void setK(final String k) {
        this.k = k;
    }

    public void setN(final String n) {
        this.n = n;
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
         * Equal only to another Param whose canEqual accepts this one and whose expression
         * matches; two null expressions count as equal.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Param)) {
                return false;
            } else {
                BtxInputNode.Param other = (BtxInputNode.Param) o;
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
            return other instanceof BtxInputNode.Param;
        }

        /**
         * Uses 43 for a null expression, so such a Param hashes to 59 + 43 = 102, which is
         * consistent with equals treating nulls alike.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            return result;
        }

        public String toString() {
            return "BtxInputNode.Param(expression=" + this.getExpression() + ")";
        }
    }
}
