// stand-in for the loader's environment; the stand-in launcher sets dist.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
	public enum Dist { CLIENT, DEDICATED_SERVER }

	public static Dist dist;
}
