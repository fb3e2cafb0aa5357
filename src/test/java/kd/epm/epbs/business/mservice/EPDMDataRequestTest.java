/*
 * Shows how EPDMDataRequest and EPDMCUDRequest render their filters and orders into WHERE and
 * ORDER BY text. Both need the database type set through setOraLike before they render.
 */
package kd.epm.epbs.business.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class EPDMDataRequestTest {

    @Test
    void filtersAndOrdersBecomeWhereAndOrderTexts() {
        EPDMFilter filter = new EPDMFilter("fname", "=", "a").or(new EPDMFilter("fname", "=", "b"));
        // Level 2 adds one more pair of parentheses around the OR group, giving ((fname = 'a' OR
        // (fname = 'b'))).
        filter.setLevel(2);
        EPDMDataRequest request = new EPDMDataRequest();
        request.setFilters(Arrays.asList(new EPDMFilter("fid", ">", 5), filter));
        request.setOrds(Arrays.asList(new EPDMOrder("fname", "asc"), new EPDMOrder("fid", "desc")));
        request.setOraLike(false);
        // Each filter is appended after WHERE 1=1 with and, so an empty filter list still gives
        // valid text.
        assertEquals("WHERE 1=1 and fid > 5 and ((fname = 'a' OR (fname = 'b')))", request.where());
        assertEquals("order by fname asc,fid desc", request.order());
        // With oraLike true, column names are upper-cased and double-quoted, so fname becomes
        // "FNAME"; with false they stay as given.
        request.setOraLike(true);
        assertEquals("order by \"FNAME\" asc,\"FID\" desc", request.order());

        EPDMCUDRequest cud = new EPDMCUDRequest();
        // An in filter with a list renders its values comma-separated in parentheses, as (1, 2).
        cud.setFilters(Collections.singletonList(new EPDMFilter("fid", "in", Arrays.asList(1, 2))));
        cud.setOraLike(true);
        assertEquals("WHERE 1=1 and \"FID\" in (1, 2)", cud.where());
    }

    @Test
    void anUnsetDatabaseTypeIsRefused() {
        // where() throws KDBizException while setOraLike has not been called.
        KDBizException unset = assertThrows(KDBizException.class, () -> new EPDMCUDRequest().where());
        assertEquals("数据库类型未设置。", unset.getMessage());
    }
}
