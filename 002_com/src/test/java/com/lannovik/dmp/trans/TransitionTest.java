/*
 * Builds transitions from inline JSON and asserts on the SPL that TransitionEngine generates:
 * getSpl for whole scripts and getPreviewSpl for a single node's preview. The helpers wrap node
 * and edge fragments into one document, so each test states only the nodes it needs, usually
 * reading from the shared IN table input through an edge. Most assertions match exact lines of
 * generated script, including the tab indentation inside try blocks, so any change to the
 * generator's layout shows here.
 */
package com.lannovik.dmp.trans;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.enums.CalculatorEnum;
import com.lannovik.dmp.enums.SPLParamDataTypeEnum;
import com.lannovik.dmp.trans.node.Node;
import com.lannovik.dmp.trans.node.fieldtrans.ValueMappingNode;
import com.lannovik.dmp.trans.node.flow.SetVariableNode;
import com.lannovik.dmp.trans.node.input.CsvInputNode;
import com.lannovik.dmp.trans.node.output.TableOutputNode2;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The parser of a transition's content and the SPL that TransitionEngine makes of it, node kind by
 * node kind. JSON is written with ' for ".
 */
class TransitionTest {

    private static Transition transition(String nodes, String edges) {
        // Every ' becomes ", so fragments cannot contain a literal apostrophe; \\\" in the Java
        // source is \" in the JSON, a quote inside a string value.
        return new Transition(("{'nodes':[" + nodes + "],'edges':[" + edges + "]}").replace('\'', '"'));
    }

    private static String spl(String nodes, String edges) {
        return new TransitionEngine().getSpl(transition(nodes, edges));
    }

    private static String preview(String nodes, String edges, String nodeId) {
        // Previews are generated with a row limit of 5.
        return new TransitionEngine().getPreviewSpl(transition(nodes, edges), nodeId, 5);
    }

    private static String edge(String source, String target) {
        // The edge id is the two node ids joined, e.g. "im" for an edge from i to m.
        return "{'id':'" + source + target + "','sourceNodeId':'" + source + "','targetNodeId':'" + target + "'}";
    }

    /** a table input named "in" (id i) the other nodes read from */
    private static final String IN = "{'id':'i','name':'in','type':'table-input','datasource':'db','sql':'select 1',"
            + "'metadata':[{'name':'a','type':'int'},{'name':'b','type':'string'}]},";

    @Test
    void parserBindsEachKey() {
        Transition t = new Transition(("{'nodes':["
                + "{'id':'n1','name':'csv','type':'csv-input','x':5,'y':7,'filePath':'/f.csv','hasTitle':true,"
                + "'metadata':[{'name':'a','type':'int'}]},"
                + "{'id':'n2','name':'map','type':'VALUE_MAPPING','valueField':'a','mapValues':[{'sourceValue':'1','targetValue':'x'}]},"
                + "{'id':'n3','name':'vars','type':'set-variable','variableConfigs':[{'name':'v','type':'value','exp':'1'}]},"
                + "{'id':'n4','name':'json','type':'json-input'},{'id':'n5','name':'none','type':'no-such-kind'},{'id':'n6'},"
                + "{'id':'n7','name':'q1','type':'table-input','datasource':'db1'},"
                + "{'id':'n8','name':'q2','type':'cursor-input','datasource':'db2'},"
                + "{'id':'n9','name':'w','type':'table-output','datasource':'db1'}],"
                + "'edges':[{'id':'e1','sourceNodeId':'n1','targetNodeId':'n2'}],"
                + "'params':[{'name':'p','dataType':'NUMBER','defaultValue':3},{'name':'s','dataType':'STRING'}]}").replace('\'', '"'));

        // Nodes n4 to n6 (a json-input, an unknown type and a node without a type) produce no
        // node; a type given in kebab case or as a constant name (VALUE_MAPPING) both parse.
        assertThat(t.getNodeList()).extracting(Node::getId).containsExactly("n1", "n2", "n3", "n7", "n8", "n9");
        CsvInputNode csv = (CsvInputNode) t.getNodeList().get(0);
        assertThat(csv.getType()).isEqualTo(NodeTypeEnum.CSV_INPUT);
        assertThat(csv.getX()).isEqualTo(5);
        assertThat(csv.getY()).isEqualTo(7);
        assertThat(csv.getFilePath()).isEqualTo("/f.csv");
        assertThat(csv.isHasTitle()).isTrue();
        assertThat(csv.getMetadata().get(0).getType()).isEqualTo("int");
        assertThat(((ValueMappingNode) t.getNodeList().get(1)).getMapValues().get(0).getTargetValue()).isEqualTo("x");
        SetVariableNode.VariableConfig config = ((SetVariableNode) t.getNodeList().get(2)).getVariableConfigs().get(0);
        assertThat(config.getName() + config.getType() + config.getExp()).isEqualTo("vvalue1");

        assertThat(t.getEdgeList().get(0).getSourceNodeId() + t.getEdgeList().get(0).getTargetNodeId()).isEqualTo("n1n2");
        assertThat(t.getParamList()).extracting(Transition.Param::getDataType)
                .containsExactly(SPLParamDataTypeEnum.NUMBER, SPLParamDataTypeEnum.STRING);
        assertThat(t.getParamList().get(0).getDefaultValue()).isEqualTo(3);
        // db1, named by both n7 and n9, is listed once, so the list holds distinct data sources in
        // order of appearance.
        assertThat(t.getDbList()).containsExactly("db1", "db2");
        // Without a setting no sample rows are logged per node, while the log data limit has a
        // positive default.
        assertThat(t.getNodeDataLimit()).isZero();
        assertThat(t.getLogDataLimit()).isPositive();

        // An empty document gives empty lists, not null.
        Transition empty = new Transition("{}");
        assertThat(empty.getNodeList()).isEmpty();
        assertThat(empty.getEdgeList()).isEmpty();
        assertThat(empty.getParamList()).isEmpty();
    }

    @Test
    void scriptOpensSetsParametersAndClosesAroundTheNodes() {
        Transition t = new Transition(("{'nodes':[{'id':'a','name':'q','type':'table-input','datasource':'db','sql':'select 1'}],"
                + "'params':[{'name':'s','dataType':'STRING','defaultValue':'say \\\"hi\\\"'},"
                + "{'name':'d','dataType':'DATE','defaultValue':'2024-01-02'},{'name':'t','dataType':'TIME','defaultValue':'10:00:00'},"
                + "{'name':'dt','dataType':'DATETIME','defaultValue':'2024-01-02 10:00:00'},{'name':'n','dataType':'NUMBER','defaultValue':4.5}]}")
                .replace('\'', '"'));
        String spl = new TransitionEngine().getSpl(t);
        // Before any node, the script connects each data source, assigns each parameter as a
        // literal of its type (escaped string, date(), time(), datetime() or bare number), creates
        // the log table and opens the try block. It ends by closing the connections and returning
        // null with the log.
        assertThat(spl).startsWith(">db=connect(\"db\")\n>s=\"say \\\"hi\\\"\"\n>d=date(\"2024-01-02\")\n>t=time(\"10:00:00\")\n"
                        + ">dt=datetime(\"2024-01-02 10:00:00\")\n>n=4.5\n"
                        + ">__logData=create(nodeId,nodeName,nodeType,nodeState,nodeDataCount,executionDuration,message,data)\n"
                        + ">__beginExecuteTime=now()\ntry\n\t>q=db.query(\"select 1\")\n>__error=A9\n")
                .contains("\t\t>__logData.insert(0,\"a\",\"q\",\"TABLE_INPUT\",\"完成\",q.count(),interval@ms(__beginExecuteTime,now()),\"\")\n")
                .endsWith(">db.close()\nreturn null,__logData\n");

        // with sample data in the log: the node's first rows
        t.setNodeDataLimit(20);
        // A positive limit adds the node's first rows as JSON to its log row: with 20, q.m(1:20)
        // is used when q has more than 20 rows.
        assertThat(new TransitionEngine().getSpl(t)).contains(",json(if(q.count()>20,q.m(1:20),q)))\n");
    }

    @Test
    void beginNodesStartTheScriptInPositionOrder() {
        // Begin nodes are those with no incoming edge and are ordered by y, then x: left (10,10),
        // right (90,10), late (0,50). Each begin node's successors follow it before the next begin
        // node, and next1 comes before next2 by x.
        String spl = spl("{'id':'late','name':'late','type':'execute-spl','x':0,'y':50,'splScript':'=1'},"
                        + "{'id':'right','name':'right','type':'execute-spl','x':90,'y':10,'splScript':'=2'},"
                        + "{'id':'left','name':'left','type':'execute-spl','x':10,'y':10,'splScript':'=3'},"
                        + "{'id':'idle','name':'idle','type':'table-sort','x':0,'y':0},"
                        + "{'id':'next2','name':'next2','type':'table-clone','x':20,'y':80},"
                        + "{'id':'next1','name':'next1','type':'table-clone','x':10,'y':80}",
                edge("left", "next2") + "," + edge("left", "next1"));
        // The filter keeps node lines inside try blocks, skipping internal __ variables, plus the
        // successors' lines, which carry no tab.
        assertThat(spl.lines().filter(l -> l.startsWith("\t>") && !l.startsWith("\t>__") || l.matches(">next\\d=.*"))
                .collect(Collectors.joining("|")))
                .isEqualTo("\t>left=null|\t>=3|>next1=left.derive()|>next2=left.derive()|\t>right=null|\t>=2|\t>late=null|\t>=1");
        // a node that needs an input and has none only logs that it is idle
        assertThat(spl).contains(">__logData.insert(0,\"idle\",\"idle\",\"TABLE_SORT\",\"空闲\",null,null,\"\")\n")
                .doesNotContain(">idle=");
    }

    @Test
    void inputNodes() {
        // Without SQL a table input is only logged as 空闲, with a null message.
        assertThat(spl("{'id':'i','name':'in','type':'table-input','datasource':'db'}", ""))
                .contains(">__logData.insert(0,\"i\",\"in\",\"TABLE_INPUT\",\"空闲\",null,null,null)");
        // multithreading selects import@mt, and the separator is passed as a quoted string.
        assertThat(spl("{'id':'c','name':'c','type':'csv-input','filePath':'/x.csv','separator':'|','multithreading':true,'hasTitle':true}", ""))
                .contains("\t>__file=file(\"/x.csv\")\n\t>c=__file.import@mt(;,\"|\")\n");
        // A path starting with = is an expression and is written unquoted, without the =.
        assertThat(spl("{'id':'c','name':'c','type':'csv-input','filePath':'=dir+\\\"/x.csv\\\"'}", ""))
                .contains("\t>__file=file(dir+\"/x.csv\")\n\t>c=__file.import()\n");

        Transition t = transition("{'id':'k','name':'k','type':'cursor-input','datasource':'db','sql':'select\\n1',"
                + "'params':[{'expression':'p'}]}", "");
        t.setNodeDataLimit(5);
        // The newline in the SQL becomes a space, and the parameter expression follows as an
        // argument. The cursor is counted with total and reset before its log row samples it with
        // fetch@0(5).
        assertThat(new TransitionEngine().getSpl(t)).contains("\t>k=db.cursor(\"select 1\",p)\n")
                .contains("\t\t>__count=k.total(count(1))\n\t\t>k.reset()\n")
                .contains("\"完成\",__count,interval@ms(__beginExecuteTime,now()),\"\",json(k.fetch@0(5)))");

        // a text file is cut at its separator; a quote in the SQL stays inside the string
        assertThat(spl("{'id':'f','name':'f','type':'file-cursor-input','filePath':'/x.txt','separator':'|'}", ""))
                .contains("\t>f=__file.cursor(;,\"|\")\n");
        assertThat(spl("{'id':'q','name':'q','type':'table-input','datasource':'db','sql':'select \\\"a\\\" from t'}", ""))
                .contains("\t>q=db.query(\"select \\\"a\\\" from t\")\n");
    }

    @Test
    void fieldTransformNodes() {
        // Each pair becomes a case branch on the value as a string, with the default after ; and
        // the result written back to b.
        assertThat(spl(IN + "{'id':'m','name':'m','type':'value-mapping','valueField':'b','defaultValue':'none',"
                + "'mapValues':[{'sourceValue':'1','targetValue':'say \\\"x\\\"'},{'sourceValue':'2','targetValue':'y'}]}", edge("i", "m")))
                .contains("\t>m=in\n\t>m.run(case(string(b),\"1\":\"say \\\"x\\\"\",\"2\":\"y\";\"none\"):b)\n");
        // Without mapValues the node fails with 配置错误 and no assignment is made.
        assertThat(spl(IN + "{'id':'m','name':'m','type':'value-mapping','valueField':'b'}", edge("i", "m")))
                .contains(">__logData.insert(0,\"m\",\"m\",\"VALUE_MAPPING\",\"失败\",null,null,\"配置错误\")").doesNotContain(">m=");
        // an empty default keeps the unmatched values
        assertThat(spl(IN + "{'id':'m','name':'m','type':'value-mapping','valueField':'b','defaultValue':'',"
                + "'mapValues':[{'sourceValue':'1','targetValue':'x'}]}", edge("i", "m")))
                .contains("\t>m.run(case(string(b),\"1\":\"x\";b):b)\n");

        // The new fields are added with alter, then filled from the split parts; with no part at
        // all the row is left as it is.
        assertThat(spl(IN + "{'id':'s','name':'s','type':'field-split','valueField':'b','separator':',','newFields':[{'name':'x'}]}", edge("i", "s")))
                .contains("\t>s.alter(x)\n\t>s.(__splitValues=string(b).split(\",\"),if(count(__splitValues)<1,,~.x=__splitValues(1)))\n");
        assertThat(spl(IN + "{'id':'s','name':'s','type':'field-split','valueField':'b','separator':','}", edge("i", "s")))
                .contains("\"失败\",null,null,\"新的字段为空\")").doesNotContain(">s=");

        // values()[0] keeps the test independent of which calculator comes first, and the expected
        // expression comes from that constant's convert.
        CalculatorEnum calculator = CalculatorEnum.values()[0];
        // Type number with accuracy 2 wraps the expression in round(...,2) and number(), after the
        // field c has been added.
        assertThat(spl(IN + "{'id':'v','name':'v','type':'value-calculator','calculatorConfigs':[{'valueField':'c','calculator':'"
                + calculator.name() + "','argA':'a','argB':'2','argC':'3','dataType':'number','accuracy':'2'}]}", edge("i", "v")))
                .contains("\t>v.alter(c)\n\t>v.run(number(round(" + calculator.convert("a", "2", "3") + ",2)) : c)\n");
        // no data type: the value as it is
        assertThat(spl(IN + "{'id':'v','name':'v','type':'value-calculator','calculatorConfigs':[{'valueField':'c','calculator':'"
                + calculator.name() + "','argA':'a','argB':'2'}]}", edge("i", "v")))
                .contains("\t>v.run(" + calculator.convert("a", "2", null) + " : c)\n");

        // The phone type keeps 3 characters on the left and 4 on the right, and masks only a
        // longer value: an 11-character value keeps 3 and 4 and gets 4 asterisks.
        assertThat(spl(IN + "{'id':'d','name':'d','type':'data-desensitization','dataDesensitizationConfigs':[{'valueField':'b','type':'phone'}]}",
                edge("i", "d")))
                .contains("\t>d.(__value=string(~.b),__leftLen=3,__rightLen=4,~.b=if(__leftLen+__rightLen < len(__value),"
                        + "left(__value,__leftLen) / fill(\"*\",len(__value)-__leftLen-__rightLen) / right(__value,__rightLen),__value))\n");
        // the left length counts from the end of the begin string
        assertThat(spl(IN + "{'id':'d','name':'d','type':'data-desensitization','dataDesensitizationConfigs':[{'valueField':'b',"
                + "'beginChar':'-','leftLen':2}]}", edge("i", "d")))
                .contains(",__leftLen=if(pos(__value,\"-\")==null,2,pos(__value,\"-\")+2),");
    }

    @Test
    void tableTransformNodes() {
        // sortType -1 gives a:-1, multithreading adds m to the sort option, and the result is
        // copied with derive.
        assertThat(spl(IN + "{'id':'s','name':'s','type':'table-sort','multithreading':true,'sortFields':[{'name':'a','sortType':-1}]}", edge("i", "s")))
                .contains("\t>s=in\n\t>s=s.sort@vm(a:-1)\n\t>s=s.derive()\n");
        // onlyGroup gives group@o; sum is applied to the group, and concat joins the group's
        // values with a comma.
        assertThat(spl(IN + "{'id':'g','name':'g','type':'table-group','onlyGroup':true,'groupFields':[{'expression':'a','name':'ka'}],"
                + "'calculateFields':[{'fun':'sum','expression':'a','name':'total'},{'fun':'concat','expression':'b','name':'bs'}]}", edge("i", "g")))
                .contains("\t>g=in.group@o(a:ka;~.sum(a):total,~.(b).concat(\",\"):bs)\n");

        // a clone has no try block of its own
        Transition t = transition(IN + "{'id':'c','name':'c','type':'table-clone'}", edge("i", "c"));
        t.setNodeDataLimit(3);
        // The clone's lines carry no tab, as they sit outside any try block, yet it still logs its
        // sample rows, with a limit of 3.
        assertThat(new TransitionEngine().getSpl(t)).contains("\n>c=in.derive()\n>__logData.insert(0,\"c\",\"c\",\"TABLE_CLONE\",\"完成\","
                + "c.count(),interval@ms(__beginExecuteTime,now()),\"\",json(if(c.count()>3,c.m(1:3),c)))\n");

        // a union is made once both of its inputs are there
        String union = spl(IN + "{'id':'j','name':'j','type':'table-input','datasource':'db','sql':'select 2','x':50},"
                + "{'id':'u','name':'u','type':'table-union','topTable':'i','belowTable':'j','unionType':'unionall'}", edge("i", "u") + "," + edge("j", "u"));
        // Splitting yields two parts only when the union expression appears exactly once, so the
        // union is not generated once per input.
        assertThat(union.split("__topTable \\| __belowTable", -1)).hasSize(2);
        // The union is written after j's query, that is, after its second input exists.
        assertThat(union.indexOf(">u=")).isGreaterThan(union.indexOf(">j=db.query"));

        // an alter that a switch reaches without an input logs a failure
        assertThat(spl(IN + "{'id':'w','name':'w','type':'switch-case','defaultNodeId':'a','switchConfigs':[{'targetNodeId':'a','andConditionExp':'true'}]},"
                + "{'id':'a','name':'a','type':'table-alter','appendFields':[{'name':'x'}]}", edge("i", "w")))
                .contains("\t>__logData.insert(0,\"a\",\"a\",\"TABLE_ALTER\",\"失败\",0,0,\"输入序表不存在\")\n");
        // a slice made twice keeps its rows
        t = transition(IN + "{'id':'s','name':'s','type':'table-slice','firstRowType':'rowNo','firstRowNo':1,'lastRowType':'rowNo','lastRowNo':5}", edge("i", "s"));
        // The first result is thrown away; the second must still delete from row 6, so generating
        // twice leaves the range unchanged, keeping rows 1 to 5.
        new TransitionEngine().getSpl(t);
        assertThat(new TransitionEngine().getSpl(t)).contains("\t\t>s.delete(to(6,s.count()))\n");
        // a pivot without an aggregation takes the value as it is; its failure row has every column
        assertThat(spl(IN + "{'id':'p','name':'p','type':'table-pivot','rowToColumn':true,'keyField':'k','valueField':'a','groupFields':[{'name':'b'}]}",
                edge("i", "p"))).contains("\t>p=in.pivot(b;k,a;)\n");
        // A pivot with no key or value field fails instead of being generated.
        assertThat(spl(IN + "{'id':'p','name':'p','type':'table-pivot'}", edge("i", "p")))
                .contains(">__logData.insert(0,\"p\",\"p\",\"TABLE_PIVOT\",\"失败\",null,null,");
        // a card field without an aggregation takes the first row
        assertThat(spl(IN + "{'id':'k','name':'k','type':'card-to-table','newTableFields':[{'name':'x','exp':'a','filter':'a>0'}]}", edge("i", "k")))
                .contains("\t\t>__x=__rangeData.select(a>0).m(1).(a)\n");
    }

    @Test
    void outputNodes() {
        // A limit of 0 returns the whole table; with no limit at most 1000 rows are returned.
        assertThat(spl(IN + "{'id':'r','name':'r','type':'result-output','limit':'0'}", edge("i", "r"))).contains("\nreturn in,__logData\n");
        assertThat(spl(IN + "{'id':'r','name':'r','type':'result-output'}", edge("i", "r")))
                .contains("\nreturn if(in.count()>1000,in.m(1:1000),in),__logData\n");

        String spl = spl(IN + "{'id':'o','name':'o','type':'table-output','datasource':'dw','table':'t','truncate':true,"
                + "'fields':[{'tableField':'id','streamField':'a'},{'tableField':'nm','streamField':'b'}]}", edge("i", "o"));
        // Every data source is connected at the start and closed at the end in the same order. The
        // update lists table-field:stream-field pairs, followed by the first table field after ;.
        assertThat(spl).startsWith(">db=connect(\"db\")\n>dw=connect(\"dw\")\n").contains("\t>o=in\n\t>dw.update@ika(o,t,id:a,nm:b;id)\n")
                .endsWith(">db.close()\n>dw.close()\nreturn null,__logData\n");
        // Without fields the node fails and writes nothing.
        assertThat(spl(IN + "{'id':'o','name':'o','type':'table-output','datasource':'dw','table':'t'}", edge("i", "o")))
                .contains("\"失败\",null,null,\"数据源、表或字段为空\")").doesNotContain(">o=");

        // append selects export@a, the path expression is used unquoted, and __file is cleared
        // after the write.
        assertThat(spl(IN + "{'id':'c','name':'c','type':'csv-output','filePath':'=outDir','append':true}", edge("i", "c")))
                .contains("\t>c=in\n\t>__file=file(outDir)\n\t>__file.export@a(c)\n\t>__file=null\n");

        // a whole batch without a parameter name fails before its block opens
        assertThat(spl(IN + "{'id':'o','name':'o','type':'api-output','apiUrl':'http://x'}", edge("i", "o")))
                .contains("\t>__logData.insert(0,\"o\",\"o\",\"API_OUTPUT\",\"失败\",null,null,\"整体提交参数名为空\")\n").doesNotContain(">o=");

        // writes held open (autoCommit off) are committed before the node's connection closes
        Transition t = transition(IN, edge("i", "o"));
        // The node is built directly from JSON with no type key, without the Transition parser,
        // and is added to the parsed node list.
        t.getNodeList().add(JSONUtil.toBean("{'id':'o','name':'o','datasource':'dw','table':'t','fields':[{'tableField':'id','streamField':'a'}]}"
                .replace('\'', '"'), TableOutputNode2.class));
        // The fields become a parameterized INSERT with one ? per field, run over the input rows.
        assertThat(new TransitionEngine().getSpl(t)).contains("\t>__datasource.execute@k(in,\"INSERT INTO t(id) VALUES(?)\",~.a)\n"
                + "\t>__datasource.commit()\n\t>__datasource.close()\n");
        // an insert-update without filters: no bare WHERE
        assertThat(spl(IN + "{'id':'o','name':'o','type':'table-insert-update','datasource':'dw','table':'t','fields':[{'tableField':'id','streamField':'a'}]}",
                edge("i", "o")))
                .contains("\"SELECT COUNT(*) AS ROWCOUNT FROM t\")\n").contains("\"UPDATE t SET id = ?\",a)\n")
                .contains("\t>__datasource.commit()\n\t>__datasource.close()");
    }

    @Test
    void flowNodes() {
        // The first branch compares an aggregate of the input, and the second tests a parameter's
        // prefix with its andConditionExp joined by &&; the default target takes the else branch.
        String spl = spl(IN + "{'id':'w','name':'w','type':'switch-case','defaultNodeId':'z','switchConfigs':["
                        + "{'targetNodeId':'x','conditions':[{'type':'inputData','fun':'sum','name':'a','operator':'greater','value':'10'}]},"
                        + "{'targetNodeId':'y','conditions':[{'type':'param','name':'p','operator':'start_with','value':'k'}],'andConditionExp':'true'}]},"
                        + "{'id':'x','name':'x','type':'table-clone'},{'id':'y','name':'y','type':'table-clone'},{'id':'z','name':'z','type':'table-clone'}",
                edge("i", "w") + "," + edge("w", "x") + "," + edge("w", "y") + "," + edge("w", "z"));
        // Each branch target reads the switch node's table w.
        assertThat(spl).contains(">w=in\nif (w.sum(a) > 10)\n\t>x=w.derive()\n")
                .contains("else if (like(string(p),\"k*\")) && true\n\t>y=w.derive()\n")
                .contains("\nelse\n\t>z=w.derive()\n");

        spl = spl(IN + "{'id':'f','name':'f','type':'for-loop','forType':'inputData'},{'id':'c','name':'c','type':'table-clone'}",
                edge("i", "f") + "," + edge("f", "c"));
        // forType inputData loops over the input rows and builds a one-row table on each pass; the
        // loop node logs a count of 1 and a duration of 0.
        assertThat(spl).contains("for in\n\t>f=A13.create().record(A13.array())\n\t>__logData.insert(0,\"f\",\"f\",\"FOR_LOOP\",\"完成\",1,0,\"\")\n"
                + "\t>c=f.derive()\n");
        // forNumber makes the loop run that many times.
        assertThat(spl("{'id':'f','name':'f','type':'for-loop','forNumber':'3'}", "")).contains("for 3\n\t>f=A2\n");

        // A variable name absent from the transition's parameters fails the node and returns at
        // once with the log so far.
        assertThat(spl("{'id':'v','name':'v','type':'set-variable','variableConfigs':[{'name':'nope','type':'value','exp':'1'}]}", ""))
                .contains("\t>v=create(name,value)\n\t>__logData.insert(0,\"v\",\"v\",\"SET_VARIABLE\",\"失败\",0,0,\"变量名称在参数列表中不存在\")\n"
                        + "\treturn null,__logData\n");
        // cursorCount 4 becomes cursor@m(4) on the input, and the next node reads the forked
        // cursor through k.
        assertThat(spl(IN + "{'id':'k','name':'k','type':'fork-cs','cursorCount':'4'},{'id':'c','name':'c','type':'table-clone'}",
                edge("i", "k") + "," + edge("k", "c")))
                .contains("=in.cursor@m(4)\nfork A13\n\t>k=A14\n").contains("\t>c=k.derive()\n");

        // a set-variable without input still names its table for the next node
        assertThat(spl("{'id':'v','name':'v','type':'set-variable'},{'id':'c','name':'c','type':'table-clone'}", edge("v", "c")))
                .contains("\n>c=v.derive()\n");
        // a SQL node takes its input inside its own try block, its quotes kept inside the string
        assertThat(spl(IN + "{'id':'s','name':'s','type':'execute-sql','datasource':'db','sql':'update \\\"T\\\" set a=1'}", edge("i", "s")))
                .contains(">__beginExecuteTime=now()\ntry\n\t>s=in\n\t>db.execute@k(\"update \\\"T\\\" set a=1\")\n");
    }

    @Test
    void previewsFollowTheNodes() {
        // nodes not yet connected, or SQL and script not yet entered, give no preview
        for (String kind : new String[] {"table-alter", "table-slice", "table-clone", "cursor-to-table"}) {
            // Each of the four kinds gives an empty preview when it has no incoming edge.
            assertThat(preview("{'id':'n','name':'n','type':'" + kind + "','appendFields':[{'name':'x'}]}", "", "n")).isEmpty();
        }
        assertThat(preview(IN + "{'id':'s','name':'s','type':'execute-sql','datasource':'db'}", edge("i", "s"), "s")).isEmpty();
        assertThat(preview(IN + "{'id':'s','name':'s','type':'execute-spl'}", edge("i", "s"), "s")).isEmpty();

        // The preview builds only the input and this node, without the m option or the copy, and
        // returns the node's table.
        assertThat(preview(IN + "{'id':'s','name':'s','type':'table-sort','sortFields':[{'name':'a','sortType':-1}]}", edge("i", "s"), "s"))
                .endsWith(">s=in\n>s=s.sort@v(a:-1)\nreturn s");
        // A card-to-table preview only declares the new table's columns, in order.
        assertThat(preview(IN + "{'id':'k','name':'k','type':'card-to-table','newTableFields':[{'name':'x','exp':'a'},{'name':'y','exp':'b'}]}",
                edge("i", "k"), "k")).isEqualTo("\t>k=create(x, y)\nreturn k");
        // intersect is written as ^ between __t1 and __t2, not between the node names, and the
        // result is passed through json.
        assertThat(preview(IN + "{'id':'j','name':'j','type':'table-input','x':50},{'id':'u','name':'u','type':'table-union','topTable':'i',"
                + "'belowTable':'j','unionType':'intersect'}", edge("i", "u") + "," + edge("j", "u"), "u"))
                .contains(">__jsonTable=__t1 ^ __t2\n>u=json(").doesNotContain("in | j");
    }
}
