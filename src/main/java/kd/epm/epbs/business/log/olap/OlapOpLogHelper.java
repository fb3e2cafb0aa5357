/*
 * Queries transaction history from the OLAP engine for one cell and turns engine failures into
 * notifications on a form. queryTransactionTraceInfo pages through trace records for a dimension
 * combination. It returns an OlapTraceResult that holds either the parsed records and the next
 * page token, or an error text. queryTraceError then checks that result and shows a tip.
 * queryTransactionCommandInfo fetches the command text of a single transaction, and each query
 * times itself through the shared WatchLogger, started before and ended after the engine call.
 */
package kd.epm.epbs.business.log.olap;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

public class OlapOpLogHelper {

    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(OlapOpLogHelper.class);

    /**
     * Names of the engine-side functions invoked through FunctionCommandInfo; each matches the
     * public method that calls it.
     */
    private static final String queryTransactionTraceInfo = "queryTransactionTraceInfo";
    private static final String queryTransactionCommandInfo = "queryTransactionCommandInfo";

    public static OlapTraceResult queryTransactionTraceInfo(Long modelId ,String cube, Map<String,String> comb, String deadlineTime, int pageSize, String nextToken) {
        logger.startWatch();
        try {
            // 请求参数封装
            PropertyBag bag = new PropertyBag();
            // The combination map is serialized to a JSON object string that identifies the cell.
            bag.set("cellKey", JSONObject.toJSON(comb).toString());
            bag.set("deadlineTime", deadlineTime);
            bag.set("limit", String.valueOf(pageSize));
            // Pass the token from the previous page's result to continue; the engine returns the
            // following token in its reply.
            bag.set("nextToken", nextToken);
            bag.set("measureName", "FMONEY");
            // 请求连接创建
            OlapConnection olapConn = OlapManagerHelper.getOlapConnection(cube, modelId);
            // 请求创建
            OlapCommand olapCommand = new OlapCommand(olapConn, new FunctionCommandInfo(queryTransactionTraceInfo, bag));
            //执行后返回结果
            PropertyBag result = olapCommand.executeFunction();

            // 结果解析
            String rows = result.get("history");
            JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
            List<TransactionTraceInfo> infoList = JSONUtils.parse(rows, javaType);
            nextToken = result.get("nextToken");
            OlapTraceResult otc = new OlapTraceResult();
            otc.setInfoList(infoList);
            otc.setNextToken(nextToken);

            return otc;
        }catch (Exception e){
            OlapTraceResult otc = new OlapTraceResult();
            String error = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10);
            otc.setError(error);
            return otc;
        }finally {
            // Runs on success and failure alike, closing the watch started on entry.
            logger.infoEnd(String.format("olap耗时, 维度组合=%s", comb));
        }
    }

    public static String queryTransactionCommandInfo(String cube, String transactionId) {
        logger.startWatch();
        OlapConnection olapConn = OlapManagerHelper.getOlapConnection(cube);

        // 请求参数封装
        PropertyBag bag = new PropertyBag();
        // The single id is wrapped in brackets, so id 123 is sent as "[123]".
        bag.set("transactionIds", "[" + transactionId + "]");

        // 请求创建
        OlapCommand olapCommand = new OlapCommand(olapConn, new FunctionCommandInfo(queryTransactionCommandInfo, bag));
        //执行后返回结果
        PropertyBag result = olapCommand.executeFunction();

        // 结果解析
        String commands = result.get("commands");

        // Logged before parsing; if the engine call throws, the exception propagates and this line
        // is skipped.
        logger.infoEnd("olap耗时, transactionId=" + transactionId);
        JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, String.class);
        List<String> commandList = JSONUtils.parse(commands, javaType);
        // Only the first command is returned; an empty or missing list gives an empty string.
        return CollectionUtils.isEmpty(commandList) ? "" : commandList.get(0);
    }

    /**
     * 多维追溯捕获异常，普遍性使用
     */
    public static boolean queryTraceError(OlapTraceResult res, IFormView formView){
        // Returns true when an error was shown so callers can stop; errors containing the engine
        // code FuntionManager_200 get a localized upgrade tip instead of the raw text.
        if (res.getError() != null) {
            if (res.getError().contains("FuntionManager_200")){
            formView.showTipNotification(ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。", "OlapOpLogHelper_1", "epm-epbs-business", new Object[0]));
        } else {
           formView.showTipNotification(res.getError());
        }
            return true;
        }
        return false;
    }
}
