// stand-in for fabric loader's client entrypoint type; the real one ships with the loader.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
