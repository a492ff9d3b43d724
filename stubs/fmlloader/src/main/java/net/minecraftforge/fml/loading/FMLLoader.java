// Stand-in for Forge's FMLLoader, which no registry serves here. The updater only reads the version
// of the module that holds this class, so the class is empty; stubs/fmlloader/pom.xml sets that version.
package net.minecraftforge.fml.loading;

public final class FMLLoader {
    private FMLLoader() {}
}
