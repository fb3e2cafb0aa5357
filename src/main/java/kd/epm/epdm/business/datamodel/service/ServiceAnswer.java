package kd.epm.epdm.business.datamodel.service;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

/**
 * Turns a service's work into its answer: code 200 with the data, or code 500 with the failure's message.
 */
final class ServiceAnswer {
    private static final Log log = LogFactory.getLog(ServiceAnswer.class);

    private ServiceAnswer() {
    }

    /**
     * Only RuntimeException is turned into code 500. Errors still propagate. The message may be
     * null.
     */
    static <T> EPDMDataResponse<T> of(Supplier<T> work) {
        try {
            return new EPDMDataResponse<>(EPDMDataResponse.SUCCESS, null, work.get());
        } catch (RuntimeException e) {
            // The stack trace is logged, because the answer carries only the message.
            log.error(e.getMessage(), e);
            return new EPDMDataResponse<>(EPDMDataResponse.ERROR, e.getMessage(), null);
        }
    }
}
