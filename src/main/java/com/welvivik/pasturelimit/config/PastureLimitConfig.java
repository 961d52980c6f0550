/*
 * Holds the pasture rules as a Gson-mapped object stored as pasturelimit.json in the loader's
 * config directory, and answers limit, blacklist and message queries from them. loadOrCreate reads
 * the file, normalises it through validate and writes it back, or writes a populated default when
 * no file exists. resolveLimit picks one limit by precedence (player, rank, dimension, default)
 * and checks ranks through an optional permissions class reached by reflection. The collection
 * getters hand out the live objects, so edits made through them reach disk only when save() is
 * called.
 */
package com.welvivik.pasturelimit.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.welvivik.pasturelimit.PastureLimitMod;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

public class PastureLimitConfig {

    /**
     * Pretty printing keeps the file hand-editable. With HTML escaping off, characters such as
     * '<', '>' and '=' are written literally instead of as Unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("pasturelimit.json");

    // -------------------------------------------------------------------------
    // Core limit settings
    // -------------------------------------------------------------------------

    @SerializedName("default_limit")
    private int defaultLimit = 4;

    @SerializedName("allow_stacking")
    private boolean allowStacking = false;

    /**
     * validate raises this to defaultLimit when it is lower and the default is not unlimited.
     */
    @SerializedName("max_stacked_limit")
    private int maxStackedLimit = 16;

    @SerializedName("prevent_bypass_creative")
    private boolean preventBypassCreative = false;

    /**
     * Keys are compared exactly with the dimension string given to resolveLimit. This override
     * applies only when neither a per-player entry nor a rank matched.
     */
    @SerializedName("per_dimension_limits")
    private Map<String, Integer> perDimensionLimits = new LinkedHashMap<>();

    /**
     * Keyed by the player's method_5845() string; the setplayer and removeplayer commands edit
     * this map in place and then save.
     */
    @SerializedName("per_player_limits")
    private Map<String, Integer> perPlayerLimits = new LinkedHashMap<>();

    @SerializedName("rank_limits")
    private List<RankLimit> rankLimits = new ArrayList<>();

    @SerializedName("notify_on_deny")
    private boolean notifyOnDeny = true;

    /**
     * buildDenyMessage replaces every %current% and %max%. validate restores this text when the
     * loaded value is null or blank.
     */
    @SerializedName("deny_message")
    private String denyMessage = "§cYour pasture is full! (%current%/%max% Pokémon)";

    @SerializedName("blacklist_deny_message")
    private String blacklistDenyMessage = "§cYou cannot pasture %species%!";

    @SerializedName("species_limit_deny_message")
    private String speciesLimitDenyMessage = "§cYou already have %current% %species% in this pasture (max: %max%)!";

    // -------------------------------------------------------------------------
    // Species & label blacklist
    // Pokémon in these lists can never be pastured.
    // blacklisted_species: lowercase species names (e.g. "mewtwo", "ditto")
    // blacklisted_labels: lowercase labels (e.g. "legendary", "mythical", "ub")
    // -------------------------------------------------------------------------

    @SerializedName("blacklisted_species")
    private List<String> blacklistedSpecies = new ArrayList<>();

    /**
     * Only the queried value is lowercased before contains(), so entries in both blacklists must
     * already be lowercase to ever match.
     */
    @SerializedName("blacklisted_labels")
    private List<String> blacklistedLabels = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Per-species limits
    // Max number of a specific species allowed.
    // -------------------------------------------------------------------------

    @SerializedName("species_limits")
    private List<SpeciesLimit> speciesLimits = new ArrayList<>();

    // -------------------------------------------------------------------------

    public static PastureLimitConfig loadOrCreate() {
        // Gson builds the object through the no-arg constructor, so keys missing from the file
        // keep their field initialisers. validate then repairs nulls and ranges, and save writes
        // the completed set back, which adds any missing keys to the file.
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                PastureLimitConfig cfg = GSON.fromJson(reader, PastureLimitConfig.class);
                // Gson returns null for an empty file, which then gets the populated defaults and
                // is rewritten with them.
                if (cfg == null) cfg = defaultConfig();
                cfg.validate();
                cfg.save();
                return cfg;
            } catch (Exception e) {
                // A file that fails to read or parse is left as it is, so the admin's settings
                // survive to be mended; the defaults are used until then.
                PastureLimitMod.LOGGER.error("[PastureLimit] Failed to load config, using defaults.", e);
                return defaultConfig();
            }
        }
        PastureLimitConfig cfg = defaultConfig();
        cfg.save();
        return cfg;
    }

    /**
     * Rank entries go highest first because resolveLimit stops at the first node the player holds:
     * a player with both group.trainer and group.champion gets 16, not 6. A loaded file that omits
     * a section gets an empty one instead of these examples.
     */
    private static PastureLimitConfig defaultConfig() {
        PastureLimitConfig cfg = new PastureLimitConfig();
        cfg.rankLimits.add(new RankLimit("group.champion", 16));
        cfg.rankLimits.add(new RankLimit("group.ace_trainer", 10));
        cfg.rankLimits.add(new RankLimit("group.trainer", 6));
        cfg.rankLimits.add(new RankLimit("group.youngster", 4));
        cfg.perDimensionLimits.put("minecraft:the_nether", 2);
        cfg.perDimensionLimits.put("minecraft:the_end", 2);

        // Default blacklisted species
        cfg.blacklistedSpecies.add("ditto");
        cfg.blacklistedSpecies.add("smeargle");

        // Default blacklisted labels
        cfg.blacklistedLabels.add("legendary");
        cfg.blacklistedLabels.add("mythical");

        // Example per-species limits (max 2 Ralts, 3 Magikarp)
        cfg.speciesLimits.add(new SpeciesLimit("ralts", 2));
        cfg.speciesLimits.add(new SpeciesLimit("magikarp", 3));

        return cfg;
    }

    /**
     * Runs only on a loaded file, where explicit JSON nulls can leave collections or messages
     * null. Any negative default collapses to -1 (unlimited). Rank, dimension and player values
     * are not checked here; resolveLimit clamps them as it reads them.
     */
    private void validate() {
        if (defaultLimit < 0) defaultLimit = -1;
        // Example: a default of 8 with a max of 4 becomes a max of 8; a default of -1 leaves the
        // max untouched.
        if (maxStackedLimit < defaultLimit && defaultLimit >= 0) maxStackedLimit = defaultLimit;
        if (rankLimits == null) rankLimits = new ArrayList<>();
        if (perDimensionLimits == null) perDimensionLimits = new LinkedHashMap<>();
        if (perPlayerLimits == null) perPlayerLimits = new LinkedHashMap<>();
        if (blacklistedSpecies == null) blacklistedSpecies = new ArrayList<>();
        if (blacklistedLabels == null) blacklistedLabels = new ArrayList<>();
        if (speciesLimits == null) speciesLimits = new ArrayList<>();
        if (denyMessage == null || denyMessage.isBlank())
            denyMessage = "§cYour pasture is full! (%current%/%max% Pokémon)";
        if (blacklistDenyMessage == null || blacklistDenyMessage.isBlank())
            blacklistDenyMessage = "§cYou cannot pasture %species%!";
        if (speciesLimitDenyMessage == null || speciesLimitDenyMessage.isBlank())
            speciesLimitDenyMessage = "§cYou already have %current% %species% in this pasture (max: %max%)!";
    }

    /**
     * Overwrites the whole file with the current state. Errors are logged instead of thrown, so
     * callers carry on as though the write succeeded.
     */
    public void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (Exception e) {
            PastureLimitMod.LOGGER.error("[PastureLimit] Failed to save config.", e);
        }
    }

    /**
     * Resolves the pasture limit for a player: per-player override first, then the
     * first matching rank, then the dimension override, then the default. -1 means unlimited.
     */
    public int resolveLimit(class_3222 player, String dimensionId) {
        // Precedence example: a player with no override who holds group.trainer, in a dimension
        // listed at 2, gets 6, because ranks are checked before dimensions.
        String uuidStr = player.method_5845();

        // Math.max turns any stored value below -1 into -1, so -5 means unlimited, just as -1
        // does.
        if (perPlayerLimits.containsKey(uuidStr))
            return Math.max(-1, perPlayerLimits.get(uuidStr));

        for (RankLimit rank : rankLimits)
            if (hasPermission(player, rank.permissionNode))
                return Math.max(-1, rank.limit);

        if (dimensionId != null && perDimensionLimits.containsKey(dimensionId))
            return Math.max(-1, perDimensionLimits.get(dimensionId));

        // Returned unclamped; for a loaded file, validate has already mapped negatives to -1.
        return defaultLimit;
    }

    /**
     * Returns true if the species name (lowercased) is in the blacklist.
     */
    public boolean isSpeciesBlacklisted(String speciesName) {
        if (speciesName == null) return false;
        return blacklistedSpecies.contains(speciesName.toLowerCase());
    }

    /**
     * Returns true if any of the Pokémon's labels (lowercased) are in the blacklist.
     */
    public boolean isLabelBlacklisted(List<String> labels) {
        // A null or empty label list never matches the blacklist; each label is lowercased before
        // lookup.
        if (labels == null || labels.isEmpty()) return false;
        for (String label : labels) {
            if (blacklistedLabels.contains(label.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Returns the per-species limit for the given species, or -1 if no limit is set.
     *
     * @param speciesName species name, compared case-insensitively
     */
    public int getSpeciesLimit(String speciesName) {
        // A null name also gets -1. Names are compared case-insensitively on both sides and the
        // first match wins, so a later duplicate entry is never read; max is returned as stored,
        // without clamping.
        if (speciesName == null) return -1;
        String lower = speciesName.toLowerCase();
        for (SpeciesLimit sl : speciesLimits)
            if (sl.species != null && sl.species.toLowerCase().equals(lower))
                return sl.max;
        return -1;
    }

    // Uses the fabric-permissions-api via reflection so it stays an optional dependency
    private boolean hasPermission(class_3222 player, String node) {
        // The class and method are looked up again on each call. When the Permissions class is
        // absent, every rank check returns false, so resolveLimit falls through to the dimension
        // and default limits.
        try {
            Class<?> c = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            Method m = c.getMethod("check",
                    class_2172.class, String.class, boolean.class);
            // The player's own command source is the class_2172 argument, and false is the result
            // when the node is unset.
            return (Boolean) m.invoke(null, player.method_5671(), node, false);
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (Exception e) {
            // Any other reflective failure is logged as a warning and counts as not holding the
            // node.
            PastureLimitMod.LOGGER.warn("[PastureLimit] Permission check failed for '{}': {}", node, e.getMessage());
            return false;
        }
    }

    public String buildDenyMessage(int current, int max) {
        // String.replace substitutes every occurrence, so the template "(%current%/%max%)" with 4
        // and 4 gives "(4/4)".
        return denyMessage.replace("%current%", String.valueOf(current)).replace("%max%", String.valueOf(max));
    }

    public String buildBlacklistDenyMessage(String speciesName) {
        // A null name shows a fixed placeholder phrase. Otherwise the first character is
        // uppercased and the rest lowercased, so "MEWTWO" becomes "Mewtwo".
        String display = speciesName == null ? "that Pokémon"
                : Character.toUpperCase(speciesName.charAt(0)) + speciesName.substring(1).toLowerCase();
        return blacklistDenyMessage.replace("%species%", display);
    }

    public String buildSpeciesLimitDenyMessage(String speciesName, int current, int max) {
        String display = speciesName == null ? "that Pokémon"
                : Character.toUpperCase(speciesName.charAt(0)) + speciesName.substring(1).toLowerCase();
        return speciesLimitDenyMessage
                .replace("%species%", display)
                .replace("%current%", String.valueOf(current))
                .replace("%max%", String.valueOf(max));
    }

    public int getDefaultLimit() { return defaultLimit; }
    public boolean isAllowStacking() { return allowStacking; }
    public int getMaxStackedLimit() { return maxStackedLimit; }
    public boolean isPreventBypassCreative() { return preventBypassCreative; }
    public boolean isNotifyOnDeny() { return notifyOnDeny; }
    /**
     * Returns the live map, not a copy; PastureLimitCommand mutates it directly.
     */
    public Map<String, Integer> getPerPlayerLimits() { return perPlayerLimits; }
    public Map<String, Integer> getPerDimensionLimits() { return perDimensionLimits; }
    public List<RankLimit> getRankLimits() { return rankLimits; }
    public List<String> getBlacklistedSpecies() { return blacklistedSpecies; }
    public List<String> getBlacklistedLabels() { return blacklistedLabels; }
    public List<SpeciesLimit> getSpeciesLimits() { return speciesLimits; }

    /**
     * The empty constructor lets Gson build entries from JSON; defaultConfig uses the two-argument
     * one.
     */
    public static class RankLimit {
        @SerializedName("permission_node") public String permissionNode;
        @SerializedName("limit") public int limit;
        public RankLimit() {}
        public RankLimit(String permissionNode, int limit) { this.permissionNode = permissionNode; this.limit = limit; }
    }

    public static class SpeciesLimit {
        @SerializedName("species") public String species;
        @SerializedName("max") public int max;
        public SpeciesLimit() {}
        public SpeciesLimit(String species, int max) { this.species = species; this.max = max; }
    }
}
