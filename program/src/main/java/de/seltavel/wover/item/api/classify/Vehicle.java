/*
 * Defines the vehicle category and four boat-like item kinds, plain and chest boats and rafts,
 * which differ only in two flags and in the input that feeds their recipe. For each item, prepare
 * registers a dedicated entity type whose factory builds the matching boat entity and hands it a
 * supplier of this item. resolve sets single stacking, boat tags, the boat model and a crafting
 * recipe. create wraps the entity type that prepare stored in the context into a BoatItem, so it
 * depends on prepare having run.
 */
package de.seltavel.wover.item.api.classify;

import de.seltavel.wover.block.api.classify.InputCodecs;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.recipe.api.ItemRecipeFactory;
import de.seltavel.wover.recipe.api.RecipeMaterial;
import de.seltavel.wover.recipe.api.RecipeTraitLibrary;
import de.seltavel.wover.tag.api.predefined.CommonItemTags;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.boat.ChestBoat;
import net.minecraft.world.entity.vehicle.boat.ChestRaft;
import net.minecraft.world.entity.vehicle.boat.Raft;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class Vehicle {
    public static final ItemCategory CATEGORY = ItemCategory.register(LibWoverSets.C, "vehicle");

    /** Required on boats and rafts without a chest: the planks block used in the default crafting recipe. */
    public static final ItemInput<Supplier> PLANKS = ItemInput.required(
            LibWoverSets.C, "vehicle/planks",
            Supplier.class, InputCodecs.BLOCK_SUPPLIER
    );
    /** Required on chest vehicles: the boat counterpart used in the chest boat recipe. */
    public static final ItemInput<Supplier> BOAT_ITEM = ItemInput.required(
            LibWoverSets.C, "vehicle/boat",
            Supplier.class, InputCodecs.ITEM_SUPPLIER
    );

    // Each vehicle registers its own entity type when the item is prepared.

    public static final VehicleKind BOAT = new VehicleKind("boat", false, false, PLANKS);
    /**
     * Chest variants take BOAT_ITEM instead of PLANKS, because their recipe combines an existing
     * boat with a chest rather than planks.
     */
    public static final VehicleKind CHEST_BOAT = new VehicleKind("chest_boat", true, false, BOAT_ITEM);
    public static final VehicleKind RAFT = new VehicleKind("raft", false, true, PLANKS);
    public static final VehicleKind CHEST_RAFT = new VehicleKind("chest_raft", true, true, BOAT_ITEM);

    private Vehicle() {}

    /**
     * The flags select the entity class and the recipe. Each kind accepts exactly one input, the
     * source passed to the constructor.
     */
    public static final class VehicleKind extends ItemKind {
        private final boolean withChest;
        private final boolean isRaft;

        private VehicleKind(String path, boolean withChest, boolean isRaft, ItemInput<Supplier> source) {
            // The kind path gains a vehicle/ prefix, e.g. chest_raft becomes vehicle/chest_raft.
            super(LibWoverSets.C, "vehicle/" + path, CATEGORY, List.of(source));
            this.withChest = withChest;
            this.isRaft = isRaft;
        }

        public boolean withChest() {
            return withChest;
        }

        public boolean isRaft() {
            return isRaft;
        }

        @Override
        public boolean hasEntityType() {
            return true;
        }

        /**
         * Each factory casts the type to the raw EntityType to fit the entity constructor and
         * passes the item supplier on to the entity.
         */
        private static Boat boatFactory(Supplier<Item> item, EntityType<? extends AbstractBoat> type, Level level) {
            return new Boat((EntityType) type, level, item);
        }

        private static ChestBoat chestBoatFactory(Supplier<Item> item, EntityType<? extends AbstractBoat> type, Level level) {
            return new ChestBoat((EntityType) type, level, item);
        }

        private static Raft raftFactory(Supplier<Item> item, EntityType<? extends AbstractBoat> type, Level level) {
            return new Raft((EntityType) type, level, item);
        }

        private static ChestRaft chestRaftFactory(Supplier<Item> item, EntityType<? extends AbstractBoat> type, Level level) {
            return new ChestRaft((EntityType) type, level, item);
        }

        @Override
        public void prepare(ItemContext ctx) {
            // The entity key is built from the item id's path, so each vehicle item gets an entity
            // type of the same name.
            ResourceKey<EntityType<?>> entityKey = ctx.registry().entityKey(ctx.id().getPath());
            // The factories capture this supplier rather than an Item, so the item is looked up
            // only when an entity is constructed.
            Supplier<Item> item = ctx.item();
            // isRaft is tested first and withChest second. For example, CHEST_RAFT (chest true,
            // raft true) gets chestRaftFactory, and BOAT (both false) gets boatFactory.
            EntityType.EntityFactory<? extends AbstractBoat> factory = isRaft
                    ? withChest ? (type, level) -> chestRaftFactory(item, type, level)
                    : (type, level) -> raftFactory(item, type, level)
                    : withChest ? (type, level) -> chestBoatFactory(item, type, level)
                    : (type, level) -> boatFactory(item, type, level);

            // The registered type is stored in the context, where create later reads it.
            ctx.entityType(Registry.register(
                    BuiltInRegistries.ENTITY_TYPE,
                    entityKey,
                    EntityType.Builder
                            .of(factory, MobCategory.MISC)
                            .noLootTable()
                            .sized(1.375F, 0.5625F)
                            .eyeHeight(0.5625F)
                            .clientTrackingRange(10)
                            .build(entityKey)
            ));
        }

        @Override
        public void resolve(ItemContext ctx) {
            ctx.properties().stacksTo(1);
            ctx.addTags(ItemTags.BOATS);
            // Chest variants end up with both the boats tag and the chest boats tag.
            if (withChest) ctx.addTags(ItemTags.CHEST_BOATS);

            ctx.model(ModelTraitLibrary.boat());

            // Chest variants get a chest boat recipe from the boat item plus any chest-tagged
            // item; the others get a boat recipe from the planks block.
            if (withChest) {
                // The boat and planks are passed as method references, so the recipe material
                // reads the supplier later rather than now.
                Supplier<Item> boat = ctx.input(BOAT_ITEM);
                ctx.output(
                        ItemRecipeFactory.class,
                        RecipeTraitLibrary.chestBoat(
                                RecipeMaterial.ofDeferredItemLike(boat::get),
                                RecipeMaterial.of(CommonItemTags.CHEST)
                        )
                );
            } else {
                Supplier<Block> planks = ctx.input(PLANKS);
                ctx.output(
                        ItemRecipeFactory.class,
                        RecipeTraitLibrary.boat(RecipeMaterial.ofDeferredItemLike(planks::get))
                );
            }
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            // Unchecked cast of the entity type prepare registered; its factory only ever builds
            // AbstractBoat subclasses.
            return new BoatItem((EntityType<? extends AbstractBoat>) ctx.entityType(), properties);
        }
    }
}
