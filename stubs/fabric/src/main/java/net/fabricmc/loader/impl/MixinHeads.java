// Stand-in for the Fabric loader (not served from Maven Central): applies the mods' mixin handlers that inject at the
// head of a static method ("@Inject(method = ..., at = @At("HEAD"))" in a class named by a mixin config), when the
// stand-in game calls net.minecraft.standin.Hooks.HEAD_INJECTOR from that method. Other injections are not applied.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.minecraft.standin.Hooks;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

final class MixinHeads {
    private static final List<String> CLASSES = new ArrayList<>();
    private static final Map<Class<?>, Set<String>> TARGETS = new HashMap<>();

    private MixinHeads() {
    }

    /** Reads a mixin config from the class path: its package and the mixin classes for the environment. */
    static synchronized void addConfig(String resource, EnvType env) {
        try (Reader reader = new InputStreamReader(MixinHeads.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            for (String side : List.of("mixins", env == EnvType.CLIENT ? "client" : "server")) {
                if (!config.has(side)) continue;
                for (JsonElement name : config.getAsJsonArray(side)) CLASSES.add(pkg + "." + name.getAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the mixin config " + resource, e);
        }
        Hooks.HEAD_INJECTOR = MixinHeads::inject;
    }

    /** The classes a mixin targets: its @Mixin annotation is kept in the class file only, so it is read from there. */
    private static Set<String> targets(Class<?> mixin) {
        return TARGETS.computeIfAbsent(mixin, m -> {
            Set<String> names = new HashSet<>();
            String file = m.getName().replace('.', '/') + ".class";
            try (InputStream in = m.getClassLoader().getResourceAsStream(file)) {
                if (in == null) return names;
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitArray(String name) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visit(String unused, Object value) {
                                        if (value instanceof Type type) names.add(type.getClassName());
                                        else if (value instanceof String text) names.add(text.replace('/', '.'));
                                    }
                                };
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return names;
        });
    }

    private static synchronized Object inject(Class<?> owner, String method, Object... args) {
        for (String name : CLASSES) {
            Class<?> mixin;
            try {
                mixin = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!targets(mixin).contains(owner.getName())) continue;
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null || !Modifier.isStatic(handler.getModifiers()) || !Arrays.asList(inject.method()).contains(method)) continue;
                if (Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) continue;
                Class<?> callback = handler.getParameterTypes()[handler.getParameterCount() - 1];
                CallbackInfo info = callback == CallbackInfoReturnable.class
                        ? new CallbackInfoReturnable<>(method, inject.cancellable())
                        : new CallbackInfo(method, inject.cancellable());
                Object[] call = Arrays.copyOf(args, args.length + 1);
                call[args.length] = info;
                try {
                    handler.setAccessible(true);
                    handler.invoke(null, call);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (info.isCancelled()) {
                    return info instanceof CallbackInfoReturnable<?> returnable ? returnable.getReturnValue() : null;
                }
            }
        }
        return Hooks.NOT_CANCELLED;
    }
}
