/*
 * Evaluates SolidFunctions calls written as text. calculate parses one call into a function name,
 * an option and constant parameters, then optimizes and evaluates it with a new Context. main
 * passes it either the command-line calls or the built-in examples and prints each result or
 * error, so one failing call does not stop the rest.
 */
package com.lannovik.dmp.fun;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Constant;
import com.quatafen.expression.IParam;

/**
 * 自定义函数的例子. 集算器是这些函数的宿主, 这里只做宿主的那一部分: 设定函数名、选项(@后的字母)和参数, 然后调用calculate.
 * 每个参数是一次调用, 写作 name[@option](p1,p2,...), 参数都是字符串, 空的参数为null; 一个参数为普通参数, 多个为逗号分隔的参数.
 * 没有参数时运行一组示例.
 */
public class SolidFunctionsExample {

    private static final String[] EXAMPLES = {
            "getBirthdayByIDCardNo(11010519491231002X)",
            "getSexByIDCardNo(11010519491231002X)",
            "getRegionNameByIDCardNo(11010519491231002X)",
            "getRegionNameByIDCardNo@fd(440305199003071234)",
            "getRegionNameByIDCardNo@c(440305199003071234)",
            "randomIDCardNo(4403,19900101,19991231,女)",
            "randomFullName(男)",
            "encrypt(今天下雨,0123456789abcdef)",
            "getSexByIDCardNo(11010519491231002)",
    };

    public static void main(String[] args) {
        String lastResult = null;
        // Command-line arguments replace the built-in examples entirely.
        for (String call : args.length > 0 ? args : EXAMPLES) {
            try {
                lastResult = String.valueOf(calculate(call));
                System.out.println(call + " => " + lastResult);
                // The decrypt step runs only for the built-in examples: the ciphertext just
                // printed is passed back with option d and the same key.
                if (call.startsWith("encrypt(") && args.length == 0) {
                    // 解密刚才的密文
                    String decrypt = "encrypt@d(" + lastResult + ",0123456789abcdef)";
                    System.out.println(decrypt + " => " + calculate(decrypt));
                }
            } catch (RQException e) {
                System.out.println(call + " => 错误: " + e.getMessage());
            }
        }
    }

    static Object calculate(String call) {
        // The call must contain '(' and a later ')'; without '(' indexOf gives -1 and substring
        // throws before any function is made.
        int open = call.indexOf('(');
        // Limit 2 keeps everything after the first @ as the option, e.g. "fd" from
        // getRegionNameByIDCardNo@fd(...).
        String[] nameAndOption = call.substring(0, open).split("@", 2);
        // lastIndexOf allows ')' inside the values, and limit -1 keeps trailing empty values:
        // "f(a,)" gives ["a", ""], so the second parameter becomes null.
        String[] values = call.substring(open + 1, call.lastIndexOf(')')).split(",", -1);
        SolidFunctions function = new SolidFunctions();
        function.setFunctionName(nameAndOption[0]);
        function.setOption(nameAndOption.length > 1 ? nameAndOption[1] : null);
        // A single value is set as a plain parameter; "f()" yields one empty value and so a null
        // parameter.
        if (values.length == 1) {
            function.setParam(values[0].isEmpty() ? null : new IParam(new Constant(values[0])));
        } else {
            IParam[] subs = new IParam[values.length];
            for (int i = 0; i < values.length; i++) {
                subs[i] = values[i].isEmpty() ? null : new IParam(new Constant(values[i]));
            }
            // Several values are wrapped as one parameter that holds them as sub-parameters, in
            // order.
            function.setParam(new IParam(subs));
        }
        Context context = new Context();
        return function.optimize(context).calculate(context);
    }
}
