/*
 * Picks the logic handler for a context's permission type and creates a new handler on each call.
 */
package kd.epm.epbs.business.permission.data.dis;

import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.IPermLogicHandler;
import kd.epm.epbs.business.permission.data.handler.wrn2no.OnlyReadLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.ReadNoLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.ReadWriteLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.WriteLogicHanlder;

/**
 * 数据权限分发器
 */
public class DataPermDispatcher {

    public static IPermLogicHandler dispatch(IPermContext _ctx) { //获取逻辑处理器
        // Switching on an enum dereferences it, so a null permission type throws here.
        switch (_ctx.getDataPermType()) {
            // Manage, give and write all share the write handler.
            case MANAGE:
            case GIVE:
            case WRITE:
                return new WriteLogicHanlder();
            case READ_WRITE:
                return new ReadWriteLogicHanlder();
            case ONLY_READ:
                return new OnlyReadLogicHanlder();
            case READ_NO:
                return new ReadNoLogicHanlder();
            default:
                // Any other type yields null, so callers must check the result before using it.
                return null;
        }
    }

}
