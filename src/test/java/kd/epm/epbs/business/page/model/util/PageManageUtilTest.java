/*
 * Checks that an area is found by the user's sign, the second constructor argument, rather than by
 * its control key, and that a null page gives null.
 */
package kd.epm.epbs.business.page.model.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Page;

class PageManageUtilTest {

    @Test
    void areaIsFoundByTheSignTheUserGaveIt() {
        Page page = new Page();
        Area head = new Area("pm_area_1", "head");
        page.addArea(head);
        page.addArea(new Area("pm_area_2", "body"));
        // The first area whose user sign matches is returned as the same instance.
        assertSame(head, PageManageUtil.findAreaByUserDefindSign(page, "head"));
        assertNull(PageManageUtil.findAreaByUserDefindSign(page, "pm_area_1"), "the control key is not the user's sign");
        assertNull(PageManageUtil.findAreaByUserDefindSign(null, "head"));
    }
}
