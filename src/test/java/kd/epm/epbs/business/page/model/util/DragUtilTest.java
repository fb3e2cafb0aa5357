/*
 * Checks that the drag utility makes chosen areas droppable and their fields both draggable and
 * droppable, while leaving the other areas untouched. Called without a chosen set, it marks every
 * area. It also parses a JSON array message into a String array.
 */
package kd.epm.epbs.business.page.model.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;

class DragUtilTest {

    /** A page of two areas, each with one field; the view shows each area as a container holding its field. */
    private static Page page(FormView view) {
        // Each area's container is keyed by the area's sign, and the container holds a control
        // keyed like the area's field, so the view mirrors the page model.
        Page page = new Page();
        for (String n : new String[] {"a", "b"}) {
            Area area = new Area("drag_area_" + n, n);
            area.addElement(new TextEditElement(n, "drag_field_" + n, "epbs_model"));
            page.addArea(area);
            Container container = new Container();
            // getSign gives the control key that the asserts look up, such as drag_area_a; the
            // user's sign n is a different value.
            container.setKey(area.getSign());
            Control field = new Control();
            field.setKey("drag_field_" + n);
            container.getItems().add(field);
            view.addControl(container);
        }
        return page;
    }

    @Test
    void chosenAreasAndTheirElementsBecomeDragAndDropTargets() {
        FormView view = new FormView("drag_form", "drag_page", new MainEntityType("drag_form"));
        Page page = page(view);

        // Only drag_area_a is chosen, so area b and its field must stay unmarked.
        DragUtil.allDrag(view, page, Set.of("drag_area_a"));
        assertTrue(view.getControl("drag_area_a").isDroppable());
        assertTrue(view.getControl("drag_field_a").isDroppable() && view.getControl("drag_field_a").isDraggable());
        assertFalse(view.getControl("drag_area_b").isDroppable() || view.getControl("drag_field_b").isDraggable());

        // The two-argument form covers every area, including the one already marked, with no
        // error.
        DragUtil.allDrag(view, page);
        assertTrue(view.getControl("drag_area_b").isDroppable() && view.getControl("drag_field_b").isDraggable());
        assertFalse(view.getControl("drag_area_b").isDraggable(), "areas are not dragged");

        // The message is a JSON array of strings and comes back as a String array in the same
        // order.
        assertArrayEquals(new String[] {"a", "b"}, DragUtil.translateMessage("[\"a\",\"b\"]"));
    }
}
