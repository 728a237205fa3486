package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ScreenSparkles;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;
import de.seltavel.wunderlib.ui.layout.components.Container;
import de.seltavel.wunderlib.ui.layout.components.CustomRenderComponent;
import de.seltavel.wunderlib.ui.layout.components.HorizontalStack;
import de.seltavel.wunderlib.ui.layout.components.LayoutComponent;
import de.seltavel.wunderlib.ui.layout.components.Text;
import de.seltavel.wunderlib.ui.layout.components.VerticalStack;
import de.seltavel.wunderlib.ui.layout.values.Rectangle;
import de.seltavel.wunderlib.ui.layout.values.Value;
import de.seltavel.wunderlib.ui.vanilla.LayoutScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The dialog screen drawn over the world: the speaker (a portrait picture or
 * the live NPC), the option buttons and the text card with the paged
 * paragraph. The paragraph is revealed character by character.
 * <p>
 * When a reply leads to another dialog, the open screen is redirected to it
 * via {@link #replaceDialog(OpenDialogPayload)} instead of reopening.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class StoryDialogScreen extends LayoutScreen implements DialogQueue.View {
    private static final String TEXTURE_FOLDER = "textures/gui/wover/";

    /** The text card: a nine-slice texture stretched to the card's size. */
    private static final NineSliceTexture CARD = new NineSliceTexture(
        LibWoverStory.C.id("textures/gui/story/text_frame.png"),
        384, 96, 40, 18, 40, 18
    );

    /**
     * The option button, with a highlighted variant drawn when the button is
     * selected.
     */
    private static final NineSliceTexture BUTTON = new NineSliceTexture(
        LibWoverStory.C.id("textures/gui/story/option.png"),
        128, 22, 16, 6, 16, 6
    );
    private static final NineSliceTexture BUTTON_HIGHLIGHTED = new NineSliceTexture(
        LibWoverStory.C.id("textures/gui/story/option_highlighted.png"),
        128, 22, 16, 6, 16, 6
    );

    /** The relationship popup area's maximum width. */
    private static final int POPUP_WIDTH = 180;

    /** The text insets of the card texture. */
    private static final int CARD_INSET_X = 36;
    private static final int CARD_INSET_TOP = 17;
    private static final int CARD_INSET_BOTTOM = 15;
    /** Keeps some air between the card's texts and the frame. */
    private static final int CARD_PADDING = 3;
    /** The option button's height, its side slice and the gap between buttons. */
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_SIDE = 16;
    private static final int BUTTON_GAP = 3;

    /** Where the waist sits as a fraction of the figure's height. */
    private static final float PORTRAIT_WAIST = 28.0F / 50.0F;

    /** The light text colour. */
    static final int COLOR_TEXT = 0xFFE8E2D0;
    /** Dark ink for the text on the highlighted button. */
    static final int COLOR_INK = 0xFF141210;
    /** The speaker name, the dim links and the '...' mark. */
    static final int COLOR_NAME = 0xFFB0A892;
    /** The dialog title. */
    private static final int COLOR_TITLE = 0xFFD8CBA0;
    /** The speaker's epithet under the name. */
    private static final int COLOR_EPITHET = 0xFF8C8672;

    /** The background gradient when there is no world. */
    private static final int COLOR_TOP = 0xFF22223A;
    private static final int COLOR_BOTTOM = 0xFF05050A;

    /** The tint over the blurred world. */
    private static final int COLOR_WORLD_DIM_TOP = 0x80101018;
    private static final int COLOR_WORLD_DIM_BOTTOM = 0xC0050508;

    /** The label colour of a question the player already asked. */
    private static final int COLOR_ASKED = 0xFF9A9482;

    /** A slice of one page that fits the text area. */
    private record Chunk(int page, List<FormattedCharSequence> lines, int chars) {
    }

    /** A measured texture. */
    private record Picture(Identifier texture, int width, int height) {
    }

    @FunctionalInterface
    public interface ResultHandler {
        void accept(StoryDialogScreen screen, Optional<String> option, boolean back);
    }

    private OpenDialogPayload dialog;
    private final ResultHandler onResult;
    private final java.util.function.Consumer<StoryDialogScreen> onAbandoned;
    /** Told the page the screen shows whenever the player pages to another one. */
    private final java.util.function.ObjIntConsumer<StoryDialogScreen> onPage;

    /**
     * A single empty chunk, so chunk() and the reveal checks work before the first layout has
     * built the real chunks.
     */
    private List<Chunk> chunks = List.of(new Chunk(0, List.of(), 0));
    private int chunkIndex;

    /** Ticks on the current chunk: the source of the reveal progress. */
    private int ticks;
    private boolean skipped;
    /** Set once the reply is given. */
    private boolean sent;
    /** Set when the reply expects a follow-up dialog. */
    private boolean waiting;
    /** Ticks spent waiting for the follow-up payload. */
    private int waitTicks;
    /** Whether the dialog opens at its options, fully revealed. Cleared when
     * the player pages. */
    private boolean startAtEnd;
    /** Set when a widget handled the click, so the click does not also
     * advance the page. */
    private boolean choiceClicked;

    private List<Runnable> optionActions = List.of();
    private int selected;
    /** Keyboard focus on the skip link instead of on an option. */
    private boolean skipFocused;

    /** The option under the cursor in the current frame; -1 for none. */
    private int hoveredOption = -1;

    /**
     * Set by a mouse move: the next render moves the selection to the option
     * under the cursor.
     */
    private boolean selectHovered;
    /** The pending hover selection taken over for the current frame. */
    private boolean selectHoveredThisFrame;

    /** The mouse position of the previous render pass. */
    private double lastMouseX = -1;
    private double lastMouseY = -1;
    /**
     * Whether the cursor still sits where it was when the dialog was shown
     * or replaced. Hover selection stays off until the mouse moves at least a
     * pixel away from {@link #staleMouseX}/{@link #staleMouseY}.
     */
    private boolean hoverStale = true;
    private double staleMouseX = -1;
    private double staleMouseY = -1;

    private SkipLink skipLink;

    private boolean picturesLoaded;
    private Picture background;
    /** The measured speaker portrait, if the dialog names one. */
    private Picture portrait;
    /**
     * The fallback for a dialog without a portrait: the nearest live NPC with
     * the speaker's character id. Resolved together with the pictures.
     */
    private StoryNpc speakerBody;

    public StoryDialogScreen(
        OpenDialogPayload dialog,
        ResultHandler onResult,
        java.util.function.Consumer<StoryDialogScreen> onAbandoned,
        java.util.function.ObjIntConsumer<StoryDialogScreen> onPage
    ) {
        // The screen title is the dialog title, falling back to the speaker name, then to an empty
        // component.
        super((Runnable) null, dialog.title().or(dialog::speakerName).orElse(net.minecraft.network.chat.Component.empty()), 0, 0, 0, 0);
        this.dialog = dialog;
        this.startAtEnd = dialog.atOptions();
        this.onResult = onResult;
        this.onAbandoned = onAbandoned;
        this.onPage = onPage;
    }

    // region the DialogQueue.View controls

    /** Whether a reply was sent and the screen waits for the follow-up dialog. */
    @Override
    public boolean isWaiting() {
        return waiting;
    }

    @Override
    public boolean isShown() {
        return minecraft != null && minecraft.gui.screen() == this;
    }

    @Override
    public int waitedTicks() {
        return waitTicks;
    }

    /**
     * Shows the next dialog on this screen instead of opening a new one: the
     * state is reset before the widgets are rebuilt from the new dialog.
     */
    @Override
    public void replaceDialog(OpenDialogPayload next) {
        this.dialog = next;
        this.sent = false;
        this.waiting = false;
        this.waitTicks = 0;
        this.startAtEnd = next.atOptions();
        this.skipped = false;
        this.selected = 0;
        this.skipFocused = false;
        this.hoveredOption = -1;
        this.hoverStale = true;
        // The cursor position from the last render becomes the stale position. A cursor that
        // happens to rest on an option therefore does not select it in the new dialog until the
        // mouse really moves.
        this.staleMouseX = lastMouseX;
        this.staleMouseY = lastMouseY;
        // The placeholder chunk has page 0, so buildChunks starts the new dialog on its first page
        // instead of the old dialog's page.
        this.chunks = List.of(new Chunk(0, List.of(), 0));
        this.chunkIndex = 0;
        this.ticks = 0;
        // The new dialog may carry different pictures: resolve them again.
        this.picturesLoaded = false;
        // Rebuilding also recreates the option buttons and optionActions from the new dialog.
        rebuildWidgets();
    }

    /** Closes the screen without sending a reply. */
    @Override
    public void dismiss() {
        // sent is set before the screen is cleared. removed() then sees a sent screen and does not
        // report it as abandoned.
        sent = true;
        waiting = false;
        if (minecraft != null && minecraft.gui.screen() == this) {
            minecraft.gui.setScreen(null);
        }
    }

    // endregion

    @Override
    protected LayoutComponent<?, ?> createScreen(LayoutComponent<?, ?> content) {
        // No panel: the content floats on the background.
        return content;
    }

    @Override
    protected LayoutComponent<?, ?> initContent() {
        loadPictures();

        // The side margin is a sixteenth of the screen width, never under 8: a width of 480 gives
        // 30, a width of 100 gives 8.
        final int margin = Math.max(8, width / 16);
        // The card takes nine twentieths of the height, clamped to 100..140: a height of 240 gives
        // 108, a height of 400 gives 140.
        final int cardHeight = Math.max(100, Math.min(140, height * 9 / 20));
        final int cardBottomGap = 4;

        // The options sit just above the card, both anchored to the bottom.
        VerticalStack front = new VerticalStack(fill(), fill()).setDebugName("dialog");
        front.addFiller();
        HorizontalStack optionRow = new HorizontalStack(fill(), fit()).setDebugName("options row");
        optionRow.addFiller();
        optionRow.add(options());
        // The options end margin + 18 from the right edge, the same offset the portrait and the
        // NPC figure keep from the left edge.
        optionRow.addSpacer(margin + 18);
        front.add(optionRow);
        front.addSpacer(2);
        HorizontalStack cardRow = new HorizontalStack(fill(), fixed(cardHeight)).setDebugName("card row");
        cardRow.addSpacer(margin);
        cardRow.add(card());
        cardRow.addSpacer(margin);
        front.add(cardRow);
        front.addSpacer(cardBottomGap);

        Container root = new Container(fill(), fill()).setDebugName("root");
        if (portrait != null) {
            // The waist sits just below the card's top edge; the picture is
            // cut off a little below that, behind the card.
            int cardTop = height - cardBottomGap - cardHeight;
            int waistY = cardTop + 8;
            // Worked example for a 240 high screen with a 108 high card: cardTop is 128, waistY
            // 136, and visible is (136 - 20) * 0.6, which is 69.
            int visible = (int) ((waistY - Math.max(6, height / 12)) * 0.6F);
            // The full figure is scaled so that the visible part reaches the waist: 69 / 0.56
            // gives 123 pixels. Max(1) keeps the height positive on tiny screens.
            int pictureHeight = Math.max(1, (int) (visible / PORTRAIT_WAIST));
            // Keeps the texture's aspect ratio: a 64 x 128 picture at 123 high is 61 wide. Max(1)
            // guards against a zero height.
            int pictureWidth = pictureHeight * portrait.width() / Math.max(1, portrait.height());
            // The box ends 4 pixels above the card's text inset, here 128 + 17 - 4 = 141, so the
            // box is 141 - 67 = 74 high while the picture is 123.
            int clipBottom = cardTop + CARD_INSET_TOP - 4;
            root.addChild(margin + 18,
                waistY - visible,
                new Portrait(pictureWidth,
                    clipBottom - (waistY - visible), pictureHeight));
        }
        if (portrait == null && speakerBody != null) {
            // Without a picture the live NPC is drawn in the same place.
            int cardTop = height - cardBottomGap - cardHeight;
            int waistY = cardTop + 8;
            int visible = (int) ((waistY - Math.max(6, height / 12)) * 0.6F);
            int figureHeight = Math.max(1, (int) (visible / PORTRAIT_WAIST));
            // The live figure has no texture to measure, so its width is fixed at three fifths of
            // its height.
            int figureWidth = Math.max(1, figureHeight * 3 / 5);
            int clipBottom = cardTop + CARD_INSET_TOP - 4;
            root.addChild(margin + 18,
                waistY - visible,
                new EntityPortrait(speakerBody, margin + 18,
                    waistY - visible, figureWidth,
                    clipBottom - (waistY - visible), figureHeight));
        }
        root.addChild(front);
        // The skip link floats top-left: not every dialog may be dismissed.
        skipLink = dialog.closeable() ? new SkipLink() : null;
        if (skipLink != null) {
            root.addChild(6, 5, skipLink);
        }
        // The relationship popups float just above the card.
        int popupHeight = ClientRelationshipPopups.dialogAreaHeight();
        // On a wide screen the popup area ends at the horizontal centre: a width of 480 puts it at
        // 60..240. Narrow screens clamp it to x 0 and half the width.
        int popupX = Math.max(0, width / 2 - POPUP_WIDTH);
        // Two pixels above the card's top edge, and never above the screen's top.
        root.addChild(popupX, Math.max(0, height - cardBottomGap - cardHeight - 2 - popupHeight),
            new PopupLayer(Math.min(POPUP_WIDTH, width / 2), popupHeight));
        return root;
    }

    // --- the card ---

    private LayoutComponent<?, ?> card() {
        // Name, epithet and title above the page text; the previous link and
        // the '...' mark below it.
        final int lh = font.lineHeight + 2;

        VerticalStack inside = new VerticalStack(fill(), fill()).setDebugName("card content");
        dialog.speakerName().ifPresent(name ->
            inside.add(new Text(fill(), fixed(lh),
                net.minecraft.network.chat.Component.literal("- ").append(name).append(" -")).centerHorizontal()
                .setColor(COLOR_NAME)));
        dialog.speakerTitle().ifPresent(title ->
            inside.add(new Epithet(title.copy().withStyle(net.minecraft.ChatFormatting.ITALIC), lh)));
        dialog.title().ifPresent(title ->
            inside.add(new Text(fill(), fixed(lh), title).centerHorizontal().setColor(COLOR_TITLE)));
        // The padding under the header appears only when at least one header line was added.
        if (dialog.speakerName().isPresent() || dialog.speakerTitle().isPresent() || dialog.title().isPresent()) {
            inside.addSpacer(CARD_PADDING);
        }
        inside.add(new PageText());

        Container bottomLine = new Container(fill(), fixed(font.lineHeight + CARD_PADDING)).setDebugName("bottom line");
        bottomLine.addChild(new Choice(
            net.minecraft.network.chat.Component.literal("< ").append(net.minecraft.network.chat.Component.translatable("wover.story.dialog.previous")),
            false, () -> chunkIndex > 0, () -> goTo(chunkIndex - 1, true)
        ).alignLeft());
        bottomLine.addChild(new MoreMark().centerHorizontal());
        inside.add(bottomLine);

        return new Card(inside);
    }

    private LayoutComponent<?, ?> options() {
        List<Component> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        List<Boolean> asked = new ArrayList<>();

        // The keyboard reads optionActions, so it is set before the choices
        // are built. Without options a single "Questions" or "Close" button
        // remains.
        optionActions = actions;

        if (dialog.options().isEmpty()) {
            // With no options, a dialog that returns offers "Questions" and replies as a
            // back-reply. Otherwise it offers "Close".
            boolean back = dialog.returns();
            labels.add(net.minecraft.network.chat.Component.translatable(back
                ? "wover.story.dialog.questions"
                : "wover.story.dialog.close"));
            actions.add(() -> finish(Optional.empty(), back));
            asked.add(false);
        } else {
            for (OpenDialogPayload.Option option : dialog.options()) {
                String id = option.id();
                labels.add(option.text());
                actions.add(() -> finish(Optional.of(id), false));
                asked.add(option.asked());
            }
        }

        // Every button spans the longest label, including the check mark's
        // space of an asked question.
        int buttonWidth = 112;
        for (int i = 0; i < labels.size(); i++) {
            int mark = asked.get(i) ? CHECK_RESERVE : 0;
            buttonWidth = Math.max(buttonWidth, font.width(labels.get(i)) + mark + 32);
        }

        VerticalStack column = new VerticalStack(fit(), fit()).setDebugName("options");
        for (int i = 0; i < labels.size(); i++) {
            if (i > 0) {
                column.addSpacer(BUTTON_GAP);
            }
            // Option buttons report themselves visible only once the last chunk is fully revealed.
            // Before that they neither draw nor take clicks.
            column.add(new Choice(labels.get(i), true, this::optionsShown, actions.get(i))
                .setOptionIndex(i).setAsked(asked.get(i)).setSize(buttonWidth));
        }
        return column;
    }

    // region the page reveal

    private static int countChars(List<FormattedCharSequence> lines) {
        // A one-element array, so the lambda can change the count.
        int[] count = {0};
        for (FormattedCharSequence line : lines) {
            // This counts the units that accept visits, the same units limit() counts down. The
            // reveal and isComplete depend on both counting alike.
            line.accept((index, style, codepoint) -> {
                count[0]++;
                return true;
            });
        }
        return count[0];
    }

    /**
     * Splits every page into chunks that fit the text area of the given
     * size, keeping the shown page where possible.
     */
    private void buildChunks(int w, int h) {
        int lh = font.lineHeight + 2;
        // At least one line per chunk, even when the area is shorter than a line. With a line
        // height of 9 the step is 11, so a 60 high area holds 5 lines.
        int maxLines = Math.max(1, h / lh);

        // chunkIndex is clamped because the old chunk list may be shorter than the index.
        int previousPage = chunks.get(Math.min(chunkIndex, chunks.size() - 1)).page();
        List<Chunk> built = new ArrayList<>();
        for (int p = 0; p < dialog.pages().size(); p++) {
            for (List<FormattedCharSequence> chunk : DialogMath.chunk(
                font.split(dialog.pages().get(p), Math.max(1, w)), maxLines
            )) {
                built.add(new Chunk(p, chunk, countChars(chunk)));
            }
        }
        // A dialog without pages still gets one empty chunk. chunk() and isLast() rely on the list
        // never being empty.
        if (built.isEmpty()) {
            built.add(new Chunk(0, List.of(), 0));
        }
        chunks = built;

        // Return to the first chunk of the page shown before.
        chunkIndex = 0;
        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i).page() == previousPage) {
                chunkIndex = i;
                break;
            }
        }
        // Rebuilding restarts the reveal of the current chunk, even on a mere resize.
        ticks = 0;
        // While startAtEnd holds, every rebuild (for example a resize) jumps back to the fully
        // revealed last chunk. Only goTo clears it.
        if (startAtEnd) {
            // Open at the last chunk, fully revealed.
            chunkIndex = chunks.size() - 1;
            skipped = true;
        }
    }

    /** Resolves and measures the background and portrait textures once per dialog. */
    private void loadPictures() {
        if (picturesLoaded) {
            return;
        }
        // The flag is set first, so a dialog whose pictures are missing is not looked up again on
        // every rebuild.
        picturesLoaded = true;
        background = dialog.background().map(this::picture).orElse(null);
        portrait = dialog.speakerPortrait().map(this::picture).orElse(null);
        // The live NPC is looked up only when there is no portrait, because the portrait takes
        // precedence.
        speakerBody = portrait == null ? findSpeakerBody() : null;
    }

    /** The dialog's living speaker (its character id matches), the nearest. */
    private StoryNpc findSpeakerBody() {
        // There is no figure without a speaker id, a level or a player.
        if (dialog.speaker().isEmpty() || minecraft.level == null || minecraft.player == null) {
            return null;
        }
        StoryNpc nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (
                entity instanceof StoryNpc npc && !npc.isRemoved()
                && npc.characterId().filter(dialog.speaker().get()::equals).isPresent()
            ) {
                // Squared distance is enough to compare distances and needs no square root.
                double distance = npc.distanceToSqr(minecraft.player);
                if (distance < best) {
                    best = distance;
                    nearest = npc;
                }
            }
        }
        return nearest;
    }

    /** Resolves and measures a texture below {@link #TEXTURE_FOLDER}; null if missing or unreadable. */
    private Picture picture(Identifier id) {
        Identifier texture = Identifier.fromNamespaceAndPath(
            id.getNamespace(), TEXTURE_FOLDER + id.getPath() + ".png"
        );
        Optional<net.minecraft.server.packs.resources.Resource> resource =
            minecraft.getResourceManager().getResource(texture);
        if (resource.isEmpty()) {
            return null;
        }
        // The image is decoded only to read its size. Try-with-resources closes both the stream
        // and the image.
        try (
            java.io.InputStream in = resource.get().open();
            com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in)
        ) {
            return new Picture(texture, image.getWidth(), image.getHeight());
        } catch (Exception ignored) {
            return null;
        }
    }

    private Chunk chunk() {
        return chunks.get(chunkIndex);
    }

    private boolean isLast() {
        return chunkIndex >= chunks.size() - 1;
    }

    private boolean optionsShown() {
        return isLast() && isComplete();
    }

    private boolean isComplete() {
        // A partial tick of 0 gives the count at the whole tick, so the chunk counts as complete
        // only once the tick-based reveal has reached its end.
        return skipped || DialogMath.visibleChars(ticks, 0, chunk().chars()) >= chunk().chars();
    }

    private void goTo(int index, boolean revealed) {
        // Any paging ends the start-at-end mode, so later rebuilds keep the chunk the player moved
        // to.
        startAtEnd = false;
        int page = chunk().page();
        // The index is clamped to the chunk list, so going back from the first chunk stays on
        // chunk 0.
        chunkIndex = Math.max(0, Math.min(chunks.size() - 1, index));
        ticks = 0;
        skipped = revealed;
        if (chunk().page() != page) onPage.accept(this, chunk().page());
    }

    // endregion

    @Override
    public void tick() {
        super.tick();
        // ticks drives both the reveal and the blink of the '...' mark. goTo and buildChunks reset
        // it.
        ticks++;
        if (waiting) {
            waitTicks++;
        }
    }

    // region input

    /**
     * Sends the reply once. A chosen option or a back-reply keeps the screen
     * open while it waits for the follow-up dialog; otherwise it closes.
     */
    private void finish(Optional<String> option, boolean back) {
        if (sent) {
            return;
        }
        sent = true;
        // Only an option or a back-reply waits for a follow-up. A plain close replies and leaves
        // at once.
        boolean expectsFollowUp = option.isPresent() || back;
        waiting = expectsFollowUp;
        waitTicks = 0;
        // The handler runs before the screen may close. It can already call replaceDialog or
        // dismiss on this screen.
        onResult.accept(this, option, back);
        if (!expectsFollowUp) {
            // sent is already true here, so removed() does not also report the screen as
            // abandoned.
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape never closes the dialog. keyPressed swallows it too, so a reply is always a
        // deliberate choice.
        return false;
    }

    /** Closes without a choice. */
    @Override
    public void onClose() {
        finish(Optional.empty(), false);
    }

    /** Pauses when the dialog asks to, until the reply is sent. */
    @Override
    public boolean isPauseScreen() {
        // Once the reply is sent the game runs on, even while the screen waits for the follow-up
        // dialog.
        return dialog.pause() && !sent;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // After the reply every key is swallowed, so nothing can send a second reply or page on.
        if (event.isEscape() || sent) {
            return true; // never fall through to the close default
        }
        // Cycles the focus over the options and the skip link; shift reverses.
        final int key = event.key();
        if (key == GLFW.GLFW_KEY_TAB) {
            focusStep(event.hasShiftDown() ? -1 : 1);
            return true;
        }
        // Moves the selection among the shown options.
        if (optionsShown() && (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP)) {
            int delta = key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
            // Coming from the skip link, the start index is -1 for a downward step and 0 for an
            // upward one, instead of the last option selection.
            selectOption(skipFocused ? (delta > 0 ? -1 : 0) : selected, delta);
            return true;
        }
        if (event.isSelection()) {
            if (skipFocused) {
                activateSkip();
            } else if (optionsShown() && selected >= 0 && selected < optionActions.size()) {
                playClick();
                optionActions.get(selected).run();
            } else {
                // Before the options show, the selection key pages through the text like a click
                // does.
                advance();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /** Moves the selection among the options by delta, wrapping. */
    private void selectOption(int from, int delta) {
        skipFocused = false;
        selected = DialogMath.cycle(from, optionActions.size(), delta);
    }

    /** Cycles the focus over the shown options, then the skip link. */
    private void focusStep(int delta) {
        // Options count as focus entries only while shown. Before that only the skip link, if any,
        // can take focus.
        int options = optionsShown() ? optionActions.size() : 0;
        int entries = options + (skipLink != null ? 1 : 0);
        // Index options stands for the skip link. -1 stands for no current entry when there are no
        // options.
        int current = skipFocused ? options : (options > 0 ? selected : -1);
        int next = DialogMath.cycle(current, entries, delta);
        // A negative result leaves the focus unchanged.
        if (next < 0) {
            return;
        }
        // The entry just past the options is the skip link.
        skipFocused = next >= options;
        if (!skipFocused) {
            selected = next;
        }
    }

    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(x, y);
        if (hoverStale) {
            // A move within a pixel of the stale position is no real
            // movement; the first real one ends the stale state.
            if (Math.abs(x - staleMouseX) < 1.0 && Math.abs(y - staleMouseY) < 1.0) {
                return;
            }
            hoverStale = false;
        }
        // Moving over an option selects it; applied in the next render.
        selectHovered = true;
    }

    private void playClick() {
        minecraft.getSoundManager().play(
            net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f
            )
        );
    }

    /** The skip link's action: acknowledge it like a button would. */
    private void activateSkip() {
        playClick();
        finish(Optional.empty(), false);
    }

    /**
     * A click handled by a widget never also advances the page; other clicks
     * with the left button advance.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // choiceClicked is cleared before the widgets see the click. A widget that handles it sets
        // the flag again.
        choiceClicked = false;
        if (sent) {
            return true;
        }
        // The skip link gets the click before everything else.
        if (skipLink != null && skipLink.mouseClicked(event, doubleClick)) {
            return true;
        }
        // The widgets' result is ignored. Only choiceClicked tells whether one of them acted.
        super.mouseClicked(event, doubleClick);
        if (choiceClicked) {
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            advance();
            return true;
        }
        return false;
    }

    /**
     * Completes the reveal, moves to the next chunk, or on the last one
     * finishes a dialog without options.
     */
    private void advance() {
        if (!isComplete()) {
            skipped = true;
        } else if (!isLast()) {
            goTo(chunkIndex + 1, false);
        } else if (dialog.options().isEmpty()) {
            finish(Optional.empty(), dialog.returns());
        }
    }

    // endregion

    /** A screen removed before any reply tells its owner it was abandoned. */
    @Override
    public void removed() {
        super.removed();
        // Only a screen that never replied reports abandonment. finish and dismiss both set sent
        // before closing.
        if (!sent) {
            onAbandoned.accept(this);
        }
    }

    // region drawing
    /**
     * Draws the picture background with its sparkles, or blurs and tints the
     * world, or a plain gradient without a world.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Hover is marked anew each frame by the choices while they draw.
        hoveredOption = -1;
        selectHoveredThisFrame = selectHovered;
        selectHovered = false;
        // The position is kept for replaceDialog's stale-cursor check.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (background != null) {
            // The picture covers the screen, the overflow cropped by the UV.
            float[] uv = DialogMath.coverUv(background.width(), background.height(), width, height);
            graphics.blit(background.texture(), 0, 0, width, height, uv[0], uv[1], uv[2], uv[3]);
            dialog.sparkles().ifPresent(sparkles -> extractSparkles(graphics, sparkles));
        } else if (minecraft.level != null) {
            graphics.blurBeforeThisStratum();
            graphics.fillGradient(0, 0, width, height, COLOR_WORLD_DIM_TOP, COLOR_WORLD_DIM_BOTTOM);
        } else {
            graphics.fillGradient(0, 0, width, height, COLOR_TOP, COLOR_BOTTOM);
        }
    }

    /** The sparkles over a picture background, drawn as small squares; see
     * {@link DialogMath#sparkle}. */
    private void extractSparkles(GuiGraphicsExtractor graphics, ScreenSparkles sparkles) {
        // Milliseconds are reduced modulo one hour before the float conversion, so the seconds
        // stay within 0..3600, where a float still keeps sub-millisecond steps.
        float seconds = (Util.getMillis() % 3_600_000L) / 1_000.0F;
        for (int i = 0; i < sparkles.count(); i++) {
            float[] s = DialogMath.sparkle(i, seconds, width, height);
            // s[2] is scaled by 255. Sparkles whose result is not positive are not drawn.
            int alpha = Math.round(s[2] * 255.0F);
            if (alpha <= 0) {
                continue;
            }
            int x = Math.round(s[0]);
            int y = Math.round(s[1]);
            int size = (int) s[3];
            // The computed alpha goes into the top byte, with the sparkle colour ORed in below it.
            graphics.fill(x, y, x + size, y + size, (alpha << 24) | sparkles.color());
        }
    }

    // region components

    /** The text card: the nine-slice frame behind the content. */
    private static final class Card extends Container {
        Card(LayoutComponent<?, ?> content) {
            super(Value.fill(), Value.fill());
            // The padding keeps the content inside the frame's text insets, plus the extra air.
            setPadding(CARD_INSET_X, CARD_INSET_TOP + CARD_PADDING, CARD_INSET_X,
                CARD_INSET_BOTTOM + CARD_PADDING);
            addChild(content);
            setDebugName("card");
        }

        @Override
        protected void renderInBounds(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle renderBounds, Rectangle clipRect
        ) {
            CARD.draw(graphics, 0, 0, renderBounds.width, renderBounds.height);
            super.renderInBounds(graphics, mouseX, mouseY, deltaTicks, renderBounds, clipRect);
        }
    }

    /**
     * The shown chunk of the paragraph, revealed character by character as
     * {@link DialogMath#visibleChars} says. The pages are split into chunks
     * again whenever the component's size changes.
     */
    private final class PageText extends CustomRenderComponent<PageText> {

        PageText() {
            super(Value.fill(), Value.fill());
            setDebugName("page text");
        }

        @Override
        protected void onBoundsChanged() {
            // Every size change splits the pages again, so the chunks always fit the current text
            // area.
            buildChunks(relativeBounds.width, relativeBounds.height);
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            Chunk chunk = chunk();
            // One counter is shared by all lines. Lines after the one where it runs out draw
            // nothing.
            int[] remaining = {
                skipped ? chunk.chars() : DialogMath.visibleChars(ticks, deltaTicks, chunk.chars())
            };
            int mid = bounds.width / 2;
            int y = 0;
            for (FormattedCharSequence line : chunk.lines()) {
                // Each line is centred on its full width, not on its revealed part, so the text
                // does not shift while it appears.
                graphics.text(font, limit(line, remaining), mid - font.width(line) / 2, y, COLOR_TEXT);
                y += font.lineHeight + 2;
            }
        }

        @Override
        public int getContentWidth() {
            // The fill values size this component, so it reports no content size.
            return 0;
        }

        @Override
        public int getContentHeight() {
            return 0;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /** The speaker's epithet under the name: centered, and cut with dots
     * when too long. */
    private final class Epithet extends CustomRenderComponent<Epithet> {
        private final net.minecraft.network.chat.Component text;

        /** A row of the given height, the text drawn one pixel below its top. */
        Epithet(net.minecraft.network.chat.Component text, int lineHeight) {
            super(Value.fill(), Value.fixed(lineHeight));
            this.text = text;
            setDebugName("epithet");
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            // A too-long epithet is cut to the width left after the "..." and then gets the dots
            // appended. Max(0) covers areas narrower than the dots.
            FormattedCharSequence line = font.width(text) <= bounds.width
                ? text.getVisualOrderText()
                : FormattedCharSequence.composite(
                    net.minecraft.locale.Language.getInstance().getVisualOrder(
                        font.substrByWidth(text, Math.max(0, bounds.width - font.width("...")))),
                    FormattedCharSequence.forward("...", text.getStyle()));
            graphics.text(font, line, (bounds.width - font.width(line)) / 2, 1, COLOR_EPITHET);
        }

        @Override
        public int getContentWidth() {
            return 0;
        }

        @Override
        public int getContentHeight() {
            return 0;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /** An option button, or an unframed text link. */
    private final class Choice extends CustomRenderComponent<Choice> {
        private final net.minecraft.network.chat.Component label;
        private final boolean framed;
        private final BooleanSupplier visible;
        private final Runnable action;
        private int fixedWidth = -1;
        private int optionIndex = -1;
        private boolean asked;

        Choice(net.minecraft.network.chat.Component label, boolean framed, BooleanSupplier visible, Runnable action) {
            super(Value.fit(), Value.fit());
            this.label = label;
            this.framed = framed;
            this.visible = visible;
            this.action = action;
            setDebugName("choice " + label.getString());
        }

        /** This option's index in the option list, shared by hover and
         * keyboard selection. Unset for links. */
        Choice setOptionIndex(int index) {
            this.optionIndex = index;
            return this;
        }

        /** Marks a question the player asked before with a check mark. */
        Choice setAsked(boolean asked) {
            this.asked = asked;
            return this;
        }

        /** The width the column gives this button. */
        Choice setSize(int width) {
            this.fixedWidth = width;
            return this;
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            if (!visible.getAsBoolean()) {
                return;
            }
            // The mouse position arrives relative to this component, so the bounds test starts at
            // 0.
            boolean over = mouseX >= 0 && mouseY >= 0 && mouseX < bounds.width && mouseY < bounds.height;
            if (over && optionIndex >= 0) {
                hoveredOption = optionIndex;
                // A mouse move this frame selects the option under the cursor
                // while the options are shown.
                if (selectHoveredThisFrame && !sent && optionsShown()) {
                    selected = optionIndex;
                    skipFocused = false;
                }
            }
            // Options are lit when selected, links when hovered.
            boolean hovered = optionIndex >= 0
                ? !skipFocused && selected == optionIndex
                : over;
            if (!framed) {
                graphics.text(font, label, 2, 2, hovered ? COLOR_TEXT : COLOR_NAME);
                return;
            }
            (hovered ? BUTTON_HIGHLIGHTED : BUTTON).draw(graphics, 0, 0, bounds.width, bounds.height);
            // An asked question: check mark and label centered as a group.
            int reserve = asked ? CHECK_RESERVE : 0;
            // With a 143 wide button, a 100 wide label and the 11 pixel reserve, the group starts
            // at (143 - 100 - 11) / 2 = 16 and the label at 27.
            int groupX = (bounds.width - font.width(label) - reserve) / 2;
            int textX = groupX + reserve;
            int textY = (bounds.height - font.lineHeight) / 2 + 1;
            graphics.text(
                font, label, textX, textY,
                hovered ? COLOR_INK : (asked ? COLOR_ASKED : COLOR_TEXT),
                !hovered);
            if (asked) {
                // The check mark is drawn at the group start, vertically centred as a 6 pixel tall
                // mark.
                extractCheck(graphics, groupX, (bounds.height - 6) / 2 + 1,
                    hovered ? COLOR_INK : COLOR_TEXT);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Hidden choices take no clicks: the previous link on the first chunk, and the options
            // before they are shown.
            if (!visible.getAsBoolean() || event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                return false;
            }
            if (!isMouseOver(event.x(), event.y())) {
                return false;
            }
            playClick();
            choiceClicked = true;
            action.run();
            return true;
        }

        @Override
        public int getContentWidth() {
            if (framed) {
                // An unset width of -1 falls back to the label plus the two side slices.
                return fixedWidth > 0 ? fixedWidth : font.width(label) + 32;
            }
            return font.width(label) + 4;
        }

        @Override
        public int getContentHeight() {
            return framed ? BUTTON_HEIGHT : font.lineHeight + BUTTON_GAP;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /**
     * The skip control: a label in the top-left corner, underlined while
     * hovered or focused.
     */
    private final class SkipLink extends CustomRenderComponent<SkipLink> {
        private final net.minecraft.network.chat.Component label =
            net.minecraft.network.chat.Component.translatable("wover.story.dialog.skip");
        private final net.minecraft.network.chat.Component underlined =
            label.copy().withStyle(net.minecraft.ChatFormatting.UNDERLINE);

        SkipLink() {
            super(Value.fit(), Value.fit());
            setDebugName("skip link");
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            boolean over = mouseX >= 0 && mouseY >= 0 && mouseX < bounds.width && mouseY < bounds.height;
            // The link is lit for the keyboard focus as well as for the hover.
            boolean lit = over || skipFocused;
            graphics.text(font, lit ? underlined : label, 2, 2, lit ? COLOR_TEXT : COLOR_NAME);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT || !isMouseOver(event.x(), event.y())) {
                return false;
            }
            choiceClicked = true;
            activateSkip();
            return true;
        }

        @Override
        public int getContentWidth() {
            return font.width(label) + 4;
        }

        @Override
        public int getContentHeight() {
            return font.lineHeight + BUTTON_GAP;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /** The area the relationship popups are drawn into. */
    private static final class PopupLayer extends CustomRenderComponent<PopupLayer> {
        private final int areaWidth;
        private final int areaHeight;

        PopupLayer(int width, int height) {
            super(Value.fixed(width), Value.fixed(height));
            this.areaWidth = width;
            this.areaHeight = height;
            setDebugName("relationship popups");
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            ClientRelationshipPopups.renderInDialog(graphics, areaWidth);
        }

        @Override
        public int getContentWidth() {
            return areaWidth;
        }

        @Override
        public int getContentHeight() {
            return areaHeight;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /** The '...' mark shown while more chunks follow; it blinks every ten
     * ticks. */
    private final class MoreMark extends CustomRenderComponent<MoreMark> {

        MoreMark() {
            super(Value.fit(), Value.fill());
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            // The mark appears only between chunks, once the current one is revealed. It is shown
            // for 10 ticks, then hidden for 10.
            if (isComplete() && !isLast() && ((ticks / 10) % 2 == 0)) {
                graphics.text(font, "...", 0, 2, COLOR_NAME);
            }
        }

        @Override
        public int getContentWidth() {
            return font.width("...");
        }

        @Override
        public int getContentHeight() {
            return font.lineHeight;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /**
     * The speaker portrait: the texture blitted with UV 0..1 at the picture's
     * full height into a box of the visible height.
     */
    private final class Portrait extends CustomRenderComponent<Portrait> {
        private final int pictureHeight;

        Portrait(int width, int visibleHeight, int pictureHeight) {
            super(Value.fixed(width), Value.fixed(visibleHeight));
            this.pictureHeight = pictureHeight;
            setDebugName("portrait");
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            graphics.blit(
                portrait.texture(), 0, 0, bounds.width, pictureHeight, 0.0F, 1.0F, 0.0F, 1.0F
            );
        }

        @Override
        public int getContentWidth() {
            return 0;
        }

        @Override
        public int getContentHeight() {
            return 0;
        }

        // Never takes the mouse.
        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return false;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /**
     * The live speaker NPC drawn as a portrait through
     * {@link GuiGraphicsExtractor#entity}: shadow and outline off, a fixed
     * pose and unit scale.
     */
    private final class EntityPortrait extends CustomRenderComponent<EntityPortrait> {
        private final StoryNpc body;
        private final int left;
        private final int top;
        private final int figureWidth;
        private final int figureHeight;

        EntityPortrait(StoryNpc body, int left, int top, int figureWidth, int visibleHeight, int figureHeight) {
            super(Value.fixed(figureWidth), Value.fixed(visibleHeight));
            this.body = body;
            this.left = left;
            this.top = top;
            this.figureWidth = figureWidth;
            this.figureHeight = figureHeight;
            setDebugName("entity portrait");
        }

        @Override
        protected void customRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
            Rectangle bounds, Rectangle clipRect
        ) {
            // The NPC is resolved once per dialog and may be removed while the dialog is open, so
            // it is checked each frame.
            if (body.isRemoved()) {
                return;
            }
            var renderer = minecraft.getEntityRenderDispatcher().getRenderer(body);
            net.minecraft.client.renderer.entity.state.EntityRenderState state =
                renderer.createRenderState(body, deltaTicks);
            // Only this frame's state is changed. The entity itself keeps its shadow and outline.
            state.shadowPieces.clear();
            state.outlineColor = 0;
            if (state instanceof net.minecraft.client.renderer.entity.state.LivingEntityRenderState living) {
                // A fixed pose, turned slightly aside.
                living.bodyRot = 140.0F;
                living.yRot = -10.0F;
                living.xRot = 0.0F;
                // Undo the entity's scale.
                living.boundingBoxWidth /= living.scale;
                living.boundingBoxHeight /= living.scale;
                living.scale = 1.0F;
            }
            // A floor of 0.1 blocks prevents a division by zero for an entity without height.
            float blocks = Math.max(0.1F, state.boundingBoxHeight);
            // Flipped so the figure stands upright on screen.
            Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
            // The figure is moved by half its height to centre it in the box.
            Vector3f translation = new Vector3f(0.0F, blocks / 2.0F, 0.0F);
            // The scale is pixels per block: 123 pixels for a 1.8 block tall figure gives about
            // 68.
            graphics.entity(state, figureHeight / blocks, translation, rotation, new Quaternionf(),
                left, top, left + figureWidth, top + figureHeight);
        }

        @Override
        public int getContentWidth() {
            return 0;
        }

        @Override
        public int getContentHeight() {
            return 0;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return false;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(boolean focused) {
        }
    }

    /** The width the check mark reserves in front of the label. */
    private static final int CHECK_RESERVE = 11;

    /** Draws the check mark pixel by pixel. */
    private static void extractCheck(GuiGraphicsExtractor graphics, int x, int y, int color) {
        int[][] pixels = {
            {0, 3}, {1, 4}, {1, 3}, {2, 5}, {2, 4}, {3, 4}, {3, 3}, {4, 3}, {4, 2}, {5, 2}, {5, 1}, {6, 1}, {6, 0}
        };
        for (int[] px : pixels) {
            graphics.fill(x + px[0], y + px[1], x + px[0] + 1, y + px[1] + 1, color);
        }
    }

    /** The line cut to {@code remaining} characters, counting the shared counter down. */
    private static FormattedCharSequence limit(FormattedCharSequence line, int[] remaining) {
        return sink -> line.accept((index, style, codepoint) -> {
            // Returning false stops the traversal once the shared count is used up.
            if (remaining[0] <= 0) {
                return false;
            }
            remaining[0]--;
            return sink.accept(index, style, codepoint);
        });
    }

    // endregion
}
