// stand-in for the game's client: only the names that the mixin and WindowFocus look up.
package net.minecraft.client;

public class MinecraftClient {

	private static MinecraftClient instance;
	private volatile boolean windowFocused = true;

	public MinecraftClient() {
		instance = this;
	}

	public static MinecraftClient getInstance() {
		return instance;
	}

	public boolean isWindowFocused() {
		return windowFocused;
	}

	public void onWindowFocusChanged(boolean focused) {
		windowFocused = focused;
	}

	public void close() {
	}
}
