package de.seltavel.wover.screens.impl;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The config screen of wover, opened over the mod list (or any other screen); Done and Escape
 * return to that screen.
 */
public class MainMenu extends Screen {
    @Nullable
    private final Screen parent;

    public MainMenu(@Nullable Screen parent) {
        super(Component.translatable("wover.screen.main_menu.title"));
        this.parent = parent;
    }

    public @Nullable Screen parent() {
        return parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - Button.DEFAULT_WIDTH / 2, height - 28, Button.DEFAULT_WIDTH, Button.DEFAULT_HEIGHT)
                .build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
