/*
 * Copies one record of the "epbs_basedataobject" entity under a new number and name. openWindow
 * opens a modal copy form that gets the source id and reports back to the given plugin when it
 * closes. copyData checks the entered number and name and, if the source record exists, returns a
 * CopyFormResult with a freshly generated id. actionCopy clones the source, gives the clone and
 * its entry rows new ids, and saves it with duplicated "epbs_basedatarelation" rows. The id from
 * copyData fits actionCopy's newId parameter.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * Holds only static helpers and one constant, with no shared state.
 */
public class ManageCopyHepler {

    /**
     * 复制后缀
     */
    public static final String COPY_POSTFIX = "_copy";

    /**
     * 打开复制窗口
     *
     * @param view     页面
     * @param plugin   插件
     * @param sourceId 源 ID
     * @param title    标题
     */
    public static void openWindow(IFormView view, IFormPlugin plugin, Long sourceId, String title)
    {
        String formId = "epbs_basedataobject_copy";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("sourceId", sourceId);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 标题为提示框标题
        formShowParameter.setCaption(title);
        // 设置回调函数
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        // The callback's action id is the form id, so the plugin's close handler can tell that
        // this copy form was the one that closed.
        formShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formShowParameter);
    }

    /**
     * 复制数据外层
     *
     * @param view      页面
     * @param soucreId  源 ID
     * @param newNumber 新编码
     * @param newName   新名称
     * @return 复制结果
     */
    public static CopyFormResult copyData(IFormView view, Long soucreId, String newNumber, Object newName) {

        // An id of 0 is treated as missing, the same as null.
        if (soucreId == null || soucreId == 0) {
            view.showTipNotification(
                    ResManager.loadKDString("输入参数为空，请重新操作!", "ManageCopyHepler_1", "epm-epbs-business", new Object[0]));
            return null;
        }

        if (StringUtils.isEmpty(newNumber) || StringUtils.isEmpty(newName.toString())) {
            view.showTipNotification(
                    ResManager.loadKDString("请输入编码和名称。", "ManageCopyHepler_2", "epm-epbs-business", new Object[0]));
            return null;
        }

        // A number that fails the number-rule check shows the rule's own message instead of a
        // fixed text.
        if (!NumberRuleUtils.checkNumberV2(newNumber)) {
            view.showTipNotification(NumberRuleUtils.getMessageV2());
            return null;
        }
        // The result carries the source id from here on, even though a later check may still
        // return null.
        CopyFormResult formResult = new CopyFormResult();
        formResult.setSoucreId(soucreId);
        QFilter qf = new QFilter("number", "=", newNumber);
        // Numbers must be unique across every epbs_basedataobject record, so an existing match
        // stops the copy.
        if (QueryServiceHelper.exists("epbs_basedataobject", qf.toArray())) {
            view.showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请修改。", "ManageCopyHepler_3", "epm-epbs-business", new Object[0]));
            return null;
        }

        DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(soucreId, "epbs_basedataobject");
        // If the source record is gone, the result holds only the source id and its new id, number
        // and name stay unset.
        if (templateDy == null) {
            return formResult;
        }
        // This only reserves an id; nothing is saved until actionCopy runs.
        Long newId = GlobalIdUtil.genGlobalLongId();
        formResult.setNewId(newId);
        formResult.setNewNumber(newNumber);
        formResult.setNewName(newName);

        return formResult;
    }

    /**
     * 复制具体实现
     *
     * @param selectId  源 ID
     * @param newName   新名称
     * @param newNumber 新编码
     * @param newId     新 ID
     * @return 对象 ID
     */
    public static Long actionCopy(Object selectId, Object newName, String newNumber, long newId) {
        List<Long> cidList = new ArrayList<>(16);
        List<Long> newCidList = new ArrayList<>(16);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectId, "epbs_basedataobject");
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Changes are made on the clone, so dynamicObject keeps the source's own entry ids for the
        // relation lookup below.
        DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
        // With a blank name, a map-valued name gets the suffix on every value, for example "Sales"
        // becomes "Sales_copy". Any other value is kept as its string, without the suffix.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(newName)) {
            Object name = clone.get("name");
            if (name instanceof Map) {
                Map nameMap = (Map) name;
                Map newMap = new HashMap<>(nameMap.size());
                Iterator<Map.Entry<Object, Object>> iterator = nameMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, Object> entry = iterator.next();
                    newMap.put(entry.getKey(), entry.getValue() + COPY_POSTFIX);
                }
                clone.set("name", newMap);
            } else {
                clone.set("name", name.toString());
            }
        } else {
            clone.set("name", newName);
        }
        if (kd.bos.dataentity.utils.StringUtils.isBlank(newNumber)) {
            // With a blank number the source number gets the suffix, for example "A01" becomes
            // "A01_copy".
            clone.set("number", clone.getString("number") + COPY_POSTFIX);
        } else {
            clone.set("number", newNumber);
        }
        // Replacing the id makes the save insert a new record, and the creator and modifier fields
        // are reset to the current user and time.
        clone.set("id", newId);
        clone.set("creator", RequestContext.get().getCurrUserId());
        clone.set("createtime", TimeServiceHelper.now());
        clone.set("modifier", RequestContext.get().getCurrUserId());
        clone.set("modifytime", TimeServiceHelper.now());
        clone.set("mtype", "2");

        DynamicObjectCollection entryentity = clone.getDynamicObjectCollection("entryentity");
        // Entry rows get fresh ids so the saved copy does not reuse the source's row keys.
        entryentity.stream().forEach(c -> {
            c.set("id", GlobalIdUtil.genGlobalLongId());
        });

        DynamicObjectCollection centryentity = clone.getDynamicObjectCollection("centryentity");
        // newCidList is filled in the clone's row order, which is what the positional pairing
        // below depends on.
        centryentity.stream().forEach(c -> {
            long id = GlobalIdUtil.genGlobalLongId();
            newCidList.add(id);
            c.set("id", id);
        });
        // Reads centry ids from the original, not the clone; the clone's rows were re-keyed above,
        // so cidList and newCidList pair old and new ids by position; each source field's relation
        // row is written again for the copy's field, so the copy keeps the source's value columns.
        DynamicObjectCollection yCentryentity = dynamicObject.getDynamicObjectCollection("centryentity");
        yCentryentity.stream().forEach(c -> {
            cidList.add(c.getLong("id"));
        });
        List<DynamicObject> relations = new ArrayList<>(16);
        // Only the id, fieldid and fieldname columns are loaded, and the new relation row copies
        // just the fieldname.
        for (DynamicObject c : BusinessDataServiceHelper.load("epbs_basedatarelation", "id,fieldid,fieldname",
                new QFilter("fieldid", "in", cidList).toArray())) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("epbs_basedatarelation");
            // The old field id is mapped by position. With cidList [11, 12] and newCidList [91,
            // 92], a relation on field 12 is at index 1, so it moves to 92.
            relation.set("fieldid", newCidList.get(cidList.indexOf(c.getLong("fieldid"))));
            relation.set("fieldname", c.getString("fieldname"));
            relations.add(relation);
        }

        // The clone is saved first, so its new field ids exist before the relation rows that point
        // at them are saved.
        SaveServiceHelper.save(new DynamicObject[] {clone});
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        
        // The id returned is the one the caller passed in, not a newly generated one.
        return newId;
    }
}
