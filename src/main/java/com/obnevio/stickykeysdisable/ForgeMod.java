package com.obnevio.stickykeysdisable;

import net.minecraftforge.fml.common.Mod;

@Mod("sticky_keys_disable")
@net.neoforged.fml.common.Mod("sticky_keys_disable")
public class ForgeMod {

	public ForgeMod() {
		// a dedicated server has no window to watch, so nothing is started there.
		if (!isClient()) {
			return;
		}
		AntiStickyK.start();
	}

	// looks up the dist reflectively so one jar runs on forge and neoforge;
	// assumes client when nothing can be found
	private static boolean isClient() {
		for (String cls : new String[] {
				"net.minecraftforge.fml.loading.FMLEnvironment",
				"net.neoforged.fml.loading.FMLEnvironment"
		}) {
			try {
				Object dist = Class.forName(cls).getField("dist").get(null);
				return dist.toString().toUpperCase().contains("CLIENT");
			} catch (Throwable ignored) {
			}
		}
		// last fallback, used when neither FMLEnvironment exposes a readable dist field.
		try {
			Object dist = Class.forName("net.neoforged.fml.loading.FMLLoader")
					.getMethod("getDist")
					.invoke(null);
			return dist.toString().toUpperCase().contains("CLIENT");
		} catch (Throwable ignored) {
		}
		return true;
	}
}
