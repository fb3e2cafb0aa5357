package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * The data flow of a task: its connectors, which connectors each node uses ("$src"/"$tar" by node name), and its
 * nodes by node-type name.
 */
public class DataFlow extends Base {

    @JsonProperty("connector_items")
    private List<ConnectorItem> connectorItems;

    @JsonProperty("connector_setting")
    private Map<String, Map<String, String>> connectorSetting;

    /**
     * Nodes are keyed by node-type name, for example "EventModel.Manual".
     */
    private Map<String, Base> nodes;

    public DataFlow(CatalogEnum catalog) {
        super(catalog);
    }

    /** Puts the nodes in running order: by step, then by node-type name. */
    public void sort() {
        // This needs nodes to be set, or it throws NullPointerException.
        List<Map.Entry<String, Base>> entries = new ArrayList<>(nodes.entrySet());
        // Ties on step are broken by name, so the order is the same on every call. For example,
        // both event models are step 1, and "EventModel.Manual" comes before "EventModel.Timer".
        entries.sort(Comparator.comparingInt((Map.Entry<String, Base> e) -> e.getValue().getStep())
                .thenComparing(Map.Entry::getKey));
        Map<String, Base> sorted = new LinkedHashMap<>();
        entries.forEach(e -> sorted.put(e.getKey(), e.getValue()));
        // The map is replaced by an insertion-ordered copy, so the sorted order is what gets
        // serialized. Anyone holding the old map still sees the old order.
        nodes = sorted;
    }

    public List<ConnectorItem> getConnectorItems() {
        return connectorItems;
    }

    public void setConnectorItems(List<ConnectorItem> connectorItems) {
        this.connectorItems = connectorItems;
    }

    public Map<String, Map<String, String>> getConnectorSetting() {
        return connectorSetting;
    }

    public void setConnectorSetting(Map<String, Map<String, String>> connectorSetting) {
        this.connectorSetting = connectorSetting;
    }

    public Map<String, Base> getNodes() {
        return nodes;
    }

    public void setNodes(Map<String, Base> nodes) {
        this.nodes = nodes;
    }
}
