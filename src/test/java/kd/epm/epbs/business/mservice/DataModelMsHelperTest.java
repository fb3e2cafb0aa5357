/*
 * Checks how data model service calls report failure. A reply code other than 200 becomes a
 * KDBizException carrying the service's code and message, as querying a model number that does not
 * exist shows. delField wraps that exception in a RuntimeException. invokeBizServiceReList with
 * the DELFIELD operation throws it unwrapped.
 */
package kd.epm.epbs.business.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.etl.helper.MainModelTestData;

class DataModelMsHelperTest {

    @Test
    void anAnswerOtherThan200BecomesABusinessErrorWithTheServiceCodeAndMessage() {
        // The model service context must be prepared before the helper is called.
        MainModelTestData.setUp();
        EPDMDataRequest request = new EPDMDataRequest();
        request.setModel("987654");

        KDBizException e = assertThrows(KDBizException.class, () -> new DataModelMsHelper().queryData(request));

        assertEquals("500", e.getErrorCode().getCode());
        assertEquals("不存在编码为987654的数据模型。", e.getMessage());

        RuntimeException failed = assertThrows(RuntimeException.class,
                () -> new DataModelMsErHelper().delField(Map.of("model", 0L, "field", "fnothing")));
        assertTrue(failed.getCause() instanceof KDBizException);
        assertThrows(KDBizException.class, () -> new DataModelMsErHelper().invokeBizServiceReList(DataModelMsErHelper.DELFIELD,
                Map.of("model", 0L, "field", "fnothing")));
    }
}
