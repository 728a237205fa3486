/*
 * Holds the decoded NPC model definitions on the client and a cache of the models baked from them.
 * A reload listener registered by initialize replaces the definition map, clears the baked cache,
 * the warning set and the humanoid fallback, and then calls ClientNpcHeads.resolve. modelFor
 * serves the humanoid id directly and otherwise returns a cached model or bakes one on first
 * request. It falls back to the humanoid model, logging once per id, when the definition is absent
 * or baking throws. bake follows name paths from the definition through the baked part tree to
 * find the tail, frog and sway parts.
 */
package de.seltavel.wover.story.impl.client.model;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.client.ClientNpcHeads;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.ApiStatus;

/**
 * The character models of the story NPCs, loaded from the {@code wover/npc_model} client resources and baked on first use.
 * A reload clears the baked models. A model that is missing or cannot be built falls back to the humanoid model,
 * with one warning per model.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class NpcModels {
    private static final Identifier RELOADER_ID = LibWoverStory.C.id("npc_models");
    /**
     * Only successful bakes are stored, so a failing model is rebuilt and falls back again on
     * every call, while WARNED keeps its log to one entry per id until the next reload.
     */
    private static final Map<Identifier, StoryNpcModel> BAKED = new ConcurrentHashMap<>();
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * Replaced whole by each reload rather than changed in place, so a reader sees either the old
     * map or the new one.
     */
    private static volatile Map<Identifier, NpcModelDefinition> definitions = Map.of();
    /**
     * Built on first use by humanoid() and reset to null on reload so it is built again.
     */
    private static volatile StoryNpcModel humanoid;

    private NpcModels() {
    }

    /**
     * Until the listener first applies, definitions is empty, so every id but the humanoid one
     * falls back with a warning.
     */
    public static void initialize() {
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(RELOADER_ID, new Loader());
    }

    private static final class Loader extends SimpleJsonResourceReloadListener<NpcModelDefinition> {
        Loader() {
            // Decodes each JSON file under wover/npc_model with NpcModelDefinition.CODEC,
            // including its validate step.
            super(NpcModelDefinition.CODEC, FileToIdConverter.json("wover/npc_model"));
        }

        @Override
        protected void apply(
                Map<Identifier, NpcModelDefinition> loaded,
                ResourceManager manager,
                ProfilerFiller profiler
        ) {
            // The cache and warnings are cleared after the new definitions are set, so no model
            // baked from an old definition survives the reload.
            NpcModels.definitions = Map.copyOf(loaded);
            NpcModels.BAKED.clear();
            NpcModels.WARNED.clear();
            NpcModels.humanoid = null;
            ClientNpcHeads.resolve();
        }
    }

    public static StoryNpcModel modelFor(Identifier id) {
        // The humanoid id never consults definitions, so a resource file with that id has no
        // effect here.
        if (id.equals(StoryNpc.HUMANOID_MODEL)) return humanoid();
        StoryNpcModel cached = BAKED.get(id);
        if (cached != null) return cached;

        NpcModelDefinition definition = definitions.get(id);
        if (definition == null) {
            // The message names the expected asset path, e.g. id ns:guard points at
            // assets/ns/wover/npc_model/guard.json.
            warnOnce(
                    id,
                    "is not loaded (assets/" + id.getNamespace() + "/wover/npc_model/" + id.getPath() + ".json)",
                    null);
            return humanoid();
        }
        try {
            StoryNpcModel baked = bake(definition);
            BAKED.put(id, baked);
            return baked;
        } catch (RuntimeException e) {
            warnOnce(id, "cannot be built", e);
            return humanoid();
        }
    }

    /** The texture size of the model, or 64x64 for a model that is not loaded. */
    public static int[] textureSize(Identifier id) {
        NpcModelDefinition definition = definitions.get(id);
        // A new array is created on each call.
        return definition == null
                ? new int[]{64, 64}
                : new int[]{definition.textureWidth(), definition.textureHeight()};
    }

    /** Bakes a definition without caching or fallback; a broken definition throws. */
    public static StoryNpcModel bake(NpcModelDefinition definition) {
        ModelPart root = NpcModelBuilder.layer(definition).bakeRoot();
        // Null for rigs other than panda and for a panda without a tail; pathTo takes the first
        // tail at any depth.
        ModelPart tail = definition.animation().rig() == NpcModelDefinition.Animation.Rig.PANDA
                ? find(root, definition.pathTo(NpcModelDefinition.TAIL))
                : null;
        StoryNpcModel.Frog frog = null;
        if (definition.animation().rig() == NpcModelDefinition.Animation.Rig.FROG) {
            // The frog root path is just [root], and head and croaking_body are searched only
            // below it, so a part with the same name under another root is not picked.
            frog = StoryNpcModel.Frog.bake(
                    find(root, Optional.of(List.of(NpcModelDefinition.FROG_ROOT))),
                    find(root, definition.pathBelowFrogRoot("head")),
                    find(root, definition.pathBelowFrogRoot("croaking_body")));
        }
        // The sway part is looked up for every rig and is null when no part has the swayPart name.
        return new StoryNpcModel(
                root,
                definition.animation(),
                find(root, definition.pathTo(definition.animation().swayPart())),
                tail,
                definition.scale(),
                frog);
    }

    /**
     * Follows a name path down from the root; null if there is no path or a part along it is missing.
     */
    private static ModelPart find(ModelPart root, Optional<List<String>> path) {
        if (path.isEmpty()) return null;
        ModelPart part = root;
        for (String name : path.get()) {
            // hasChild is checked first so a path that does not match the baked tree yields null
            // instead of calling getChild on a missing name.
            if (!part.hasChild(name)) return null;
            part = part.getChild(name);
        }
        return part;
    }

    private static StoryNpcModel humanoid() {
        // The volatile field is read once into a local; two first calls at once may each build a
        // model, and the later write replaces the earlier one.
        StoryNpcModel model = humanoid;
        if (model == null) {
            model = new StoryNpcModel(NpcModelBuilder.humanoid().bakeRoot(), NpcModelDefinition.Animation.DEFAULT, null);
            humanoid = model;
        }
        return model;
    }

    private static void warnOnce(Identifier id, String what, Throwable error) {
        // Set.add returns false for an id already warned, which keeps one log entry per id until a
        // reload clears the set.
        if (!WARNED.add(id)) return;
        if (error == null) {
            LibWoverStory.C.LOG.warn("The character model {} {}, using wover:humanoid instead", id, what);
        } else {
            // With an error, the message is built by hand so the Throwable is the last argument
            // and is logged with its stack trace.
            LibWoverStory.C.LOG.warn(
                    "The character model " + id + " " + what + ", using wover:humanoid instead",
                    error);
        }
    }
}
