package com.lanveria.report;

import com.lanveria.Tote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills a report template with data and writes it into the output folder.
 */
public class ToteReporter {

    private final Logger LOG = LoggerFactory.getLogger(getClass());
    String outputFolder = ".";

    public ToteReporter outputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
        return this;
    }

    /**
     * Replaces each ${key} in the template with the data's value for that key and writes the
     * result to a file named after the data's Scenario value, with the template's extension.
     * With append the result is added to that file, so a trend builds up run after run.
     */
    public void generateReport(Tote data, String reportTemplateFile, boolean append) {
        try {
            String report = Files.readString(Paths.get(reportTemplateFile));
            for (String key : data.keys()) {
                report = report.replace("${" + key + "}", "" + data.get(key));
            }
            String templateName = Paths.get(reportTemplateFile).getFileName().toString();
            int dot = templateName.lastIndexOf('.');
            Path target = Paths.get(outputFolder, data.get("Scenario") + (dot < 0 ? "" : templateName.substring(dot)));
            Files.createDirectories(target.getParent());
            Files.writeString(target, report, StandardOpenOption.CREATE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            LOG.error("could not write the report from " + reportTemplateFile + ": " + e.getMessage(), e);
        }
    }
}
