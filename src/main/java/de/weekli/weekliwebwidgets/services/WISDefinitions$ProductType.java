package de.weekli.weekliwebwidgets.services;

/**
 * Product types, with the int the viewer pages pass through the JavaScript bridge.
 */
public enum WISDefinitions$ProductType {
    WISProductTypeBrochure(1),
    WISProductTypePublication(2);

    private final int value;

    WISDefinitions$ProductType(int value) {
        this.value = value;
    }

    /** Returns null for an int that names no type. */
    public static WISDefinitions$ProductType fromValue(int value) {
        for (WISDefinitions$ProductType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
