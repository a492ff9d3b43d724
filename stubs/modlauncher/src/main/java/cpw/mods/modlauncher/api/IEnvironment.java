// Stand-in for ModLauncher's IEnvironment, which no registry serves here: the typed properties that
// the updater's service reads.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    /** A property's name and type. */
    record Key<T>(String name, Class<T> type) {}

    final class Keys {
        /** The game folder, which holds mods/ and config/. */
        public static final Supplier<Key<Path>> GAMEDIR = () -> new Key<>("gamedir", Path.class);
        /** The launch target, e.g. forgeclient or forgeserver. */
        public static final Supplier<Key<String>> LAUNCHTARGET = () -> new Key<>("launchtarget", String.class);

        private Keys() {}
    }
}
