package de.seltavel.wunderlib.ui.vanilla;

import de.seltavel.wunderlib.ui.layout.components.LayoutComponent;
import de.seltavel.wunderlib.ui.layout.components.Text;
import de.seltavel.wunderlib.ui.layout.components.VerticalStack;
import de.seltavel.wunderlib.ui.layout.values.Rectangle;
import de.seltavel.wunderlib.ui.layout.values.Value;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A screen whose content is a layout: {@link #initContent()} builds it, {@link #createScreen}
 * puts it into the screen's frame (by default under the title), and the result fills the screen
 * inside the padding each time the screen is laid out. Closing runs the close action, or returns
 * to the parent screen.
 */
public abstract class LayoutScreen extends Screen {
    @Nullable
    private final Runnable onClose;
    protected final int topPadding;
    protected final int leftPadding;
    protected final int bottomPadding;
    protected final int rightPadding;
    protected LayoutComponent<?, ?> main;

    public LayoutScreen(@Nullable Runnable onClose, Component title, int topPadding, int leftPadding, int bottomPadding, int rightPadding) {
        super(title);
        this.onClose = onClose;
        this.topPadding = topPadding;
        this.leftPadding = leftPadding;
        this.bottomPadding = bottomPadding;
        this.rightPadding = rightPadding;
    }

    /** Closing returns to {@code parent} (or shows no screen without one). */
    public LayoutScreen(@Nullable Screen parent, Component title, int topPadding, int leftPadding, int bottomPadding, int rightPadding) {
        this(parent == null ? null : () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(parent),
                title, topPadding, leftPadding, bottomPadding, rightPadding);
    }

    protected Value fill() {
        return Value.fill();
    }

    protected Value fit() {
        return Value.fit();
    }

    protected Value fixed(int pixels) {
        return Value.fixed(pixels);
    }

    /** The content of the screen. */
    protected abstract LayoutComponent<?, ?> initContent();

    /** The content in the screen's frame: the title above it. */
    protected LayoutComponent<?, ?> createScreen(LayoutComponent<?, ?> content) {
        VerticalStack frame = new VerticalStack(fill(), fill()).setDebugName("screen");
        frame.add(new Text(fill(), fixed(font.lineHeight), getTitle()).centerHorizontal());
        frame.addSpacer(4);
        frame.add(content);
        return frame;
    }

    @Override
    protected void init() {
        main = createScreen(initContent());
        main.setBounds(0, 0, leftPadding, topPadding,
                Math.max(0, width - leftPadding - rightPadding), Math.max(0, height - topPadding - bottomPadding));
        addWidget(main);
    }

    /** The frame: the background and widgets, then the layout. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (main != null) main.render(graphics, mouseX, mouseY, partialTick, new Rectangle(0, 0, width, height));
    }

    @Override
    public void onClose() {
        if (onClose != null) onClose.run();
        else super.onClose();
    }
}
