// Stand-in for Minecraft's class_7225 (RegistryWrapper): class_7874 is the lookup of all registries that registry-aware codecs get.
package net.minecraft;

public interface class_7225 {
	interface class_7874 {
	}
}
