/*
 * Manages the OLAP side of a business model: it creates and drops cubes, measures, dimensions and
 * members, sets member storage types and aggregation factors, checks whether metadata exists, and
 * runs data queries. Each metadata change is sent through executeCommand or executeUpdateMetadata,
 * which open a connection for that one call and wrap any failure in a KDBizException. Existence
 * checks all go through the "getMetadataNames" function, and callers use them to skip members that
 * already exist or are already gone. Queries turn an SQLBuilder into a SelectCommandInfo, then
 * read the rows into an MDResultSet or a streaming MDResultSetReader. The class keeps no state
 * apart from its logger.
 */
package kd.epm.epbs.business.olap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.olap.bean.CellSetResultSet;
import kd.epm.epbs.business.olap.bean.IMDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelAggoprtTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.OlapManagerHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * olap操作相关helper
 */

public class OlapServiceHelper {

    // olap中cube标识：是否计算成员库cube
    public static final String IS_UPGRADE_DYNA_COMPUTING = "is_dynamic";
    /**
     * A single shared logger. Every failure caught in this class is written here before it is
     * rethrown or turned into a false result.
     */
    private static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, OlapServiceHelper.class);

    /**
     * <新建cube方案> 调用该方法之前务必保证模型,维度信息不为空
     *
     * @param model 模型信息
     */
    public static void createCubeSchemes(DynamicObject model, long modelId) {
        // The model number becomes the cube name, so the cube, measure, dimension and member calls
        // made later for this model must pass the same string.
        String cube = model.getString("number");
        checkCubeCatalogIsNotNull(cube);

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cube);
        //cube方案的标题属性
        cmd.getProperties().set("caption", model.getString("name") + "(" + model.getString("shownumber") + "," + RequestContext.get().getTenantId() + ")");
        //计算成员库
        cmd.getProperties().set(IS_UPGRADE_DYNA_COMPUTING, "true");
        //数据库名称为模型id加模型显示编码
        String modelShowNumber = EpbsModelCacheHelper.get(modelId).getModel().getShowNumber();
        // Because modelId is a long and modelShowNumber is a String, + here joins text rather than
        // adding numbers. For example, 123 and "M01" give the database name "123M01".
        cmd.getProperties().set("database", modelId + modelShowNumber);
        // The cube must exist before the default measure below can be attached to it, so the two
        // steps must stay in this order.
        executeCommand(cmd, cube, modelId);

        // 创建值维度方案  默认值维度
        createMeasureSchemes(cube, modelId, false, FacTabFieldDefEnum.FIELD_MONEY.getField());
    }


    /**
     * <新建值维度方案>
     *
     * @param cubeCatalog
     * @param modelId
     * @param measureFields
     */
    public static void createMeasureSchemes(String cubeCatalog, long modelId, boolean isInt, String... measureFields) {

        // The check runs before the loop, so an empty catalog throws even when no measure names
        // are passed.
        checkCubeCatalogIsNotNull(cubeCatalog);

        // One command object is reused for every measure. Each pass sets the name again before it
        // executes. Once isInt sets the data type to int64, the type stays set for every later
        // measure in the same call.
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        for (String measure : measureFields) {
            cmd.setAction(CommandTypes.create);
            cmd.setMetadataType(MetadataTypes.Measure);
            cmd.setOwnerUniqueName(cubeCatalog);
            cmd.setName(measure);
            if (isInt) {
                cmd.setDataType(OlapDataTypes.int64);
            }
            // Each measure is created by its own executeCommand call, with its own connection. If
            // a later measure fails, the measures already created stay in place.
            executeCommand(cmd, cubeCatalog, modelId);
        }
    }

    /**
     * create olap schemes for dimension
     * sync shortNumber to olap
     *
     * @param entityName
     * @param cubeCatalog
     * @param modelId
     */
    public static void syncDimensionShortNumber2Cube(String entityName, String cubeCatalog, long modelId) {
        // The map holds short number to dimension number. Each entry sends a separate alter
        // command that sets the dimension's "alias" property to its short number.
        getDimensionShortNumber2NumberMap(entityName, modelId).forEach((key, value) -> {
            MetadataCommandInfo cmd = new MetadataCommandInfo();
            cmd.setAction(CommandTypes.alter);
            cmd.setOwnerUniqueName(cubeCatalog);
            cmd.setMetadataType(MetadataTypes.Dimension);
            cmd.setName(value);
            cmd.getProperties().set("alias", key);
            executeCommand(cmd, cubeCatalog, modelId);
        });
    }


    /**
     * <删除方案>
     *
     * @param cubeCatalog
     * @param modelId
     */
    public static void dropCubeSchemes(String cubeCatalog, long modelId) {
        // Dropping a cube ends up calling this check too, so an empty name is refused before any
        // connection is opened.
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cubeCatalog);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    /**
     * Throws IllegalArgumentException for both null and empty names. Every create and drop path
     * calls it before building its command.
     */
    private static void checkCubeCatalogIsNotNull(String cubeCatalog) {
        if (StringUtils.isEmpty(cubeCatalog)) {
            throw new IllegalArgumentException(ResManager.loadKDString("创建cube方案时,提供的模型编码不能为空!", "OlapServiceHelper_1", "epm-epbs-business", new Object[0]));
        }
    }

    /**
     * <删除成员>
     *
     * @param dimNum
     * @param memNum
     * @param modelId
     */
    public static void dropDimensionMember(String cubeName, String dimNum, String memNum, long modelId) {
        // If the cube is missing, nothing is done and no error is raised. Otherwise the single
        // member is wrapped in a list and handed to the batch drop.
        if (isExistCube(cubeName, modelId)) {
            batchDropDimensionMembersForce(cubeName, dimNum, Lists.newArrayList(memNum), modelId);
        }
    }

    /**
     * <批量删除某个维度成员>
     * 删除的cube，维度，成员不存在时，不删除
     *
     * @param cubeCatalog
     * @param dimNum
     * @param members
     * @param modelId
     */
    public static void batchDropDimensionMembers(String cubeCatalog, String dimNum, Collection<String> members, long modelId) {
        // A missing cube is treated as nothing to delete. When the cube is present, the forced
        // variant still removes only the members that OLAP actually has.
        if (isExistCube(cubeCatalog, modelId)) {
            batchDropDimensionMembersForce(cubeCatalog, dimNum, members, modelId);
        }
    }

    /**
     * <批量删除某个维度成员> 
     * 该方法不检查cube是否存在，仅删除olap中存在的成员
     *
     * @param cubeName
     * @param dimNum
     * @param members
     * @param modelId
     */
    public static void batchDropDimensionMembersForce(String cubeName, String dimNum, Collection<String> members, long modelId) {
        // Returns before any OLAP call when members is null or empty.
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        checkCubeCatalogIsNotNull(cubeName);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Member);
        //指明维度
        cmd.setOwnerUniqueName(cubeName + "." + dimNum);
        // Lets OLAP drop members even when data rows still refer to them.
        cmd.getProperties().set("allowDropMemberWhenRowReferenced", "true");
        //删除前需判断成员在olap中是否存在，仅删除olap中存在的成员
        Set<String> notExistMemberSet = batCheckMemberIsExistOlap(dimNum, members.toArray(new String[0]), cubeName, modelId);
        for (String name : members) {
            if (!notExistMemberSet.contains(name)) {
                MemberMetadataItem memeber = new MemberMetadataItem();
                memeber.setName(name);
                cmd.getItems().add(memeber);
            }
        }
        // If none of the requested members exist, no drop command is sent at all.
        if (!cmd.getItems().isEmpty()) {
            executeCommand(cmd, cubeName, modelId);
        }

    }

    /**
     * Opens a connection, runs the command as a non-query and always closes the connection in
     * finally. Any exception, including one from opening the connection, is logged and rethrown as
     * a KDBizException that carries the original message.
     */
    private static void executeCommand(MetadataCommandInfo cmd, String cubeCatalog, long modelId) {
        OlapConnection conn = null;
        try {
            conn = OlapServiceHelper.getOlapConnection(cubeCatalog, modelId);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            olapCommand.executeNonQuery();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_2", "epm-epbs-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * <新增某个维度成员>
     * <p>
     * 1. 在方案中增加成员时,如果成员已经存在,olap会抛出异常
     * 2. 该方法前增加一层前置判断,先去olap中检查成员是否存在
     * 3. 注意:如果多线程执行时,同时去olap查询成员是否存在,仍然存在俩线程都发现不存在,然后都执行创建,此时,依然会发生成员重复异常, 同时抛出异常信息.
     *
     * @param cubeName
     * @param dimNum
     * @param list     数组元素依次是memNum,聚合因子,parentNum,isleaf
     * @param modelId
     */
    public static void batchCreateDimensionSchemes(String cubeName, String dimNum,
                                                   String dimShortNumber, List<List<String>> list, long modelId, String aggoprttype) {
        //确保维度已存在
        createDimensionSchemes(cubeName, dimNum, dimShortNumber, modelId);

        // Each row of list is read by position: 0 is the member number, 1 is the aggregation
        // factor, 2 is the parent number and 3 is the isleaf flag as text.
        MetadataCommandInfo cmd = new MetadataCommandInfo();

        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimNum);
        cmd.setMetadataType(MetadataTypes.Member);
        String[] members = new String[list.size()];
        Map<String, MemberStorageTypes> storageMap = new ConcurrentHashMap<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            String memNum = list.get(i).get(0);
            members[i] = memNum;
            // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
            // text, including null, makes the member count as non-leaf.
            boolean isleaf = Boolean.parseBoolean(list.get(i).get(3));
            //非叶子成员且模型配置了聚合方式时为动态计算成员，否则为存储成员
            if (isleaf || BizModelAggoprtTypeEnum.NONE.getValue().equals(aggoprttype)) {
                storageMap.put(memNum, MemberStorageTypes.Stored);
            } else {
                storageMap.put(memNum, MemberStorageTypes.DynamicCalc);
            }
        }

        //检查成员是否存在
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimNum, members, cubeName, modelId);
        // When every member already exists, nothing is created. Storage types and aggregation
        // factors are still brought into line, so the call can also be used to refresh existing
        // members.
        if (notExistsMember.isEmpty()) {
            synchronizationAggFactor(cubeName, dimNum, list, modelId, storageMap);
            return;
        }
        // Only the missing names become new member items. The set is unordered, so members are
        // created in no fixed order.
        List<MemberMetadataItem> metadataItems = new ArrayList<>(notExistsMember.size());
        notExistsMember.forEach(mem -> {
            MemberMetadataItem metadataItem = new MemberMetadataItem();
            metadataItem.setName(mem);
            metadataItems.add(metadataItem);
        });
        // New members are created at most 5000 per command on the shared cmd. The items are
        // cleared after each batch so that the next batch does not send the earlier members again.
        BatchProcessHelper.batchConsume(new ArrayList<>(metadataItems), 5000, batchBetadataItems -> {
            cmd.getItems().addAll(batchBetadataItems);
            executeCommand(cmd, cubeName, modelId);
            cmd.getItems().clear();
        });

        // Storage types and factors are applied only after creation, because they alter members
        // that must already exist in OLAP.
        synchronizationAggFactor(cubeName, dimNum, list, modelId, storageMap);
    }

    /**
     * 同步聚合规则.
     */
    public static void synchronizationAggFactor(String cubeName, String dimNum, List<List<String>> list, long modelId, Map<String, MemberStorageTypes> storageMap) {

        // Storage types are altered before the aggregation factors are written.
        if (storageMap.size() > 0) {
            batchAlterMemberStorageType(cubeName, modelId, dimNum, storageMap);
        }

        //获取该集合中，所有父节点的儿子集合
        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
        Map<String, List<List<String>>> parentSourceMap = new HashMap<>(16);
        // Groups the rows by parent. For example, rows [A,1,P,true] and [B,-1,P,true] give P → [A
        // with factor 1, B with factor -1]. Rows with an empty parent add nothing to the grouping.
        list.forEach(t -> {
            String parentNumber = t.get(2);
            if (StringUtils.isNotEmpty(parentNumber)) {
                List<AggFactorMetadataItem> l = map.getOrDefault(parentNumber, new ArrayList<>(10));
                String memberNumber = t.get(0);
                // The factor column must parse as an int, otherwise NumberFormatException stops
                // the sync after the storage types have already been altered.
                l.add(OlapUtils.createAggFactorMetadataItem(memberNumber, Integer.parseInt(t.get(1))));

                map.put(parentNumber, l);
                if (!parentSourceMap.containsKey(parentNumber)) {
                    parentSourceMap.put(parentNumber, new ArrayList<>(8));
                }
                parentSourceMap.get(parentNumber).add(t);
            }

        });

        //批量修改聚合规则
        batchRepairAggFactor(cubeName, modelId, dimNum, map);
    }


    /**
     * <新增某个维度>
     * 注意:如果维度已存在,则直接返回.
     *
     * @param cubeCatalog
     * @param dimNumber
     * @param shortNumber
     * @param modelId
     */
    public static void createDimensionSchemes(String cubeCatalog, String dimNumber, String shortNumber, long modelId) {
        // Returns early if the dimension already exists, so it is safe to call before every member
        // batch, as batchCreateDimensionSchemes does.
        checkCubeCatalogIsNotNull(cubeCatalog);
        boolean existDimension = isExistDimension(cubeCatalog, modelId, dimNumber);
        if (existDimension) {
            return;
        }

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeCatalog);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);

        // The default member is chosen from the model cache. The cache must already hold the model
        // for modelId.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dimension = modelCache.getDimension(dimNumber);
        if (dimension != null) {
            DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(dimension.getId());
            // When the dimension has a known type that is neither Custom nor Version, the
            // dimension number itself is the default member. When the type is Custom, Version or
            // unknown, the dimension's none-member is used. When the dimension is not in the
            // cache, the dimension number is used.
            if (dimTypeBean != null && !DimTypeEnum.Custom.getValue().equals(dimTypeBean.getType()) && !DimTypeEnum.Version.getValue().equals(dimTypeBean.getType())) {
                cmd.setDefaultMemberName(dimNumber);
            } else {
                cmd.setDefaultMemberName(dimension.getNoneMemberNumber());
            }
        } else {
            cmd.setDefaultMemberName(dimNumber);
        }
        // Null is not allowed for this dimension, so unmatched cells fall back to the default
        // member chosen above.
        cmd.setAllowNull(false);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    /**
     * Same connection handling as executeCommand, but it runs updateMetadata. The alter paths for
     * aggregation factors and storage types use this method.
     */
    private static void executeUpdateMetadata(MetadataCommandInfo cmd, String cube, long modelId) {
        OlapConnection conn = null;
        try {
            conn = OlapServiceHelper.getOlapConnection(cube, modelId);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            olapCommand.updateMetadata();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 更新元数据失败，%s", "OlapServiceHelper_3", "epm-epbs-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }


    /**
     * <批量变更成员聚合规则>
     *
     * @param cubeNum 方案编码
     * @param modelId 模型Id
     * @param dimNum  维度编码
     * @param map     [成员和成员对应的聚合因子集合]
     */
    public static void batchRepairAggFactor(String cubeNum, long modelId, String dimNum, Map<String, List<AggFactorMetadataItem>> map) {
        // A null or empty map means there is nothing to change, and no connection is opened.
        if (map == null || map.size() <= 0) {
            return;
        }

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        //指明维度
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
        // items is the list obtained from cmd.getItems(). Adding to it and clearing it controls
        // which members the next updateMetadata call sends.
        List<MetadataItem> items = cmd.getItems();

        MemberMetadataItem memItem;
        for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
            String memNum = entry.getKey();
            List<AggFactorMetadataItem> agg = entry.getValue();
            memItem = new MemberMetadataItem();
            memItem.setName(memNum);
            memItem.setFactors(agg);
            items.add(memItem);

            // Flushes every 5000 parents. For example, 12000 entries flush at 5000 and at 10000,
            // and the remaining 2000 are sent after the loop.
            if (items.size() % 5000 == 0) {
                executeUpdateMetadata(cmd, cubeNum, modelId);
                items.clear();
            }
        }

        if (items.size() > 0) {
            executeUpdateMetadata(cmd, cubeNum, modelId);
        }
    }


    /**
     * 批量修改成员的存储类型
     *
     * @param cubeNum 方案编码
     * @param modelId 模型Id
     * @param dimNum  维度编码
     * @param map     [成员和成员对应的存储类型]
     */
    public static void batchAlterMemberStorageType(String cubeNum, long modelId, String dimNum, Map<String, MemberStorageTypes> map) {

        // An empty map builds no items, and the final size check then skips sending anything.
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        //指明维度
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
        List<MetadataItem> items = cmd.getItems();
        MemberMetadataItem memItem;
        for (Map.Entry<String, MemberStorageTypes> entry : map.entrySet()) {
            String memNum = entry.getKey();
            MemberStorageTypes type = entry.getValue();
            memItem = new MemberMetadataItem();
            // Stored is sent as an empty storageType. Every other type is sent as its code.
            if (type == MemberStorageTypes.Stored) {
                memItem.getProperties().set("storageType", "");
            } else {
                memItem.getProperties().set("storageType", type.getCode());
            }

            memItem.setName(memNum);

            items.add(memItem);
            // Flushes every 100000 members. This batch is larger than the 5000 used for
            // aggregation factors. Any remainder is sent after the loop.
            if (items.size() % 100000 == 0) {
                executeUpdateMetadata(cmd, cubeNum, modelId);
                items.clear();
            }
        }

        if (items.size() > 0) {
            executeUpdateMetadata(cmd, cubeNum, modelId);
        }

    }

    /**
     * <获取OLAP 连接>
     *
     * @param cubeNum
     * @param modelId
     * @return
     */
    public static OlapConnection getOlapConnection(String cubeNum, long modelId) {
        // Passes straight to OlapManagerHelper, boxing modelId. Callers of this class open and
        // close the returned connection themselves.
        return OlapManagerHelper.getOlapConnection(cubeNum, Long.valueOf(modelId));
    }


    /**
     * 获取无连接池的olap连接,主要是方便配置动态参数
     */
    public static OlapConnection getEmptyOlapConnection(String cubeNum, long modelId) {
        // Unlike getOlapConnection, this returns a connection from outside the pool, per its
        // description.
        return OlapManagerHelper.getEmptyOlapConnection(cubeNum, modelId);
    }

    /**
     * 获取olap 中某个维度的所有子成员
     *
     * @param dimensionNum
     * @param cube
     * @param modelId
     * @return
     */
    public static List<String> getMembersOfDimFromOlap(String dimensionNum, String cube, long modelId) {
        OlapConnection connect = getOlapConnection(cube, modelId);
        // The path is the dimension number, and children=true asks for the member names as well.
        PropertyBag propertyBag = isExistMetadataNames(connect, dimensionNum, true);
        String[] childs = null;
        List<String> olapMembers = new ArrayList<>(10);
        // The members come back as one newline-separated string in "children". A dimension that
        // does not exist yields an empty, modifiable list.
        if (propertyBag.get("exist").equals("true")) {
            childs = propertyBag.get("children").split("\n");
            olapMembers = new ArrayList<>(Arrays.asList(childs));
        }
        return olapMembers;
    }

    /**
     * 批量获取olap中不存在的成员.
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimensionNum, String[] memberNum, String cube, long modelId) {
        // A null or empty request returns an empty set before OLAP is contacted.
        if (memberNum == null || memberNum.length == 0) {
            return Sets.newHashSet();
        }
        List<String> olapMembers = getMembersOfDimFromOlap(dimensionNum, cube, modelId);
        // If the dimension is missing or has no members, every requested name is reported as not
        // existing.
        if (CollectionUtils.isEmpty(olapMembers)) {
            return Sets.newHashSet(memberNum);
        }

        // Both sides are lower-cased with Locale.ENGLISH, so "ACC01" matches an OLAP member
        // "Acc01". Requested names are returned as given, and a null name becomes the text "null".
        Set<String> olapMembersLowCase = new HashSet<>(olapMembers.size());
        Set<String> notExistMember = new HashSet<>(memberNum.length);
        olapMembers.forEach(member -> {
            olapMembersLowCase.add(member.toLowerCase(Locale.ENGLISH));
        });
        for (int i = 0; i < memberNum.length; i++) {
            if (!olapMembersLowCase.contains(String.valueOf(memberNum[i]).toLowerCase(Locale.ENGLISH))) {
                notExistMember.add(String.valueOf(memberNum[i]));
            }
        }
        return notExistMember;
    }

    /**
     * 判断方案/维度/成员是否存在
     *
     * @param con      olap连接
     * @param path     路径,例:[cube方案].[维度].[成员]
     * @param children 是否需要返回所有子成员
     * @return PropertyBag对象 "exist"是否存在
     */
    public static PropertyBag isExistMetadataNames(OlapConnection con, String path, boolean children) {
        // The path picks the level being checked. An empty path refers to the cube on the
        // connection, and a dimension number refers to that dimension.
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", path);

        propertyBag.set("children", String.valueOf(children));

        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        // The result bag holds "exist" as the text "true" when the path is found, plus "children"
        // when it was asked for.
        return cmd.executeFunction();
    }


    /**
     * <判断方案是否存在>
     *
     * @param cube    方案编码
     * @param modelId 模型id
     * @return
     */
    public static boolean isExistCube(String cube, long modelId) {
        // Any exception, for example a connection failure, is logged and reported as false. A
        // caller cannot tell an unreachable OLAP from a missing cube.
        try {
            OlapConnection connect = getOlapConnection(cube, modelId);
            PropertyBag propertyBag = isExistMetadataNames(connect, "", false);
            if (!"true".equals(propertyBag.get("exist"))) {
                return false;
            }
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistCube check faield:" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * <判断维度是否存在>
     *
     * @param cube         方案编码
     * @param modelId      模型id
     * @param dimensionNum 维度编码
     * @return
     */
    public static boolean isExistDimension(String cube, long modelId, String dimensionNum) {
        // Checks the dimension by passing its number as the path. Errors count as "not existing",
        // just as in isExistCube.
        try {
            OlapConnection connect = getOlapConnection(cube, modelId);
            PropertyBag propertyBag = isExistMetadataNames(connect, dimensionNum, false);
            if (!"true".equals(propertyBag.get("exist"))) {
                return false;
            }
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistDimension check faield:" + e.getMessage(), e);
            return false;
        }
        return true;
    }


    /**
     * 判断维度下的成员是否存在数据
     *
     * @param cubeNum
     * @param memberNum
     * @param dimensionNum
     * @param modelId
     * @return
     */
    public static boolean hasOlapData(String cubeNum, List<String> memberNum, String dimensionNum, long modelId) {
        // queryData may remove members that are missing in OLAP from memberNum. Every member left
        // in the list then has a key in queryData, and the result is true if any of them has
        // non-empty data.
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum, modelId);
        if (queryData == null || queryData.size() == 0) {
            return false;
        }
        return memberNum.stream().anyMatch(m -> queryData.get(m));
    }

    /**
     * @param cubeNum
     * @param memberNum
     * @param dimensionNum
     * @param modelId
     * @return
     */
    public static List<String> getHasOlapDataMembers(String cubeNum, List<String> memberNum, String dimensionNum, long modelId) {
        // Returns the members found to hold data, in the map's key order rather than the input
        // order.
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum, modelId);
        return queryData.keySet().stream().filter(k -> queryData.get(k)).collect(Collectors.toList());
    }

    /**
     * 查询在此方案中存在的成员是否有数据
     *
     * @param cubeNum
     * @param memberNum
     * @param dimensionNum
     * @param modelId
     * @return
     */
    public static Map<String, Boolean> queryData(String cubeNum, List<String> memberNum, String dimensionNum, long modelId) {
        // An empty map comes back when the cube or the dimension is missing, before any member
        // check.
        Map<String, Boolean> result = new HashMap<>(16);
        if (!isExistCube(cubeNum, modelId) || !isExistDimension(cubeNum, modelId, dimensionNum)) {
            return result;
        }
        //过滤该方案中不存在的成员
        Set<String> notExistMembers = batCheckMemberIsExistOlap(dimensionNum, memberNum.toArray(new String[0]), cubeNum, modelId);
        if (!CollectionUtils.isEmpty(notExistMembers)) {
            // The caller's list is changed in place. It must be modifiable whenever some members
            // are missing from OLAP.
            memberNum.removeAll(notExistMembers);
        }

        if (memberNum.isEmpty()) {
            return Maps.newHashMap();
        }

        // The remaining members are passed as a set, so duplicates in the list are queried once.
        result = judgeExistMDDataByMember(cubeNum, dimensionNum, Sets.newHashSet(memberNum), modelId);

        return result;
    }

    /**
     * 判断方案里这些成员 是否有非空数据
     *
     * @param cubeCatalog
     * @param dimNum
     * @param members
     * @param modelId
     * @return
     */
    public static Map<String, Boolean> judgeExistMDDataByMember(String cubeCatalog, String dimNum, Set<String> members, long modelId) {

        Map<String, Boolean> result = new HashMap<>(members.size());
        // One builder is shared by every query. Only its filter on dimNum changes between members.
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(dimNum);

        // 直接取值维度 一个个找到有数据就停止
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        sql.addMeasures(measure);
        // Null cells and dynamically calculated aggregates are left out, so only stored money
        // values count as data.
        sql.setIncludeNull(false); //排除空值跟null
        sql.setExcludeDynaData(true); //排除包括行聚合，列聚合，原始层时点动态计算的被聚合成员
        for (String member : members) {
            // Replaces the previous member's filter, so each query is limited to the current
            // member alone.
            sql.replaceOrAddFilter(dimNum, member);
            result.put(member, judeExistNotNullMDData(sql, cubeCatalog, modelId));

        }
        return result;
    }

    /**
     * Returns true on the first value that is a non-zero number or a non-empty string. For
     * example, the rows 0, 0.00 and 12.5 end the scan at the third row. At most 1000000 rows are
     * read before it gives up and returns false.
     */
    public static boolean judeExistNotNullMDData(SQLBuilder sql, String cubeCatalog, long modelId) {
        int limitCount = 1000000;
        String measure = sql.getMeasures()[0];
        boolean isExist = false;
        //流式查询,防止爆炸
        try (IMDResultSet rs = queryDataReader(sql, cubeCatalog, modelId)) {
            for (int exeCount = 0; rs.next() && exeCount < limitCount; exeCount++) {
                Object v = rs.getOriginalValue(measure);
                //排除0 金额或者空字符串
                if (v != null && (v instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(v.toString())) != 0
                        || v instanceof String && StringUtils.isNotEmpty(v.toString()))) {

                    isExist = true;
                    return isExist;
                }
            }
        }
        return isExist;
    }


    /**
     * 流式读取
     *
     * @param sql
     * @param cubeCatalog
     * @param modelId
     * @return
     */
    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, long modelId) {

        // Validates the builder before anything is sent to OLAP.
        sql.checkSelf();

        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        // Nulls are dropped on the server only when there is no top limit and nulls are not
        // wanted.
        queryInfo.setExcludeNull(sql.getTop() <= 0 && !sql.isIncludeNull());

        // Each filter pair holds a dimension (p1) and its member values (p2).
        sql.getFilters().forEach(p -> {
            queryInfo.addFilter(p.p1, p.p2);
        });

        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        OlapConnection conn = null;
        OlapDataReader cs = null;
        try {
            conn = getOlapConnection(cubeCatalog, modelId);
            conn.Open();

            OlapCommand cmd = new OlapCommand(conn, queryInfo);

            // The rows are read with StringMetadataBuilder.INSTANCE and wrapped in a
            // CellSetResultSet that keeps the connection. This method does not close the
            // connection; judeExistNotNullMDData closes the returned reader.
            cs = cmd.executeReader(StringMetadataBuilder.INSTANCE);
            MDResultSetReader rs = getMDResultSetReader();
            CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
            // With a top limit, the result set keeps nulls whatever the builder says.
            set.setIncludeNull(sql.getTop() > 0 ? true : sql.isIncludeNull());

            // The trace, span and audit scopes record the query text and route, and they close
            // before the rows are populated.
            try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
                 TraceSpan ts = Tracer.create("olap", "query");
                 Auditable audit = Audit.audit("olap_cost", new Object[]{"query", queryInfo});) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());

            }

            // Any failure from opening to populating is logged and rethrown as an MDQueryException
            // rather than a KDBizException.
            rs.populate(set);
            return rs;
        } catch (Exception e) {
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    private static MDResultSetReader getMDResultSetReader() {
        return new MDResultSetReader();
    }

    /**
     * <key:维度短编码, value:维度编码>
     *
     * @return
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String entityName, long modelId) {
        // The cache key holds only modelId, so whichever entityName first loads the entry for a
        // model fills it. Later calls for that model return the cached map whatever entity they
        // pass.
        return (Map<String, String>) GlobalCacheServiceHelper.getOrLoadFromCommonCache(new StringBuilder("dim-number-short-bizmodel").append(modelId).toString(), () -> {
            Map<String, String> cacheMap = new LinkedHashMap<>(16);
            // Loads the number and short number of each row for the model, sorted by "dseq". The
            // LinkedHashMap keeps that order, and a repeated short number keeps the last number
            // loaded.
            BusinessDataServiceHelper.loadFromCache(entityName,
                    "number,shortnumber",
                    new QFilter("model", "=", Long.valueOf(modelId)).toArray(), "dseq").values().forEach(e -> {
                cacheMap.put(e.getString("shortnumber"), e.getString("number"));
            });
            // The cached map is read-only, so callers cannot change the shared entry.
            return Collections.unmodifiableMap(cacheMap);
        });
    }


    /**
     * 查询数据
     *
     * @param queryInfo 查询信息
     * @param conn      数据库连接
     * @return 查询结果
     */
    public static List<Map<String, Object>> queryData(SelectCommandInfo queryInfo, OlapConnection conn) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        // Runs on the caller's connection and does not open or close it. Only the reader is
        // closed, after the last row.
        OlapCommand cmd = new OlapCommand(conn, queryInfo);
        OlapDataReader olapDataReader = cmd.ExecuteReader();
        int fieldCount = olapDataReader.getFieldCount();
        // One values array is reused for every row. Each row's values are copied into its own map
        // before the next read.
        Object[] values = new Object[fieldCount];
        while (olapDataReader.next()) {
            olapDataReader.getValues(values);

            int i = 0;
            Map<String, Object> map = new HashMap<>(fieldCount);
            // Values are read with measures first and dimensions after. For example, measures
            // [fmoney] and dimensions [Entity, Account] map values[0], values[1] and values[2] in
            // that order.
            for (String measure : queryInfo.getMeasures()) {
                map.put(measure, values[i++]);
            }
            for (String dimension : queryInfo.getDimensions()) {
                map.put(dimension, values[i++]);
            }
            list.add(map);
        }
        olapDataReader.close();
        return list;
    }


    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, Long modelId) {

        // Wraps queryDataCore in trace and audit scopes and tags the span with the route and the
        // number of result entries.
        try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
             TraceSpan ts = Tracer.create("olap", "query");
             Auditable audit = Audit.audit("olap_cost", new Object[]{"query", queryInfo})) {
            if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                ts.addTag("sql", queryInfo.toString());
            }
            ts.addTag("route", cubeCatalog);
            Map<String, Object> result = queryDataCore(queryInfo, cubeCatalog, modelId);
            ts.addTag("count", String.valueOf(result.size()));
            return result;
        }

    }


    private static Map<String, Object> queryDataCore(SelectCommandInfo queryInfo, String cubeCatalog, Long modelId) {
        // Copies the dimensions, filters, measures, top, dynamic-exclusion and null-filter
        // settings from the SelectCommandInfo into a new builder, so the query takes the same path
        // as the builder-based queries.
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(queryInfo.getDimensions().toArray(new String[0]));
        if (queryInfo.getFilter() != null) {
            queryInfo.getFilter()
                    .forEach(f -> sql.addFilter(f.getName(), f.getValues().toArray(new String[0])));
        }
        sql.setModelId(modelId);
        sql.addMeasures(queryInfo.getMeasures().toArray(new String[0]));
        sql.setTop(queryInfo.getTop());
        sql.setExcludeDynaData(queryInfo.getExcludeDynamicCalcResult());
        sql.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());
        // This runs the single-measure path, so only the first measure in queryInfo is read.
        MDResultSet rs = queryData(sql);
        // A cancelled builder gives a null result, which becomes an empty map. Otherwise the
        // result set is keyed by its dimension values using "|" as the separator.
        Map<String, Object> result = rs == null ? new HashMap<>(16) : rs.asMap("|", queryInfo.getDimensions());
        return result;
    }


    /**
     * <按照条件和纬度查询，只取第一个值维度>
     *
     * @param sql
     * @return
     */
    public static MDResultSet queryData(SQLBuilder sql) {
        // Reads only the first measure given to the builder.
        return queryData(sql, false);
    }

    /**
     * @param sql
     * @param multiMeasure 是否多值维度
     * @return
     */
    public static MDResultSet queryData(SQLBuilder sql, boolean multiMeasure) {
        // A cancelled builder returns null before any validation or connection, so callers must
        // handle a null result.
        if (sql.isCancel()) {
            return null;
        }
        sql.checkSelf();

        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.setExcludeNullOrDefault(sql.isExcludeNullOrDefault());
        if (multiMeasure) {
            queryInfo.addMeasures(sql.getMeasures());
        } else {
            // With multiMeasure false, only the first measure is requested. getMeasures() must
            // hold at least one entry.
            queryInfo.addMeasures(new String[]{sql.getMeasures()[0]});
        }
        Arrays.asList(sql.getMeasures());

        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());//排除包括行聚合，列聚合，原始层时点动态计算的被聚合成员

        queryInfo.setIncludeDynamicMemberWhenNullFilter(sql.getIncludeDynamicMemberWhenNullFilter());
        //如果需要延迟过滤的，则只能查询明细层级，否则，有可能数据错误，需要在我们内部过滤
        if (!sql.getLazyFilter().isEmpty()) {
            queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        }


        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));


        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }


        OlapConnection conn = null;
        OlapDataReader cs = null;
        try {

            MDResultSet rs = new MDResultSet();
            try (TraceSpan ts = Tracer.create("olap", "query")) {
                conn = getOlapConnection(sql.getCubecatalog(), sql.getModelId());
                conn.Open();
                OlapCommand cmd = new OlapCommand(conn, queryInfo);
                cs = cmd.ExecuteReader();
                CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
                // With a top limit, nulls are kept first. excludeNullData can still turn them off
                // just below, so that flag wins.
                set.setIncludeNull(sql.getTop() > 0 ? true : sql.isIncludeNull());
                set.setLazyFilters(sql.getLazyFilter());
                set.getDataChecker().setCheckPar_Son(sql.isCheckPar_Son());
                if (sql.isExcludeNullData()) {
                    set.setIncludeNull(false);
                }
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());

                // populates reads every requested measure, while populate reads only one, matching
                // the measures added to queryInfo above.
                if (multiMeasure) {
                    rs.populates(set);
                } else {
                    rs.populate(set);
                }
                ts.addTag("count", String.valueOf(rs.getCount()));
            }
            return rs;
        } catch (Throwable e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4", "epm-epbs-business", new Object[0]), e.getMessage()));
        } finally {
            if (cs != null) {
                cs.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

    }

    /**
     * Changes the "database" property of an existing cube on the caller's connection. The
     * connection is neither opened nor closed here, so it must already be open.
     */
    public static void alterCubeDatabase(OlapConnection olapConn, String cubeNumber, String database) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Cube);
        commandInfo.setName(cubeNumber);
        commandInfo.setOwnerUniqueName(cubeNumber);
        commandInfo.setAction(CommandTypes.alter);
        commandInfo.getProperties().set("database", database);
        OlapCommand command = new OlapCommand(olapConn, commandInfo);
        command.executeNonQuery();
    }

    public static long selectDatasource() {
        // Returns the id of the first data source row returned, or 0 when there are none.
        DynamicObjectCollection dataSources = QueryServiceHelper.query("epbs_datasource", "id", new QFilter[0]);
        if (!dataSources.isEmpty()) {
            return dataSources.get(0).getLong("id");
        } else {
            return 0L;
        }
    }

}
