import java.nio.file.Files;
import java.nio.file.Path;

import org.altenor.judge.coverage.JaCoCoReportParser;
import org.altenor.judge.coverage.JaCoCoReportParser.CoverageMetrics;

/**
 * Prints the coverage of a project workspace (a folder) or of one JaCoCo XML report (a file).
 */
public class PrintCoverage {

    public static void main(String[] args) {
        Path path = Path.of(args[0]);
        CoverageMetrics metrics = Files.isDirectory(path)
            ? JaCoCoReportParser.parse(path)
            : JaCoCoReportParser.parseReport(path);
        System.out.println(metrics);
    }
}
