package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * How a flow run starts: by hand or on a schedule; both are the first step.
 */
public enum EventModel implements INodeType {
    /**
     * Both start a run at step 1, so DataFlow.sort orders them by name.
     */
    EventModelManual("EventModel.Manual", 1), EventModelTimer("EventModel.Timer", 1);

    private final String name;
    private final int step;

    EventModel(String name, int step) {
        this.name = name;
        this.step = step;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getStep() {
        return step;
    }
}
