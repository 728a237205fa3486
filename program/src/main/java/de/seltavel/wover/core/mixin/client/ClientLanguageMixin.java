package de.seltavel.wover.core.mixin.client;

import de.seltavel.wover.core.api.text.TextPools;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Text pools in the client's language: each language file is merged with its pools counted, and a
 * rolled key {@code <pool>[~N]} is looked up as the pool entry it stands for.
 */
@Mixin(ClientLanguage.class)
public abstract class ClientLanguageMixin {
    @Redirect(
            method = "appendFrom",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/locale/Language;loadFromJson(Ljava/io/InputStream;Ljava/util/function/BiConsumer;)V")
    )
    private static void wover_mergePools(
            InputStream input,
            BiConsumer<String, String> output,
            String languageName,
            List<Resource> resources,
            Map<String, String> merged
    ) {
        Map<String, String> translations = new HashMap<>();
        Language.loadFromJson(input, translations::put);
        TextPools.merge(merged, translations);
    }

    @ModifyVariable(method = "getOrDefault", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private String wover_resolvePool(String key) {
        return TextPools.resolve((Language) (Object) this, key);
    }
}
