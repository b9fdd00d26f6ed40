// Stand-in for FML's mod loading and Mixin's config lookup: finds mods through META-INF/neoforge.mods.toml and starts them.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ModLoader {
    private static final List<String> MIXIN_CONFIGS = new ArrayList<>();

    /**
     * For each mods.toml on the classpath: notes its mixin configs, then scans the classpath root
     * holding it, constructs the @Mod class with the mod bus (its container active meanwhile) and
     * registers each @EventBusSubscriber class on the game bus.
     */
    public static List<ModContainer> loadMods(IEventBus modBus) throws IOException, ReflectiveOperationException, URISyntaxException {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<ModContainer> containers = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<Config> mixins = toml.getOrElse("mixins", List.of());
            mixins.forEach(mixin -> MIXIN_CONFIGS.add(mixin.get("config")));
            Path root = Path.of(url.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
            for (Config mod : toml.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                ModContainer container = new ModContainer();
                for (Class<?> type : classes) {
                    Mod annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals(modId)) {
                        ModLoadingContext.get().setActiveContainer(container);
                        // Only a constructor taking just the bus is tried, while FML also accepts
                        // ones taking the mod container and dist.
                        type.getConstructor(IEventBus.class).newInstance(modBus);
                        ModLoadingContext.get().setActiveContainer(null);
                    }
                }
                for (Class<?> type : classes) {
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && subscriber.modid().equals(modId)) {
                        // Subscribers always go on the game bus here, while FML reads the
                        // annotation's bus and dist settings.
                        NeoForge.EVENT_BUS.register(type);
                    }
                }
                containers.add(container);
            }
        }
        return containers;
    }

    /**
     * The classes the loaded mixin configs list whose @Mixin names the target. @Mixin is kept in
     * the class file only, so it is read with ASM.
     */
    public static List<Class<?>> mixinsFor(Class<?> target) throws IOException, ClassNotFoundException {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Class<?>> found = new ArrayList<>();
        for (String configName : MIXIN_CONFIGS) {
            JsonObject config;
            try (Reader reader = new InputStreamReader(loader.getResourceAsStream(configName), StandardCharsets.UTF_8)) {
                config = new Gson().fromJson(reader, JsonObject.class);
            }
            String pkg = config.get("package").getAsString();
            // Only the common mixins list is read, while Mixin also applies the client and server
            // lists by side.
            for (JsonElement mixin : config.getAsJsonArray("mixins")) {
                String className = pkg + "." + mixin.getAsString();
                List<Object> targets = new ArrayList<>();
                try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            return !descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? null
                                    : new AnnotationVisitor(Opcodes.ASM9) {
                                        @Override
                                        public AnnotationVisitor visitArray(String name) {
                                            return new AnnotationVisitor(Opcodes.ASM9) {
                                                @Override
                                                public void visit(String name, Object value) {
                                                    // Targets named as strings are collected too but
                                                    // never equal the Type below, while Mixin accepts
                                                    // them.
                                                    targets.add(value);
                                                }
                                            };
                                        }
                                    };
                        }
                    }, ClassReader.SKIP_CODE);
                }
                if (targets.contains(Type.getType(target))) {
                    found.add(Class.forName(className, false, loader));
                }
            }
        }
        return found;
    }
}
