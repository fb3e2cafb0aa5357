/*
 * Drives a function-editing form for query design. It fills two tree views: one with fields from
 * the "fields" custom parameter and one with EpdmQueryFuncsEnum functions, both filtered by a
 * match text. Clicking a function renders its help into an HTML control and writes a skeleton
 * script such as FUNC(?,?), plus its return type, into the model. Clicking a field then checks the
 * field's type against the function's first parameter type, puts the field into the script and may
 * suggest a result field name. fieldClick needs a script that funcClick has already started.
 */
package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;

public class QueryDesignerFuncHelper {

    /**
     * Each ${name} placeholder is replaced in funcClick by the value of the enum getter with the
     * matching name, e.g. ${useRemark} by getUseRemark.
     */
    private static final String funcHtml = "<p style=\"font-weight: bold;\">${func}</p> "
        + "<dev style=\"padding-left: 2em;\">${funcRemark}</dev> <dev style=\"height:20px;\"> </dev> "
        + "<p style=\"font-weight: bold;\">${use}</p> "
        + "<dev style=\"padding-left: 2em;\">${useRemark}</dev> <dev style=\"height:20px;\"> </dev> "
        + "<p style=\"font-weight: bold;\">${params}</p> "
        + "<dev style=\"padding-left: 2em;\">${paramsRemark}</dev> <dev style=\"height:20px;\"> </dev> "
        + "<p style=\"font-weight: bold;\">${returns}</p> "
        + "<dev style=\"padding-left: 2em;\">${returnsRemark}</dev> <dev style=\"height:20px;\"> </dev> "
        + "<p style=\"font-weight: bold;\">${example}</p> "
        + "<dev style=\"padding-left: 2em;\">${exampleRemark}</dev>\n";

    /**
     * Returns placeholder names in the order they appear, keeping duplicates; for "a${x}b${y}" it
     * yields [x, y]. An unclosed ${ is not matched.
     */
    public static List<String> extractVariables(String str) {
        Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}");
        Matcher matcher = pattern.matcher(str);
        List<String> variables = new ArrayList<>();

        while (matcher.find()) {
            variables.add(matcher.group(1));
        }

        return variables;
    }

    public static String[] getParamTypes(EpdmQueryFuncsEnum func) {
        String paramTypes = func.getParamTypes();
        // A null or empty type list, one without a comma, or one whose first comma is at index 0
        // comes back as a single-element array, so callers can always read index 0. For example,
        // "number" gives [number] and "number,..." gives [number, ...].
        if(StringUtils.isEmpty(paramTypes)
                ||(paramTypes.indexOf(",") < 1)){
            return new String[] {paramTypes};
        }
        return paramTypes.split(",");
    }

    /**
     * Parses the parameter names between the first ( and the first ) of the usage remark, so the
     * remark must hold both in that order. Square brackets are dropped, and each trimmed name is
     * grouped by a type guessed from its wording. For example, "ROUND(number[, decimals])" yields
     * number under "number" and decimals under "other".
     */
    public static Map<String, List<String>> getParams(EpdmQueryFuncsEnum func) {
        int start = func.getUseRemark().indexOf("(") + 1;
        int end = func.getUseRemark().indexOf(")");
        String sub = func.getUseRemark().substring(start, end);
        sub = sub.replace("[", "");
        sub = sub.replace("]", "");
        String[] array = sub.split(",");
        Map<String, List<String>> rs = new HashMap<>(array.length);
        for (String col : array) {
            col = col.trim();

            String type;
            if (col.toLowerCase(Locale.ROOT).startsWith("str")) {
                type = "varchar";
            } else if (col.toLowerCase(Locale.ROOT).equals("datetime")
                    || col.toLowerCase(Locale.ROOT).startsWith("date")
                    || col.toLowerCase(Locale.ROOT).endsWith("date")) {
                type = "datetime";
            } else if (col.toLowerCase(Locale.ROOT).startsWith("number")) {
                type = "number";
            } else {
                type = "other";
            }

            if (!rs.containsKey(type)) {
                rs.put(type, new ArrayList<>());
            }
            rs.get(type).add(col);
        }
        return rs;
    }

    /**
     * Matches the field name case-insensitively against the "field" entries of the uFields custom
     * parameter; a parameter that is not a JSON array gives false.
     */
    public static boolean fieldExists(IFormView view, String field){
        if(StringUtils.isEmpty(field)){
            return false;
        }
        Object obj = view.getFormShowParameter().getCustomParam("uFields");
        if(obj instanceof JSONArray){
            JSONArray fields = (JSONArray) obj;
            if (!fields.isEmpty()) {
                for (Object dataModelField : fields) {
                    JSONObject jObject = (JSONObject) dataModelField;
                    if(field.equalsIgnoreCase(jObject.getString("field"))){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the fields tree under a hidden root with id #. Each child id is field#data_type,
     * which fieldClick later splits at # to get the type.
     */
    public static void initFieldsTree(IFormView view, String match) {

        TreeView tv = view.getControl(EpdmAnalysisFuncEnum.fieldstreeviewap.s());
        tv.deleteAllNodes();
        tv.setRootVisible(false);

        TreeNode root = new TreeNode("", "#", ResManager.loadKDString("字段", "QueryDesignerFuncHelper_1", "epm-epbs-business", new Object[0]));
        tv.addNode(root);
        tv.setMulti(false);
        tv.expand("#");

        // Without a show parameter, the tree keeps only its empty root.
        if (null == view.getFormShowParameter()) {
            return;
        }
        Object obj = view.getFormShowParameter().getCustomParam("fields");
        if (obj instanceof JSONArray) {
            JSONArray fields = (JSONArray) obj;
            // Lowercasing the match once makes the contains tests below case-insensitive on both
            // sides.
            if (!StringUtils.isEmpty(match)) {
                match = match.toLowerCase(Locale.ROOT);
            }

            if (!fields.isEmpty()) {
                // id, label, data_type
                for (Object dataModelField : fields) {
                    JSONObject field = (JSONObject) dataModelField;
                    String id = field.getString("field");
                    String name = field.getString("label") + "[" + field.getString("data_type") + "]";
                    String type = field.getString("data_type");
                    if (StringUtils.isEmpty(id)) {
                        continue;
                    }

                    // A field is kept when the match occurs in its id or in its "label[type]"
                    // text, so the match "int" keeps a field of type integer even if its id lacks
                    // "int".
                    if (!StringUtils.isEmpty(match)) {
                        boolean find = id.toLowerCase(Locale.ROOT).contains(match);
                        if (!find) {
                            find = !StringUtils.isEmpty(name)
                                    && name.toLowerCase(Locale.ROOT).contains(match);
                        }
                        if (find) {
                            root.addChild(new TreeNode("#", id + "#" + type, name));
                        }
                    } else {
                        root.addChild(new TreeNode("#", id + "#" + type, name));
                    }

                }
            }
        }

    }

    /**
     * Rebuilds the function tree with one node per function, using the enum constant name as both
     * id and label. That name is what funcClick expects as its node id. A match limits the list to
     * what EpdmQueryFuncsEnum.search returns.
     */
    public static void initFuncTree(IFormView view, String match) {
        TreeView tv = view.getControl(EpdmAnalysisFuncEnum.funcstreeviewap.s());
        tv.deleteAllNodes();
        tv.setRootVisible(false);

        TreeNode root = new TreeNode("", "#", ResManager.loadKDString("函数", "QueryDesignerFuncHelper_2", "epm-epbs-business", new Object[0]));
        tv.addNode(root);
        tv.setMulti(false);
        tv.expand("#");
        if (!StringUtils.isEmpty(match)) {
            List<EpdmQueryFuncsEnum> search = EpdmQueryFuncsEnum.search(match);
            if (!search.isEmpty()) {
                for (EpdmQueryFuncsEnum func : search) {
                    root.addChild(new TreeNode("#", func.name(), func.name()));
                }
            }
        } else {
            for (EpdmQueryFuncsEnum func : EpdmQueryFuncsEnum.values()) {
                root.addChild(new TreeNode("#", func.name(), func.name()));
            }
        }
    }

    public static void funcClick(IFormView view, IDataModel model, String nodeId, Html ctl) {
        // A node id that does not name a supported function raises a business exception before
        // valueOf is reached.
        if (!EpdmQueryFuncsEnum.exists(nodeId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数[%s]", "QueryDesignerFuncPlugin_6", "epm-epbs-formplugin", new Object[0]), nodeId));
        }
        EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.valueOf(nodeId);

        String html = funcHtml;

        List<String> vars = extractVariables(html);
        for (String method : vars) {
            // Each placeholder is filled by calling the enum method named "get" plus the
            // capitalised placeholder, so every placeholder in funcHtml needs such a getter.
            html = html.replace("${" + method + "}", func.invokeBy("get" + D.upperFirst(method)));
        }

        ctl.setConent(html);

        String[] paramTypes = getParamTypes(func);
        StringBuilder params = new StringBuilder();
        // Adds one ? per non-empty parameter type. The types [number, ...] give "?,?", and the
        // varargs check below turns that into "?,?,...". A single empty type gives "" and so
        // FUNC().
        for (int i = 0; i < paramTypes.length; i++) {
            if (StringUtils.isEmpty(paramTypes[i])) {
                continue;
            }
            if (params.length() < 1) {
                params.append("?");
            } else {
                params.append(",").append("?");
            }
        }

        if ("...".equals(paramTypes[paramTypes.length - 1])) {
            params.append(",...");
        }

        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // A script that already starts with this function's name and ( is kept, so clicking the
        // same function again keeps the arguments entered so far; any other script is replaced by
        // the skeleton.
        if (StringUtils.isEmpty(script) || !script.startsWith(func.name() + "(")) {
            script = func.name() + "(" + params + ")";
        }
        model.setValue(EpdmAnalysisFuncEnum.script.s(), script);
        view.updateView(EpdmAnalysisFuncEnum.script.s());
        // The return type is stored as the lowercased enum constant name of getrType().
        model.setValue(EpdmAnalysisFuncEnum.returntype.s(), func.getrType().name().toLowerCase(Locale.ROOT));
    }

    public static void fieldClick(IFormView view, IDataModel model, String nodeId) {
        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // A script with no ( or with ( at index 0 has no function name yet, so the user is asked
        // to choose a function first.
        if(StringUtils.isEmpty(script)
                || (script.indexOf("(") < 1)){
            view.showTipNotification(ResManager.loadKDString("请先选择函数。", "QueryDesignerFuncPlugin_5",
                    "epm-epbs-formplugin",
                    new Object[0]));
            return;
        }

        int pos = script.indexOf("(");
        String funcName = script.substring(0, pos);
        if (!EpdmQueryFuncsEnum.exists(funcName)) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数[%s]", "QueryDesignerFuncPlugin_6", "epm-epbs-formplugin", new Object[0]), nodeId));
        }
        EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.valueOf(funcName);
        Map<String, List<String>> params = getParams(func);
        String[] paramTypes = getParamTypes(func);
        // The node id has the form field#type from initFieldsTree: the part before # is the field
        // id and the part after it is its data type.
        pos = nodeId.indexOf("#");
        String type = nodeId.substring(pos + 1);  // type 字段数据类型
        String key;
        // Numeric column types collapse to "number" so they can match a function's number
        // parameter; any other type, such as varchar or datetime, is compared as given.
        switch (type){
            case("decimal"):
            case("integer"):
            case("long"):
            case("bigint"):
                key = "number";
                break;
            default:
                key = type;
        }
        // Only the first declared parameter type is checked, and a function that declares no type
        // accepts any field.
        if (!StringUtils.isEmpty(paramTypes[0]) && !key.equals(paramTypes[0])) {
            view.showTipNotification(String.format(ResManager.loadKDString("字段类型不符，函数参数类型：%1$s，字段类型：%2$s", "QueryDesignerFuncPlugin_7", "epm-epbs-formplugin", new Object[0]), paramTypes[0], key));
            return;
        }
        // For COLASMD, the closing ) and any trailing ? are stripped and the field is appended,
        // joined with + when an argument already exists. For example, "COLASMD(?)" with field a
        // gives "COLASMD(a)", and then field b gives "COLASMD(a+b)".
        if (EpdmQueryFuncsEnum.COLASMD == func) {
            script = script.substring(0, script.length() -1);
            while (script.endsWith("?")) {
                script = script.substring(0, script.length() -1);
            }
            if (script.endsWith("(")) {
                script += nodeId.substring(0, pos) + ")";
            } else {
                script += "+" + nodeId.substring(0, pos) + ")";
            }
        } else if(EpdmQueryFuncsEnum.ROUND == func){
            int dPos = script.indexOf(",");
            script = func + "(" + nodeId.substring(0, pos) + (dPos < 0 ? ")" : script.substring(dPos));
        } else {
            // Every other function is rewritten to take only the clicked field, dropping earlier
            // arguments.
            script = func + "(" + nodeId.substring(0, pos) + ")";
        }

        // The suggested result field is F_ plus the function name. _field is appended when
        // getParams lists a parameter under this field's type key. For example, ROUND with a
        // number field amt gives f_round_amt, once lowercased.
        StringBuilder field = new StringBuilder();
        field.append("F_").append(func.name());
        if (null != params.get(key) && !params.get(key).isEmpty()) {
            field.append("_").append(nodeId, 0, pos);
        }

        String currField = D.s(model.getValue(EpdmAnalysisFuncEnum.field.s()));
        // The result field is only overwritten when it is empty or EpdmQueryFuncsEnum.inString
        // accepts its current text.
        if ((StringUtils.isEmpty(currField) || EpdmQueryFuncsEnum.inString(currField))
                && field.length() > 1) {
            model.setValue(EpdmAnalysisFuncEnum.field.s(), field.toString().toLowerCase(Locale.ROOT));
        }

        // The script is written last and the control refreshed so the view shows the new text.
        model.setValue(EpdmAnalysisFuncEnum.script.s(), script);
        view.updateView(EpdmAnalysisFuncEnum.script.s());
    }

}
