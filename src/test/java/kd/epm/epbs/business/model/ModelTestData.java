package kd.epm.epbs.business.model;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.OlapManagerHelper;

/**
 * The platform's part for the model tests: the request context and the rows of models, dimensions,
 * views, members and business models, saved as the platform saves them.
 */
public final class ModelTestData {
    public static final String TREE = "epbs_entitymembertree";

    private ModelTestData() {
    }

    public static void context() {
        RequestContext context = new RequestContext();
        context.setCurrUserId(42L);
        context.setTenantId("t1");
        RequestContext.set(context);
    }

    public static long save(String entity, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    /** A model of the epbs app: number M&lt;id&gt;, show number S&lt;id&gt;, name "model &lt;id&gt;". */
    public static long model(long id) {
        return save("epbs_model", "id", id, "number", "M" + id, "name", "model " + id, "shownumber", "S" + id, "srcappnum", "epbs");
    }

    /** A dimension of the type (a DimTypeEnum value) whose members are in the member tree entity; its "none" member is None&lt;number&gt;. */
    public static long dimension(long modelId, String number, String shortNumber, String type) {
        long typeId = save("epbs_dimtype", "number", type, "name", type + " type", "type", type, "membertreemodel", TREE,
                "basemembermodel", "epbs_entitymember");
        return save("epbs_dimension", "number", number, "name", number + " dim", "shortnumber", shortNumber, "model", modelId,
                "dtypeid", typeId, "nonemembernumber", "None" + number);
    }

    /** A view of the dimension inside a view group. */
    public static long view(long modelId, long dimId) {
        long groupId = save("epbs_struct_view", "number", "G" + dimId, "isgroup", true, "model", modelId, "dimension", dimId);
        return save("epbs_struct_view", "number", "V" + dimId, "model", modelId, "dimension", dimId, "parent", groupId);
    }

    /** An enabled member of the view under the parent (0 for a top member), its long number and level from the parent's. */
    public static long member(long modelId, long dimId, long viewId, String number, long parentId, int seq, boolean leaf) {
        DynamicObject parent = parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, TREE);
        return save(TREE, "number", number, "name", number + " name", "model", modelId, "dimension", dimId, "view", viewId,
                "parent", parentId, "level", parent == null ? 1 : parent.getInt("level") + 1,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number,
                "dseq", seq, "isleaf", leaf, "enable", "1", "aggoprt", 1);
    }

    /** A business model of the model in the domain: multidimensional (type "1") with the cube, or a relation model (cube null). */
    public static long bizModel(long modelId, long domainId, String number, String cube) {
        return save("epbs_bizmodel", "number", number, "name", number + " name", "model", modelId, "businessdomainid", domainId,
                "type", cube == null ? "2" : "1", "cubenumber", cube, "enable", "1");
    }

    /** The business model uses the dimension in the view (no own domain, source 0). */
    public static long dimModelRef(long bizModelId, long dimId, long viewId) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("epbs_dimmodelref");
        ref.set("bizmodel", bizModelId);
        ref.set("dimension", dimId);
        ref.set("aggoprttype", "");
        ref.set("sourcedim", 0L);
        ref.getDynamicObjectCollection("dimviews").addNew().set("view", viewId);
        SaveServiceHelper.save(new DynamicObject[]{ref});
        return ref.getLong("id");
    }

    /** Writes a money cell of the member into the cube, as an OLAP client does. */
    public static void cell(String cube, String dimNumber, String member, double value) {
        SaveCommandInfo save = new SaveCommandInfo();
        save.addDims(dimNumber);
        save.addMeasures("FMONEY");
        save.addRow(member, value);
        OlapConnection conn = OlapManagerHelper.getOlapConnection(cube);
        conn.Open();
        new OlapCommand(conn, save).executeNonQuery();
        conn.Close();
    }
}
