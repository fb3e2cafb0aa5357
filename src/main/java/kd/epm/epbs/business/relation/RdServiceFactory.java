/*
 * Both factory methods ignore their argument and return a new default query or save service on
 * each call, so callers get the plain RdQueryService and RdSaveService behaviour.
 */
package kd.epm.epbs.business.relation;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

/**
 * 工厂操作类
 */
public class RdServiceFactory {


    /**
     * 根据不同的查询任务获取查询对象
     * @param queryComInfo
     * @return
     */
    public static IRdQueryService getQueryService(RdQueryComInfo queryComInfo){


        return new RdQueryService();
    }

    /**
     * 根据不同的查询任务获取保存对象
     * @param saveComInfo
     * @return
     */
    public static IRdSaveService getSaveService(RdSaveComInfo saveComInfo){


        return new RdSaveService();
    }



}
