/*
 * Reads a JaCoCo XML coverage report and turns its line, branch and method counters into
 * percentages plus a one-line text summary, all returned in a CoverageMetrics record. parse only
 * resolves the conventional report location inside a workspace and hands off to parseReport, which
 * does the work. A missing file or an exception while parsing yields an all-zero record whose
 * summary carries the reason, so callers get a result object instead of a thrown exception.
 */
package org.altenor.judge.coverage;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser for JaCoCo XML coverage reports.
 * 
 * This class parses the standard JaCoCo XML coverage report format
 * located at target/site/jacoco/jacoco.xml.
 */
public class JaCoCoReportParser {
    
    private static final Logger logger = LoggerFactory.getLogger(JaCoCoReportParser.class);
    
    /**
     * Coverage metrics extracted from a JaCoCo XML report.
     */
    public record CoverageMetrics(
        double lineCoverage,
        double branchCoverage,
        double methodCoverage,
        int linesCovered,
        int linesTotal,
        int branchesCovered,
        int branchesTotal,
        int methodsCovered,
        int methodsTotal,
        String summary
    ) {}
    
    /**
     * Parses a JaCoCo XML coverage report from the workspace.
     * 
     * @param workspace Project workspace directory
     * @return Parsed coverage metrics
     */
    public static CoverageMetrics parse(Path workspace) {
        // The relative path is resolved against the workspace, so a workspace of /w reads
        // /w/target/site/jacoco/jacoco.xml.
        Path reportPath = workspace.resolve("target/site/jacoco/jacoco.xml");
        return parseReport(reportPath);
    }
    
    /**
     * Parses a JaCoCo XML coverage report from a specific path.
     * 
     * @param reportPath Path to the jacoco.xml file
     * @return Parsed coverage metrics
     */
    public static CoverageMetrics parseReport(Path reportPath) {
        // A missing report is an expected case and returns zero counts with a message rather than
        // going through the exception path below.
        if (!Files.exists(reportPath)) {
            logger.warn("JaCoCo report not found at: {}", reportPath);
            return new CoverageMetrics(0.0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 
                "JaCoCo report not found at: " + reportPath);
        }
        
        try {
            logger.debug("Parsing JaCoCo report: {}", reportPath);
            
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These features stop the parser from loading external DTDs and resolving external
            // entities, so parsing reads only the report file itself.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(reportPath.toFile());
            
            Element report = doc.getDocumentElement();
            // getElementsByTagName returns matching descendants at every depth in document order,
            // so nested package, class or method counters are also visited, not just the
            // report-level ones.
            NodeList counters = report.getElementsByTagName("counter");
            
            int linesCovered = 0, linesTotal = 0;
            int branchesCovered = 0, branchesTotal = 0;
            int methodsCovered = 0, methodsTotal = 0;
            
            // Later counters overwrite earlier ones, so the report-level counters (last in the document) win
            for (int i = 0; i < counters.getLength(); i++) {
                Element counter = (Element) counters.item(i);
                String type = counter.getAttribute("type");
                // A missing or non-numeric covered or missed attribute makes parseInt throw, which
                // the catch below turns into an all-zero result.
                int covered = Integer.parseInt(counter.getAttribute("covered"));
                int missed = Integer.parseInt(counter.getAttribute("missed"));
                int total = covered + missed;
                
                switch (type) {
                    case "LINE" -> {
                        linesCovered = covered;
                        linesTotal = total;
                    }
                    case "BRANCH" -> {
                        branchesCovered = covered;
                        branchesTotal = total;
                    }
                    case "METHOD" -> {
                        methodsCovered = covered;
                        methodsTotal = total;
                    }
                    // Counter types other than the three tracked ones are ignored; if a type never
                    // appears, its counts stay zero.
                    default -> {
                    }
                }
            }
            
            // Calculate percentages
            double lineCoverage = linesTotal > 0 ? (linesCovered * 100.0 / linesTotal) : 0.0;
            // The total > 0 guard yields 0.0 instead of NaN for empty totals; for example covered
            // 45 and missed 15 give total 60 and 45 * 100.0 / 60 = 75.0.
            double branchCoverage = branchesTotal > 0 ? (branchesCovered * 100.0 / branchesTotal) : 0.0;
            double methodCoverage = methodsTotal > 0 ? (methodsCovered * 100.0 / methodsTotal) : 0.0;
            
            // With the numbers above the line part reads "Line: 75.0% (45/60)"; percentages are
            // rounded to one decimal only here, while the record keeps full precision.
            String summary = String.format("Line: %.1f%% (%d/%d), Branch: %.1f%% (%d/%d), Method: %.1f%% (%d/%d)",
                lineCoverage, linesCovered, linesTotal,
                branchCoverage, branchesCovered, branchesTotal,
                methodCoverage, methodsCovered, methodsTotal);
            
            logger.info("Parsed JaCoCo report: {}", summary);
            
            return new CoverageMetrics(
                lineCoverage, branchCoverage, methodCoverage,
                linesCovered, linesTotal,
                branchesCovered, branchesTotal,
                methodsCovered, methodsTotal,
                summary
            );
            
        } catch (Exception e) {
            // Passing the exception as the final argument logs its stack trace alongside the
            // report path.
            logger.error("Failed to parse JaCoCo report: {}", reportPath, e);
            // The summary carries the exception message so the cause is visible to callers that
            // only read the summary.
            return new CoverageMetrics(0.0, 0.0, 0.0, 0, 0, 0, 0, 0, 0,
                "Failed to parse JaCoCo report: " + e.getMessage());
        }
    }
}
