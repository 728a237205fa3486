// Stand-in for Minecraft (not served from Maven Central): a player as plain state: inventory, abilities, experience, messages it was sent.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    /** Every message the player was sent, in order; the stand-in also prints them. */
    public final List<Component> receivedMessages = new ArrayList<>();

    protected Player(Level level, String name, UUID uuid) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        setUUID(uuid);
    }

    @Override
    protected Component getTypeName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    /** Ticks the carried items, as the game's player does every tick. */
    @Override
    public void tick() {
        super.tick();
        inventory.tick();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public SimpleContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            case FEET -> inventory.getItem(36);
            case LEGS -> inventory.getItem(37);
            case CHEST -> inventory.getItem(38);
            case HEAD -> inventory.getItem(39);
            default -> super.getItemBySlot(slot);
        };
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
        System.out.println("[to " + name + "] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message);
    }

    /**
     * Always reports a full swing, unlike Minecraft, where the value follows the attack cooldown.
     */
    public float getAttackStrengthScale(float partialTick) {
        return 1.0F;
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
    }

    public void giveExperienceLevels(int levels) {
        // Resets progress and total whenever the level ends at 0, unlike Minecraft, which resets
        // only when the level would go below zero.
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public void giveExperiencePoints(int points) {
        // Unlike Minecraft, negative points never lower the level here, and the total is not
        // clamped at zero.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience += points;
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Invulnerability blocks every damage source, unlike Minecraft, where sources that bypass
        // invulnerability still hurt.
        return !abilities.invulnerable && super.hurtServer(level, source, amount);
    }
}
