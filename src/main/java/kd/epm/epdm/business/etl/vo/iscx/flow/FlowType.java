/*
 * Defines four flow variants, one for each pairing of a manual or timer event model with a table
 * or entity data load. All four share the same field mapping and script mapping stages, so only
 * the trigger and the load target differ between them.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum FlowType implements INodeType{
    ManualTable(EventModel.EventModelManual,DataMapping.FieldMapping,DataMapping.ScriptMapping,DataLoadType.TableAction),
    TimerTable(EventModel.EventModelTimer,DataMapping.FieldMapping,DataMapping.ScriptMapping,DataLoadType.TableAction),
    ManualEntity(EventModel.EventModelManual,DataMapping.FieldMapping,DataMapping.ScriptMapping,DataLoadType.EntityAction),
    TimerEntity(EventModel.EventModelTimer,DataMapping.FieldMapping,DataMapping.ScriptMapping,DataLoadType.EntityAction);
    private final EventModel model;
    private final DataMapping fieldMapping;
    private final DataMapping scriptMapping;
    private final DataLoadType dataLoadType;

    FlowType(EventModel model, DataMapping fieldMapping, DataMapping scriptMapping, DataLoadType dataLoadType) {
        this.model = model;
        this.fieldMapping = fieldMapping;
        this.scriptMapping = scriptMapping;
        this.dataLoadType = dataLoadType;
    }

    public EventModel getModel() {
        return model;
    }

    public DataMapping getFieldMapping() {
        return fieldMapping;
    }

    public DataMapping getScriptMapping() {
        return scriptMapping;
    }

    public DataLoadType getDataLoadType() {
        return dataLoadType;
    }

    /**
     * Joins the four component names with underscores in a fixed order: event model, field
     * mapping, script mapping, then data load. For example, ManualTable therefore ends with
     * DataMapping.FieldMapping_DataMapping.ScriptMapping_DataLoad.TableAction.
     */
    @Override
    public String getName() {
        return model.getName()+"_"+fieldMapping.getName()+"_"+scriptMapping.getName()+"_"+dataLoadType.getName();
    }

    /**
     * A flow type reports step 0 itself, unlike the mapping and load components it holds.
     */
    @Override
    public int getStep() {
        return 0;
    }
}
