package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;

public interface IBizPermLogicHandler {

    /**
     * 基于权限老逻辑取数，包括管理权限取值， 读写权限等
     * @param ctx
     * @param bizIds
     * @return
     */
    Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds);

    /**
     * 基于权限老逻辑取数，基于权限，取下级维度权限过滤后可以编辑权限的成员
     * @param ctx
     * @param bizfid
     * @param tarDimNum
     * @param dimMemId
     * @return
     */
    default Collection<String> getMemberIds(IBizPermContext ctx, Long bizfid, String tarDimNum, Map<String, Collection<Long>> dimMemId){
        // Handlers that do not support member lookup fail on this call.
        throw new KDException("not implement data perm interface.");
    }
}
