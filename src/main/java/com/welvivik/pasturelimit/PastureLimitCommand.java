/*
 * Registers the /pasturelimit command tree and its five handlers, each of which reads or edits the
 * shared config object fetched from PastureLimitMod.getConfig() on every call. The info and check
 * handlers only read. The setplayer and removeplayer handlers change the live per-player map and
 * then call save() so the JSON file matches memory. The reload handler swaps in a freshly loaded
 * object. Replies go back to the command source as section-sign colour-coded text, and every
 * handler returns 1.
 */
package com.welvivik.pasturelimit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.welvivik.pasturelimit.config.PastureLimitConfig;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class PastureLimitCommand {

    /**
     * The requires predicate sits on the root literal, so Brigadier applies it to every subcommand
     * and the children need no checks of their own. The parser enforces the 0..9999 bounds on
     * limit before executeSetPlayer runs, so this command cannot store a negative (unlimited)
     * override.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("pasturelimit")
                        .requires(src -> src.method_9259(2))

                        .then(class_2170.method_9247("reload")
                                .executes(PastureLimitCommand::executeReload))

                        .then(class_2170.method_9247("info")
                                .executes(PastureLimitCommand::executeInfo))

                        .then(class_2170.method_9247("check")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(PastureLimitCommand::executeCheck)))

                        // Live override — sets and permanently saves to config (survives restart)
                        .then(class_2170.method_9247("setplayer")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .then(class_2170.method_9244("limit", IntegerArgumentType.integer(0, 9999))
                                                .executes(PastureLimitCommand::executeSetPlayer))))

                        // Removes the per-player override from config
                        .then(class_2170.method_9247("removeplayer")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(PastureLimitCommand::executeRemovePlayer)))
        );
    }

    /**
     * The key is the string from target.method_5845(), the same key resolveLimit checks first, so
     * this override outranks ranks, dimensions and the default. put replaces any earlier value for
     * that player. Any exception, including a failed argument lookup, becomes a red chat message
     * instead of a command error.
     */
    private static int executeSetPlayer(CommandContext<class_2168> ctx) {
        try {
            class_3222 target = class_2186.method_9315(ctx, "player");
            int limit = IntegerArgumentType.getInteger(ctx, "limit");
            PastureLimitConfig config = PastureLimitMod.getConfig();
            config.getPerPlayerLimits().put(target.method_5845(), limit);
            // Persist to config file immediately — changes survive server restart
            config.save();
            ctx.getSource().method_45068(class_2561.method_43470(
                    "§a[PastureLimit] Set pasture limit for §f" + target.method_5477().getString()
                            + " §ato §e" + limit + "§a. (Saved to config)"));
        } catch (Exception e) {
            ctx.getSource().method_45068(class_2561.method_43470(
                    "§c[PastureLimit] Failed: " + e.getMessage()));
        }
        return 1;
    }

    private static int executeRemovePlayer(CommandContext<class_2168> ctx) {
        try {
            class_3222 target = class_2186.method_9315(ctx, "player");
            PastureLimitConfig config = PastureLimitMod.getConfig();
            // remove returns the previous value or null, so removed is false when the player had
            // no override; save() still runs in both cases and rewrites the file.
            boolean removed = config.getPerPlayerLimits().remove(target.method_5845()) != null;
            // Persist removal to config file
            config.save();
            if (removed) {
                ctx.getSource().method_45068(class_2561.method_43470(
                        "§a[PastureLimit] Removed per-player override for §f"
                                + target.method_5477().getString() + "§a."));
            } else {
                ctx.getSource().method_45068(class_2561.method_43470(
                        "§e[PastureLimit] No per-player override found for §f"
                                + target.method_5477().getString() + "§e."));
            }
        } catch (Exception e) {
            ctx.getSource().method_45068(class_2561.method_43470(
                    "§c[PastureLimit] Failed: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * The shared config is replaced by whatever loadOrCreate returns, so if the file cannot be
     * parsed the defaults take effect in memory while the file on disk stays as it was.
     */
    private static int executeReload(CommandContext<class_2168> ctx) {
        PastureLimitMod.reloadConfig();
        ctx.getSource().method_45068(class_2561.method_43470("§a[PastureLimit] Config reloaded."));
        return 1;
    }

    private static int executeInfo(CommandContext<class_2168> ctx) {
        PastureLimitConfig config = PastureLimitMod.getConfig();

        ctx.getSource().method_45068(class_2561.method_43470("§6[PastureLimit] Current config:"));
        ctx.getSource().method_45068(class_2561.method_43470("  §fDefault limit: §e" + config.getDefaultLimit()));
        ctx.getSource().method_45068(class_2561.method_43470("  §fAllow stacking: §e" + config.isAllowStacking()));
        ctx.getSource().method_45068(class_2561.method_43470("  §fMax stacked limit: §e" + config.getMaxStackedLimit()));
        ctx.getSource().method_45068(class_2561.method_43470("  §fCreative bypass prevented: §e" + config.isPreventBypassCreative()));
        ctx.getSource().method_45068(class_2561.method_43470("  §fRank overrides: §e" + config.getRankLimits().size()));
        ctx.getSource().method_45068(class_2561.method_43470("  §fPer-player overrides: §e" + config.getPerPlayerLimits().size()));
        ctx.getSource().method_45068(class_2561.method_43470("  §fDimension overrides: §e" + config.getPerDimensionLimits().size()));
        ctx.getSource().method_45068(class_2561.method_43470("  §fBlacklisted species: §e" + config.getBlacklistedSpecies().size()));
        // Joins the labels with commas, so [legendary, mythical] becomes "legendary, mythical". An
        // empty list has no reduction result, so "none" is shown. The other collections are
        // reported only as counts.
        ctx.getSource().method_45068(class_2561.method_43470("  §fBlacklisted labels: §e" +
                config.getBlacklistedLabels().stream().reduce((a, b) -> a + ", " + b).orElse("none")));
        ctx.getSource().method_45068(class_2561.method_43470("  §fPer-species limits: §e" + config.getSpeciesLimits().size()));

        return 1;
    }

    private static int executeCheck(CommandContext<class_2168> ctx) {
        try {
            class_3222 target = class_2186.method_9315(ctx, "player");
            // This string is the exact key matched against per_dimension_limits, so the reply
            // shows what the lookup used.
            String dim = target.method_51469().method_27983().method_29177().toString();
            int limit = PastureLimitMod.getConfig().resolveLimit(target, dim);
            // resolveLimit yields -1 for unlimited, because negatives are clamped to -1, and that
            // value is printed as the word unlimited; a limit of 0 prints as 0.
            ctx.getSource().method_45068(class_2561.method_43470(
                    "§a[PastureLimit] §f" + target.method_5477().getString() +
                            " §7(dim: " + dim + ")§f → limit: §e" +
                            (limit < 0 ? "unlimited" : limit)));
        } catch (Exception e) {
            // Every failure here is reported as a missing player, including one thrown from
            // resolveLimit.
            ctx.getSource().method_45068(class_2561.method_43470("§c[PastureLimit] Player not found."));
        }
        return 1;
    }
}
