// Stand-in for the host: does ModLauncher's part in starting the transformation services found
// through their service registration, and, on a client, the game's startup review screen, which
// passes JSON requests to the updater's client bridge. It starts no game.
package dev.tc4.stubs;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Function;

public final class Launcher {
    private Launcher() {}

    /** Usage: Launcher GAME_FOLDER LAUNCH_TARGET. On a client target, reads review requests from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: Launcher GAME_FOLDER LAUNCH_TARGET");
            System.exit(2);
        }
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %5$s%6$s%n");
        }
        launch(Path.of(args[0]), args[1]);
        if (args[1].startsWith("forgeclient")) {
            // The game's review screen reaches the updater by this fixed name.
            @SuppressWarnings("unchecked")
            var bridge = (Function<String, String>) Class.forName("dev.tc4.updater.bootstrap.UpdaterService")
                    .getMethod("clientBridge").invoke(null);
            var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null;) {
                if (!line.isBlank()) System.out.println(bridge.apply(line));
            }
        }
    }

    /** Finds the registered services and calls them as ModLauncher does before mods are scanned. */
    public static void launch(Path game, String target) {
        Map<String, Object> properties = Map.of("gamedir", game, "launchtarget", target);
        IEnvironment environment = new IEnvironment() {
            @Override
            public <T> Optional<T> getProperty(Key<T> key) {
                return Optional.ofNullable(properties.get(key.name())).map(key.type()::cast);
            }
        };
        var services = ServiceLoader.load(ITransformationService.class).stream()
                .map(ServiceLoader.Provider::get).toList();
        for (var service : services) {
            var others = new HashSet<String>();
            services.forEach(other -> others.add(other.name()));
            others.remove(service.name());
            service.onLoad(environment, others);
        }
        services.forEach(service -> service.initialize(environment));
        services.forEach(ITransformationService::transformers);
    }
}
