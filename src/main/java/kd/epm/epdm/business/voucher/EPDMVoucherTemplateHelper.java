/*
 * Prepares values for a copied record. afterCopy reads the source row's number, name and two dates
 * by id, derives an unused copy number and a localised copy name, and passes all four to the
 * caller's consumer. getCopyNumber finds the existing copies with a like query and picks the next
 * suffix. The class cannot be instantiated.
 */
package kd.epm.epdm.business.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.function.QuadraConsumer;

/**
 * 凭证辅助服务类
 */
public class EPDMVoucherTemplateHelper {

    /**
     * 功能：（凭证模板）>> 单据复制后的处理
     * @param dataEntityType 实体数据结构
     * @param pkId 主键id
     * @param quadraConsumer 接收业务日期、记账日期、新编码与新名称
     */
    public static void afterCopy(MainEntityType dataEntityType, Object pkId, QuadraConsumer<Object, Object, Object, Object> quadraConsumer) {

        QFilter[] filters = {new QFilter("id", "=", pkId)};

        String selectFields = String.join(",", "number", "name", "bizdate", "bookeddate");

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(dataEntityType.getName(), selectFields, filters);
        // When no row has this id, nothing happens and the consumer is not called.
        if (dynamicObject == null) {
            return;
        }

        String number = dynamicObject.getString("number");
        String entityName = dataEntityType.getName();

        String copyNumber = getCopyNumber(entityName, "number", number);
        String newName = String.format(ResManager.loadKDString("%1$s_复制", "EPDMVoucherTemplateHelper_1", "epm-epbs-business", new Object[0]),
                dynamicObject.getString("name"));
        Object bizDate = dynamicObject.get("bizdate");
        Object bookedDate = dynamicObject.get("bookeddate");

        quadraConsumer.accept(bizDate, bookedDate, copyNumber, newName);
    }

    /**
     * Returns number plus "_copy" when no row starts with that text; otherwise it appends one more
     * than the highest numeric suffix found. In each match the base is replaced with "0" before
     * parsing, so the bare base parses as 0 and gives 1, and "X_copy2" becomes "02", which parses
     * as 2 and gives 3. With X_copy and X_copy2 present, the result is X_copy3. Leftovers that are
     * not numbers are skipped.
     */
    public static String getCopyNumber(String entityName, String field, String number) {
        String firstCopyNumber = number + "_copy";

        QFBuilder qfBuilder = new QFBuilder(field, "like", firstCopyNumber + "%");
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, field, qfBuilder.toArray());

        int copyTime = 0;
        for (DynamicObject object : query) {
            String copyNumber = object.getString(field);
            String replace = copyNumber.replace(firstCopyNumber, "0");
            try {
                int i = Integer.parseInt(replace);
                copyTime = Math.max(copyTime, i + 1);
            } catch (NumberFormatException ignored) {

            }
        }

        if (copyTime > 0) {
            firstCopyNumber += copyTime;
        }

        return firstCopyNumber;
    }


    /**
     * Throwing keeps the helper usable only through its static methods.
     */
    private EPDMVoucherTemplateHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPDMVoucherTemplateHelper_2", "epm-epbs-business", new Object[0]),
                getClass().getName());
        throw new IllegalStateException(msg);
    }
}
