/*
 * Starts a gateway whose circuit.xml is the shipped one with a DirectoryScanner entity added. The
 * scanner picks up *.json files from the in folder every 200 ms and runs the shipped "Greet JSON"
 * policy on them. It writes the body to the out folder and moves the file, renamed with prefix
 * done_, to the done folder. The test waits up to about ten seconds for done_a.json. It then
 * checks the output file and that b.txt was left in place.
 */
package com.fenlefen.dwe.dirscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.host.Launcher;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A gateway whose configuration adds a directory scanner to the shipped one: each JSON file of
 * the input folder runs the shipped "Greet JSON" policy, its body is written to the output folder
 * and the file moves to the completion folder; other files stay.
 */
public class DirectoryScannerTest {

    @TempDir
    Path dir;

    @Test
    public void matchingFilesRunThePolicyAndMove() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Path out = dir.resolve("out");
        Path done = dir.resolve("done");
        Files.writeString(in.resolve("a.json"), "{\"a\":1}");
        // b.txt does not match *.json, so the scanner must leave it untouched in the input folder.
        Files.writeString(in.resolve("b.txt"), "left alone");

        String shipped;
        try (InputStream is = getClass().getResourceAsStream("/dist/conf/es/gateway/circuit.xml")) {
            shipped = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Folder paths come from the temporary directory, so each run scans its own folders.
        String scanner = "<entity type='DirectoryScanner'><fval name='name' value='Intake'/>"
            + "<fval name='pollRateMs' value='200'/>"
            + "<fval name='inDir' value='" + in + "'/><fval name='inPatternName' value='*.json'/>"
            + "<fval name='workDir' value='" + dir.resolve("work") + "'/><fval name='outDir' value='" + out + "'/>"
            + "<fval name='inFileType' value='CONTENT_TYPE'/><fval name='inFileContentType' value='application/json'/>"
            + "<fval name='filterCircuit' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Greet JSON'/>"
            + "<fval name='completionType' value='MOVE'/><fval name='completeDir' value='" + done + "'/>"
            + "<fval name='outPrefix' value='done_'/></entity>";
        // The launcher gets the instance folder, and the changed circuit.xml is placed under its
        // conf/es/gateway.
        Path conf = Files.createDirectories(dir.resolve("instance/conf/es/gateway"));
        // Inserting the entity just before the closing tag keeps every shipped entity and adds the
        // scanner to them.
        Files.writeString(conf.resolve("circuit.xml"), shipped.replace("</entityStoreData>", scanner + "</entityStoreData>"));

        System.setProperty("host.port", "0");
        Launcher gateway = new Launcher("gateway", dir.resolve("instance").toFile());
        gateway.start();
        try {
            Path completed = done.resolve("done_a.json");
            // Waits at most 100 times 100 ms, about ten seconds, and stops early once the
            // completed file appears.
            for (int i = 0; i < 100 && !Files.exists(completed); i++)
                Thread.sleep(100);
            assertTrue(Files.exists(completed));
            // The output file keeps the original name a.json; the done_ prefix shows up only on
            // the moved file.
            assertEquals("{\"a\":1}", Files.readString(out.resolve("a.json")));
            assertTrue(Files.exists(in.resolve("b.txt")));
        } finally {
            gateway.stop();
        }
    }
}
