package com.cydatix;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each test gets the plug-in enabled on a new stand-in server with a fresh data folder, and drives
 * it with the console lines of README.md.
 */
abstract class StandInTest {
    @TempDir
    File dataFolder;
    StandInServer console;

    /** The host plug-ins this test's server starts without. */
    List<String> without() {
        return List.of();
    }

    @BeforeEach
    void start() throws ReflectiveOperationException {
        console = new StandInServer(dataFolder, new PrintStream(OutputStream.nullOutputStream()), without());
    }

    @AfterEach
    void stop() {
        console.server().shutdown();
    }

    CydaTixPlugin plugin() {
        return (CydaTixPlugin) console.plugin();
    }

    /** Runs the lines and returns every line they printed. */
    String run(String... lines) {
        List<String> output = console.server().output();
        int from = output.size();
        for (String line : lines) {
            console.line(line);
        }
        return String.join("\n", new ArrayList<>(output.subList(from, output.size())));
    }
}
