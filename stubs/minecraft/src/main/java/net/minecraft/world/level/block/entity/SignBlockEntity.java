// Stand-in for Minecraft (not served from Maven Central): the text on both sides of a sign, and whether it is waxed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = SignText.EMPTY;
    private SignText backText = SignText.EMPTY;
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityTypes.SIGN, pos, state);
    }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.FRONT ? frontText : backText;
    }

    public SignText getFrontText() {
        return frontText;
    }

    public boolean setText(SignText text, SignTextSlot slot) {
        if (slot == SignTextSlot.FRONT) frontText = text;
        else backText = text;
        setChanged();
        // Always true here; Minecraft returns false when the same text object is set again.
        return true;
    }

    public boolean isWaxed() {
        return isWaxed;
    }

    public boolean setWaxed(boolean waxed) {
        if (isWaxed == waxed) return false;
        isWaxed = waxed;
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        output.store("front_text", SignText.CODEC, frontText);
        output.store("back_text", SignText.CODEC, backText);
        output.putBoolean("is_waxed", isWaxed);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        frontText = input.read("front_text", SignText.CODEC).orElse(SignText.EMPTY);
        backText = input.read("back_text", SignText.CODEC).orElse(SignText.EMPTY);
        isWaxed = input.getBooleanOr("is_waxed", false);
    }
}
