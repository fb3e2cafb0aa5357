// Stand-in of the host platform's cost audit, written for this project: logs how long each audited piece of work took
// (java.util.logging, level FINE).
package kd.bos.audit;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Audit {
    private static final Logger LOG = Logger.getLogger(Audit.class.getName());

    private Audit() {
    }

    public static Auditable audit(String name, Object[] args) {
        long start = System.currentTimeMillis();
        return () -> LOG.log(Level.FINE, () -> name + " " + Arrays.toString(args) + " cost " + (System.currentTimeMillis() - start) + "ms");
    }
}
