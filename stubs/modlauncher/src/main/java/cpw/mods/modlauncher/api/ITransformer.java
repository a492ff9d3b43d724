// Stand-in for ModLauncher's ITransformer, which no registry serves here. The updater returns none,
// so it needs no members.
package cpw.mods.modlauncher.api;

public interface ITransformer {
}
