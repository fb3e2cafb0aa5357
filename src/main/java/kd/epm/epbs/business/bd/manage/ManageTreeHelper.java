/*
 * Builds the left-hand tree of base-data catalogs and data objects for a form plugin and keeps it
 * in the page cache. initTree queries both entities, turns each row into a flat string map via
 * createMemberMap, and sorts the maps by name. It then groups them by parent id in setEntryNode
 * and attaches them recursively in createNode, expands every node, caches the tree and pushes it
 * into the TreeView. The setters must be called before initTree, because it reads the cache keys
 * and the control name from them. The static readers getCacheLefTreeRoot and getSelectedNode rely
 * on the Base64 copy that setTreeCache stores under the fixed key "treelist".
 */
package kd.epm.epbs.business.bd.manage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**数据管理的树的帮助方法
 */
public class ManageTreeHelper {
	private String treeViewctrlName;
	/**
	 * Assigned by initTree and used by setTreeCache, so setTreeCache only works after initTree has
	 * set it.
	 */
	private AbstractFormPlugin plugIn;
	/**
	 * Page-cache keys supplied by the caller; initTree writes the root id, the focused node id and
	 * the serialized member list under them.
	 */
	private String cache_headnodeid;
	private String cache_focusnodeid;
	private String cache_treeList;
	
	public void setCache_focusnodeid(String focusnodeid) {
        this.cache_focusnodeid = focusnodeid;
    }

    public void setCache_headnodeid(String headnodeid) {
        this.cache_headnodeid = headnodeid;
    }
    public void setCache_treeList(String cache_treeList) {
        this.cache_treeList = cache_treeList;
    }

    public void setTreeViewctrlName(String treeViewctrlName) {
        this.treeViewctrlName = treeViewctrlName;
    }

    /**
     * newId, when not null, is the id of a node to focus and click after the tree is rebuilt;
     * otherwise the root is focused.
     */
    public void initTree(String newId,AbstractFormPlugin plugIn) {
        String rootId = null;
        
        TreeNode root = new TreeNode();
        QFBuilder qb=new QFBuilder();
        this.plugIn = plugIn;
        QFBuilder strategyFilter = ManageHelper.getStrategyFilter();
        
        // Catalogs are read with an unmodified QFBuilder, while data objects are narrowed by the
        // strategy filter; both queries come back ordered by number.
        DynamicObjectCollection catalogs = QueryServiceHelper.query("epbs_basedatacatalog", "id,number,name,parent,createtime", qb.toArrays(),"number");
        // modifytime is aliased to createtime so createMemberMap can read one property name for
        // both kinds of row.
        DynamicObjectCollection dataset = QueryServiceHelper.query("epbs_basedataobject", "id,number,name,catalog,type,modifytime as createtime", strategyFilter.toArrays(),"number");

        List<Map<String, String>> treeList = Lists.newArrayListWithExpectedSize(16);
        // With no catalogs the method returns before touching the cache or the TreeView, so the
        // previous tree stays as it was.
        if(catalogs.isEmpty()){
        	return;
        }
        for (Iterator iterator = catalogs.iterator();iterator.hasNext();) {
            DynamicObject data = (DynamicObject) iterator.next();
            Map<String, String> memberMap = createMemberMap(data, "catalog");
            treeList.add(memberMap);

            // The catalog whose parent is "0" becomes the root, and addCatalogRoot creates such a
            // row. If several match, the last one in number order wins; if none match, rootId
            // stays null.
            if (data != null && "0".equals(data.getString("parent"))) {

                rootId = data.getString("id");
            }
        }
        if(!dataset.isEmpty()){
	        for (Iterator iterator = dataset.iterator();iterator.hasNext();) {
	            DynamicObject data = (DynamicObject) iterator.next();
	            Map<String, String> memberMap = createMemberMap(data, "dataset");
	            treeList.add(memberMap);
	        }
        }
        // Sorting before grouping makes each parent's children appear in name order, with catalogs
        // and data objects mixed together; a null name makes this comparison throw.
        treeList.sort(Comparator.comparing(t ->t.get("name")));
        
        // The flat list is cached only when a key has been set.
        if(cache_treeList != null){
            plugIn.getPageCache().put(cache_treeList, ObjectSerialUtil.toByteSerialized(treeList));
        }
        root.setId(rootId);
        root.setParentid("");
        root.setText(ResManager.loadKDString("基础资料", "ManageTreeHelper_1", "epm-epbs-business"));
        Map<String,String> dataMap=Maps.newHashMapWithExpectedSize(16);
        dataMap.put("type","root");
        dataMap.put("dataset_number","root");
        root.setData(dataMap);
        // Only maps reachable from rootId through parentid links are attached; any other entries
        // are left out of the tree.
        setEntryNode(root, treeList, rootId);
        
        spreadAllNode(root);
        
        setTreeCache(root);
        
        plugIn.getPageCache().put(cache_headnodeid, rootId);
        TreeView tree= (TreeView) plugIn.getControl(treeViewctrlName);
        // Clearing the tree before adding the root keeps a rebuild from duplicating nodes.
        tree.deleteAllNodes();
        tree.addNode(root);
        
        if(newId != null){
            // Searches the new tree for newId. When it is found, the node is focused and a click
            // is fired with its parent and id, so the form reacts as if the user had picked it.
            TreeNode newNode = root.getTreeNode(newId, 20);
            if(newNode!=null){
                tree.focusNode(newNode);
                tree.treeNodeClick(newNode.getParentid(), newNode.getId());
            }
            plugIn.getPageCache().put(cache_focusnodeid, tree.getTreeState().getFocusNodeId());
        }else{
            tree.focusNode(root);
        }
        
        plugIn.getPageCache().put(cache_treeList+"1", SerializationUtils.toJsonString(root));
        // Written again after both branches so the cache also holds the focus in the root case.
        plugIn.getPageCache().put(cache_focusnodeid, tree.getTreeState().getFocusNodeId());

    }

    private void setTreeCache(TreeNode root) {
        // Stored under the fixed key "treelist" rather than one of the configurable keys, because
        // that is where getCacheLefTreeRoot reads it back.
        plugIn.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
        
    }

    /**
     * Returns an empty map for a null row. basicdatatype is set only when the row has a type
     * property, which in initTree holds for the data-object query. A missing createtime falls back
     * to the current time as text.
     */
    private Map<String, String> createMemberMap(DynamicObject dynamicObject, String type) {
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(6);
        if (dynamicObject != null) {
            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put("number", dynamicObject.getString("number"));
            memberMap.put("name", dynamicObject.getString("name"));
            if(dynamicObject.containsProperty("type")){
            	memberMap.put("basicdatatype", dynamicObject.getString("type"));
            }
            String createtime = dynamicObject.getString("createtime");
            if(createtime == null){
                createtime =  TimeServiceHelper.now().toString();
            }
            memberMap.put("createtime", createtime);
            if ("catalog".equals(type)) {
                memberMap.put("parentid", dynamicObject.getString("parent"));
                memberMap.put("type", "catalog");
            } else {
                memberMap.put("parentid", dynamicObject.getString("catalog"));
                memberMap.put("type", "dataset");
            }
        }
        return memberMap;
    }

    /**
     * Groups members into lists keyed by parentid, keeping their sorted order within each list,
     * then builds the tree down from headId. For example, A(parent 1), B(parent 5) and C(parent 1)
     * give {1:[A,C], 5:[B]}.
     */
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = Maps.newHashMapWithExpectedSize(16);
        // 将item分配到各个父节点下
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = Lists.newArrayListWithExpectedSize(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        // 构建树
        return createNode(root, nodeMap, headId);
    }

    /**
     * Works depth-first: each child is filled with its own descendants before it is appended. Any
     * node that has a group of children gets the folder icon.
     */
    private TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {

        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            root.setIcon("kdfont kdfont-wenjianjia2 ");
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = Lists.newArrayListWithExpectedSize(16);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
            	Map<String,String> dataMap = Maps.newHashMapWithExpectedSize(16);
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                // Catalogs always get the folder icon. Data objects pick an icon by their type
                // code: "1" and "4" are mapped, and every other code, including null, falls back
                // to the default.
                if("catalog".equals(map.get("type"))){
                	entry.setIcon("kdfont kdfont-wenjianjia2 ");	
                }
                else if(map.containsKey("basicdatatype")) {
                	String baseDataType = map.get("basicdatatype");
                	Map<String,String> dic = new HashMap<String,String>();
                	dic.put("1", "kdfont kdfont-bianji8");
                	dic.put("4", "kdfont kdfont-zidingyi");
                	String others = "kdfont kdfont-cengji";
                	
                	entry.setIcon(dic.getOrDefault(baseDataType, others));
                }
                entry.setText(map.get("name"));
                entry.setLongText(map.get("name"));
                // Callers read this data map back from the node, so dataset_number holds the
                // member's number for catalogs and data objects alike.
                dataMap.put("type", map.get("type"));
                dataMap.put("dataset_number",map.get("number"));
                dataMap.put("parentid", map.get("parentid"));
                dataMap.put("id",map.get("id"));
                dataMap.put("name", map.get("name"));
                entry.setData(dataMap);
                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }
    
    /**
     * Marks the node and all its descendants as opened; a null node is ignored.
     */
    public static void spreadAllNode(TreeNode treenode) {
        if (treenode == null)
            return;
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadAllNode(t);
            }
        }
    }
    /**
     * Returns the catalog numbered "root", creating and saving it with parent 0 when absent, which
     * is the marker initTree uses to find the root. A queried row carries only id, number,
     * longname and name, while a newly created one is the full saved object.
     */
    public static DynamicObject addCatalogRoot(){
        QFilter nqFilter=new QFilter("number","=","root");
        DynamicObject dynamicObject=QueryServiceHelper.queryOne("epbs_basedatacatalog", "id,number,longname,name", new QFilter[]{nqFilter});
        if(dynamicObject==null){
            DynamicObject catalog=BusinessDataServiceHelper.newDynamicObject("epbs_basedatacatalog");
            catalog.set("number","root");
            catalog.set("longname", "root");
            catalog.set("name", ResManager.loadKDString("基础资料", "ManageTreeHelper_1", "epm-epbs-business"));
            catalog.set("parent", 0);
            
            SaveServiceHelper.save(catalog.getDynamicObjectType(),new Object[]{catalog});
            
            return catalog;
        }
        else{
            return dynamicObject;
        }
    }
    /**
     * 获取系节点下所有的子目录的ID
     */
    public static List<Long> getNodeAllChildId(String nodeId){
        // The node's own id comes first, and nodeId must be a decimal long or parseLong throws.
        // After it, every catalog whose longname contains nodeId as a substring is added.
        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        ids.add(Long.parseLong(nodeId));
        QFBuilder qb=new QFBuilder("longname", "like", "%"+ nodeId + "%");
        DataSet dataSet = QueryServiceHelper.queryDataSet(ManageTreeHelper.class.getName(), "epbs_basedatacatalog",
                "id", qb.toArrays(), null);
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        // Closed once all rows have been read.
        dataSet.close();
        
        return ids;
    }
    /**
     * 获取缓存的左树
     */
    public static TreeNode getCacheLefTreeRoot(AbstractFormPlugin plugIn){
        // Throws a business exception when initTree has not yet stored the tree in this page
        // cache.
        String rootStr = plugIn.getPageCache().get("treelist");
            if(rootStr==null){
                throw new KDBizException(ResManager.loadKDString("获取缓存的左树失败。", "ManageTreeHelper_2", "epm-epbs-business"));
            }
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
        
        return root;
    }
    public static TreeNode getSelectedNode(String nodeId,AbstractFormPlugin plugIn){
        // A null id returns before the cache is read, so a null id never reaches the cache-miss
        // exception.
        if(nodeId == null)
            return null;
        TreeNode root = getCacheLefTreeRoot(plugIn);
        
        return root.getTreeNode(nodeId);
    }
}
