package kd.epm.epbs.business.olap;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.common.util.OlapManagerHelper;

/** The platform's part for the OLAP tests: request context, models, and cells written as the OLAP clients do. */
public final class OlapTestData {
    private OlapTestData() {
    }

    public static void context() {
        ModelTestData.context();
        RequestContext.get().setUserName("tester");
        RequestContext.get().setTraceId("1f40");
    }

    /** An epbs_model row (number M<id>, show number S<id>) from the given app. */
    public static DynamicObject model(long id, String srcAppNum) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(id, "epbs_model");
        // Only an id with no stored row gets a new row, so a second call with the same id keeps
        // the first call's srcAppNum.
        if (model == null) {
            model = BusinessDataServiceHelper.newDynamicObject("epbs_model");
            model.set("id", id);
            model.set("number", "M" + id);
            model.set("name", "model " + id);
            model.set("shownumber", "S" + id);
            model.set("srcappnum", srcAppNum);
            SaveServiceHelper.save(new DynamicObject[]{model});
        }
        return model;
    }

    /** A member row as the model layer hands it over: number, aggregation factor, parent number, is leaf. */
    public static List<String> member(String number, int factor, String parent, boolean leaf) {
        // Factor and leaf flag travel as text, so member("E03", 2, "E01", true) gives ["E03", "2",
        // "E01", "true"].
        return Arrays.asList(number, String.valueOf(factor), parent, String.valueOf(leaf));
    }

    /** Cube with its money measure and an Entity dimension E01 = E02 - E03 (E01 calculated). */
    public static void entityCube(String cube, long modelId) {
        // The model row is stored before the cube and its dimension are created for that model id.
        model(modelId, "cm");
        cube(cube, modelId);
        // E01 has an empty parent, so it is the root; E02 and E03 are its leaves.
        OlapServiceHelper.batchCreateDimensionSchemes(cube, "Entity", "E", Arrays.asList(
                member("E01", 1, "", false), member("E02", 1, "E01", true), member("E03", 2, "E01", true)), modelId, "");
    }

    /** The cube of the model with its money measure, as the model layer creates it. */
    public static void cube(String cube, long modelId) {
        // A new object that is never saved carries only the cube's number, name and show number.
        // Its number is the cube name, not M<id>.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epbs_model");
        model.set("number", cube);
        model.set("name", "cube " + cube);
        model.set("shownumber", "S" + modelId);
        OlapServiceHelper.createCubeSchemes(model, modelId);
    }

    /** Writes one row of cells: members of the dimensions, then the values of the measures. */
    public static void save(String cube, List<String> dims, List<String> measures, Object... row) {
        SaveCommandInfo save = new SaveCommandInfo();
        save.addDims(dims.toArray(new String[0]));
        save.addMeasures(measures.toArray(new String[0]));
        save.addRow(row);
        OlapConnection conn = OlapManagerHelper.getOlapConnection(cube);
        // Each call opens its own connection and closes it after the one command.
        conn.Open();
        new OlapCommand(conn, save).executeNonQuery();
        conn.Close();
    }
}
