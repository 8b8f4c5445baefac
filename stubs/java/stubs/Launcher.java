// stand-in for the game's launcher and its mod loaders, which are not served. It plays fabric
// (the served mixin library applies the mod's mixins to the game's classes, then the client
// entrypoint runs) or forge / neoforge (dist is set, the @Mod class constructed), then takes the
// commands focus, blur and close from standard input.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class Launcher {

	static final GameLoader LOADER = new GameLoader(Launcher.class.getClassLoader());

	// usage: fabric | forge [server] | neoforge [server]
	public static void main(String[] args) throws Exception {
		// jna reads os.name once, so it keeps the real one; the mod, which reads it later, sees
		// windows.
		Class.forName("com.sun.jna.NativeLibrary");
		System.setProperty("os.name", "Windows 10");

		boolean server = args.length > 1 && args[1].equals("server");
		String entry = "com.obnevio.stickykeysdisable.ForgeMod";
		if (args[0].equals("fabric")) {
			JsonObject mod = new JsonParser().parse(new InputStreamReader(
					LOADER.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
			MixinBootstrap.init();
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			for (JsonElement config : mod.getAsJsonArray("mixins")) {
				Mixins.addConfiguration(config.getAsString());
			}
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
			LOADER.transformer = ((Service) MixinService.getService()).transformer();
			// Only the first client entrypoint is read, and only as a plain class-name string;
			// Fabric Loader runs every listed client entrypoint and also accepts entries written
			// as objects naming an adapter.
			entry = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
		} else if (args[0].equals("forge")) {
			net.minecraftforge.fml.loading.FMLEnvironment.dist = server
					? net.minecraftforge.fml.loading.FMLEnvironment.Dist.DEDICATED_SERVER
					: net.minecraftforge.fml.loading.FMLEnvironment.Dist.CLIENT;
		} else {
			net.neoforged.fml.loading.FMLEnvironment.dist = server
					? net.neoforged.fml.loading.FMLEnvironment.Dist.DEDICATED_SERVER
					: net.neoforged.fml.loading.FMLEnvironment.Dist.CLIENT;
		}

		// a dedicated server has no client window
		Class<?> type = LOADER.loadClass("net.minecraft.client.MinecraftClient");
		Object client = server ? null : type.getConstructor().newInstance();
		// For forge and neoforge the class name is fixed in entry and the class is built with its
		// no-argument constructor, whereas those loaders find the mod class by its @Mod
		// annotation.
		Object mod = LOADER.loadClass(entry).getConstructor().newInstance();
		if (mod instanceof ClientModInitializer initializer) {
			initializer.onInitializeClient();
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("close");) {
			line = line.trim();
			if (client != null && (line.equals("focus") || line.equals("blur"))) {
				type.getMethod("onWindowFocusChanged", boolean.class).invoke(client, line.equals("focus"));
			}
		}
		if (client != null) {
			type.getMethod("close").invoke(client);
		}
		System.exit(0);
	}

	/** defines the game's and the mod's classes itself, passing the game's through the mixins. */
	static final class GameLoader extends ClassLoader {

		volatile IMixinTransformer transformer;

		GameLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("net.minecraft.") && !name.startsWith("com.obnevio.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					byte[] bytes = bytes(name);
					if (transformer != null && name.startsWith("net.minecraft.")) {
						bytes = transformer.transformClassBytes(name, name, bytes);
					}
					c = defineClass(name, bytes, 0, bytes.length);
				}
				return c;
			}
		}

		byte[] bytes(String name) throws ClassNotFoundException {
			try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
				if (in == null) {
					throw new ClassNotFoundException(name);
				}
				return in.readAllBytes();
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/** the minimal mixin service, named in META-INF/services. */
	public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

		IMixinTransformer transformer() {
			return getInternal(IMixinTransformerFactory.class).createTransformer();
		}

		@Override
		public String getName() {
			return "stand-in launcher";
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public IClassProvider getClassProvider() {
			return this;
		}

		@Override
		public IClassBytecodeProvider getBytecodeProvider() {
			return this;
		}

		@Override
		public ITransformerProvider getTransformerProvider() {
			return null;
		}

		@Override
		public IClassTracker getClassTracker() {
			return null;
		}

		@Override
		public IMixinAuditTrail getAuditTrail() {
			return null;
		}

		@Override
		public Collection<String> getPlatformAgents() {
			return List.of();
		}

		@Override
		public IContainerHandle getPrimaryContainer() {
			return new ContainerHandleVirtual(getName());
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			return LOADER.getResourceAsStream(name);
		}

		@Override
		public URL[] getClassPath() {
			return new URL[0];
		}

		@Override
		public Class<?> findClass(String name) throws ClassNotFoundException {
			return findClass(name, true);
		}

		@Override
		public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
			return Class.forName(name, initialize, LOADER);
		}

		@Override
		public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
			return Class.forName(name, initialize, Launcher.class.getClassLoader());
		}

		@Override
		public ClassNode getClassNode(String name) throws ClassNotFoundException {
			return getClassNode(name, true);
		}

		@Override
		public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
			return getClassNode(name, runTransformers, 0);
		}

		@Override
		public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
				throws ClassNotFoundException {
			ClassNode node = new ClassNode();
			new ClassReader(LOADER.bytes(name.replace('/', '.'))).accept(node, readerFlags);
			return node;
		}
	}

	/** mixin's global properties, kept in this jvm. */
	public static final class Properties implements IGlobalPropertyService {

		private record Key(String name) implements IPropertyKey {
		}

		private final Map<IPropertyKey, Object> values = new HashMap<>();

		@Override
		public IPropertyKey resolveKey(String name) {
			return new Key(name);
		}

		@Override
		public <T> T getProperty(IPropertyKey key) {
			return getProperty(key, null);
		}

		@Override
		public synchronized void setProperty(IPropertyKey key, Object value) {
			values.put(key, value);
		}

		@Override
		@SuppressWarnings("unchecked")
		public synchronized <T> T getProperty(IPropertyKey key, T fallback) {
			return (T) values.getOrDefault(key, fallback);
		}

		@Override
		public String getPropertyString(IPropertyKey key, String fallback) {
			Object value = getProperty(key, null);
			return value == null ? fallback : value.toString();
		}
	}
}
