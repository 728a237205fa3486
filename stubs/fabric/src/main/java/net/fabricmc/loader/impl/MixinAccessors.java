// Stand-in for the Fabric loader (not served from Maven Central): a Java agent (-javaagent:stub-fabric-<version>-agent.jar)
// that applies the mods' accessor mixins as the game's classes load, as the loader's class transformer does: an interface
// named by a mixin config of a fabric.mod.json, with @Mixin(Target.class) and @Accessor("field") methods, is added to the
// target class, and each accessor reads (no parameter) or writes (one parameter) the target's field. Other mixins are not
// applied here (see MixinHeads).
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class MixinAccessors implements ClassFileTransformer {
    /** One accessor method of a mixin interface (internal name) on the field of its target. */
    private record Accessor(String mixin, String method, String descriptor, String field) {
    }

    /** The accessors by the internal name of their target class. */
    private final Map<String, List<Accessor>> byTarget;

    private MixinAccessors(Map<String, List<Accessor>> byTarget) {
        this.byTarget = byTarget;
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Map<String, List<Accessor>> byTarget = new HashMap<>();
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = read(mods.nextElement().openStream());
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                InputStream config = loader.getResourceAsStream(name);
                if (config != null) scanConfig(loader, read(config), byTarget);
            }
        }
        instrumentation.addTransformer(new MixinAccessors(byTarget));
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void scanConfig(ClassLoader loader, JsonObject config, Map<String, List<Accessor>> byTarget) throws IOException {
        String pkg = config.get("package").getAsString();
        for (String side : List.of("mixins", "client", "server")) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                String mixin = (pkg + "." + name.getAsString()).replace('.', '/');
                try (InputStream in = loader.getResourceAsStream(mixin + ".class")) {
                    if (in != null) scanMixin(new ClassReader(in), byTarget);
                }
            }
        }
    }

    /** Reads the targets and accessor methods of a mixin interface from its class file (the annotations are kept there only). */
    private static void scanMixin(ClassReader mixin, Map<String, List<Accessor>> byTarget) {
        if ((mixin.getAccess() & Opcodes.ACC_INTERFACE) == 0) return;
        List<String> targets = new ArrayList<>();
        List<Accessor> accessors = new ArrayList<>();
        mixin.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String unused, Object value) {
                                targets.add(value instanceof Type type ? type.getInternalName() : ((String) value).replace('.', '/'));
                            }
                        };
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        if (!annotation.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;")) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            private String field = fieldOf(name);

                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("value") && !((String) value).isEmpty()) field = (String) value;
                            }

                            @Override
                            public void visitEnd() {
                                accessors.add(new Accessor(mixin.getClassName(), name, descriptor, field));
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        for (String target : targets) byTarget.computeIfAbsent(target, t -> new ArrayList<>()).addAll(accessors);
    }

    /** The field an unnamed accessor stands for: getFoo, isFoo and setFoo for foo. */
    private static String fieldOf(String method) {
        for (String prefix : List.of("get", "is", "set")) {
            if (method.startsWith(prefix) && method.length() > prefix.length()) {
                return Character.toLowerCase(method.charAt(prefix.length())) + method.substring(prefix.length() + 1);
            }
        }
        return method;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        List<Accessor> accessors = byTarget.get(className);
        if (accessors == null || redefined != null) return null;
        try {
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            Map<String, String> fields = new HashMap<>();
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    List<String> all = new ArrayList<>(List.of(interfaces == null ? new String[0] : interfaces));
                    accessors.stream().map(Accessor::mixin).distinct().filter(m -> !all.contains(m)).forEach(all::add);
                    super.visit(version, access, name, signature, superName, all.toArray(String[]::new));
                }

                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    if ((access & Opcodes.ACC_STATIC) == 0) fields.put(name, descriptor);
                    return super.visitField(access, name, descriptor, signature, value);
                }

                @Override
                public void visitEnd() {
                    for (Accessor accessor : accessors) {
                        String field = fields.get(accessor.field());
                        if (field != null) addAccessor(cv, className, accessor, field);
                    }
                    super.visitEnd();
                }
            }, 0);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void addAccessor(ClassVisitor out, String owner, Accessor accessor, String field) {
        Type type = Type.getType(field);
        boolean setter = Type.getArgumentTypes(accessor.descriptor()).length == 1;
        MethodVisitor method = out.visitMethod(Opcodes.ACC_PUBLIC, accessor.method(), accessor.descriptor(), null, null);
        method.visitCode();
        method.visitVarInsn(Opcodes.ALOAD, 0);
        if (setter) {
            method.visitVarInsn(type.getOpcode(Opcodes.ILOAD), 1);
            method.visitFieldInsn(Opcodes.PUTFIELD, owner, accessor.field(), field);
            method.visitInsn(Opcodes.RETURN);
        } else {
            method.visitFieldInsn(Opcodes.GETFIELD, owner, accessor.field(), field);
            method.visitInsn(type.getOpcode(Opcodes.IRETURN));
        }
        method.visitMaxs(0, 0);
        method.visitEnd();
    }
}
