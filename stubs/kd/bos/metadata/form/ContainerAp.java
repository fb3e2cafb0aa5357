// Stand-in of the host platform's form designer container appearance, written for this project.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Design-time look of a container: the looks of the controls inside it, in order.
 */
public class ContainerAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }
}
