/*
 * Checks VersionService's platform version and installed-product list, and LicenceControl's
 * version comparisons built on them. versions rewrites the bas_industry_version rows. inRequest
 * runs a call on a new thread so a result cached for one thread is not reused after the rows
 * change.
 */
package kd.epm.epbs.business.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.bos.portal.service.bo.Version;

/** The platform stand-in reports version 6.0.3; t_bas_industry_version holds the installed products. */
class VersionServiceTest {

    /** The platform's part: its version table with these rows (product, version), saved through the ORM. */
    private static void versions(String... rows) {
        // A null filter deletes every row, so each call leaves exactly the listed rows.
        DeleteServiceHelper.delete("bas_industry_version", null);
        // Arguments come in product and version pairs, hence the step of two.
        for (int i = 0; i < rows.length; i += 2) {
            ModelTestData.save("bas_industry_version", "productnumber", rows[i], "version", rows[i + 1], "upgradetime", new Date());
        }
    }

    /** Runs the call as one request: a thread of its own, so the per-thread cache starts empty. */
    private static <T> T inRequest(Callable<T> call) throws Exception {
        // A new single-thread executor per call gives each call a new thread with an empty
        // per-thread cache.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    private static List<String> names(List<Version> versions) {
        return versions.stream().map(v -> v.getProductNumber() + " " + v.getVersion()).collect(Collectors.toList());
    }

    @Test
    void versionsComeFromThePlatformAndTheVersionTable() throws Exception {
        assertEquals("6.0.3", VersionService.getPlatFormVersion());
        assertFalse(inRequest(() -> LicenceControl.getInstance("epbs").lessThanV6()));

        versions("constellation_a", "1.9", "cosmic_bos", "6.0.10", "constellation_b", "1.10");
        // Comparing part by part as numbers, constellation_b's 1.10 beats constellation_a's 1.9
        // (10 > 9), although "1.10" sorts before "1.9" as text. Only that highest constellation
        // row is kept, next to cosmic_bos.
        assertEquals(List.of("cosmic_bos 6.0.10", "constellation_b 1.10"), names(VersionService.getVersionCorrectInfos()),
                "the highest constellation row by number, not by text");
        // 6.0.10 is not below 6.0.2, since 10 > 2.
        assertFalse(inRequest(() -> LicenceControl.getInstance("epbs").lessThan602()));

        versions("cosmic_bos", "6.0.1");
        // 6.0.1 is below 6.0.2. A new thread keeps the earlier false from being reused.
        assertTrue(inRequest(() -> LicenceControl.getInstance("epbs").lessThan602()));
    }

    @Test
    void unreadableVersionRowsFallBackToThePlatformVersion() {
        versions("cosmic_bos", "6.0.1", "constellation_a", "1.x", "constellation_b", "1.2");
        // "1.x" cannot be read as a number, so the list becomes a single cosmic_bos entry with the
        // platform's 6.0.3 and drops the table's 6.0.1.
        assertEquals(List.of("cosmic_bos 6.0.3"), names(VersionService.getVersionCorrectInfos()));
    }
}
