/*
 * Copies fields from platform DynamicObject records into node value objects, building
 * EPM_-prefixed numbers along the way. setBase fills the id, source app, number, step, name and
 * remark. setDataBase builds on it and adds input and output data model ids chosen by catalog, and
 * setValueConvertRule builds on setDataBase in turn. setNotice works on its own, filling a notice
 * from a notice record and its user JSON.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.etl.vo.iscx.Base;

public class NodeUtil {
    public final static String NUMBER_PRE ="EPM_";
    public static void setNotice(Notice notice, DynamicObject noticeObj, String etlNumber) {

        notice.setSourceApp("epm");
        // The prefix is added only when missing. Example: etlNumber ETL1, record number N1 and
        // catalog NoticeError give ETL1_N1_NoticeError, which becomes EPM_ETL1_N1_NoticeError.
        String number = etlNumber+"_"+noticeObj.getString("number")+"_"+notice.getCatalogType().name();
        if(!number.startsWith(NUMBER_PRE)){
            number = NUMBER_PRE+number;
        }
        notice.setNumber(number);
        notice.setName(noticeObj.getString("name"));
        // data_model is optional; without it the notice's data model is left unset.
        DynamicObject object = noticeObj.getDynamicObject("data_model");
        if(null != object){
            notice.setDataModel(object.getLong("id")+"");
        }
        notice.setUserExpr(noticeObj.getString("ierp_user_expr"));
        notice.setHeader(noticeObj.getString("header"));
        notice.setContent(noticeObj.getString("content"));
        String json =noticeObj.getString("ierp_user_json");
        // Users start from a fresh map on each call. The JSON is read as key/value pairs, keys are
        // turned into text and values are cast to String, and a null parse result leaves the map
        // empty.
        notice.setUsers(new HashMap<>(16));
        List<Pair> users= JSON.parseArray(json, Pair.class);
        if(null != users){
            for (Pair pair : users) {
                notice.getUsers().put(pair.getKey()+"",(String)pair.getValue());
            }
        }
    }

    /**
     * newId chooses between a generated global id and the task's own id. The task number must not
     * be null, since startsWith is called on it.
     */
    public static void setBase(Base dataQuery, DynamicObject task,boolean newId){
        if(newId) {
            dataQuery.setId(GlobalIdUtil.genGlobalLongId() + "");
        }else{
            dataQuery.setId(task.getLong("id")+"");
        }
        dataQuery.setSourceApp("epm");
        String number = task.getString("number");
        if(!number.startsWith(NUMBER_PRE)){
            number = NUMBER_PRE+number;
        }
        // Catalogs with a number get a suffixed node number: task T1 with DataQuery becomes
        // EPM_T1_DataQuery_ followed by the node class type. A catalog with an empty number, such
        // as Other, keeps just the prefixed task number.
        if(!StringUtils.isEmpty(dataQuery.getCatalogType().getNumber())){
            dataQuery.setNumber(number+"_"+dataQuery.getCatalogType().name()+"_"+dataQuery.getNodeClassType());
        }else{
            dataQuery.setNumber(number);
        }

        // The step comes from the catalog; for example, DataLoad gives 4.
        dataQuery.setStep(dataQuery.getCatalogType().getStep());
        dataQuery.setName(task.getString("name"));
        dataQuery.setRemark(task.getString("remark"));
    }

    /**
     * Always uses a generated id. Input and output are data model ids as text, with "0" on the
     * side that has no model. DataLoad reads only datamodetar, DataQuery reads only datamodesrc,
     * and every other catalog reads both, so its task must have both set.
     */
    public static void setDataBase(DataBase dataBase, DynamicObject task) {
        setBase(dataBase,task,true);
        if(dataBase.getCatalogType().name().equals("DataLoad")) {
            DynamicObject subObj = task.getDynamicObject("datamodetar");
            dataBase.setInput(subObj.getLong("id") + "");
            dataBase.setOutput("0");
        }else if(dataBase.getCatalogType().name().equals("DataQuery")) {
            DynamicObject subObj = task.getDynamicObject("datamodesrc");
            dataBase.setInput("0");
            dataBase.setOutput(subObj.getLong("id") + "");
        }else{
            DynamicObject subObj = task.getDynamicObject("datamodesrc");
            dataBase.setInput(subObj.getLong("id") + "");

            subObj = task.getDynamicObject("datamodetar");
            dataBase.setOutput(subObj.getLong("id") + "");
        }

    }
    public static void setValueConvertRule(ValueConvertRule vcRule, DynamicObject task,DynamicObject vcObj){
        setDataBase(vcRule,task);
        vcRule.setSrcField(vcObj.getString("src_field"));
        vcRule.setTarField(vcObj.getString("tar_field"));
        vcRule.setDefValue(vcObj.getString("def_value"));
        // Replaces the number set by setBase with the task number plus the rule number, e.g.
        // EPM_T1_R1. Here the prefix is added unconditionally.
        vcRule.setNumber(NodeUtil.NUMBER_PRE+task.getString("number")+"_"+vcObj.getString("number"));
    }
}
