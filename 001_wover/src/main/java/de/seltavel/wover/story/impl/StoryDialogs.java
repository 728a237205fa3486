/*
 * Dialogs enter a per-player pending list in StoryPlayerData through open or schedule, and
 * sendNext turns the first due entry into a Session kept in SESSIONS before send builds the
 * payload and hands it to the current Sender. Answers arrive in onResult, which checks the session
 * id and then runs option or close effects before handing off to finish. finish drops the session
 * and its pending entry, then opens the option's next dialog or reopens a returnTo dialog, and
 * otherwise tries the queue again. The client is told to end a session only when no new session
 * took its place. Sessions, shown pages and conversations are reset together on join, on
 * disconnect and in clearSessions.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.DialogDefinition;
import de.seltavel.wover.story.api.DialogOnOpen;
import de.seltavel.wover.story.api.DialogOpenResult;
import de.seltavel.wover.story.api.DialogOpener;
import de.seltavel.wover.story.api.DialogOption;
import de.seltavel.wover.story.api.DialogRegistry;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTexts;
import de.seltavel.wover.story.impl.net.DialogEndPayload;
import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.ApiStatus;

/**
 * The server runtime behind the dialogs. Decides whether a dialog speaks to a
 * player, sends it over the network and drives the conversation that follows.
 *
 * <p>Each player holds a queue of pending dialogs and at most one open
 * session. A session is addressed by an id that is echoed back on the answer,
 * so a late or stray answer cannot act on the wrong dialog.
 */
@ApiStatus.Internal
public final class StoryDialogs {
  /**
   * The transport behind showing and retiring dialogs. {@link #NETWORK} is the
   * default implementation.
   */
  public interface Sender {
    /**
     * Checked before a dialog leaves the pending list; when false, open reports SKIPPED_NO_CLIENT
     * and sendNext keeps the entry waiting.
     */
    boolean canSend(ServerPlayer player);

    void send(ServerPlayer player, OpenDialogPayload payload);

    /**
     * The default does nothing, so a transport without an end signal sends the client no notice
     * when a session closes.
     */
    default void end(ServerPlayer player, int session) {
    }
  }

  /**
   * Uses Fabric play networking; end checks the end payload type on its own, so a client that
   * accepts dialogs but not end payloads gets no end message.
   */
  public static final Sender NETWORK = new Sender() {
    public boolean canSend(ServerPlayer player) {
      return ServerPlayNetworking.canSend(player, OpenDialogPayload.TYPE);
    }

    public void send(ServerPlayer player, OpenDialogPayload payload) {
      ServerPlayNetworking.send(player, payload);
    }

    public void end(ServerPlayer player, int session) {
      if (ServerPlayNetworking.canSend(player, DialogEndPayload.TYPE)) {
        ServerPlayNetworking.send(player, new DialogEndPayload(session));
      }
    }
  };

  /**
   * The dialog a player is currently reading, identified together with the
   * options that were shown so an answer cannot name an option that was not on
   * offer.
   */
  public record Session(int id, ResourceKey<DialogDefinition> dialog, Set<String> options) {
  }

  /**
   * At most one open session per player UUID; finish and resend remove with the two-argument form,
   * so an entry is dropped only while it is still the exact session being answered.
   */
  private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

  /// The pages each dialog was last shown with, kept so a reopened dialog shows
  /// the same pages again. Held in memory only.
  private static final Map<UUID, Map<ResourceKey<DialogDefinition>, List<Component>>> SHOWN_PAGES =
      new ConcurrentHashMap<>();

  /**
   * Ids start at 1 and are shared by all players, so an answer carrying the id of an earlier
   * showing never matches the stored session.
   */
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

  /**
   * Volatile, so a transport replaced through setSender is seen by every thread that reads it
   * afterwards.
   */
  private static volatile Sender sender = NETWORK;

  private StoryDialogs() {
  }

  /// Replaces the transport; {@code null} restores {@link #NETWORK}.
  public static void setSender(Sender sender) {
    StoryDialogs.sender = sender == null ? NETWORK : sender;
  }

  public static Optional<Session> session(UUID player) {
    return Optional.ofNullable(SESSIONS.get(player));
  }

  /// Drops every open session, the remembered pages and all conversations.
  public static void clearSessions() {
    SESSIONS.clear();
    SHOWN_PAGES.clear();
    Conversations.clear();
  }

  /**
   * Shows a dialog to a player, or accepts it for later if the player is
   * already reading one.
   *
   * @param ignoreCondition shows the dialog even if its own condition does not
   *                        hold
   */
  public static DialogOpenResult open(
      ServerPlayer player,
      ResourceKey<DialogDefinition> key,
      boolean ignoreCondition
  ) {
    // The checks run in a fixed order: unknown dialog, dead speaker, condition, once, then client.
    // The first one that fails decides the result.
    MinecraftServer server = player.level().getServer();
    Optional<DialogDefinition> found = definition(server, key);
    if (found.isEmpty()) {
      LibWoverStory.C.LOG.debug("Dialog {} is not registered", key.identifier());
      return DialogOpenResult.SKIPPED_UNKNOWN;
    }
    DialogDefinition def = found.get();
    if (speakerIsDead(server, def)) return DialogOpenResult.SKIPPED_DEAD_SPEAKER;

    StoryPlayerData data = StoryState.get(server).player(player.getUUID());

    // With ignoreCondition the once check is skipped as well, so a once dialog can be shown again.
    if (!ignoreCondition) {
      if (!holds(def.condition(), player)) return DialogOpenResult.SKIPPED_CONDITION;
      // "once" is gone for good after the first showing, and may not queue up a
      // second copy either.
      if (def.once() && (data.hasShown(key) || isPending(data, key))) {
        return DialogOpenResult.SKIPPED_ALREADY_SHOWN;
      }
    }
    if (!sender.canSend(player)) {
      LibWoverStory.C.LOG.debug(
          "{} cannot show dialogs, skipping {}",
          player.getPlainTextName(), key.identifier()
      );
      return DialogOpenResult.SKIPPED_NO_CLIENT;
    }

    // Added before the session check, so the entry either waits behind the open dialog or is
    // picked up by sendNext below; having no due time, it is due at once.
    data.addPending(key, OptionalLong.empty());

    if (SESSIONS.containsKey(player.getUUID())) return DialogOpenResult.QUEUED;

    // sendNext opens the first due pending entry, which may be an older one than key, and then the
    // result is QUEUED.
    sendNext(player);
    Session session = SESSIONS.get(player.getUUID());
    return session != null && session.dialog().equals(key)
        ? DialogOpenResult.OPENED
        : DialogOpenResult.QUEUED;
  }

  /**
   * Puts a dialog into the queue once a game time has come around.
   *
   * @return Whether the dialog was queued
   */
  public static boolean schedule(ServerPlayer player, ResourceKey<DialogDefinition> key, long due) {
    // Unlike open, the condition is checked now, when the dialog is scheduled, and the client is
    // not checked; sendNext checks only the definition and the speaker when the time comes.
    MinecraftServer server = player.level().getServer();
    Optional<DialogDefinition> found = definition(server, key);
    if (
        found.isEmpty() || speakerIsDead(server, found.get()) ||
            !holds(found.get().condition(), player)
    ) {
      return false;
    }
    StoryPlayerData data = StoryState.get(server).player(player.getUUID());
    // "once" is gone for good once played, and a copy already waiting needs
    // no second one.
    if (found.get().once() && data.hasShown(key)) return false;
    // Any timed copy already pending blocks a second timed one. An untimed pending copy blocks
    // only a once dialog, so an ordinary dialog can be pending both untimed and timed.
    for (StoryPlayerData.PendingDialog p : data.pendingDialogs()) {
      if (p.dialog().equals(key) && p.due().isPresent()) return false;
    }
    if (found.get().once() && isPending(data, key)) return false;
    data.addPending(key, OptionalLong.of(due));
    return true;
  }

  private static boolean isPending(StoryPlayerData data, ResourceKey<DialogDefinition> key) {
    for (StoryPlayerData.PendingDialog p : data.pendingDialogs()) {
      if (p.dialog().equals(key)) return true;
    }
    return false;
  }

  /**
   * An unregistered key gives an empty result; lookupOrThrow throws only if the dialog registry
   * itself is missing from the server's registries.
   */
  private static Optional<DialogDefinition> definition(
      MinecraftServer server, ResourceKey<DialogDefinition> key
  ) {
    return server
        .registryAccess()
        .lookupOrThrow(DialogRegistry.DIALOG_REGISTRY)
        .getOptional(key);
  }

  /**
   * A dialog without a speaker never counts as having a dead speaker.
   */
  private static boolean speakerIsDead(MinecraftServer server, DialogDefinition def) {
    return def.speaker().isPresent()
        && !StoryState.get(server).npc(def.speaker().get()).isAvailable();
  }

  /**
   * Evaluates a list of conditions against an entity context of the player.
   * An empty list always holds.
   */
  public static boolean holds(List<LootItemCondition> conditions, ServerPlayer player) {
    if (conditions.isEmpty()) return true;
    // The player serves as both the entity and the origin of one context shared by all conditions;
    // evaluation stops at the first condition that fails.
    LootContext context = EntityPredicate.createContext(player, player);
    for (LootItemCondition condition : conditions) {
      if (!condition.test(context)) return false;
    }
    return true;
  }

  /**
   * Opens the first pending dialog of the player whose time has come, if any.
   *
   * @return {@code true} when a dialog is now showing
   */
  public static boolean sendNext(ServerPlayer player) {
    UUID id = player.getUUID();
    // Returns early while a session is open, which keeps each player to one showing dialog.
    if (SESSIONS.containsKey(id)) return false;

    MinecraftServer server = player.level().getServer();
    StoryPlayerData data = StoryState.get(server).player(id);
    // Due times are compared with overworld game time; an entry due at 1200 is skipped while now
    // is 1199 and taken at 1200.
    long now = server.overworld().getGameTime();

    // Iterates a copy because removePending changes the list inside the loop. Entries are taken in
    // list order: entries not yet due are passed over, and entries whose dialog vanished or whose
    // speaker is unavailable are removed.
    for (StoryPlayerData.PendingDialog pending : new ArrayList<>(
        data.pendingDialogs())) {
      if (pending.due().isPresent() && pending.due().getAsLong() > now) continue;
      ResourceKey<DialogDefinition> key = pending.dialog();
      Optional<DialogDefinition> found = definition(server, key);
      if (found.isEmpty() || speakerIsDead(server, found.get())) {
        data.removePending(key);
        continue;
      }
      // Stops at the first usable entry when there is no client; later entries are not tried
      // because none of them could be sent either.
      if (!sender.canSend(player)) {
        LibWoverStory.C.LOG.debug(
            "{} cannot show dialogs, keeping {} pending",
            player.getPlainTextName(), key.identifier()
        );
        return false;
      }
      send(player, data, key, found.get());
      return true;
    }
    return false;
  }

  /**
   * The opener is chosen and the open effects collected before any state changes. The session is
   * stored before converse and the effects run, so an effect that opens another dialog finds a
   * session and only queues it. markShown runs before the payload goes out, so a dialog counts as
   * shown even if the client never answers.
   */
  private static void send(
      ServerPlayer player,
      StoryPlayerData data,
      ResourceKey<DialogDefinition> key,
      DialogDefinition def
  ) {
    MinecraftServer server = player.level().getServer();
    Optional<DialogOpener> opener = DialogOpener.select(def.openers(), o -> holds(
        o.condition(),
        player
    ));
    List<StoryEffect> openEffects = DialogOnOpen.collect(
        opener,
        def.onOpen(),
        e -> holds(e.condition(), player)
    );

    int session = NEXT_ID.getAndIncrement();
    Set<String> ids = new LinkedHashSet<>();
    data.markShown(key);
    def.speaker().ifPresent(speaker -> Visits.onDialog(server, player, speaker.identifier()));
    // For once dialogs the player's trigger listeners for this key are dropped, since the dialog
    // cannot come again.
    if (def.once()) StoryTriggerEngine.removeListeners(player, key);
    SESSIONS.put(player.getUUID(), new Session(session, key, ids));
    converse(player, def);
    runEffects(openEffects, player, new StoryEffectContext(key, def.speaker(), server));

    List<Component> pages = StoryTexts.resolve(
        opener.map(DialogOpener::pages).orElse(def.pages()), player, speakerId(def));
    // The resolved pages are kept per player and dialog, so reopen shows the same text without
    // resolving it again.
    SHOWN_PAGES.computeIfAbsent(player.getUUID(), id -> new ConcurrentHashMap<>()).put(key, pages);
    transmit(player, data, key, def, session, pages, ids, false);
  }

  /**
   * Used for returnTo. It does not mark the dialog shown, touch pending entries or check the
   * dialog's condition, and it collects onOpen effects with no opener. Pages come from SHOWN_PAGES
   * when present and from the base pages otherwise. It returns false while another session is
   * open, and finish then falls back to sendNext.
   */
  private static boolean reopen(ServerPlayer player, ResourceKey<DialogDefinition> key) {
    MinecraftServer server = player.level().getServer();
    Optional<DialogDefinition> found = definition(server, key);
    if (
        found.isEmpty() || speakerIsDead(server, found.get()) ||
            SESSIONS.containsKey(player.getUUID()) ||
            !sender.canSend(player)
    ) {
      return false;
    }
    DialogDefinition def = found.get();
    Map<ResourceKey<DialogDefinition>, List<Component>> shown =
        SHOWN_PAGES.get(player.getUUID());
    List<Component> pages = shown != null && shown.containsKey(key)
        ? shown.get(key)
        : StoryTexts.resolve(def.pages(), player, speakerId(def));

    int session = NEXT_ID.getAndIncrement();
    Set<String> ids = new LinkedHashSet<>();
    SESSIONS.put(player.getUUID(), new Session(session, key, ids));
    converse(player, def);
    List<StoryEffect> openEffects = DialogOnOpen.collect(
        Optional.empty(),
        def.onOpen(),
        e -> holds(e.condition(), player)
    );
    runEffects(openEffects, player, new StoryEffectContext(key, def.speaker(), server));
    transmit(player, StoryState.get(server).player(player.getUUID()), key, def, session, pages, ids, true);
    return true;
  }

  /// Opening a dialog with a speaker puts both on a "line". A speaker-less
  /// dialog is not a conversation, so it leaves whatever line was open.
  private static void converse(ServerPlayer player, DialogDefinition def) {
    if (def.speaker().isPresent()) {
      Conversations.begin(player.level().getServer(), player, def.speaker().get().identifier());
    } else {
      Conversations.end(player.getUUID());
    }
  }

  /// The speaker used when resolving titles, pages and option texts; absent
  /// for a speaker-less dialog.
  private static Optional<Identifier> speakerId(DialogDefinition def) {
    return def.speaker().map(ResourceKey::identifier);
  }

  /**
   * Fills ids in place. It is the same set stored in the Session, so onResult later accepts only
   * the option ids sent here. An option is left out when its condition fails or when its group is
   * locked.
   */
  private static void transmit(
      ServerPlayer player,
      StoryPlayerData data,
      ResourceKey<DialogDefinition> key,
      DialogDefinition def,
      int session,
      List<Component> pages,
      Set<String> ids,
      boolean atOptions
  ) {
    List<OpenDialogPayload.Option> options = new ArrayList<>();
    for (DialogOption option : def.options()) {
      if (!holds(option.condition(), player) || groupLocked(def, option, data.chosenOptions(key)))
        continue;
      options.add(new OpenDialogPayload.Option(
          option.id(),
          StoryTexts.resolve(option.text(), player, speakerId(def)),
          option.markAsked() && data.hasChosen(key, option.id())
      ));
      ids.add(option.id());
    }

    // The back flag is set only when returnTo exists and no option survived filtering, the same
    // rule onResult applies before honouring a back request. Sparkles are sent only with a
    // background.
    OpenDialogPayload payload = new OpenDialogPayload(
        session,
        key.identifier(),
        def.speaker().map(ResourceKey::identifier),
        def.speaker().map(s -> new NpcKeyImpl(s).name()),
        def.speaker()
            .flatMap(s -> player.level()
                .getServer()
                .registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(s))
            .flatMap(npc -> npc.appearance().portrait()),
        def.background(),
        def.background().flatMap(b -> def.backgroundSparkles()),
        def.title().map(t -> StoryTexts.resolve(t, player, speakerId(def))),
        pages,
        options,
        def.closeable(),
        def.pause(),
        def.returnTo().isPresent() && options.isEmpty(),
        atOptions,
        def.speaker()
            .flatMap(s -> player.level()
                .getServer()
                .registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(s))
            .flatMap(NpcDefinition::title)
            .map(Component::translatable)
    );
    sender.send(player, payload);
  }

  /**
   * An option with no group, or any option while nothing has been chosen yet, is never locked.
   * Otherwise every option sharing the group counts, itself included: with a and b in group g and
   * chosen {a}, both a and b are hidden.
   */
  private static boolean groupLocked(
      DialogDefinition def,
      DialogOption option,
      Set<String> chosen
  ) {
    if (option.group().isEmpty() || chosen.isEmpty()) {
      return false;
    }
    for (DialogOption other : def.options()) {
      if (other.group().equals(option.group()) && chosen.contains(other.id())) {
        return true;
      }
    }
    return false;
  }

  /**
   * An answer is one of three things: a chosen option, a back request or a close. Each branch ends
   * in finish, or in resend when the answer is refused.
   */
  public static void onResult(ServerPlayer player, DialogResultPayload payload) {
    UUID id = player.getUUID();
    Session session = SESSIONS.get(id);
    if (session == null || session.id() != payload.session()) {
      // A stale answer for a dialog that is no longer open is ignored.
      LibWoverStory.C.LOG.debug(
          "Ignoring a dialog answer of {} for session {}",
          player.getPlainTextName(), payload.session()
      );
      return;
    }

    MinecraftServer server = player.level().getServer();
    Optional<DialogDefinition> found = definition(server, session.dialog());
    // If the dialog has left the registry, the session is finished without running any effects.
    if (found.isEmpty()) {
      finish(player, session, Optional.empty(), false);
      return;
    }
    DialogDefinition def = found.get();
    StoryEffectContext ctx = new StoryEffectContext(session.dialog(), def.speaker(), server);
    // The speaker line is set again before the answer's effects run.
    converse(player, def);

    if (payload.option().isPresent()) {
      String optionId = payload.option().get();
      // An option must have been sent in this session and must still satisfy its condition now;
      // otherwise the dialog is sent again.
      DialogOption option = session.options().contains(optionId)
          ? def.options().stream().filter(o -> o.id().equals(optionId)).findFirst().orElse(null)
          : null;
      if (option == null || !holds(option.condition(), player)) {
        LibWoverStory.C.LOG.debug(
            "Option {} of {} is not available",
            optionId, session.dialog().identifier()
        );
        resend(player, session);
        return;
      }
      Optional<ResourceKey<DialogDefinition>> next = choose(player, session, def, option, ctx);
      finish(player, session, next, false);
    } else if (payload.back() && def.returnTo().isPresent() && session.options().isEmpty()) {
      finish(player, session, def.returnTo(), true);
    } else {
      // A close is refused only when the dialog is not closeable and options were shown; a
      // non-closeable dialog with no options can still be closed.
      if (!def.closeable() && !session.options().isEmpty()) {
        LibWoverStory.C.LOG.debug(
            "Ignoring the close of {}, it is not closeable",
            session.dialog().identifier()
        );
        resend(player, session);
        return;
      }
      runEffects(def.onClose(), player, ctx);
      finish(player, session, Optional.empty(), false);
    }
  }

  /**
   * Drops only the session while the pending entry stays, so sendNext sends the first due pending
   * entry again. It gets a new session id and freshly filtered options, and send runs its open
   * effects again. If nothing could be sent, the line is ended and the client told to close the
   * old session.
   */
  private static void resend(ServerPlayer player, Session session) {
    SESSIONS.remove(player.getUUID(), session);
    sendNext(player);
    if (!SESSIONS.containsKey(player.getUUID())) {
      Conversations.end(player.getUUID());
      sender.end(player, session.id());
    }
  }

  /**
   * The chosen mark is stored before the effects run. The speaker remembers the choice only if it
   * is still available after them, and the criterion fires last.
   */
  private static Optional<ResourceKey<DialogDefinition>> choose(
      ServerPlayer player,
      Session session,
      DialogDefinition def,
      DialogOption option,
      StoryEffectContext ctx
  ) {
    // Mark the chosen option so one-of groups can lock each other out
    StoryPlayerData data = StoryState.get(ctx.server()).player(player.getUUID());
    data.markChosen(session.dialog(), option.id());
    runEffects(option.effects(), player, ctx);
    def.speaker().ifPresent(speaker -> {
      NpcState state = StoryState.get(ctx.server()).npc(speaker);
      if (state.isAvailable()) {
        state.remember(
            MemoryScope.PLAYER,
            player.getUUID(),
            memoryKey(session.dialog()),
            MemoryValue.of(option.id())
        );
      }
    });
    StoryCriteria.DIALOG_CHOICE.trigger(player, session.dialog(), option.id());
    return option.next();
  }

  /**
   * The key under which the speaker remembers the option a player chose in a
   * dialog.
   */
  public static String memoryKey(ResourceKey<DialogDefinition> dialog) {
    // For a dialog whose identifier is ns:intro, this gives "dialog:ns:intro".
    return "dialog:" + dialog.identifier();
  }

  /**
   * A failing effect is logged and skipped, and the remaining effects still run.
   */
  private static void runEffects(
      List<StoryEffect> effects,
      ServerPlayer player,
      StoryEffectContext ctx
  ) {
    for (StoryEffect effect : effects) {
      try {
        effect.apply(player, ctx);
      } catch (RuntimeException e) {
        LibWoverStory.C.LOG.error(
            "An effect of dialog " + ctx.dialog().identifier() + " failed",
            e
        );
      }
    }
  }

  /**
   * The pending entry is removed only here, once an answer has been handled. A next dialog goes
   * through open with its condition checked, or through reopen for returnTo; if that does not
   * follow on, the queue is tried. The client gets an end for the old session only when no new
   * session exists, since otherwise the new payload replaces it.
   */
  private static void finish(
      ServerPlayer player,
      Session session,
      Optional<ResourceKey<DialogDefinition>> next,
      boolean reopen
  ) {
    SESSIONS.remove(player.getUUID(), session);
    StoryState.get(player.level().getServer()).player(player.getUUID()).removePending(session.dialog());

    boolean followed = next.isPresent() && (
        reopen ? reopen(player, next.get()) : open(player, next.get(), false).accepted());
    if (!followed) {
      sendNext(player);
    }

    if (!SESSIONS.containsKey(player.getUUID())) {
      Conversations.end(player.getUUID());
      sender.end(player, session.id());
    }
  }

  /**
   * Sessions are not carried over; pending entries stay in StoryPlayerData, so sendNext can show
   * an unanswered dialog again with a new session id.
   */
  public static void onJoin(ServerPlayer player) {
    SESSIONS.remove(player.getUUID());
    SHOWN_PAGES.remove(player.getUUID());
    Conversations.end(player.getUUID());
    sendNext(player);
  }

  /**
   * Unlike onJoin nothing is sent, and pending entries are left in place for the next join.
   */
  public static void onDisconnect(ServerPlayer player) {
    SESSIONS.remove(player.getUUID());
    SHOWN_PAGES.remove(player.getUUID());
    Conversations.end(player.getUUID());
  }
}
