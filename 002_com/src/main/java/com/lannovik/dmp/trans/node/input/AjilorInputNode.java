/*
 * Turns a configured connection and tag query into script lines that open a connection, run one
 * query whose result is bound to the node's name, and close it. getSpl writes the run-time block
 * between the inherited begin and end blocks and then appends the next node's script.
 * getPreviewSpl writes a standalone script that returns at most the preview count of rows. Both
 * methods rewrite the tag and date fields into script expressions in place before using them, so
 * those fields change after either call.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import java.util.Map;

public class AjilorInputNode extends Node {
    private String serverName;
    private String ip;
    /**
     * Port used when none is set. It is written unquoted after the quoted ip, so an ip of "h"
     * gives "h":3955 in the open call.
     */
    private String port = "3955";
    private String userName;
    private String password;
    private String queryType;
    private String tagNames;
    private String startDate;
    private String endDate;


    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefixSpace, StringBuffer sb) {
        // Without a server name, ip, user name and tags, the node only logs a status row and
        // returns, so no following nodes are generated from this call. Password, port and dates
        // are not checked.
        if (StrUtil.isEmpty(serverName) || StrUtil.isEmpty(ip) || StrUtil.isEmpty(userName) || StrUtil.isEmpty(tagNames)) {
            sb.append(linePrefixSpace + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"空闲\",null,null,null)\n");
            return;
        }
        // The converted expressions replace the fields, so getters and later calls see the
        // converted form.
        tagNames = TransitionUtil.getRealStrExp(tagNames, "string");
        startDate = TransitionUtil.getRealStrExp(startDate, "datetime");
        endDate = TransitionUtil.getRealStrExp(endDate, "datetime");
        // Registers the node's variable name under its id before the following nodes are
        // generated.
        nodeVarMap.put(this.getId(), this.getName());
        appendNodeBegin(sb, linePrefixSpace);
        // Taken after appendNodeBegin so the cell name reflects the block just opened; it is
        // passed on to appendNodeEnd.
        String tryCellName = TransitionUtil.getCellName(sb.toString());
        sb.append(linePrefixSpace + "\t=ajilor_open(\"" + this.serverName + "\",\"" + this.ip + "\":" + this.port + ",\"" + this.userName + "\",\"" + this.password + "\")\n");
        // Only the exact value "snapshot" drops the dates. Any other query type, null included,
        // passes tags, start and end.
        if ("snapshot".equals(this.queryType)) {
            sb.append(linePrefixSpace + "\t>" + this.getName() + "=ajilor_query(\"" + this.serverName + "\"," + this.tagNames + ")\n");
        } else {
            sb.append(linePrefixSpace + "\t>" + this.getName() + "=ajilor_query(\"" + this.serverName + "\"," + this.tagNames + "," + this.startDate + "," + this.endDate + ")\n");
        }
        sb.append(linePrefixSpace + "\t>ajilor_close(\"" + this.serverName + "\")\n");
        appendNodeEnd(sb, linePrefixSpace, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, this.getId(), linePrefixSpace, sb);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewNum, StringBuffer sb) {
        if (StrUtil.isEmpty(serverName) || StrUtil.isEmpty(ip) || StrUtil.isEmpty(userName) || StrUtil.isEmpty(tagNames)) {
            return "";
        }
        tagNames = TransitionUtil.getRealStrExp(tagNames, "string");
        startDate = TransitionUtil.getRealStrExp(startDate, "datetime");
        endDate = TransitionUtil.getRealStrExp(endDate, "datetime");
        sb.append("=ajilor_open(\"" + this.serverName + "\",\"" + this.ip + "\":" + this.port + ",\"" + this.userName + "\",\"" + this.password + "\")\n");
        if ("snapshot".equals(this.queryType)) {
            sb.append(">" + this.getName() + "=ajilor_query(\"" + this.serverName + "\"," + this.tagNames + ")\n");
        } else {
            sb.append(">" + this.getName() + "=ajilor_query(\"" + this.serverName + "\"," + this.tagNames + "," + this.startDate + "," + this.endDate + ")\n");
        }
        sb.append(">ajilor_close(\"" + this.serverName + "\")\n");
        // Trims the preview to previewNum rows. With previewNum 10 and 25 rows, the script returns
        // rows 1 to 10; with 8 rows it returns all 8.
        sb.append("return if(" + this.getName() + ".count()>" + previewNum + "," + this.getName() + ".m(1:" + previewNum + ")," + this.getName() + ")\n");
        return sb.toString();
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getIp() {
        return this.ip;
    }

    public String getPort() {
        return this.port;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getQueryType() {
        return this.queryType;
    }

    public String getTagNames() {
        return this.tagNames;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setQueryType(final String queryType) {
        this.queryType = queryType;
    }

    public void setTagNames(final String tagNames) {
        this.tagNames = tagNames;
    }

    public void setStartDate(final String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(final String endDate) {
        this.endDate = endDate;
    }
}
