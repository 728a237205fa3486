package de.seltavel.wover.screens.impl;

import de.seltavel.wunderlib.config.api.Configs;
import de.seltavel.wunderlib.config.api.MainConfig;
import de.seltavel.wunderlib.configs.AbstractConfig;
import de.seltavel.wunderlib.configs.ConfigFile;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The config screen of wover, opened over the mod list (or any other screen): the options of the
 * open config files, the interface group in the left column and the server group in the right.
 * A switch flips, a number steps through its range; leaving saves the files and returns to the
 * screen it was opened over.
 */
public class MainMenu extends Screen {
    private static final List<String> GROUPS = List.of(MainConfig.UI_GROUP, MainConfig.SERVER_GROUP);
    private static final int COLUMN = 200;
    /** Steps a number takes from its least value to its greatest. */
    private static final int STEPS = 6;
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
        for (int column = 0; column < GROUPS.size(); column++) {
            int x = width / 2 - COLUMN - 5 + column * (COLUMN + 10);
            int y = 44;
            for (ConfigFile file : Configs.all()) {
                for (AbstractConfig.Value<?, ?> value : file.options()) {
                    if (!value.group().equals(GROUPS.get(column))) continue;
                    addRenderableWidget(option(value).bounds(x, y, COLUMN, Button.DEFAULT_HEIGHT).build());
                    y += Button.DEFAULT_HEIGHT + 2;
                }
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - Button.DEFAULT_WIDTH / 2, height - 28, Button.DEFAULT_WIDTH, Button.DEFAULT_HEIGHT)
                .build());
    }

    private static Button.Builder option(AbstractConfig.Value<?, ?> value) {
        return Button.builder(label(value), b -> {
            change(value);
            b.setMessage(label(value));
        });
    }

    private static void change(AbstractConfig.Value<?, ?> value) {
        if (value instanceof AbstractConfig.BooleanValue flag) {
            flag.set(!flag.get());
        } else if (value instanceof AbstractConfig.FloatValue number) {
            float step = (number.maxValue() - number.minValue()) / STEPS;
            float next = number.get() + step;
            // Past the greatest value the number starts again from its least.
            number.set(next > number.maxValue() + step / 2 ? number.minValue() : next);
        }
    }

    private static Component label(AbstractConfig.Value<?, ?> value) {
        return Component.translatable("wover.config." + value.category + "." + value.key).append(": " + value.get());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        for (int column = 0; column < GROUPS.size(); column++) {
            graphics.centeredText(font, Component.translatable("wover.screen.main_menu." + GROUPS.get(column)),
                    width / 2 - COLUMN / 2 - 5 + column * (COLUMN + 10), 30, 0xFFB0B0B0);
        }
    }

    /** Leaving saves the options and shows the screen this one was opened over. */
    @Override
    public void onClose() {
        for (ConfigFile file : Configs.all()) file.save();
        minecraft.gui.setScreen(parent);
    }
}
