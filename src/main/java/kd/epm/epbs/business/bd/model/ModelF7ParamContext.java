/*
 * Works out which model ids a user may pick and turns them into a QFilter on the model entity.
 * getEffectiveModelIds starts from the models the user manages for queryAppTypes. If bit 0x01 of
 * flag is set, it returns only those. Otherwise it adds the models ModelPermHelper grants through
 * permissions for srcAppType and entityNumber. genQFilter limits id to that set and, when
 * queryAppTypes is set, also requires a srcappnum or appnums match. The class is Serializable so
 * it can travel as a list custom parameter, as ModelListHelper.handleModelShowParam does.
 */
package kd.epm.epbs.business.bd.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelF7ParamContext implements Serializable {
    private static final long serialVersionUID = -6201633528243709267L;

    /**
     * 调用体系服务的实体编码，在当前对象没有被跨进程传递过来，就是当前实体编码
     */
    private String entityNumber;
    /**
     * 目标实体
     */
    private String modelEntityNumber = "epbs_model";
    /**
     * 0x01: 只显示用户管理的体系 1 是 is true , 0 is false,
     */
    private int flag = 0;
    /**
     * 目标体系查询类型
     */
    private List<AppTypeEnum> queryAppTypes;
    /**
     * 调用界面的单据类型
     */
    private AppTypeEnum srcAppType;

    /**
     * Sets bit 0x01 only when it is clear, so repeated calls keep it set without changing other
     * bits: flag 0 becomes 1, and a second call sees 1 & 1 = 1 and leaves it at 1.
     */
    public void setOnlyManager() {
        if ((flag & 0x01) == 0) flag += 0x01;
    }

    public boolean isOnlyManager() {
        return ((flag & 0x01) == 0x01);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Collection<Long> getEffectiveModelIds() {
        // 管理员权限的体系列表
        Collection<Long> limitModelIds = getLimitedModelIds();
        // 只显示当前用户管理的体系
        if (isOnlyManager()) {
            // Only-manager mode ignores entityNumber and the permission lookup entirely.
            return limitModelIds;
        } else {
            // 取维度权限的体系+管理员权限的体系
            Collection<Long> perm = ModelPermHelper
                    .getModelPermByUser(getSrcAppType(),
                            entityNumber,
                            "47150e89000000ac");
           // 拿到有实体权限的体系
            Set<Long> modelPermIds = new HashSet<>(perm);
            // 全部
            modelPermIds.addAll(limitModelIds);
            // The HashSet holds each id once when a model is both permitted and managed.
            return modelPermIds;
        }
    }

    public QFilter genQFilter() {
        // Every filter starts with id IN the effective ids, so the app conditions below can only
        // narrow that set.
        QFilter qf = new QFilter("id", QCP.in, getEffectiveModelIds());
        if (getQueryAppTypes() != null) {
            QFilter qFilter = new QFilter("srcappnum", QCP.equals, getSrcAppType().getAppNum());
            // For EB-family source apps the srcappnum test accepts EB, BGBD or BG instead of the
            // single source app.
            if(AppTypeEnum.isEbApp(getSrcAppType().getAppNum())){
                qFilter = new QFilter("srcappnum", QCP.in, Arrays.asList(AppTypeEnum.EB.getAppNum(), AppTypeEnum.BGBD.getAppNum(), AppTypeEnum.BG.getAppNum()));
            }
            // Each query app adds an OR'ed appnums LIKE test to the srcappnum condition built
            // above.
            for (AppTypeEnum queryApp : getQueryAppTypes()) {
                if (qFilter == null) {
                    // The pattern fits the comma-wrapped appnums format that ModelSyncBaseImpl
                    // writes: a stored value ",X,Y," matches "%,Y,%" for app number Y.
                    qFilter = new QFilter("appnums", QCP.like, "%," + queryApp.getAppNum() + ",%");
                } else {
                    qFilter.or("appnums", QCP.like, "%," + queryApp.getAppNum() + ",%");
                }
            }
            // Result: id IN ids AND (srcappnum test OR appnums LIKE ... for each query app).
            qf.and(qFilter);
        }
        return qf;
    }

    /**
     * 获取当前用户管理的体系集合
     */
    public Collection<Long> getLimitedModelIds() {
        // Passes null to the helper when queryAppTypes is unset.
        return ModelPermHelper.getLimitedModelListByUser(getQueryAppTypes() != null ? getQueryAppTypes().toArray(new AppTypeEnum[0]) : null);
    }

    public List<AppTypeEnum> getQueryAppTypes() {
        return queryAppTypes;
    }

    public void setQueryAppTypes(List<AppTypeEnum> queryAppTypes) {
        this.queryAppTypes = queryAppTypes;
    }

    public AppTypeEnum getSrcAppType() {
        // A null srcAppType falls back to EPBS, so callers such as genQFilter always get a
        // non-null app type here.
        return srcAppType == null ? AppTypeEnum.EPBS : srcAppType;
    }

    public void setSrcAppNum(String appNum) {
        setSrcAppType(AppTypeEnum.getEnumByAppnum(appNum));
    }

    public void setSrcAppType(AppTypeEnum srcAppType) {
        this.srcAppType = srcAppType;
    }


    public String getModelEntityNumber() {
        return modelEntityNumber;
    }

    public void setModelEntityNumber(String modelEntityNumber) {
        this.modelEntityNumber = modelEntityNumber;
    }
}
