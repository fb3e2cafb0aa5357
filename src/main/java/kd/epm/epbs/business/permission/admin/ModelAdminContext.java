/*
 * Describes whose model-admin rows to look up and for which applications, and turns that into a
 * query filter and a cache key for ModelAdminPermService. The user id resolves lazily to the
 * current request user. A null application list excludes rows that list RPT.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.QFBuilder;

public class ModelAdminContext {
    private long userId;
    private AppTypeEnum[] appTypes;

    public ModelAdminContext(AppTypeEnum... appTypes) {
        this.appTypes = appTypes;
    }

    public ModelAdminContext(long userId, AppTypeEnum... appTypes) {
        this(appTypes);
        this.userId = userId;
    }

    public long getUserId() {
        // Zero or a negative id means none was supplied, so the current user is read once and
        // stored.
        if (userId <= 0) {
            userId = RequestContext.get().getCurrUserId();
        }
        return userId;
    }

    public AppTypeEnum[] getAppTypes() {
        return appTypes;
    }

    protected QFilter genQFilter() {
        Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(getUserId());
        QFilter qFilter = new QFilter("user", "in", groupIds);
        if (getAppTypes() != null) {
            QFBuilder qfBuilder = new QFBuilder();
            for (AppTypeEnum appType : appTypes) {
                // Stored appnums are wrapped in commas, so %,num,% matches a whole entry and not
                // one that merely contains num; these conditions are OR'ed, then AND'ed onto the
                // user condition.
                qfBuilder.or("appnums", "like", "%," + appType.getAppNum() + ",%");
            }
            qFilter.and(qfBuilder.toFilter());
        } else {
            qFilter.and("appnums","not like", "%,"+AppTypeEnum.RPT.getAppNum()+",%");
        }
        return qFilter;
    }

    private String getAppNums() {
        if (getAppTypes() != null) {
            return Arrays.stream(getAppTypes()).map(e -> e.getAppNum()).collect(Collectors.joining("|"));
        }
        return AppTypeEnum.EPBS.getAppNum();
    }

    protected String getCacheKey() {
        // E.g. user 42 with two application types gives 42$num1|num2; with no types the EPBS
        // number is used.
        return userId + "$" + getAppNums();
    }
}
