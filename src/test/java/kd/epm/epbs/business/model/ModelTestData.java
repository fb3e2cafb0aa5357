package kd.epm.epbs.business.model;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The platform's part that every test shares, the request context and rows saved as the platform saves them, and
 * for the model tests the rows of models, dimensions, views, members and business models.
 */
public final class ModelTestData {
    public static final String TREE = "epbs_entitymembertree";

    private ModelTestData() {
    }

    /** A request of user 42 in tenant t1. */
    public static void context() {
        // The tenant is set on the context already placed on the thread, so it applies to this
        // request.
        context(42L).setTenantId("t1");
    }

    /** A request of the user, as the platform starts it; its context, for what else the test sets. */
    public static RequestContext context(long userId) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        // The returned object is the live context, so setters called afterwards (client, IP, trace
        // id) still affect the request.
        RequestContext.set(context);
        return context;
    }

    /** Saves an object of the entity with the field values (name, value, name, value, ...); its id. */
    public static long save(String entity, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a name that is not a String throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        // The id is read after the save; model passes its own id, and other entities get one
        // assigned.
        return o.getLong("id");
    }

    /** A model of the epbs app: number M&lt;id&gt;, show number S&lt;id&gt;, name "model &lt;id&gt;". */
    public static long model(long id) {
        // The id is given explicitly so each test owns a distinct model id and its rows do not
        // clash.
        return save("epbs_model", "id", id, "number", "M" + id, "name", "model " + id, "shownumber", "S" + id, "srcappnum", "epbs");
    }

    /** A dimension of the type (a DimTypeEnum value) whose members are in the member tree entity; its "none" member is None&lt;number&gt;. */
    public static long dimension(long modelId, String number, String shortNumber, String type) {
        // Every call saves a new dimension type row, even for a type saved before.
        long typeId = save("epbs_dimtype", "number", type, "name", type + " type", "type", type, "membertreemodel", TREE,
                "basemembermodel", "epbs_entitymember");
        return save("epbs_dimension", "number", number, "name", number + " dim", "shortnumber", shortNumber, "model", modelId,
                "dtypeid", typeId, "nonemembernumber", "None" + number);
    }

    /** A view of the dimension inside a view group. */
    public static long view(long modelId, long dimId) {
        // The group and view numbers come from the dimension id, so each dimension gets its own
        // pair.
        long groupId = save("epbs_struct_view", "number", "G" + dimId, "isgroup", true, "model", modelId, "dimension", dimId);
        return save("epbs_struct_view", "number", "V" + dimId, "model", modelId, "dimension", dimId, "parent", groupId);
    }

    /** An enabled member of the view under the parent (0 for a top member), its long number and level from the parent's. */
    public static long member(long modelId, long dimId, long viewId, String number, long parentId, int seq, boolean leaf) {
        // Parent 0 gives level 1 with the number as the long number; otherwise the level is the
        // parent's plus one, e.g. E01 under Entity is level 2 with long number Entity!E01.
        DynamicObject parent = parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, TREE);
        return save(TREE, "number", number, "name", number + " name", "model", modelId, "dimension", dimId, "view", viewId,
                "parent", parentId, "level", parent == null ? 1 : parent.getInt("level") + 1,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number,
                "dseq", seq, "isleaf", leaf, "enable", "1", "aggoprt", 1);
    }

    /**
     * A dimension of the type named as it, its view, its top member (named as the dimension) and the members under
     * it in their order, as leaves; {dimension id, view id, top member id, member ids...}.
     */
    public static long[] tree(long modelId, String dimNumber, String shortNumber, String... members) {
        long[] ids = new long[3 + members.length];
        ids[0] = dimension(modelId, dimNumber, shortNumber, dimNumber);
        ids[1] = view(modelId, ids[0]);
        // The top member is a leaf only when it has no members under it.
        ids[2] = member(modelId, ids[0], ids[1], dimNumber, 0L, 1, members.length == 0);
        for (int i = 0; i < members.length; i++) {
            ids[3 + i] = member(modelId, ids[0], ids[1], members[i], ids[2], i + 1, true);
        }
        return ids;
    }

    /** The business domain D1 ("Domain 1") of the model. */
    public static long domain(long modelId) {
        return save("epbs_businessdomain", "number", "D1", "name", "Domain 1", "model", modelId);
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
        // aggoprttype stays empty here; a test that needs every member totalled sets it to '1' in
        // the table afterwards.
        ref.set("aggoprttype", "");
        ref.set("sourcedim", 0L);
        // One dimviews row ties the business model to exactly this view of the dimension.
        ref.getDynamicObjectCollection("dimviews").addNew().set("view", viewId);
        SaveServiceHelper.save(new DynamicObject[]{ref});
        return ref.getLong("id");
    }

    /** An authorisation rule set of the model with one row on the dimension's members. */
    public static void authSet(long modelId, String dimNumber) {
        DynamicObject authSet = BusinessDataServiceHelper.newDynamicObject("epbs_auth_set");
        authSet.set("model", modelId);
        DynamicObject row = authSet.getDynamicObjectCollection("entryentity").addNew();
        row.set("dimnumber", dimNumber);
        row.set("entitynumber", TREE);
        SaveServiceHelper.save(new DynamicObject[]{authSet});
    }
}
