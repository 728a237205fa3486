package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/**
 * The destination of a {@link ButtonDefinition}.
 * <p>
 * Five leads are available:
 * <ul>
 *     <li>{@link BackToBeginning} returns to the beginning and leaves the dialogue</li>
 *     <li>{@link Close} leaves the dialogue, optionally finishing it</li>
 *     <li>{@link OpenShop} leaves the dialogue and opens the shop</li>
 *     <li>{@link BackTo} jumps back to a screen</li>
 *     <li>{@link Screen} continues the dialogue with a screen</li>
 * </ul>
 * <p>
 * In json the simple leads are written as words, the others as objects,
 * <pre>
 *     "leads_to": "back_to_beginning"
 *     "leads_to": "close"
 *     "leads_to": "open_shop"
 *     "leads_to": { "screen": "story:further" }
 *     "leads_to": { "back_to": "story:level_01" }
 *     "leads_to": { "close": { "finish": true } }
 * </pre>
 */
public sealed interface ButtonLeadsTo {

    /**
     * Jump to an other screen, continuing the current dialogue
     */
    record Screen(ResourceKey<ScreenDefinition> screen) implements ButtonLeadsTo {}

    /**
     * Jump back to a screen of the current dialogue.
     */
    record BackTo(ResourceKey<ScreenDefinition> screen) implements ButtonLeadsTo {}

    /**
     * End the dialogue and return to the beginning.
     */
    record BackToBeginning() implements ButtonLeadsTo {}

    /**
     * End the dialogue. When {@code finish} is set the dialogue is finished.
     */
    record Close(boolean finish) implements ButtonLeadsTo {}

    /**
     * End the dialogue and open the shop.
     */
    record OpenShop() implements ButtonLeadsTo {}

    /**
     * Shared instances for the leads without data. This Close does not finish the dialogue.
     */
    Close CLOSE = new Close(false);

    BackToBeginning BACK_TO_BEGINNING = new BackToBeginning();

    OpenShop OPEN_SHOP = new OpenShop();

    /**
     * Encoding writes every lead that is neither back_to_beginning nor open_shop as close. Only
     * leads passing isSimple may reach this codec, or a finishing Close would lose its flag.
     */
    Codec<ButtonLeadsTo> SIMPLE_CODEC = Codec.STRING.comapFlatMap(name -> switch (name) {
        case "back_to_beginning" -> DataResult.success(BACK_TO_BEGINNING);
        case "close" -> DataResult.success(CLOSE);
        case "open_shop" -> DataResult.success(OPEN_SHOP);
        default -> DataResult.error(() -> "Unknown leads_to '" + name + "', expected back_to_beginning, close, open_shop or an object");
    }, ButtonLeadsTo::simpleName);

    /**
     * Must agree with isSimple and with the names decoded above.
     */
    private static String simpleName(ButtonLeadsTo leads) {
        return leads instanceof BackToBeginning ? "back_to_beginning" : leads instanceof OpenShop ? "open_shop" : "close";
    }

    MapCodec<Close> CLOSE_FINISH_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("finish", false).forGetter(Close::finish)
    ).apply(i, Close::new));
    /**
     * Decoding tries screen, then back_to, then close. Encoding casts every lead that is neither
     * Screen nor BackTo to Close. CODEC only sends leads that are not simple, so that cast only
     * ever sees a finishing Close.
     */
    Codec<ButtonLeadsTo> OBJECT_CODEC = Codec.mapEither(
            ScreenRegistry.KEY_CODEC.fieldOf("screen"),
            Codec.mapEither(
                    ScreenRegistry.KEY_CODEC.fieldOf("back_to"),
                    CLOSE_FINISH_CODEC.codec().fieldOf("close")
            )
    ).codec().xmap(
            either -> either.map(
                    Screen::new,
                    rest -> rest.map(BackTo::new, c -> c)
            ),
            leads -> leads instanceof Screen s
                    ? Either.left(s.screen)
                    : leads instanceof BackTo b
                            ? Either.right(Either.left(b.screen))
                            : Either.right(Either.right((Close) leads))
    );

    /**
     * Decoding tries a plain word first, then an object. Encoding picks by isSimple, so a Close
     * without finish is written as the word close, and a finishing Close as the close object.
     */
    Codec<ButtonLeadsTo> CODEC = Codec.either(SIMPLE_CODEC, OBJECT_CODEC).xmap(
            either -> either.map(l -> l, l -> l),
            leads -> isSimple(leads) ? Either.left(leads) : Either.right(leads)
    );

    /**
     * Every lead that is true here must be one that SIMPLE_CODEC writes back unchanged.
     */
    private static boolean isSimple(ButtonLeadsTo leads) {
        return leads instanceof BackToBeginning || leads instanceof OpenShop || leads instanceof Close c && !c.finish;
    }

    static ButtonLeadsTo screen(ScreenKey screen) {
        return new Screen(screen.key());
    }

    static ButtonLeadsTo backTo(ScreenKey screen) {
        return new BackTo(screen.key());
    }

    static ButtonLeadsTo closeAndFinish() {
        return new Close(true);
    }

    /**
     * Only Screen and BackTo name a screen. Leaving leads give empty.
     */
    default Optional<ResourceKey<ScreenDefinition>> target() {
        if (this instanceof Screen s) return Optional.of(s.screen);
        if (this instanceof BackTo b) return Optional.of(b.screen);
        return Optional.empty();
    }

    /**
     * Whether choosing this button leaves the current dialogue.
     */
    default boolean leaves() {
        return this instanceof BackToBeginning || this instanceof Close || this instanceof OpenShop;
    }
}
