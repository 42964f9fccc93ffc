/*
 * Tests that JaCoCoReportParser takes only the report-level counters of a JaCoCo XML, either from
 * a workspace folder's target/site/jacoco/jacoco.xml or from a given file, and turns them into
 * percentages, counts and a summary. Each test writes XML into a fresh temporary folder, parses
 * it, and compares one space-joined string of all nine figures. Missing, malformed or incomplete
 * reports must yield zeros with a reason instead of a thrown error or NaN.
 */
package org.altenor.judge.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.altenor.judge.coverage.JaCoCoReportParser.CoverageMetrics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JaCoCoReportParserTest {

    /**
     * The nine figures in the order figures joins them: three percentages as doubles, then six
     * counts.
     */
    private static final String ZEROS = "0.0 0.0 0.0 0 0 0 0 0 0";

    @TempDir
    Path dir;

    private Path write(String name, String xml) throws Exception {
        Path file = dir.resolve(name);
        // Needed so nested names such as target/site/jacoco/jacoco.xml can be written into the
        // empty temporary folder.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, xml);
    }

    private static String figures(CoverageMetrics m) {
        return m.lineCoverage() + " " + m.branchCoverage() + " " + m.methodCoverage() + " "
            + m.linesCovered() + " " + m.linesTotal() + " " + m.branchesCovered() + " " + m.branchesTotal()
            + " " + m.methodsCovered() + " " + m.methodsTotal();
    }

    @Test
    void parseReadsReportLevelCountersOfWorkspace() throws Exception {
        // The method, class and package counters differ from the report-level ones, so the
        // expected figures only come out if nested counters are ignored.
        write("target/site/jacoco/jacoco.xml", """
            <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            <!DOCTYPE report PUBLIC "-//JACOCO//DTD Report 1.1//EN" "report.dtd">
            <report name="demo"><package name="demo"><class name="demo/A">
            <method name="run" desc="()V" line="3"><counter type="LINE" missed="1" covered="2"/>
            <counter type="BRANCH" missed="1" covered="1"/><counter type="METHOD" missed="0" covered="1"/></method>
            <counter type="LINE" missed="9" covered="2"/><counter type="METHOD" missed="3" covered="1"/></class>
            <counter type="BRANCH" missed="7" covered="1"/></package>
            <counter type="INSTRUCTION" missed="100" covered="50"/><counter type="LINE" missed="15" covered="45"/>
            <counter type="BRANCH" missed="3" covered="1"/><counter type="METHOD" missed="1" covered="9"/></report>
            """);

        CoverageMetrics m = JaCoCoReportParser.parse(dir);

        assertEquals("75.0 25.0 90.0 45 60 1 4 9 10", figures(m));
        assertEquals("Line: 75.0% (45/60), Branch: 25.0% (1/4), Method: 90.0% (9/10)", m.summary());
    }

    @Test
    void missingOrUnparsableReportGivesZerosAndReason() throws Exception {
        CoverageMetrics missing = JaCoCoReportParser.parse(dir);
        assertEquals(ZEROS, figures(missing));
        assertEquals("JaCoCo report not found at: " + dir.resolve("target/site/jacoco/jacoco.xml"), missing.summary());

        // One report is cut off mid-tag and one has a non-numeric missed value.
        for (String xml : new String[] {"<report><counter type=\"LINE\"",
                "<report><counter type=\"LINE\" missed=\"x\" covered=\"1\"/></report>"}) {
            CoverageMetrics broken = JaCoCoReportParser.parseReport(write("broken.xml", xml));
            assertEquals(ZEROS, figures(broken));
            assertTrue(broken.summary().startsWith("Failed to parse JaCoCo report: "), broken.summary());
        }
    }

    @Test
    void absentCounterGivesZeroPercentNotNaN() throws Exception {
        CoverageMetrics m = JaCoCoReportParser.parseReport(write("jacoco.xml",
            "<report><counter type=\"LINE\" missed=\"0\" covered=\"4\"/>"
            + "<counter type=\"METHOD\" missed=\"1\" covered=\"1\"/></report>"));

        // With no BRANCH counter, covered and total are both 0 and the percentage is 0.0.
        assertEquals("100.0 0.0 50.0 4 4 0 0 1 2", figures(m));
        assertEquals("Line: 100.0% (4/4), Branch: 0.0% (0/0), Method: 50.0% (1/2)", m.summary());
    }
}
