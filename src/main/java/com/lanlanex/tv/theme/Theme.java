package com.lanlanex.tv.theme;

/**
 * A complete look for the launcher — palette + scene + typography.
 * The built-in themes are listed in {@link Themes}, which also persists
 * the user's choice.
 *
 * Colors are resolved ARGB ints, so the draw path never parses colors.
 * {@code pictureDim} is the 0-255 scrim laid over {@code picture};
 * {@code islamic} is true only for the Islamic theme, whose {@link #face}
 * changes with the time of day.
 */
public final class Theme {

    /**
     * NONE has no scene: SceneView draws only the ground for it.
     */
    public enum Scene { NONE, PARTICLES, NEON_GRID, PHOTOS, ISLAMIC, GUESTS }

    /** Which ISLAMIC face to show, 0–4; only meaningful when {@link #islamic}. */
    public final int face;

    /** The picture asset of this look, or null when it has none. */
    public final String picture;

    /** The 0-255 scrim over the picture. 0 where there is no picture. */
    public final int pictureDim;

    /** The id of the look this one is based on. */
    public final String base;

    public final String id, nameAr, nameEn;
    public final int bg, bg2, surface, text, textDim, accent, dockBg;
    public final Scene scene;
    public final boolean dark;
    public final boolean islamic;

    /** The font asset this theme is drawn in; null = the default font. */
    public final String fontAsset;

    public Theme(String id, String nameAr, String nameEn,
            int bg, int bg2, int surface, int text, int textDim, int accent, int dockBg,
            Scene scene, boolean dark, boolean islamic, String fontAsset) {
        // Without a base of its own, a look is its own base, with no picture, no scrim and face 0.
        this(id, nameAr, nameEn, bg, bg2, surface, text, textDim, accent, dockBg,
                scene, dark, islamic, fontAsset, id, null, 0);
    }

    public Theme(String id, String nameAr, String nameEn,
            int bg, int bg2, int surface, int text, int textDim, int accent, int dockBg,
            Scene scene, boolean dark, boolean islamic, String fontAsset,
            String base, String picture, int pictureDim) {
        // Face defaults to 0, the first Islamic face.
        this(id, nameAr, nameEn, bg, bg2, surface, text, textDim, accent, dockBg,
                scene, dark, islamic, fontAsset, base, picture, pictureDim, 0);
    }

    public Theme(String id, String nameAr, String nameEn,
            int bg, int bg2, int surface, int text, int textDim, int accent, int dockBg,
            Scene scene, boolean dark, boolean islamic, String fontAsset,
            String base, String picture, int pictureDim, int face) {
        // Values are stored as given; the ranges in the field comments are not checked here.
        this.face = face;
        this.base = base;
        this.picture = picture;
        this.pictureDim = pictureDim;
        this.id = id;
        this.nameAr = nameAr;
        this.nameEn = nameEn;
        this.bg = bg;
        this.bg2 = bg2;
        this.surface = surface;
        this.text = text;
        this.textDim = textDim;
        this.accent = accent;
        this.dockBg = dockBg;
        this.scene = scene;
        this.dark = dark;
        this.islamic = islamic;
        this.fontAsset = fontAsset;
    }

}
