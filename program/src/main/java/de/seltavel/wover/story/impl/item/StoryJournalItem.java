package de.seltavel.wover.story.impl.item;

import de.seltavel.wover.story.impl.QuestJournal;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * A quest journal (kind {@code story/journal}). It shows the quests of the pack it belongs to:
 * the namespace of its own item id.
 */
@ApiStatus.Internal
public class StoryJournalItem extends Item {
    public StoryJournalItem(Properties properties) {
        super(properties);
    }

    /** The quest pack of this journal. */
    public String namespace() {
        return BuiltInRegistries.ITEM.getKey(this).getNamespace();
    }

    /** Opens the journal of this pack. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        return QuestJournal.open(serverPlayer, Set.of(namespace())) ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
    }
}
