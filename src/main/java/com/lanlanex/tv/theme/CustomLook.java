package com.lanlanex.tv.theme;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A look of the user's own, designed with a chat assistant.
 *
 * <p>{@link #prompt} writes the request to paste into the chat, and what comes
 * back is parsed here. Parsing a model's answer defensively is unavoidable:
 * the colours will not always be in the block they were asked for, may arrive
 * as {@code rgb(...)}, in three digits, or under other keys. One wrong token
 * should cost that token, not the look, and nothing it says should be able to
 * make the screen unreadable, which is why the result is always passed through
 * {@link #finish}.</p>
 */
public final class CustomLook {

    /** The shipped theme the look builds over when none is named. */
    public static final String PLAIN = "family";
    private static final String[] BASES = {"family", "kids", "guests", "gaming", "islamic"};

    /** How much the picture is darkened behind the writing, 0 to {@link #DIM_MAX}. */
    public static final int DIM_DEFAULT = 45;
    public static final int DIM_MAX = 80;

    /**
     * How far apart text must be from what sits behind it, in WCAG contrast
     * ratio. The secondary text is held to a lower ratio than the text itself.
     */
    public static final double TEXT_APART = 8.0;
    public static final double LESSER_APART = 4.5;
    /**
     * The accent's least contrast against a tile. Against the background it is held to
     * LESSER_APART.
     */
    public static final double ACCENT_ON_TILE = 3.5;
    /** The least contrast a tile may have against the background. */
    public static final double TILE_APART = 1.12;
    /** The most luminance the background may have. */
    static final double GROUND_MOST = 0.045;
    /**
     * The most luminance a tile may have. finish darkens the tile to this.
     */
    static final double TILE_MOST = 0.06;

    public static final String ID = "custom";
    public static final int NAME_MAX = 24;

    public String name = "";
    public String base = "";
    /** The six colours, in the same order the prompt asks for them. */
    public int bgTop, bgBottom, surface, text, textDim, accent;
    public int dim = DIM_DEFAULT;
    public boolean picture;

    /** How many of the colour keys were found. {@link #fromCode} needs all six. */
    public int named;

    /**
     * The request to paste into a chat assistant: a background picture, and a
     * look code in the form {@link #fromCode} reads, filled in with the given
     * colours.
     */
    public static String prompt(String base, String baseName, int[] wallpaper, boolean arabic) {
        // Uses the same keys KEYS lists first, so an answer kept as asked matches on the first
        // alias. wallpaper needs at least six entries, in the order colours() returns them.
        String palette = "{\n"
                + "  \"lanlanex_look\": 1,\n"
                + "  \"name\": \"" + (arabic ? "اسم المظهر" : "The look's name") + "\",\n"
                + "  \"based_on\": \"" + base + "\",\n"
                + "  \"colors\": {\n"
                + "    \"background_top\": \"" + hex(wallpaper[0]) + "\",\n"
                + "    \"background_bottom\": \"" + hex(wallpaper[1]) + "\",\n"
                + "    \"surface\": \"" + hex(wallpaper[2]) + "\",\n"
                + "    \"text\": \"" + hex(wallpaper[3]) + "\",\n"
                + "    \"text_dim\": \"" + hex(wallpaper[4]) + "\",\n"
                + "    \"accent\": \"" + hex(wallpaper[5]) + "\"\n"
                + "  },\n"
                + "  \"picture_dim\": " + DIM_DEFAULT + "\n"
                + "}";
        if (arabic) {
            // The Arabic text states the 24-character and 0 to 80 limits as figures. They are
            // NAME_MAX and DIM_MAX.
            return "أريد أن تصمّم لي مظهراً خاصاً لتلفزيوني في تطبيق «راميرا TV»، مبنياً على مظهر «" + baseName + "».\n\n"
                    + "سأعطيك: صورة أو وصفاً لما أحب، والاسم الذي أريده للمظهر، والألوان التي أفضّلها. "
                    + "إن لم أذكر شيئاً منها فاسألني عنه أولاً.\n\n"
                    + "المطلوب منك شيئان:\n\n"
                    + "1) صورة خلفية للتلفزيون:\n"
                    + "- المقاس 1920×1080 بكسل (أفقية 16:9)، أو أقرب مقاس أفقي تستطيعه. ملف JPG أو PNG.\n"
                    + "- بلا أي كتابة أو أرقام أو شعارات، وبلا وجوه أشخاص واضحة.\n"
                    + "- غامقة وهادئة: التلفزيون يكتب فوقها بخط فاتح، وتبقى على الشاشة ساعات.\n"
                    + "- اترك أعلاها هادئاً (هناك الساعة والتاريخ)، ووسطها وأسفلها غير مزدحمين (هناك صفوف التطبيقات).\n"
                    + "- الطابع: " + flavour(base, true) + ".\n\n"
                    + "2) «رمز المظهر»: اكتبه في صندوق كود واحد كما هو، وغيّر القيم فقط:\n\n"
                    + palette
                    + "\n\nمعاني القيم:\n"
                    + "- name: اسم المظهر الذي أعطيتك، حتى 24 حرفاً.\n"
                    + "- background_top و background_bottom: لونا الخلفية من أعلى الشاشة ومن أسفلها، غامقان.\n"
                    + "- surface: لون بطاقات التطبيقات، غامق وقريب من الخلفية.\n"
                    + "- text: لون الكتابة، فاتح وواضح جداً فوق الخلفية والبطاقات.\n"
                    + "- text_dim: لون الكتابة الثانوية، أهدأ من text.\n"
                    + "- accent: لون التمييز (البطاقة المختارة والأزرار)، واضح ومأخوذ من الصورة.\n"
                    + "- picture_dim: تعتيم الصورة خلف الكتابة من 0 إلى 80؛ زِده كلما كانت الصورة فاتحة أو مزدحمة.\n"
                    + "- الألوان كلها بصيغة #RRGGBB ومتناسقة مع الصورة.\n\n"
                    + "إن لم تستطع إنشاء الصور فأعطني «رمز المظهر» فقط، وسأرفع صورتي بنفسي.";
        }
        return "Please design a look of my own for my TV, in the app \"Lanlanex TV\", built on its \""
                + baseName + "\" look.\n\n"
                + "I will give you: a picture or a description of what I like, the name I want for the look, "
                + "and the colours I prefer. If I leave any of them out, ask me first.\n\n"
                + "I need two things from you:\n\n"
                + "1) A background picture for the TV:\n"
                + "- 1920×1080 pixels (landscape, 16:9), or the nearest landscape size you can make. "
                + "A JPG or PNG file.\n"
                + "- No writing, numbers or logos at all, and no clear faces of people.\n"
                + "- Dark and calm: the TV writes over it in a light face, and it stays on the screen for hours.\n"
                + "- Keep its top quiet (the clock and the date are there), and its middle and bottom "
                + "uncrowded (the rows of apps are there).\n"
                + "- Its character: " + flavour(base, false) + ".\n\n"
                + "2) The \"look code\": write it in one code box exactly as it is, changing the values only:\n\n"
                + palette
                + "\n\nWhat the values mean:\n"
                + "- name: the look's name I gave you, up to " + NAME_MAX + " characters.\n"
                + "- background_top and background_bottom: the background's colours at the top and the bottom "
                + "of the screen, both dark.\n"
                + "- surface: the colour of the app tiles, dark and close to the background.\n"
                + "- text: the colour of the writing, light and very clear over the background and the tiles.\n"
                + "- text_dim: the colour of the lesser writing, quieter than text.\n"
                + "- accent: the highlight (the chosen tile and the buttons), clear and taken from the "
                + "picture.\n"
                + "- picture_dim: how much the picture is darkened behind the writing, 0 to " + DIM_MAX
                + "; raise it the lighter or busier the picture is.\n"
                + "- Every colour as #RRGGBB, in keeping with the picture.\n\n"
                + "If you cannot make pictures, give me the look code alone and I will upload a picture of my own.";
    }

    /** The character of the picture to ask for, by the look it builds on. */
    private static String flavour(String base, boolean arabic) {
        switch (base) {
            case "kids":
                return arabic ? "للأطفال: رسم مرح بألوان مبهجة، بلا شخصيات كرتون مشهورة"
                        : "for children: a cheerful drawing in happy colours, with no well-known cartoon characters";
            case "guests":
                return arabic ? "ضيافة عربية دافئة: قهوة، إضاءة هادئة، مجلس"
                        : "warm Arabic hospitality: coffee, soft light, a sitting room";
            case "gaming":
                return arabic ? "ألعاب: نيون ومدينة مستقبلية، بلا شعارات ألعاب أو شخصيات مشهورة"
                        : "gaming: neon and a city of the future, with no game logos or well-known characters";
            case "islamic":
                return arabic ? "إسلامي: زخارف هندسية، قباب ومآذن، فوانيس وهلال، بلا آيات أو أي كتابة"
                        : "Islamic: geometric patterns, domes and minarets, lanterns and a crescent, with no "
                        + "verses or any writing";
            // "family" and any unknown base fall here.
            default:
                return arabic ? "أنيق وبسيط: سماء ليل هادئة أو منظر واسع"
                        : "simple and elegant: a calm night sky or a wide view";
        }
    }

    // ----------------------------------------------------------- reading

    /**
     * Reads whatever it is given. The return is null only when neither a
     * colour nor a name came back.
     *
     * <p>Curly quotes and guillemets are made plain first, so that a key
     * written in them is not lost.</p>
     */
    public static CustomLook read(String answer) {
        if (answer == null) return null;
        String s = answer.replace('“', '"').replace('”', '"').replace('„', '"')
                .replace('«', '"').replace('»', '"')
                .replace('‘', '\'').replace('’', '\'')
                .replace("\r", "");
        // A runaway answer must not make every later regex pass slow.
        if (s.length() > 20000) s = s.substring(0, 20000);

        CustomLook look = new CustomLook();
        boolean ok = false;

        int[] found = new int[6];
        boolean[] have = new boolean[6];
        // The first alias that yields a colour wins, so named counts keys, never aliases, and is
        // at most six.
        for (int i = 0; i < KEYS.length; i++) {
            for (String key : KEYS[i]) {
                Integer colour = colourOf(s, key);
                if (colour != null) {
                    found[i] = colour; have[i] = true; look.named++;
                    break;
                }
            }
        }
        // A reply with only a background gets its bottom colour from it.
        if (have[0] && !have[1] && colourOf(s, "background_top") == null) {
            found[1] = scale(found[0], 0.55f); have[1] = true;
        }
        look.bgTop = have[0] ? found[0] : 0;
        look.bgBottom = have[1] ? found[1] : 0;
        look.surface = have[2] ? found[2] : 0;
        look.text = have[3] ? found[3] : 0;
        look.textDim = have[4] ? found[4] : 0;
        look.accent = have[5] ? found[5] : 0;
        ok = look.named > 0;

        // The lookbehind keeps "username" or "file_name" from counting as the name key. The value
        // must be quoted, holds no newline nor the quote it opened with, and is cut to NAME_MAX later.
        Matcher name = Pattern.compile(
                "(?i)(?<![a-z_])[\"']?name[\"']?\\s*[:=]\\s*(?:\"([^\"\\n]{1,200})\"|'([^'\\n]{1,200})')")
                .matcher(s);
        if (name.find()) {
            look.name = cleanName(name.group(1) != null ? name.group(1) : name.group(2));
            ok |= !look.name.isEmpty();
        }

        // Any run of letters is taken. baseFor later turns an unknown one into PLAIN.
        Matcher base = Pattern.compile("(?i)[\"']?based_?on[\"']?\\s*[:=]\\s*[\"']?([a-z]+)").matcher(s);
        look.base = base.find() ? base.group(1).toLowerCase(Locale.ROOT) : "";

        Matcher dim = Pattern.compile(
                "(?i)(?<![a-z_])(?:picture_?dim|dim|overlay)[\"']?\\s*[:=]\\s*[\"']?([0-9٠-٩]{1,3})").matcher(s);
        // -1 marks a missing dim. finish and fromCode replace it with DIM_DEFAULT.
        look.dim = dim.find() ? clampDim(number(dim.group(1))) : -1;

        return ok ? look : null;
    }

    /** The aliases a chat might use for each, most likely first. */
    private static final String[][] KEYS = {
            {"background_top", "backgroundtop", "bg_top", "background"},
            {"background_bottom", "backgroundbottom", "bg_bottom"},
            {"surface", "card", "tile", "tiles"},
            {"text", "text_color", "foreground"},
            {"text_dim", "textdim", "text_secondary", "textsecondary", "secondary_text", "muted"},
            {"accent", "accent_color", "highlight", "primary"},
    };

    /**
     * Pulls a colour out from beside a key, without mistaking one word for
     * another: {@code text} must not find {@code secondary_text}.
     */
    private static Integer colourOf(String s, String key) {
        Matcher m = Pattern.compile("(?i)[\"']?" + Pattern.quote(key)
                + "[\"']?\\s*[:=]\\s*[\"']?([#][0-9a-f]{3,8}\\b|0x[0-9a-f]{6,8}\\b"
                + "|rgba?\\([^)]{5,40}\\)|[0-9a-f]{6}\\b)").matcher(s);
        while (m.find()) {
            int before = m.start() - 1;
            // A key preceded by a letter, digit or underscore is part of a longer word, so "text"
            // skips "secondary_text" and the next match is tried. The pattern also takes six bare
            // hex digits with no '#'.
            if (before >= 0 && (Character.isLetterOrDigit(s.charAt(before))
                    || s.charAt(before) == '_')) {
                continue;
            }
            Integer colour = colour(m.group(1));
            if (colour != null) return colour;
        }
        return null;
    }

    /**
     * One colour as written: #rrggbb, #rrggbbaa, #rgb, 0x, a bare hex, or
     * rgb(...). The alpha is dropped: a look is opaque.
     */
    public static Integer colour(String raw) {
        if (raw == null) return null;
        String t = raw.trim().toLowerCase(Locale.ROOT);
        try {
            if (t.startsWith("rgb")) {
                // Only the first three numbers count, so a fourth value in rgba(...) is ignored. A
                // channel over 255 rejects the colour.
                Matcher m = Pattern.compile("(\\d{1,3})\\D+(\\d{1,3})\\D+(\\d{1,3})").matcher(t);
                if (!m.find()) return null;
                int r = Integer.parseInt(m.group(1));
                int g = Integer.parseInt(m.group(2));
                int b = Integer.parseInt(m.group(3));
                if (r > 255 || g > 255 || b > 255) return null;
                return 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            if (t.startsWith("#")) t = t.substring(1);
            else if (t.startsWith("0x")) t = t.substring(2);
            if (!t.matches("[0-9a-f]+")) return null;
            String rgb;
            // Short forms double each digit and drop a fourth (alpha) digit: "#f80" becomes
            // #FF8800. With eight digits, "#11223344" and "0x80112233" both give #112233.
            if (t.length() == 3 || t.length() == 4) {
                StringBuilder wide = new StringBuilder();
                for (int i = 0; i < 3; i++) wide.append(t.charAt(i)).append(t.charAt(i));
                rgb = wide.toString();
            } else if (t.length() == 8) {
                // After a '#', eight digits are read as RRGGBBAA; otherwise as AARRGGBB.
                rgb = raw.trim().startsWith("#") ? t.substring(0, 6) : t.substring(2);
            } else if (t.length() == 6) {
                rgb = t;
            } else {
                // Five or seven digits, or more than eight, are not a colour.
                return null;
            }
            return 0xFF000000 | Integer.parseInt(rgb, 16);
        } catch (Exception e) {
            return null;
        }
    }

    public static String hex(int colour) {
        return String.format(Locale.ROOT, "#%06X", colour & 0xFFFFFF);
    }

    /** Reads Latin or Arabic-Indic digits. */
    private static int number(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only digits reach here, and the pattern allows at most three, so the result is 0 to
            // 999 before clampDim.
            n = n * 10 + (c >= '٠' && c <= '٩' ? c - '٠' : c - '0');
        }
        return n;
    }

    public static int clampDim(int dim) {
        return Math.max(0, Math.min(DIM_MAX, dim));
    }

    /**
     * Drops angle brackets, turns control characters into spaces, collapses
     * the spaces, and keeps at most {@link #NAME_MAX} characters.
     */
    public static String cleanName(String raw) {
        if (raw == null) return "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < raw.length(); ) {
            // Walks by code point so a surrogate pair is never split. NAME_MAX also counts code
            // points, so an emoji costs one.
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '<' || cp == '>') continue;
            if (Character.isISOControl(cp)) { s.append(' '); continue; }
            s.appendCodePoint(cp);
        }
        String out = s.toString().trim().replaceAll("\\s+", " ");
        if (out.codePointCount(0, out.length()) > NAME_MAX) {
            // Trimmed again because the cut may end on a space.
            out = out.substring(0, out.offsetByCodePoints(0, NAME_MAX)).trim();
        }
        return out;
    }

    // ------------------------------------------------------------- judging

    /**
     * Fills the gaps from the fallback palette, then forces the look to stay
     * readable: the ground is darkened until a pale text is readable on it,
     * and the writing and the accent are pushed apart from whatever they will
     * sit on.
     */
    public void finish(int[] fallback, String fallbackBase, String fallbackName) {
        // A parsed colour always carries alpha 0xFF, so 0 here only means the key never came back.
        // When the top colour did come back, the missing bottom and tile are derived from it so
        // they match it, rather than taken from the fallback palette.
        boolean hadSurface = bgTop != 0;
        if (bgTop == 0) bgTop = fallback[0];
        if (bgBottom == 0) bgBottom = hadSurface ? scale(bgTop, 0.55f) : fallback[1];
        if (surface == 0) surface = hadSurface ? lift(bgTop, 0.07f) : fallback[2];
        if (text == 0) text = fallback[3];
        if (textDim == 0) textDim = fallback[4];
        if (accent == 0) accent = fallback[5];

        // Order matters: the grounds are darkened and the tiles separated before the writing is
        // judged, because lifting a tile lowers the contrast the text has on it.
        bgTop = darkEnough(bgTop, GROUND_MOST);
        // The bottom is held darker than the top's GROUND_MOST.
        bgBottom = darkEnough(bgBottom, 0.036);
        surface = darkEnough(surface, TILE_MOST);

        // A tile that hides in the background erases its own icons.
        for (int i = 0; i < 12 && contrast(surface, bgTop) < TILE_APART; i++) {
            if (luminance(surface) < GROUND_MOST) surface = lift(surface, 0.03f);
            else bgTop = scale(bgTop, 0.85f);
        }

        // The writing is checked against both grounds it sits on: the background and the tiles.
        text = apart(text, 0xFFFFFFFF, bgTop, TEXT_APART, surface, TEXT_APART);
        // Pushed toward the final text colour rather than toward white, so after many steps it
        // ends close to the text itself.
        textDim = apart(textDim, text, bgTop, LESSER_APART, surface, LESSER_APART);
        accent = apart(accent, 0xFFFFFFFF, bgTop, LESSER_APART, surface, ACCENT_ON_TILE);

        this.base = baseFor(base != null && !base.isEmpty() ? base : fallbackBase);
        this.name = cleanName(name);
        if (name.isEmpty()) this.name = cleanName(fallbackName);
        this.dim = dim < 0 ? DIM_DEFAULT : clampDim(dim);
    }

    public int[] colours() {
        return new int[]{bgTop, bgBottom, surface, text, textDim, accent};
    }

    public int dock() {
        // Alpha 0xCC is 204 of 255, about 80% opaque, over the top colour darkened to 85%.
        return 0xCC000000 | (scale(bgTop, 0.85f) & 0xFFFFFF);
    }

    /**
     * Forcing alpha lets callers pass colours without it. Each step keeps 88%, and rounding stalls
     * a channel at 4 or less, still far below any limit used. Under GROUND_MOST the lightest grey
     * kept is #3B3B3B.
     */
    static int darkEnough(int c, double most) {
        c |= 0xFF000000;
        for (int i = 0; i < 40 && luminance(c) > most; i++) c = scale(c, 0.88f);
        return c;
    }

    /**
     * Walks {@code c} toward {@code pole} until it is {@code asBg} away from
     * the background and {@code asOn} away from the surface that will sit on
     * the background, giving up after forty steps.
     */
    static int apart(int c, int pole, int bg, double asBg, int on, double asOn) {
        c |= 0xFF000000;
        // Each step closes 15% of the gap to the pole. After forty steps 0.85^40, about 0.0015, of
        // the gap remains, so a ratio the pole itself cannot reach ends at the pole, unmet.
        for (int i = 0; i < 40 && (contrast(c, bg) < asBg || contrast(c, on) < asOn); i++) {
            c = mix(c, pole, 0.15f);
        }
        return c;
    }

    static int scale(int c, float k) {
        int r = Math.round(((c >> 16) & 0xFF) * k);
        int g = Math.round(((c >> 8) & 0xFF) * k);
        int b = Math.round((c & 0xFF) * k);
        return 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    static int lift(int c, float k) {
        return mix(c, 0xFFFFFFFF, k);
    }

    static int mix(int a, int b, float k) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bl = Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(bl);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public static double luminance(int c) {
        double r = linear((c >> 16) & 0xFF);
        double g = linear((c >> 8) & 0xFF);
        double b = linear(c & 0xFF);
        // WCAG relative luminance, 0 for black to 1 for white.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double linear(int v) {
        double c = v / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    public static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        // Ranges from 1, for equal colours, to 21, for black against white.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    public static String baseFor(String value) {
        // Only the five shipped names pass. Null, empty or anything else becomes PLAIN.
        if (value != null) for (String b : BASES) if (b.equals(value)) return value;
        return PLAIN;
    }

    // --------------------------------------------------------- wallpapers

    /**
     * Six colours drawn from an image's pixels: a deep dark ground and a
     * surface close to it from the image's average hue, light writing, and an
     * accent.
     *
     * <p>The accent is not the image's average colour. It is found inside hue
     * buckets weighted by saturation and brightness, so grey pixels do not
     * count toward it.</p>
     */
    public static int[] palette(int[] image) {
        // Sums are long because 255 per pixel overflows an int past about 8.4 million pixels.
        long r = 0, g = 0, b = 0;
        int count = 0;
        // Twelve buckets of thirty degrees. Only colourful pixels vote, weighted
        // by saturation times brightness.
        float[] weight = new float[12];
        float[][] sum = new float[12][3];
        float[] hsv = new float[3];

        for (int c : image) {
            int rr = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bb = c & 0xFF;
            r += rr; g += gg; b += bb; count++;
            toHsv(rr, gg, bb, hsv);
            // Colourful means saturation above 0.3 and brightness above 0.35.
            if (hsv[1] > 0.3f && hsv[2] > 0.35f) {
                // Caps at 11 in case the hue comes out as exactly 360.
                int bin = Math.min(11, (int) (hsv[0] / 30f));
                float w = hsv[1] * hsv[2];
                weight[bin] += w;
                sum[bin][0] += rr * w; sum[bin][1] += gg * w; sum[bin][2] += bb * w;
            }
        }
        // An empty image gets a fixed dark palette.
        if (count == 0) return new int[]{0xFF0B0B0D, 0xFF000000, 0xFF1B1B20,
                0xFFF6F3ED, 0xFF9A9699, 0xFFC49291};

        // The ground: the image's own average, kept chromatic and forced dark.
        int avg = 0xFF000000 | ((int) (r / count) << 16) | ((int) (g / count) << 8) | (int) (b / count);
        toHsv((avg >> 16) & 0xFF, (avg >> 8) & 0xFF, avg & 0xFF, hsv);
        // Keep the image's own hue: a purple photograph asks for a purple screen.
        int seed = fromHsv(hsv[0], Math.min(0.55f, hsv[1] * 1.6f + 0.08f), 0.5f);
        // Top, bottom and tile come from one seed under different ceilings, 0.03, 0.01 and 0.06,
        // so they differ only in depth.
        int top = darkEnough(seed, 0.03);
        int bottom = darkEnough(seed, 0.01);
        int surface = darkEnough(lift(seed, 0.04f), 0.06);

        int best = -1;
        for (int i = 0; i < 12; i++) {
            if (weight[i] > 0 && (best < 0 || weight[i] > weight[best])) best = i;
        }
        int accent;
        // The winning bucket must weigh at least 0.4% of the pixel count. In a 10,000-pixel image
        // that is 40, which forty fully saturated, fully bright pixels reach.
        if (best >= 0 && weight[best] >= count * 0.004f) {
            float w = weight[best];
            accent = 0xFF000000 | (clamp(Math.round(sum[best][0] / w)) << 16)
                    | (clamp(Math.round(sum[best][1] / w)) << 8)
                    | clamp(Math.round(sum[best][2] / w));
        } else {
            // Too little colour in the image: a soft light of the average hue.
            accent = fromHsv(hsv[0], 0.35f, 0.85f);
        }
        int text = mix(0xFFF6F3ED, seed, 0.04f);
        // The lesser writing is the text moved 38% of the way toward the top colour.
        int dim = mix(text, top, 0.38f);
        return new int[]{top, bottom, surface, text, dim, accent};
    }

    static void toHsv(int r, int g, int b, float[] out) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float d = max - min;
        float h;
        // Greys get hue 0. This matters only for the average seed, since greys never pass the vote
        // filter.
        if (d == 0) h = 0;
        else if (max == rf) h = 60f * (((gf - bf) / d) % 6f);
        else if (max == gf) h = 60f * ((bf - rf) / d + 2f);
        else h = 60f * ((rf - gf) / d + 4f);
        // The red branch's % can leave a negative hue. This brings it into 0 to 360.
        if (h < 0) h += 360f;
        out[0] = h;
        out[1] = max == 0 ? 0 : d / max;
        out[2] = max;
    }

    /**
     * h is expected in 0 to 360.
     */
    static int fromHsv(float h, float s, float v) {
        float c = v * s;
        float x = c * (1 - Math.abs((h / 60f) % 2 - 1));
        float m = v - c;
        float r, g, b;
        if (h < 60) { r = c; g = x; b = 0; }
        else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; }
        else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; }
        else { r = c; g = 0; b = x; }
        return 0xFF000000 | (clamp(Math.round((r + m) * 255)) << 16)
                | (clamp(Math.round((g + m) * 255)) << 8) | clamp(Math.round((b + m) * 255));
    }

    // -------------------------------------------------------------- storage

    public String toCode() {
        return "{\n"
                + "  \"lanlanex_look\": 1,\n"
                + "  \"name\": \"" + name.replace("\"", "").replace("\\", "") + "\",\n"
                + "  \"based_on\": \"" + base + "\",\n"
                + "  \"colors\": {\n"
                + "    \"background_top\": \"" + hex(bgTop) + "\",\n"
                + "    \"background_bottom\": \"" + hex(bgBottom) + "\",\n"
                + "    \"surface\": \"" + hex(surface) + "\",\n"
                + "    \"text\": \"" + hex(text) + "\",\n"
                + "    \"text_dim\": \"" + hex(textDim) + "\",\n"
                + "    \"accent\": \"" + hex(accent) + "\"\n"
                + "  },\n"
                + "  \"picture_dim\": " + dim + ",\n"
                + "  \"has_picture\": " + (picture ? 1 : 0) + "\n"
                + "}\n";
    }

    public static CustomLook fromCode(String code) {
        CustomLook look = read(code);
        // A derived bottom colour does not count here, so a code must name all six keys and carry
        // a non-empty name.
        if (look == null || look.named < 6 || look.name.isEmpty()) return null;
        look.base = baseFor(look.base);
        look.dim = look.dim < 0 ? DIM_DEFAULT : look.dim;
        // Matched as the exact text toCode writes, spacing included.
        look.picture = code.contains("\"has_picture\": 1");
        return look;
    }
}
