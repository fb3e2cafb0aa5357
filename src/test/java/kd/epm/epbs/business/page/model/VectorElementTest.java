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

class VectorElementTest {

    @Test
    void iconBuildsItsLookAndControlAndBindsOnlyAnExistingProperty() {
        Area area = new Area("pg_icons", "icons");
        VectorElement icon = new VectorElement("pg_star", "kdfont-star");
        area.addElement(icon);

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
        Vector vector = assertInstanceOf(Vector.class, icon.getControl(view));
        assertEquals("pg_star", vector.getKey());
        assertEquals("kdfont-star", vector.getFontClass());
        assertSame(view, vector.getView());

        icon.bindCtrlMapping(view);
        assertTrue(container.getItems().isEmpty() && type.getProperty("pg_star") == null);
        TextProp prop = new TextProp();
        prop.setName("pg_star");
        type.addProperty(prop);
        icon.bindCtrlMapping(view);
        Vector bound = assertInstanceOf(Vector.class, container.getItems().get(0));
        assertEquals("pg_star", bound.getKey());
    }
}
