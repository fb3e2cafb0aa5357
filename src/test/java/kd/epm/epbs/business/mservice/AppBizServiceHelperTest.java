/*
 * Calls application business services through AppBizServiceHelper for a given AppTypeEnum.
 * invokeBizService takes an operation name, and invokeBizServiceExt takes an AppBizServiceEnum.
 * The EPBS app answers the permission query with no data, returns the permission item file path
 * setting, and returns permission items keyed by form and then by button. getAppId maps the budget
 * app BGMD to the EB app id. Calling a service on CM, which lacks it, throws KDBizException.
 */
package kd.epm.epbs.business.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.bean.AppConfigPropBean;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

class AppBizServiceHelperTest {

    @Test
    void theCommonServiceIsReachedByName() {
        // The operation is named by the enum constant's name() string, and the reply keeps that
        // operation key.
        EpbsContext<Object> answer = AppBizServiceHelper.invokeBizService(AppTypeEnum.EPBS,
                new EpbsContext<>(AppBizServiceEnum.QueryModelPerm.name(), Collections.singletonMap("userId", 7701L)));
        assertEquals("QueryModelPerm", answer.getOpKey());
        assertNull(answer.getData());

        EpbsOperationResult<String> setting = AppBizServiceHelper.invokeBizServiceExt(AppTypeEnum.EPBS, AppBizServiceEnum.syncConfigProp,
                new EpbsAppContext<>(AppTypeEnum.EPBS, new AppConfigPropBean("permitem.file.path")));
        assertEquals("epbs/permitem/epbs.json", setting.getData());

        EpbsOperationResult<Map<String, Map<String, PermItemBean>>> items = AppBizServiceHelper.invokeBizServiceExt(AppTypeEnum.EPBS,
                AppBizServiceEnum.queryPermItems, new EpbsAppContext<>(AppTypeEnum.EPBS, null));
        // Items are looked up by list form first, then by button key; each one names its target
        // form and its permission item id.
        PermItemBean item = items.getData().get("epbs_dataperm_rolelist").get("bar_new");
        assertEquals("epbs_dataperm_role", item.getTarFormId());
        assertEquals("dataperm_role_new", item.getPermItemId());
    }

    @Test
    void budgetAppsShareEbAndAnAppWithoutTheServiceRefuses() {
        // BGMD does not have an app id of its own and answers with EB's.
        assertEquals(AppTypeEnum.EB.getAppId(), AppBizServiceHelper.getAppId(AppTypeEnum.BGMD));
        assertEquals("cm", AppBizServiceHelper.getAppId(AppTypeEnum.CM));
        assertThrows(KDBizException.class, () -> AppBizServiceHelper.invokeBizServiceExt(AppTypeEnum.CM, AppBizServiceEnum.syncConfigProp,
                new EpbsAppContext<>(AppTypeEnum.CM, new AppConfigPropBean("permitem.file.path"))));
    }
}
