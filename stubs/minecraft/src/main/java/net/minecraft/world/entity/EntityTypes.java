// Stand-in for Minecraft (not served from Maven Central): the vanilla entity types the code names, registered under their ids.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Registers a few vanilla entity types in the built-in registry under the default namespace when
 * the class loads. Polar bear, ocelot and parrot are built with no factory here, so their create
 * gives null, unlike Minecraft.
 */
public final class EntityTypes {
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display", EntityType.Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", EntityType.Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Mob> POLAR_BEAR = register("polar_bear", EntityType.Builder.<Mob>createNothing(MobCategory.CREATURE).sized(1.4F, 1.4F));
    public static final EntityType<Mob> OCELOT = register("ocelot", EntityType.Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = register("cow", EntityType.Builder.<net.minecraft.world.entity.animal.cow.Cow>of(net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = register("villager", EntityType.Builder.<net.minecraft.world.entity.npc.villager.Villager>of(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Mob> PARROT = register("parrot", EntityType.Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.5F, 0.9F));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
