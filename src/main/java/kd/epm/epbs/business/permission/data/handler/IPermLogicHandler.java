package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;

import kd.epm.epbs.business.permission.data.context.IPermContext;

/**
 * Filters dimension members by the data permission of the context's model.
 */
public interface IPermLogicHandler {
    /**
     * 基于权限老逻辑取数，基于权限，取下级维度权限过滤后可以编辑权限的成员
     * @param _ctx
     * @param dimNum 维度编号
     * @return 返回根据权限过滤后的维度，维度，下级成员，内码
     */
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds);

    /**
     * 基于权限老逻辑取数，基于权限，取下级维度权限过滤后可以编辑权限的成员
     * @param _ctx
     * @param dimNum 维度编号
     * @return 返回根据权限过滤后的维度，维度，下级成员，编码
     */
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers);

}
