// Stand-in for WTHIT (not served from Maven Central): the host's part. As the mods start, it reads each mod's waila_plugins.json,
// creates the plugins declared for this side ("*", "client" or "server") and has them register: the common plugins their options,
// on a client the client plugins their tooltip providers. What they register is kept, so the tooltip of an entity is built from the
// head providers registered for its class, in the order of their priorities (nothing draws it).
package mcp.mobius.waila.standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mcp.mobius.waila.api.IEntityComponentProvider;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.ITooltipComponent;
import mcp.mobius.waila.api.ITooltipLine;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class WailaHost implements ModInitializer, ClientModInitializer {
    /** The plugins of this side, as the mods declared them. */
    private static final List<Object> PLUGINS = new ArrayList<>();
    /** The options that the plugins declared, with their defaults (nothing changes them here). */
    public static final Map<Identifier, Boolean> OPTIONS = new LinkedHashMap<>();
    /** The providers of the tooltips' heads, in the order they were registered. */
    public static final List<Head> HEADS = new ArrayList<>();

    /** A head provider for the entities of a class, with its priority (lower first). */
    public record Head(IEntityComponentProvider provider, Class<?> type, int priority) {
    }

    @Override
    public void onInitialize() {
        PLUGINS.clear();
        String side = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT ? "client" : "server";
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            Path file = mod.findPath("waila_plugins.json").orElse(null);
            if (file == null) continue;
            for (Map.Entry<String, JsonElement> entry : read(file).entrySet()) {
                JsonObject plugin = entry.getValue().getAsJsonObject();
                String pluginSide = plugin.has("side") ? plugin.get("side").getAsString() : "*";
                if (pluginSide.equals("*") || pluginSide.equals(side)) PLUGINS.add(create(plugin.get("initializer").getAsString()));
            }
        }
        for (Object plugin : PLUGINS) {
            if (plugin instanceof IWailaCommonPlugin common) common.register(OPTIONS::put);
        }
    }

    @Override
    public void onInitializeClient() {
        for (Object plugin : PLUGINS) {
            if (plugin instanceof IWailaClientPlugin client) client.register((provider, type, priority) -> HEADS.add(new Head(provider, type, priority)));
        }
    }

    /** The tooltip of the entity: the head providers of its class, by priority, each add what they add. */
    public static Tooltip tooltip(Entity entity) {
        Tooltip tooltip = new Tooltip();
        HEADS.stream().filter(head -> head.type().isInstance(entity)).sorted(Comparator.comparingInt(Head::priority))
                .forEach(head -> head.provider().appendHead(tooltip, () -> entity, key -> OPTIONS.getOrDefault(key, false)));
        return tooltip;
    }

    private static JsonObject read(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private static Object create(String initializer) {
        try {
            return Class.forName(initializer).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the WTHIT plugin " + initializer, e);
        }
    }

    /** A tooltip's lines by id, each made of components side by side. */
    public static final class Tooltip implements ITooltip {
        public final Map<Identifier, Line> lines = new LinkedHashMap<>();

        @Override
        public ITooltipLine getLine(Identifier id) {
            return lines.get(id);
        }

        @Override
        public ITooltipLine setLine(Identifier id, ITooltipComponent component) {
            Line line = new Line();
            lines.put(id, line);
            return line.with(component);
        }
    }

    public static final class Line implements ITooltipLine {
        public final List<ITooltipComponent> components = new ArrayList<>();

        @Override
        public Line with(ITooltipComponent component) {
            components.add(component);
            return this;
        }
    }
}
