// Stand-in for Minecraft's class_6880 (RegistryEntry): a holder of a registered value.
package net.minecraft;

@FunctionalInterface
public interface class_6880<T> {
	T comp_349();
}
