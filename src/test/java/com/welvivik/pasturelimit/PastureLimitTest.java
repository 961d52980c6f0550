/*
 * Runs the mod end to end: each test clears its own folder under target/game, launches the server
 * through Launch.run with a scripted console, and checks both the captured console text and the
 * JSON config the mod saves at config/pasturelimit.json. start must come first, because it sets
 * the shared game folder that file, saved and run all resolve against. With an edit, start first
 * does a run with no lines so the mod writes its defaults, then changes them and writes them back
 * before the scripted run. Later run calls in the same test reuse that folder, so they see the
 * config and the overrides saved by earlier runs.
 */
package com.welvivik.pasturelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import standin.Launch;

/** Drives the stand-in server, with the mod loaded and woven, through its console lines. */
class PastureLimitTest {
    /**
     * Built the same way the player class builds a UUID from "OfflinePlayer:" plus the name, so it
     * equals the key the mod stores for Steve in per_player_limits.
     */
    private static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();

    /**
     * Null until start sets it. Each test uses its own subfolder, so tests never read each other's
     * config.
     */
    private Path game;

    private Path file() {
        return game.resolve("config/pasturelimit.json");
    }

    /**
     * Parses the whole saved file. A missing file makes readString throw IOException, and text
     * that is not a JSON object makes Gson throw.
     */
    private JsonObject saved() throws IOException {
        return JsonParser.parseString(Files.readString(file())).getAsJsonObject();
    }

    private void writeConfig(String json) throws IOException {
        // Creates the config folder first, so a test can write the file even when no run has made
        // that folder yet.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), json);
    }

    /** Runs the server in a fresh game directory; with edit, first writes the defaults and edits them. */
    private String start(String name, Consumer<JsonObject> edit, String lines) throws Exception {
        game = Path.of("target/game", name);
        // Walking in reverse sorted order deletes files before the folders that hold them, because
        // File.delete fails on a folder that is not empty. Leftovers from an earlier build would
        // otherwise be loaded as an existing config.
        if (Files.exists(game)) try (Stream<Path> files = Files.walk(game)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        if (edit != null) {
            // A run with no console lines only starts the mod, which writes its full default file
            // for the edit to start from.
            run("");
            JsonObject config = saved();
            edit.accept(config);
            writeConfig(config.toString());
        }
        return run(lines);
    }

    private String run(String lines) throws Exception {
        return run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }

    private String run(InputStream console) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The original streams are restored in finally, so an exception from the launch does not
        // leave JUnit writing into the buffer.
        PrintStream out = System.out, err = System.err;
        // Autoflush is on and both streams share one buffer, so error and output lines interleave
        // in the order they were printed.
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Launch.run(game.toString(), console);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startWritesTheDefaultsAndIsReady() throws Exception {
        // With an empty folder the mod has to create the file; these assertions pin its default
        // values, including the order within each array and object.
        String out = start("start", null, "");
        assertTrue(out.contains("[PastureLimit] Ready."), out);
        JsonObject config = saved();
        assertEquals(4, config.get("default_limit").getAsInt());
        assertEquals(4, config.getAsJsonArray("rank_limits").size());
        assertEquals("{\"minecraft:the_nether\":2,\"minecraft:the_end\":2}", config.get("per_dimension_limits").toString());
        assertEquals("[\"ditto\",\"smeargle\"]", config.get("blacklisted_species").toString());
        assertEquals("[\"legendary\",\"mythical\"]", config.get("blacklisted_labels").toString());
        assertEquals("[{\"species\":\"ralts\",\"max\":2},{\"species\":\"magikarp\",\"max\":3}]",
                config.get("species_limits").toString());
    }

    @Test
    void anEditedFileIsNormalisedAndWrittenBackWhole() throws Exception {
        start("normalise", null, "");
        // Writes only three keys, each of them invalid: a negative limit other than -1, a null
        // list and a blank message.
        writeConfig("{\"default_limit\": -5, \"blacklisted_species\": null, \"deny_message\": \" \"}");
        // check shows unlimited, so the -5 is read as -1 before it is used.
        String out = run("join Alex\npasturelimit check Alex\n");
        assertTrue(out.contains("limit: §eunlimited"), out);
        // The file written back holds the corrected values plus every missing key with its
        // default, such as rank_limits and notify_on_deny.
        JsonObject config = saved();
        assertEquals(-1, config.get("default_limit").getAsInt());
        assertEquals("[]", config.get("blacklisted_species").toString());
        assertEquals("§cYour pasture is full! (%current%/%max% Pokémon)", config.get("deny_message").getAsString());
        assertTrue(config.has("rank_limits") && config.has("notify_on_deny"), config.toString());

        // A max_stacked_limit of 16, below a default_limit of 20, is saved as 20.
        writeConfig("{\"default_limit\": 20, \"max_stacked_limit\": 16}");
        run("");
        assertEquals(20, saved().get("max_stacked_limit").getAsInt());
    }

    @Test
    void anUnreadableFileIsKeptWhileTheDefaultsApplyAndAnEmptyOneIsOverwritten() throws Exception {
        start("broken", null, "");
        // With truncated JSON, info still shows the default 4 rather than 7, and the file keeps
        // its broken text.
        writeConfig("{\"default_limit\": 7,");
        String out = run("pasturelimit info\n");
        assertTrue(out.contains("Default limit: §e4"), out);
        assertEquals("{\"default_limit\": 7,", Files.readString(file()));
        // An empty file, unlike a broken one, is replaced with the full defaults, including all
        // four rank entries.
        writeConfig("");
        run("");
        assertEquals(4, saved().getAsJsonArray("rank_limits").size());
    }

    @Test
    void infoPrintsTheSummary() throws Exception {
        String out = start("info", null, "pasturelimit info\n");
        // Each count matches a default checked in startWritesTheDefaultsAndIsReady: four rank
        // entries, two dimensions, two species and two per-species limits.
        for (String line : new String[] {"Default limit: §e4", "Rank overrides: §e4", "Dimension overrides: §e2",
                "Blacklisted species: §e2", "Blacklisted labels: §elegendary, mythical", "Per-species limits: §e2"})
            assertTrue(out.contains(line), line);
    }

    @Test
    void checkGivesTheLimitInThePlayersDimension() throws Exception {
        // Steve joins in the nether and gets its limit of 2. Alex joins with no dimension, shows
        // as minecraft:overworld and gets the default 4. Nobody never joined.
        String out = start("check", null, "join Steve minecraft:the_nether\njoin Alex\n"
                + "pasturelimit check Steve\npasturelimit check Alex\npasturelimit check Nobody\n");
        assertTrue(out.contains("Steve §7(dim: minecraft:the_nether)§f → limit: §e2"), out);
        assertTrue(out.contains("Alex §7(dim: minecraft:overworld)§f → limit: §e4"), out);
        assertTrue(out.contains("§c[PastureLimit] Player not found."), out);
    }

    @Test
    void setplayerSavesAnOverrideWithinTheArgumentsRange() throws Exception {
        // 10000 is one past the argument's maximum of 9999, so it is refused while parsing and the
        // saved override stays 7, keyed by Steve's UUID.
        String out = start("setplayer", null, "join Steve\npasturelimit setplayer Steve 7\npasturelimit check Steve\n"
                + "pasturelimit setplayer Steve 10000\n");
        assertTrue(out.contains("limit: §e7"), out);
        assertTrue(out.contains("Integer must not be more than 9999, found 10000"), out);
        assertEquals(7, saved().getAsJsonObject("per_player_limits").get(STEVE).getAsInt());
    }

    @Test
    void removeplayerRemovesTheSavedOverride() throws Exception {
        // The second removal finds nothing, so it reports that no override exists and leaves
        // per_player_limits empty.
        String out = start("removeplayer", null, "join Steve\npasturelimit setplayer Steve 7\n"
                + "pasturelimit removeplayer Steve\npasturelimit removeplayer Steve\n");
        assertTrue(out.contains("Removed per-player override for §fSteve"), out);
        assertTrue(out.contains("No per-player override found for §fSteve"), out);
        assertEquals(0, saved().getAsJsonObject("per_player_limits").size());
    }

    @Test
    void reloadRereadsAHandEditedFile() throws Exception {
        start("reload", null, "");
        // On the first read of console input this stream sets default_limit to 9 and then reports
        // end of stream, so SequenceInputStream moves on to the command lines. The edit therefore
        // lands once the server starts reading its console, and before reload is read.
        InputStream edit = new InputStream() {
            @Override
            public int read() {
                try {
                    JsonObject config = saved();
                    // Editing the object parsed from the saved file keeps every other key, so only
                    // the limit changes.
                    config.addProperty("default_limit", 9);
                    writeConfig(config.toString());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return -1;
            }
        };
        String out = run(new SequenceInputStream(edit, new ByteArrayInputStream(
                "pasturelimit reload\npasturelimit info\n".getBytes(StandardCharsets.UTF_8))));
        assertTrue(out.contains("Config reloaded.") && out.contains("Default limit: §e9"), out);
    }

    @Test
    void onlyLevelTwoReachesTheCommands() throws Exception {
        // Only Op joins with op. For Alex the node's requirement fails, so the dispatcher treats
        // pasturelimit as an unknown command, and feedback to Op is marked [Op].
        String out = start("level", null, "join Alex\njoin Op op\nas Alex pasturelimit info\nas Op pasturelimit info\n");
        assertTrue(out.contains("[Alex] Unknown or incomplete command"), out);
        assertTrue(out.contains("[Op] §6[PastureLimit] Current config:"), out);
        assertFalse(out.contains("[Alex] §6"), out);
    }

    @Test
    void thePastureIsHeldToEachRuleInTurn() throws Exception {
        String out = start("pasture", null, "join Steve\npasture Steve ditto\npasture Steve mew mythical\n"
                + "pasture Steve ralts\npasture Steve ralts\npasture Steve ralts\npasture Steve pidgey\n"
                + "pasture Steve ralts legendary\npasture Steve rattata\npasture Steve ralts\npasture Steve eevee\n"
                + "join Alex minecraft:overworld creative\npasture Alex eevee\n");
        // Traced with the defaults (total 4, ralts max 2): ditto is a blacklisted species and mew
        // has the mythical label. The third ralts hits its species limit. The ralts marked
        // legendary gets the blacklist message although its limit is also reached, so the
        // blacklist is checked first. At 4, ralts still gets the species message before the full
        // one. Creative Alex's eevee makes 5, because the count covers the whole pasture. The
        // substring forces exactly this order.
        assertEquals(String.join("\n", "[Steve] §cYou cannot pasture Ditto!", "Refused ditto (0 in the pasture)",
                "[Steve] §cYou cannot pasture Mew!", "Refused mew (0 in the pasture)",
                "Added ralts (1 in the pasture)", "Added ralts (2 in the pasture)",
                "[Steve] §cYou already have 2 Ralts in this pasture (max: 2)!", "Refused ralts (2 in the pasture)",
                "Added pidgey (3 in the pasture)",
                "[Steve] §cYou cannot pasture Ralts!", "Refused ralts (3 in the pasture)",
                "Added rattata (4 in the pasture)",
                "[Steve] §cYou already have 2 Ralts in this pasture (max: 2)!", "Refused ralts (4 in the pasture)",
                "[Steve] §cYour pasture is full! (4/4 Pokémon)", "Refused eevee (4 in the pasture)",
                "Alex joined the game", "Added eevee (5 in the pasture)"),
                out.substring(out.indexOf("[Steve]"), out.lastIndexOf(')') + 1));
    }

    @Test
    void tetherAloneIsHeldToTheSameRulesSilently() throws Exception {
        // Tethering directly gives the same added and refused results as pasture does for the same
        // creatures, but no line is sent to Steve.
        String out = start("tether", null, "join Steve\ntether Steve ditto\ntether Steve mew mythical\n"
                + "tether Steve ralts\ntether Steve ralts\ntether Steve ralts\ntether Steve pidgey\n"
                + "tether Steve rattata\ntether Steve eevee\n");
        assertTrue(out.contains("Refused ditto (0 in the pasture)\nRefused mew (0 in the pasture)\n"
                + "Added ralts (1 in the pasture)\nAdded ralts (2 in the pasture)\nRefused ralts (2 in the pasture)\n"
                + "Added pidgey (3 in the pasture)\nAdded rattata (4 in the pasture)\nRefused eevee (4 in the pasture)"), out);
        assertFalse(out.contains("[Steve]"), out);
    }

    @Test
    void creativePlayersAreHeldWhenBypassIsPreventedAndNoChatWhenNotifyIsOff() throws Exception {
        String out = start("creative", c -> {
            // With bypass prevented, creative Alex is checked and refused ditto; with
            // notify_on_deny false, no chat line is printed for Alex.
            c.addProperty("prevent_bypass_creative", true);
            c.addProperty("notify_on_deny", false);
        }, "join Alex minecraft:overworld creative\npasture Alex ditto\n");
        assertTrue(out.contains("Refused ditto"), out);
        assertFalse(out.contains("[Alex]"), out);
    }

    @Test
    void aPerPlayerOverrideBeatsRankAndDimensionAndMinusOneIsUnlimited() throws Exception {
        // Steve is in the nether (limit 2) and holds group.youngster, yet the -1 override keyed by
        // his UUID shows unlimited and lets a fifth creature in.
        String out = start("override", c -> c.getAsJsonObject("per_player_limits").addProperty(STEVE, -1),
                "join Steve minecraft:the_nether\ngrant Steve group.youngster\npasturelimit check Steve\n"
                        + "pasture Steve pidgey\npasture Steve rattata\npasture Steve eevee\npasture Steve zubat\n"
                        + "pasture Steve oddish\n");
        assertTrue(out.contains("limit: §eunlimited") && out.contains("Added oddish (5 in the pasture)"), out);
    }

    @Test
    void theFirstGrantedRankWinsOverLaterRanksAndTheDimension() throws Exception {
        String out = start("ranks", null, "join Steve minecraft:the_nether\npasturelimit check Steve\n"
                + "grant Steve group.trainer\npasturelimit check Steve\ngrant Steve group.champion\npasturelimit check Steve\n");
        // The trailing newline keeps §e2 from matching §e20 or longer. The limits read 2 with no
        // rank in the nether, 6 after group.trainer, and 16 after group.champion is added.
        assertTrue(out.contains("limit: §e2\n") && out.contains("limit: §e6\n") && out.contains("limit: §e16\n"), out);
        assertFalse(out.contains("Permission check failed"), out);
    }
}
