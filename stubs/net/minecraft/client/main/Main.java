// Stand-in for the client start, with the loader's part (stubs/, see README): java ... Main [chatplus],
// then typed lines (see Session). It weaves the mod's mixins into the client with the real Mixin library.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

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
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class Main {
	/** The classes each client defines for itself, as the Mixin transformer leaves them. */
	private static final Pattern CLIENT = Pattern.compile("(net\\.minecraft\\.client|net\\.neoforged\\.neoforge\\.client|dev\\.jalvatec\\.chat)\\.");
	private static IMixinTransformer transformer;

	/**
	 * Unlike the game's Main, which parses launch options and opens a window, this one reads only
	 * the word chatplus from its arguments and then feeds each non-blank input line to one client.
	 */
	public static void main(String[] args) throws Exception {
		Consumer<String> client = start(List.of(args).contains("chatplus"), new ArrayList<>());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) client.accept(line);
	}

	/**
	 * Names the loaded mods, makes a fresh bus and a client on woven classes of its own (so ChatClient
	 * reads the mod list again), creates the client's @Mod classes there, and returns its Session as
	 * a Consumer, a type both sides share.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Consumer<String> start(boolean chatplus, List<String> printed) throws Exception {
		// The mod list is written by hand here, whereas in NeoForge the loader fills it from the
		// mods it finds.
		ModList.get().loaded.clear();
		ModList.get().loaded.addAll(List.of("minecraft", "neoforge", "jalvatec_chat"));
		if (chatplus) ModList.get().loaded.add("chatplus");
		// Each start gets a fresh game bus, so the listeners of an earlier client are not called;
		// in NeoForge, EVENT_BUS is one final bus for the whole run.
		NeoForge.EVENT_BUS = BusBuilder.builder().build();
		if (transformer == null) weave();
		ClassLoader loader = new ClassLoader(Main.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!CLIENT.matcher(name).lookingAt()) return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c != null) return c;
					byte[] b = transformer.transformClassBytes(name, name, bytes(name));
					return defineClass(name, b, 0, b.length);
				}
			}
		};
		Consumer<String> session = (Consumer<String>) loader.loadClass(Session.class.getName()).getConstructor(List.class).newInstance(printed);
		for (String name : List.of("dev.jalvatec.chat.JalvatecChat", "dev.jalvatec.chat.ChatClient")) {
			Class<?> mod = Class.forName(name, false, loader);
			// Only no-argument constructors are called here, whereas NeoForge can also pass a @Mod
			// constructor its mod event bus, its container or the dist.
			if (List.of(mod.getAnnotation(Mod.class).dist()).contains(Dist.CLIENT)) mod.getConstructor().newInstance();
		}
		return session;
	}

	/** Once per JVM: Mixin starts (in the default phase, see Service) on the client side, with the mod's config. */
	private static void weave() throws Exception {
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		Mixins.addConfiguration("jalvatec_chat.mixins.json");
		transformer = Service.factory.createTransformer();
	}

	private static byte[] bytes(String name) throws ClassNotFoundException {
		try (InputStream in = Main.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) throw new ClassNotFoundException(name);
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	/** The Mixin service of this start: classes and their bytes come from the class path; it starts in the default phase. */
	public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
		static IMixinTransformerFactory factory;

		@Override
		public void offer(IMixinInternal internal) {
			if (internal instanceof IMixinTransformerFactory f) factory = f;
			super.offer(internal);
		}

		@Override
		public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.DEFAULT; }
		public String getName() { return "client start"; }
		public boolean isValid() { return true; }
		public IClassProvider getClassProvider() { return this; }
		public IClassBytecodeProvider getBytecodeProvider() { return this; }
		public ITransformerProvider getTransformerProvider() { return null; }
		public IClassTracker getClassTracker() { return null; }
		public IMixinAuditTrail getAuditTrail() { return null; }
		public Collection<String> getPlatformAgents() { return List.of(); }
		public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
		public InputStream getResourceAsStream(String name) { return Main.class.getClassLoader().getResourceAsStream(name); }
		public URL[] getClassPath() { return new URL[0]; }
		public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, false); }
		public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, Main.class.getClassLoader()); }
		public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }
		public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true, 0); }
		public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException { return getClassNode(name, runTransformers, 0); }

		public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
			ClassNode node = new ClassNode();
			new ClassReader(bytes(name)).accept(node, readerFlags);
			return node;
		}
	}

	/** Mixin's global properties, kept in a map. */
	public static final class Properties implements IGlobalPropertyService {
		private record Key(String name) implements IPropertyKey {}
		private final Map<IPropertyKey, Object> map = new HashMap<>();

		public IPropertyKey resolveKey(String name) { return new Key(name); }
		@SuppressWarnings("unchecked")
		public <T> T getProperty(IPropertyKey key) { return (T) map.get(key); }
		public void setProperty(IPropertyKey key, Object value) { map.put(key, value); }
		@SuppressWarnings("unchecked")
		public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) map.getOrDefault(key, defaultValue); }

		public String getPropertyString(IPropertyKey key, String defaultValue) {
			Object value = map.getOrDefault(key, defaultValue);
			return value == null ? null : value.toString();
		}
	}
}
