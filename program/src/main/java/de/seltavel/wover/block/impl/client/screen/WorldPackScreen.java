/*
 * Shows which packs cause a world-pack problem, where to move them, and buttons to open that
 * folder or go back. The message is built once in the constructor and reused for both display and
 * narration. init stacks the title, the message and a two-button row in a one-column grid, then
 * arranges the grid and centers it on the screen. Closing the screen runs the supplied callback.
 */
package de.seltavel.wover.block.impl.client.screen;

import com.mojang.blaze3d.Blaze3D;

import de.seltavel.wover.block.impl.packs.WorldPackCheck;
import de.seltavel.wover.block.impl.packs.WoverPacks;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class WorldPackScreen extends Screen {
    private final List<WorldPackCheck.Offender> offenders;
    private final Runnable onBack;
    /**
     * Resolved once to an absolute, normalized path, which is both shown in the message and opened
     * by the button.
     */
    private final Path folder = WoverPacks.folder().toAbsolutePath().normalize();
    private final GridLayout layout = new GridLayout().rowSpacing(10);
    private final Component message;

    public WorldPackScreen(List<WorldPackCheck.Offender> offenders, Runnable onBack) {
        super(Component.translatable("wover.screen.world_pack.title").withStyle(ChatFormatting.BOLD));
        this.offenders = offenders;
        this.onBack = onBack;
        // Built after the fields are set because it reads offenders and folder.
        this.message = buildMessage();
    }

    private Component buildMessage() {
        MutableComponent c = Component.empty().append(Component.translatable("wover.screen.world_pack.intro"));
        for (WorldPackCheck.Offender o : offenders) {
            c.append("\n");
            c.append(Component.translatable(
                    o.count() == 1 ? "wover.screen.world_pack.entry.one" : "wover.screen.world_pack.entry.many",
                    Component.literal(o.packId()).withStyle(ChatFormatting.YELLOW),
                    o.count(),
                    o.shown().text()
            ));
        }
        c.append("\n\n").append(Component.translatable("wover.screen.world_pack.move"));
        c.append("\n").append(Component.literal(folder.toString()).withStyle(ChatFormatting.AQUA));
        return c;
    }

    @Override
    protected void init() {
        super.init();
        this.layout.defaultCellSetting().alignHorizontallyCenter();
        // One column, so each addChild opens a new row.
        GridLayout.RowHelper row = layout.createRowHelper(1);
        row.addChild(new StringWidget(this.title, this.font));

        AbstractWidget text = new MultiLineTextWidget(this.message, this.font)
                .setMaxWidth(this.width - 50)
                .setCentered(true);
        row.addChild(text);

        GridLayout buttonsGrid = new GridLayout().columnSpacing(5);
        // Two columns, so both buttons share one row.
        GridLayout.RowHelper buttons = buttonsGrid.createRowHelper(2);
        buttons.addChild(
                Button.builder(
                              Component.translatable("wover.screen.world_pack.open_folder"),
                              b -> Blaze3D.openPath(folder)
                      )
                      .size(150, 20)
                      .build()
        );
        buttons.addChild(
                Button.builder(Component.translatable("wover.screen.world_pack.back"), b -> this.onClose())
                      .size(150, 20)
                      .build()
        );
        row.addChild(buttonsGrid);

        // Arranges and centers the layout before its widgets are added, so they already sit at
        // their final positions.
        this.repositionElements();
        // Adds every leaf widget of the nested grids as renderable and interactive children.
        this.layout.visitWidgets(w -> this.addRenderableWidget(w));
    }

    @Override
    protected void repositionElements() {
        this.layout.arrangeElements();
        // Sizes the layout first, then centers it within the screen's full rectangle.
        FrameLayout.centerInRectangle(this.layout, this.getRectangle());
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the message after the title, because the message text is otherwise only
        // shown inside a widget.
        return CommonComponents.joinForNarration(super.getNarrationMessage(), this.message);
    }

    @Override
    public void onClose() {
        // Both the Back button and the normal close path end here. super is not called, so the
        // callback decides which screen comes next.
        this.onBack.run();
    }
}
