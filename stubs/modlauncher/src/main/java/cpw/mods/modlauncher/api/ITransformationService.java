// Stand-in for ModLauncher's ITransformationService, which no registry serves here: only the
// members that the updater's service overrides. The stand-in launcher calls them in this order.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    /** Called first, with the names of the other services found. */
    void onLoad(IEnvironment env, Set<String> otherServices);

    void initialize(IEnvironment environment);

    List<ITransformer> transformers();
}
