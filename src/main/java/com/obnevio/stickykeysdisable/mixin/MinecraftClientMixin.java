/*
 * Injects at the start of the game client's window-focus and close methods and passes each event
 * to StickyKeysDisableMod, forwarding the focus flag unchanged.
 */
package com.obnevio.stickykeysdisable.mixin;

import com.obnevio.stickykeysdisable.StickyKeysDisableMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Named and intermediary class names are listed with remapping off, so whichever name exists at
 * runtime is matched literally.
 */
@Mixin(targets = {
        "net.minecraft.client.MinecraftClient",
        "net.minecraft.client.Minecraft",
        "net.minecraft.class_310"
}, remap = false)
public class MinecraftClientMixin {
    // With require = 0, listed method names that are absent are skipped instead of failing the
    // mixin.
    @Inject(
            method = {"onWindowFocusChanged", "method_15995", "setWindowActive", "method_23933"},
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void stickykeysdisable$onWindowFocusChanged(boolean focused, CallbackInfo info) {
        StickyKeysDisableMod.onFocusChanged(focused);
    }

    // Runs before close's own body executes.
    @Inject(
            method = "close",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void stickykeysdisable$onClose(CallbackInfo info) {
        StickyKeysDisableMod.onClientClose();
    }
}
