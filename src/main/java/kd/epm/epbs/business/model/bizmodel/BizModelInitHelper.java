/*
 * Loads a business model's dimension members into an OLAP cube and keeps them in step.
 * initOLAPBase creates the cube when it is absent and then pushes every dimension the business
 * model references. updateOLAPBase pushes a single dimension, either for one business model or for
 * each cached business model whose dimension map holds it. Both routes go through
 * syncDimAndmember, which counts the members in the chosen views and either loads them in one call
 * or in batches whose conversion runs on a shared thread pool. createMemberData turns the rows
 * into string lists for the OLAP helper, and both routes end by syncing dimension short numbers to
 * the cube.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelAggoprtTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.QFBuilder;

public class BizModelInitHelper {

  /**
   * Acts as both threshold and batch size: a member count above it is loaded in batches of this
   * many rows, and a count at or below it is loaded in one call capped at this size.
   */
  private static final  Integer INTERVAL =40000;

  protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizModelInitHelper.class);

  /**
   * 加载业务模型主数据到数库 首次
   * @param bizmodelId
   * @param modelCache
   */
  public static void initOLAPBase(long bizmodelId, EpbsModelCache modelCache){
    long modelId=modelCache.getModel().getId();
    QFilter qf = new QFilter("id", "=", bizmodelId);
    // The cube number is read under the alias "number" and the business model's own number under
    // "shownumber", so getString("number") below yields the cube name.
    DynamicObject modelDy = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"), "cubenumber as number,number as shownumber, name,businessdomainid", qf.toArray());

    String cube=modelDy.getString("number");
    // The cube is created only when it is missing, but members are loaded into it either way.
    if(!OlapServiceHelper.isExistCube(cube,  modelId)){
      OlapServiceHelper.createCubeSchemes(modelDy,modelId);
    }

    DynamicObject[] dimensions = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_dimmodelref"), "dimension,dimviews.view,aggoprttype",
        new QFilter("bizmodel.id" ,"=",bizmodelId).toArray());
    // 导入成员
    Arrays.stream(dimensions).forEach(dim-> syncDimAndmember(dim,modelCache, modelId, cube));
    // 根据模型第三方更新同步字段
    OlapServiceHelper.syncDimensionShortNumber2Cube(modelCache.getMetaDataEntity("epbs_dimension"),cube, modelId);

  }

  /**
   * 同步维度相关方法
   * @param modelId
   * @param dimId
   */
  public static void updateOLAPBase(long modelId ,long dimId){
    EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
    Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
    // One dimension can belong to several business models, and each one whose cached dimension map
    // still lists it gets its own cube update.
    for(Map.Entry<Long, BizModelBean> bizModelBeanEntry : bizModelMap.entrySet()){
      BizModelBean bizModelBean = bizModelBeanEntry.getValue();
      Map<Long, BizModelDimBean> dimMap = bizModelBean.getDimMap();
      if(dimMap.containsKey(dimId)){
        updateOLAPBase(modelCache, bizModelBean.getId(), dimId);
      }
    }
  }

  /**
   * 更新维度
   * @param modelCache
   * @param bizmodelId
   * @param dimId
   */
  public static void updateOLAPBase(EpbsModelCache modelCache, long bizmodelId, long dimId){
    long modelId=modelCache.getModel().getId();
    QFilter qf = new QFilter("id", "=", bizmodelId);
    DynamicObject modelDy = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"), "cubenumber as number,number as shownumber, name,businessdomainid,enable", qf.toArray());

    String cube=modelDy.getString("number");
    String enable = modelDy.getString("enable");
    // Unlike initOLAPBase, a missing cube is not created here; the whole update is skipped.
    if(!OlapServiceHelper.isExistCube(cube,  modelId)){
      return;
    }
    DimensionBean dimensionBean = modelCache.getDimensionById(dimId);
    if(dimensionBean != null){
      boolean existDimension = OlapServiceHelper.isExistDimension(cube ,modelId ,dimensionBean.getNumber());
      // Skips only when the enable flag is not "1" and the cube lacks the dimension; an enabled
      // model or a dimension already in the cube goes on, and a dimension absent from the cache
      // skips this check.
      if(!"1".equals(enable) && !existDimension){
        return;
      }
    }
    BizModelBean bizModelById = modelCache.getBizModelById(bizmodelId);
    Map<Long, BizModelDimBean> dimMap = bizModelById.getDimMap();
    // 检查维度是否已经被移除
    if(!dimMap.containsKey(dimId)){
      return;
    }
    DynamicObject refDynamicObject = BusinessDataServiceHelper.loadSingle(modelCache.getMetaDataEntity("epbs_dimmodelref"), "dimension,dimviews.view,aggoprttype",
        new QFilter("bizmodel.id" ,"=",bizmodelId).and("dimension","=",dimId).toArray());
    // With no matching reference row, members are not synced, but short numbers still are.
    if(refDynamicObject != null){
      // 导入成员
      syncDimAndmember(refDynamicObject,modelCache, modelId, cube);
    }
    // 根据模型第三方更新同步字段
    OlapServiceHelper.syncDimensionShortNumber2Cube(modelCache.getMetaDataEntity("epbs_dimension"),cube, modelId);
  }

  /**
   * 维度成员加载
   * @param dim
   * @param modelCache
   * @param modelId
   * @param cube
   */
  private static void syncDimAndmember(DynamicObject dim,EpbsModelCache modelCache,long modelId, String cube){
    //业务模型维度成员聚合方式
    int totalNumber = 0;
    String aggoprttype = dim.getString("aggoprttype");
    Long dimensionId = dim.getLong("dimension.id");
    String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(dimensionId);
    //只获取业务模型维度下维度视图的成员数据
    List<Object> collect = dim.getDynamicObjectCollection("dimviews").stream().map(o -> o.get("view.id")).collect(Collectors.toList());
    QFBuilder qfBuilder = new QFBuilder();
    qfBuilder.add("dimension.id","=",dimensionId);
    qfBuilder.add("view","in",collect);

    DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"), "id,number,shortnumber", new QFilter[]{new QFilter("id", "=", dimensionId)});
    // Counts rows in the member tree entity that the cache names for this dimension; a null result
    // leaves the count at 0, which takes the single-load branch.
    DynamicObject totalObject = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity(memberTreemodel), "count(1) as totalNumber",qfBuilder.toArray());
    if (!Objects.isNull(totalObject)){
      totalNumber = totalObject.getInt("totalNumber");
    }
    if (totalNumber>INTERVAL){
      int count = 1;
      if(totalNumber > INTERVAL){
        // Ceiling division: 90000 members gives 90000 % 40000 = 10000 > 0, so 2 + 1 = 3 batches,
        // while 80000 gives exactly 2.
        count = (totalNumber%INTERVAL)>0 ? ((int)(totalNumber / INTERVAL)+1):(int)(totalNumber / INTERVAL);
      }
      // The latch holds one count per batch, and each task counts down in finally, so await
      // returns once every batch has ended, whether it succeeded or failed.
      CountDownLatch latch = new CountDownLatch(count);
      AtomicReference<Exception> failure = new AtomicReference<>();
      for (int i = 0; i < count; i++){
        // 按页加载成员，每页 INTERVAL 条
        DynamicObject[] load = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity(memberTreemodel), "number,aggoprt,parent,parent.number,isleaf",
          qfBuilder.toArray(), "", i, INTERVAL);
        // Gives the lambda an effectively final reference to this batch's rows.
        DynamicObject[] members = load;
        EpbsThreadPools.commonExecute(()->{
          // Errors inside a batch are logged and kept. The first one is rethrown once the batches
          // have finished.
          try {
            createMemberData(aggoprttype, dynamicObject, modelId, cube, members);
        } catch (Exception e){
            logger.error("BizModelInitHelper.syncDimAndmember execute  Interrupted",e);
            // compareAndSet keeps only the first failure; later ones are just logged.
            failure.compareAndSet(null, e);
        }finally {
            latch.countDown();
          }
        });
      }
      try {
        // An interruption is logged, not rethrown, and the code moves on to the failure check.
        latch.await();
      } catch (InterruptedException e) {
        logger.error("BizModelInitHelper.syncDimAndmember execute  Interrupted",e);
      }
      if (failure.get() != null) {
        // The first batch error is wrapped, so the caller sees the failure only after every batch
        // has reported.
        throw new IllegalStateException("BizModelInitHelper.syncDimAndmember batch load failed", failure.get());
      }
    }else {
      // At or below INTERVAL members, a single load from the start runs on the calling thread.
      DynamicObject[] members = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity(memberTreemodel), "number,aggoprt,parent,parent.number,isleaf",
        qfBuilder.toArray(), "", 0, INTERVAL);
      createMemberData(aggoprttype, dynamicObject, modelId, cube, members);
    }

  }

  /**
   * 业务模型维度成员导入
   * @param aggoprttype
   * @param dynamicObject
   * @param modelId
   * @param cube
   * @param members
   */
  private static void createMemberData(String aggoprttype, DynamicObject dynamicObject, long modelId, String cube, DynamicObject[] members) {
    // An empty batch sends nothing to the cube.
    if(members.length > 0){
        List<List<String>> list = Arrays.stream(members).map(x -> {
          int aggoprt = x.getInt("aggoprt");
          //业务模型维度级聚合方式处理：如果业务模型里设置了维度聚合方式，如果成员都显示到分析数据库
          if (BizModelAggoprtTypeEnum.NONE.getValue().equals(aggoprttype)){
            aggoprt = 5;
          }else if (BizModelAggoprtTypeEnum.TOTAL.getValue().equals(aggoprttype)){
            aggoprt = 1;
          }
       // Each row is number, aggoprt as text, parent number (or "" when parent.id is 0) and
       // isleaf, in the order the OLAP helper receives them.
       return Arrays.asList(x.getString("number"), String.valueOf(aggoprt), (x.getLong("parent.id")==0L)?"":x.getString("parent.number"),x.getString("isleaf"));
        }).collect(Collectors.toList());
      // Rows are sent only when the dimension record was found; otherwise the built list is
      // dropped.
      if (dynamicObject!=null){
        OlapServiceHelper.batchCreateDimensionSchemes(cube, dynamicObject.getString("number"), dynamicObject.getString("shortnumber"), list, modelId, aggoprttype);
      }

    }
  }


  /**
   * 删除维度下单个成员
   * @param modelId
   * @param bizmodelId
   * @param dimNum
   * @param memNum
   */
  public static void dropDimensionMember(long modelId, long bizmodelId, String dimNum, String memNum) {
    EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
    BizModelBean bizModelBean = modelCache.getBizModelById(bizmodelId);
    // An unknown business model id drops nothing and raises no error.
    if(bizModelBean!=null){
      String cubeName = bizModelBean.getCube();
      OlapServiceHelper.dropDimensionMember(cubeName, dimNum, memNum, modelId);
    }
  }

  /**
   * 批量删除维度下成员
   * @param modelId
   * @param bizmodelId
   * @param dimNum
   * @param members
   */
  public static void batchDropDimensionMembers(long modelId, long bizmodelId, String dimNum, Collection<String> members) {
    EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
    BizModelBean bizModelBean = modelCache.getBizModelById(bizmodelId);
    if(bizModelBean!=null){
      String cubeName = bizModelBean.getCube();
      // The member numbers are passed through as given, in one call for the whole collection.
      OlapServiceHelper.batchDropDimensionMembers(cubeName, dimNum, members, modelId);
    }
  }



}
