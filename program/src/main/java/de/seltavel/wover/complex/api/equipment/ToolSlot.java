package de.seltavel.wover.complex.api.equipment;

/** Which tool an equipment item is; {@link #handheldModel} tells whether it is held like a tool. */
public enum ToolSlot {
    SWORD_SLOT(true),
    SPEAR_SLOT(true),
    PICKAXE_SLOT(true),
    AXE_SLOT(true),
    SHOVEL_SLOT(true),
    HOE_SLOT(true);

    public final boolean handheldModel;

    ToolSlot(boolean handheldModel) {
        this.handheldModel = handheldModel;
    }
}
