package com.cydatix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Each test gets the plug-in enabled on a new stand-in server with a fresh data folder, and drives
 * it with the console lines of README.md.
 */
abstract class StandInTest {
    @TempDir
    File dataFolder;
    StandInServer console;

    @BeforeEach
    void start() throws ReflectiveOperationException {
        console = new StandInServer(dataFolder, new PrintStream(OutputStream.nullOutputStream()), List.of());
    }

    /** Starts the test over on a server without the named host plug-ins, in a data folder of its own. */
    void restartWithout(String... hosts) throws ReflectiveOperationException {
        stop();
        console = new StandInServer(new File(dataFolder, "without"), new PrintStream(OutputStream.nullOutputStream()), List.of(hosts));
    }

    @AfterEach
    void stop() {
        console.server().shutdown();
    }

    CydaTixPlugin plugin() {
        return (CydaTixPlugin) console.plugin();
    }

    /** Runs one SQL update on the plug-in's database, as an admin would with a database tool. */
    void sql(String update, Object... values) {
        String url = "jdbc:sqlite:" + new File(plugin().getDataFolder(), "cydatix.db").getAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url); PreparedStatement statement = connection.prepareStatement(update)) {
            for (int index = 0; index < values.length; index++) {
                statement.setObject(index + 1, values[index]);
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    String uuid(String name) {
        return console.server().getOfflinePlayer(name).getUniqueId().toString();
    }

    /** Stores a Discord link for each player, with the Discord id "id-" and the name. */
    void link(String... names) {
        for (String name : names) {
            sql("INSERT INTO linked_accounts (uuid, discord_id, linked_at) VALUES (?, ?, ?)", uuid(name), "id-" + name, 0L);
        }
    }

    /** Sets one config.yml value, as an admin would, and reloads the config. */
    @SuppressWarnings("unchecked")
    void configure(String path, Object value) throws IOException {
        Path file = plugin().getDataFolder().toPath().resolve("config.yml");
        Map<String, Object> root = new Yaml().load(Files.readString(file));
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int index = 0; index < keys.length - 1; index++) {
            section = (Map<String, Object>) section.get(keys[index]);
        }
        section.put(keys[keys.length - 1], value);
        Files.writeString(file, new Yaml().dump(root));
        plugin().reloadConfig();
    }

    /** Runs the lines and returns every line they printed. */
    String run(String... lines) {
        List<String> output = console.server().output();
        int from = output.size();
        for (String line : lines) {
            console.line(line);
        }
        console.server().getScheduler().settle();
        return String.join("\n", new ArrayList<>(output.subList(from, output.size())));
    }
}
