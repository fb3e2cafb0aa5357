/*
 * Checks that the common-type query, built from a category and an app, returns just the enabled
 * types of both and orders them by sequence.
 */
package kd.epm.epbs.business.bd.commontype;

import static kd.epm.epbs.business.model.ModelTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.business.model.ModelTestData;

class CommonTypeHelperTest {

    @Test
    void theEnabledTypesOfTheCategoryAndAppComeInTheirSequence() {
        ModelTestData.context(6671L);
        // Saved before T1, so the expected order cannot come from insertion order alone.
        save("epbs_commontype", "number", "T2", "name", new LocaleString("second"), "category", "i6cat", "appnum", "eb", "enable", true, "sequence", 2);
        save("epbs_commontype", "number", "T1", "name", new LocaleString("first"), "category", "i6cat", "appnum", "eb", "enable", true, "sequence", 1);
        // Each of the next three rows breaks one condition: T0 is disabled, T3 has app cm and T4
        // has category other.
        save("epbs_commontype", "number", "T0", "category", "i6cat", "appnum", "eb", "enable", false, "sequence", 0);
        save("epbs_commontype", "number", "T3", "category", "i6cat", "appnum", "cm", "enable", true, "sequence", 3);
        save("epbs_commontype", "number", "T4", "category", "other", "appnum", "eb", "enable", true, "sequence", 4);

        // Each row is rendered as number and name, so the names also confirm which saved rows came
        // back.
        assertEquals(List.of("T1 first", "T2 second"), CommonTypeHelper.query(CommonTypeHelper.getCommonQfilter("i6cat", "eb")).stream()
                .map(r -> r.getString("number") + " " + r.getString("name")).collect(Collectors.toList()));
    }
}
