/*
 * Holds a biome-source Config that the minus and plus buttons replace with a new one, clamped to 1
 * through 64, and draws the title and the current size each frame. The screen that was open when
 * the page object was constructed is captured and restored on close, so the code that opened the
 * page can read config() afterwards and apply it.
 */
package de.seltavel.wover.generator.impl.client;

import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A page of a wover biome source's settings: its biome size (1 to 64 chunks), lowered and raised by
 * its buttons; {@link #config()} is the settings as the page leaves them. Done goes back to the
 * screen the page was made over.
 */
@Environment(EnvType.CLIENT)
abstract class BiomeSourceConfigPage extends Screen {
    private static final int MIN_SIZE = 1;
    private static final int MAX_SIZE = 64;
    /**
     * Captured at construction, not when the page is shown, so it is whatever screen was current
     * at that moment.
     */
    private final Screen previous = Minecraft.getInstance().gui.screen();
    private WoverBiomeSource.Config config;

    BiomeSourceConfigPage(Component title, WoverBiomeSource.Config config) {
        super(title);
        this.config = config;
    }

    public WoverBiomeSource.Config config() {
        return config;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("-"), b -> resize(-1)).bounds(width / 2 - 80, height / 2 - 10, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> resize(1)).bounds(width / 2 + 60, height / 2 - 10, 20, 20).build());
        // Done and the Escape key both go through onClose, so either way the earlier screen comes
        // back and the chosen settings stay readable through config().
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - Button.DEFAULT_WIDTH / 2, height - 28, Button.DEFAULT_WIDTH, Button.DEFAULT_HEIGHT).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(previous);
    }

    private void resize(int by) {
        // Clamps after adding: at 64, plus leaves 64; at 1, minus leaves 1. A fresh Config
        // replaces the old one because the record cannot be changed.
        config = new WoverBiomeSource.Config(Math.max(MIN_SIZE, Math.min(MAX_SIZE, config.biomeSize() + by)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("wover.generator.config.biome_size", config.biomeSize()),
                width / 2, height / 2 - 4, 0xFFFFFFFF);
    }
}
