/*
 * Checks that an icon element yields a layout item carrying its font class and a control on the
 * view. It also checks that binding adds a text property and exactly one bound control, and that a
 * page-wide drag pass makes that bound control draggable.
 */
package kd.epm.epbs.business.page.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Vector;
import kd.bos.metadata.form.control.VectorAp;
import kd.epm.epbs.business.page.model.util.DragUtil;

class VectorElementTest {

    @Test
    void iconBuildsItsLookAndControlAndBindsOnAFreshPage() {
        Area area = new Area("pg_icons", "icons");
        VectorElement icon = new VectorElement("pg_star", "kdfont-star");
        area.addElement(icon);

        // The area holds only this icon, so its layout item is the first item of the area's
        // container.
        icon.addToFront();
        VectorAp ap = (VectorAp) area.getContainerap().getItems().get(0);
        assertEquals("pg_star", ap.getKey());
        assertEquals("kdfont-star", ap.getfontClass());
        assertEquals("100%", ap.getWidth());

        MainEntityType type = new MainEntityType("pg_form");
        FormView view = new FormView("pg_form", "pg_page_icon", type);
        Container container = new Container();
        container.setKey("pg_icons");
        view.addControl(container);
        // getControl is called before any binding, so it must work on a view that holds only the
        // area's container.
        Vector vector = assertInstanceOf(Vector.class, icon.getControl(view));
        assertEquals("pg_star", vector.getKey());
        assertEquals("kdfont-star", vector.getFontClass());
        assertSame(view, vector.getView());

        icon.bindCtrlMapping(view);
        icon.bindCtrlMapping(view);
        // An icon still registers a text property under its key on the form's entity type.
        assertInstanceOf(TextProp.class, type.getProperty("pg_star"));
        assertEquals(1, container.getItems().size(), "a second binding adds nothing");
        Vector bound = assertInstanceOf(Vector.class, container.getItems().get(0));
        assertEquals("pg_star", bound.getKey());
        // allDrag without a chosen set covers every area of the page, so the icon's area must be
        // added to a page first.
        Page page = new Page();
        page.addArea(area);
        DragUtil.allDrag(view, page);
        assertTrue(bound.isDraggable());
    }
}
