/*
 * Fabric entry point that loads the config into a static field at start-up and registers the
 * command tree. The static accessors give every other class the one shared config object, and
 * reloadConfig replaces it.
 */
package com.welvivik.pasturelimit;

import com.welvivik.pasturelimit.config.PastureLimitConfig;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PastureLimitMod implements ModInitializer {

    public static final String MOD_ID = "pasturelimit";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Null until onInitialize runs. Callers should go through getConfig() each time, since
     * reloadConfig swaps the reference.
     */
    private static PastureLimitConfig config;

    @Override
    public void onInitialize() {
        LOGGER.info("[PastureLimit] Initializing PastureLimit v1.0.0");

        config = PastureLimitConfig.loadOrCreate();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                PastureLimitCommand.register(dispatcher)
        );

        LOGGER.info("[PastureLimit] Config loaded. Default limit: {}", config.getDefaultLimit());
        LOGGER.info("[PastureLimit] Ready.");
    }

    public static PastureLimitConfig getConfig() {
        return config;
    }

    public static void reloadConfig() {
        config = PastureLimitConfig.loadOrCreate();
        LOGGER.info("[PastureLimit] Config reloaded. Default limit: {}", config.getDefaultLimit());
    }
}
