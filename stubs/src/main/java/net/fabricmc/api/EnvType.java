// Stand-in for Fabric Loader's EnvType: the physical side, client or server.
package net.fabricmc.api;

public enum EnvType {
	CLIENT,
	SERVER
}
