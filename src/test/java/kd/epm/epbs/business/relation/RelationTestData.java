package kd.epm.epbs.business.relation;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epdm.business.etl.helper.MainModelTestData;

/**
 * The platform's part for the relation-model tests: the request context, the app's own data link, and models whose
 * business model is a relation model with its relations.
 */
public final class RelationTestData {
    /** Relation types (epbs_relationmodelentity.type): a dimension's members, or plain values. */
    public static final String DIM = "1";
    public static final String PLAIN = "4";

    private RelationTestData() {
    }

    public static void setUp() {
        MainModelTestData.setUp();
    }

    /** A model (app "epbs") with a relation business model RM&lt;modelId&gt; and no table yet; returns its id. */
    public static long relationModel(long modelId) {
        ModelTestData.model(modelId);
        // No cube number is passed here, unlike the rule models, which pass C<modelId>.
        return ModelTestData.bizModel(modelId, ModelTestData.domain(modelId), "RM" + modelId, null);
    }

    /** A relation of the business model: its type, and for a plain one its data type code (BizModelErTypeEnum). */
    public static long relation(long bizModelId, String number, String type, String dataType, boolean mustInput) {
        return ModelTestData.save("epbs_relationmodelentity", "number", number, "name", number + " name", "bizmodel", bizModelId,
                "type", type, "datatye", dataType, "ismustinput", mustInput, "isenable", false);
    }

    /** Builds the business model's table (BizModelErInitHelper.initErBase); returns its name. */
    public static String table(long bizModelId, long modelId) {
        // The tests add every relation before this call; the table then holds one column per
        // relation, such as famount for Amount.
        return BizModelErInitHelper.initErBase(bizModelId, modelId, "epbs_relationmodel").getTableName();
    }

    /** A new row holding the values of the relations: number, value, number, value, ... */
    public static RdRow row(Object... numberValues) {
        // Insertion order is kept; a number given twice keeps its last value.
        Map<String, Object> values = new LinkedHashMap<>();
        // Arguments come in pairs; an odd count fails on the missing value.
        for (int i = 0; i < numberValues.length; i += 2) {
            values.put((String) numberValues[i], numberValues[i + 1]);
        }
        return RdRow.buildRow(values);
    }
}
