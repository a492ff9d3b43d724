/*
 * Hooks into the ModLauncher transformation-service lifecycle to run the updater during launcher
 * initialization. initialize resolves the game directory and runs updates only for the Forge
 * client and server launch targets on Minecraft 1.20.1 with Forge 47, keeping the resulting
 * session in a static field. clientBridge reads that field later to forward review requests, and a
 * shutdown hook closes the session. No transformers are supplied.
 */
package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import dev.tc4.updater.ReleaseApi;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraftforge.fml.loading.FMLLoader;

public final class UpdaterService implements ITransformationService {
    private static final System.Logger LOG = System.getLogger("ThaumcraftUpdater");
    static Path gameDirectory;
    private static UpdateEngine.Session session;

    /**
     * Returns a bridge that answers each request through the session's review handler, or with a
     * fixed empty JSON reply when no session was started or it has no review, as on a skipped
     * launch target.
     */
    public static Function<String, String> clientBridge() {
        return request -> session != null && session.review() != null
                ? session.review().handle(request) : "{\"offers\":[],\"choices\":{},\"error\":\"\"}";
    }

    @Override
    public String name() {
        return "thaumcraftupdater";
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
    }

    @Override
    public void initialize(IEnvironment environment) {
        // Set before the target check, so the directory is recorded even when updates are skipped.
        gameDirectory = environment.getProperty(IEnvironment.Keys.GAMEDIR.get()).orElseThrow()
                .toAbsolutePath().normalize();
        String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
        if (!target.equals("forgeclient") && !target.equals("forgeserver")) {
            log("Skipping updates for development/non-production launch target: " + target);
            return;
        }
        String loader = FMLLoader.class.getModule().getDescriptor().rawVersion().orElse(null);
        // The raw module version is expected in Minecraft-Forge form, for example 1.20.1-47.2.0,
        // from which the context below takes 47.2.0.
        if (loader == null || !loader.startsWith("1.20.1-47.")) {
            throw new IllegalStateException("ThaumcraftUpdater requires Minecraft 1.20.1 / Forge 47");
        }
        var context = new UpdateEngine.Context("1.20.1", loader.substring("1.20.1-".length()),
                target.equals("forgeclient") ? "CLIENT" : "SERVER");
        log("EARLY_UPDATE_BEGIN");
        // Runs synchronously, so launcher initialization waits for start to return.
        session = new UpdateEngine(
                new ReleaseApi(ReleaseApi.PUBLIC_SERVER), UpdaterService::log)
                .start(gameDirectory, context);
        // Closing the session on JVM exit releases the updater lock; a failure to close is only
        // logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { session.close(); } catch (IOException error) {
                log("Could not release updater lock: " + error.getMessage());
            }
        }, "ThaumcraftUpdater lock release"));
        log("EARLY_UPDATE_COMPLETE: " + session.result().message());
    }

    private static void log(String message) {
        LOG.log(System.Logger.Level.INFO, "[ThaumcraftUpdater] " + message);
    }

    @Override
    public List<ITransformer> transformers() {
        return List.of();
    }
}
