package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * A kind of node of a data flow: its name (the node's key in the flow) and the step it runs at.
 */
public interface INodeType {

    /**
     * This is the node's key in the flow's node map, so two nodes of one type would collide.
     */
    String getName();

    int getStep();
}
