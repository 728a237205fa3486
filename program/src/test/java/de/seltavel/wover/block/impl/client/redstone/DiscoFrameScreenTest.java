package de.seltavel.wover.block.impl.client.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.seltavel.wover.block.api.redstone.DiscoLampBlock;
import de.seltavel.wover.block.api.redstone.DiscoLampBlockEntity;
import de.seltavel.wover.client.ClientRun;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class DiscoFrameScreenTest {
    @Test
    void usingALampOpensTheEditorWhoseFramesAndOffsetReachTheLamp() {
        Minecraft client = ClientRun.client();
        ServerLevel level = ClientRun.server.overworld();
        DiscoLampBlock lamp = DiscoLampBlock.create(BlockBehaviour.Properties.of().setId(
                ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("discotest", "lamp"))),
                new DiscoLampBlock.Settings(4, ResourceKey.create(Registries.NOISE, Identifier.withDefaultNamespace("gravel")), 1.0F, 1.0F, 8));
        BlockPos pos = new BlockPos(2, 64, 0);
        level.setBlock(pos, lamp.defaultBlockState(), 3);
        ClientRun.player.snapTo(0.5, 64, 0.5, 0, 0);
        ClientRun.tick();

        client.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        DiscoFrameScreen screen = assertInstanceOf(DiscoFrameScreen.class, client.gui.screen());
        press(client, "+");
        press(client, "+");
        press(client, "wover.disco.clear");
        press(client, "gui.done");

        DiscoLampBlockEntity entity = assertInstanceOf(DiscoLampBlockEntity.class, level.getBlockEntity(pos));
        assertEquals(List.of(0), entity.frames());
        assertEquals(2, entity.offset());
        assertEquals(null, client.gui.screen());
    }

    private static void press(Minecraft client, String label) {
        Button button = client.gui.screen().children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
        client.gui.screen().mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0, 0), false);
    }
}
