/*
 * Holds a fixed table of Arab countries, each with its cities and a prayer-time method string, and
 * lets callers look a city up by its id. The Country constructor links each of its cities back to
 * itself, so a City found by byId can reach its country's names and method. The COUNTRIES array is
 * built once when the class loads, which means every City's country link is already set before
 * byId or defaultCity can run.
 */
package com.lanlanex.tv.theme.islamic;

/**
 * قاعدة بيانات المدن: الإمارات كاملة per-emirate + أهم مدن الخليج والعالم العربي.
 * إحداثيات عشارية، وطريقة حساب المواقيت محددة لكل دولة.
 */
public final class Cities {

    /**
     * Only static data and helpers live here, so the class cannot be instantiated.
     */
    private Cities() {}

    /**
     * This must match some City id in COUNTRIES, or defaultCity returns null; "ae-sharjah" is the
     * third entry of the UAE group.
     */
    public static final String DEFAULT_CITY = "ae-sharjah";

    /**
     * One selectable location; every field is final except country, which is filled in when the
     * owning Country is built.
     */
    public static final class City {
        public final String id, nameAr, nameEn;
        /**
         * Decimal degrees with north and east positive; the Moroccan entries and Oran carry
         * negative longitudes because they lie west of Greenwich.
         */
        public final double lat, lng;
        /**
         * Left non-final because the City exists before its Country; the Country constructor
         * assigns it, and if one City were passed to two constructors the later one would win.
         */
        public Country country;
        City(String id, String nameAr, String nameEn, double lat, double lng) {
            this.id = id; this.nameAr = nameAr; this.nameEn = nameEn; this.lat = lat; this.lng = lng;
        }
    }

    public static final class Country {
        /**
         * method is stored as given and interpreted elsewhere; several countries share a value,
         * for example Bahrain uses "qatar" and five countries use "angle18".
         */
        public final String id, nameAr, nameEn, method;
        /**
         * The varargs array is kept as passed, so its order is the order byId searches and shows
         * cities.
         */
        public final City[] cities;
        Country(String id, String nameAr, String nameEn, String method, City... cities) {
            this.id = id; this.nameAr = nameAr; this.nameEn = nameEn; this.method = method;
            this.cities = cities;
            // This back-link is what lets a lookup by city id reach the country's method without a
            // second search.
            for (City c : cities) c.country = this;
        }
    }

    /**
     * Short factory that keeps each table row on one line; it adds no checks and simply calls the
     * package-private City constructor.
     */
    private static City c(String id, String ar, String en, double lat, double lng) {
        return new City(id, ar, en, lat, lng);
    }

    /**
     * The table holds 18 countries and 84 cities in all. Array order matters because byId returns
     * the first match, so a repeated id would hide any later entry with the same id.
     */
    public static final Country[] COUNTRIES = new Country[] {
        new Country("ae", "الإمارات", "UAE", "uae",
            c("ae-abudhabi", "أبوظبي", "Abu Dhabi", 24.4539, 54.3773),
            c("ae-dubai", "دبي", "Dubai", 25.2697, 55.3095),
            c("ae-sharjah", "الشارقة", "Sharjah", 25.3463, 55.4209),
            c("ae-ajman", "عجمان", "Ajman", 25.4052, 55.5136),
            c("ae-uaq", "أم القيوين", "Umm Al Quwain", 25.5647, 55.5552),
            c("ae-rak", "رأس الخيمة", "Ras Al Khaimah", 25.7895, 55.9432),
            c("ae-fujairah", "الفجيرة", "Fujairah", 25.1288, 56.3265),
            c("ae-alain", "العين", "Al Ain", 24.2075, 55.7447),
            c("ae-khorfakkan", "خورفكان", "Khor Fakkan", 25.3392, 56.3421)),

        new Country("sa", "السعودية", "Saudi Arabia", "makkah",
            c("sa-makkah", "مكة المكرمة", "Makkah", 21.4225, 39.8262),
            c("sa-madinah", "المدينة المنورة", "Madinah", 24.4672, 39.6112),
            c("sa-riyadh", "الرياض", "Riyadh", 24.7136, 46.6753),
            c("sa-jeddah", "جدة", "Jeddah", 21.4858, 39.1925),
            c("sa-dammam", "الدمام", "Dammam", 26.4207, 50.0888),
            c("sa-ahsa", "الأحساء", "Al-Ahsa", 25.3838, 49.5861),
            c("sa-taif", "الطائف", "Taif", 21.2703, 40.4158),
            c("sa-tabuk", "تبوك", "Tabuk", 28.3838, 36.5550),
            c("sa-buraidah", "بريدة", "Buraidah", 26.3260, 43.9750),
            c("sa-hail", "حائل", "Hail", 27.5114, 41.7208),
            c("sa-abha", "أبها", "Abha", 18.2164, 42.5053),
            c("sa-jazan", "جازان", "Jazan", 16.8892, 42.5511),
            c("sa-najran", "نجران", "Najran", 17.4924, 44.1277)),

        new Country("ye", "اليمن", "Yemen", "mwl",
            c("ye-sanaa", "صنعاء", "Sana'a", 15.3694, 44.1910),
            c("ye-aden", "عدن", "Aden", 12.7855, 45.0187),
            c("ye-taiz", "تعز", "Taiz", 13.5789, 44.0209),
            c("ye-hodeidah", "الحديدة", "Hodeidah", 14.7978, 42.9545),
            c("ye-ibb", "إب", "Ibb", 13.9667, 44.1833),
            c("ye-dhamar", "ذمار", "Dhamar", 14.5427, 44.4051),
            c("ye-mukalla", "المكلا", "Mukalla", 14.5425, 49.1242),
            c("ye-seiyun", "سيئون", "Seiyun", 15.9430, 48.7873),
            c("ye-marib", "مأرب", "Marib", 15.4619, 45.3253)),

        new Country("kw", "الكويت", "Kuwait", "kuwait",
            c("kw-kuwait", "مدينة الكويت", "Kuwait City", 29.3759, 47.9774)),

        new Country("qa", "قطر", "Qatar", "qatar",
            c("qa-doha", "الدوحة", "Doha", 25.2854, 51.5310)),

        new Country("bh", "البحرين", "Bahrain", "qatar",
            c("bh-manama", "المنامة", "Manama", 26.2285, 50.5860)),

        new Country("om", "عُمان", "Oman", "angle18",
            c("om-muscat", "مسقط", "Muscat", 23.5880, 58.3829),
            c("om-salalah", "صلالة", "Salalah", 17.0151, 54.0924),
            c("om-sohar", "صحار", "Sohar", 24.3420, 56.7300),
            c("om-nizwa", "نزوى", "Nizwa", 22.9333, 57.5333)),

        new Country("jo", "الأردن", "Jordan", "jordan",
            c("jo-amman", "عمّان", "Amman", 31.9454, 35.9284),
            c("jo-irbid", "إربد", "Irbid", 32.5556, 35.8500),
            c("jo-zarqa", "الزرقاء", "Zarqa", 32.0728, 36.0880),
            c("jo-aqaba", "العقبة", "Aqaba", 29.5321, 35.0063)),

        new Country("ps", "فلسطين", "Palestine", "angle18",
            c("ps-jerusalem", "القدس", "Jerusalem", 31.7683, 35.2137),
            c("ps-gaza", "غزة", "Gaza", 31.5017, 34.4668),
            c("ps-ramallah", "رام الله", "Ramallah", 31.9038, 35.2034),
            c("ps-nablus", "نابلس", "Nablus", 32.2211, 35.2544),
            c("ps-hebron", "الخليل", "Hebron", 31.5326, 35.0998)),

        new Country("lb", "لبنان", "Lebanon", "egypt",
            c("lb-beirut", "بيروت", "Beirut", 33.8938, 35.5018),
            c("lb-tripoli", "طرابلس", "Tripoli", 34.4367, 35.8497),
            c("lb-sidon", "صيدا", "Sidon", 33.5571, 35.3729)),

        new Country("sy", "سوريا", "Syria", "syria",
            c("sy-damascus", "دمشق", "Damascus", 33.5138, 36.2765),
            c("sy-aleppo", "حلب", "Aleppo", 36.2021, 37.1343),
            c("sy-homs", "حمص", "Homs", 34.7324, 36.7137),
            c("sy-hama", "حماة", "Hama", 35.1318, 36.7578),
            c("sy-latakia", "اللاذقية", "Latakia", 35.5317, 35.7901)),

        new Country("iq", "العراق", "Iraq", "egypt",
            c("iq-baghdad", "بغداد", "Baghdad", 33.3152, 44.3661),
            c("iq-basra", "البصرة", "Basra", 30.5085, 47.7804),
            c("iq-mosul", "الموصل", "Mosul", 36.3489, 43.1577),
            c("iq-erbil", "أربيل", "Erbil", 36.1911, 44.0092),
            c("iq-kirkuk", "كركوك", "Kirkuk", 35.4681, 44.3922)),

        new Country("eg", "مصر", "Egypt", "egypt",
            c("eg-cairo", "القاهرة", "Cairo", 30.0444, 31.2357),
            c("eg-giza", "الجيزة", "Giza", 30.0131, 31.2089),
            c("eg-alexandria", "الإسكندرية", "Alexandria", 31.2001, 29.9187),
            c("eg-portsaid", "بورسعيد", "Port Said", 31.2653, 32.3019),
            c("eg-suez", "السويس", "Suez", 29.9668, 32.5498),
            c("eg-mansoura", "المنصورة", "Mansoura", 31.0409, 31.3785),
            c("eg-tanta", "طنطا", "Tanta", 30.7865, 31.0004),
            c("eg-asyut", "أسيوط", "Asyut", 27.1783, 31.1859),
            c("eg-luxor", "الأقصر", "Luxor", 25.6872, 32.6396),
            c("eg-aswan", "أسوان", "Aswan", 24.0889, 32.8998)),

        new Country("sd", "السودان", "Sudan", "angle18",
            c("sd-khartoum", "الخرطوم", "Khartoum", 15.5007, 32.5599),
            c("sd-omdurman", "أم درمان", "Omdurman", 15.6445, 32.4777),
            c("sd-portsudan", "بورتسودان", "Port Sudan", 19.6158, 37.2164)),

        new Country("ly", "ليبيا", "Libya", "angle18",
            c("ly-tripoli", "طرابلس", "Tripoli", 32.8872, 13.1913),
            c("ly-benghazi", "بنغازي", "Benghazi", 32.1167, 20.0667),
            c("ly-misrata", "مصراتة", "Misrata", 32.3754, 15.0925)),

        new Country("tn", "تونس", "Tunisia", "angle18",
            c("tn-tunis", "تونس", "Tunis", 36.8065, 10.1815),
            c("tn-sfax", "صفاقس", "Sfax", 34.7406, 10.7603),
            c("tn-sousse", "سوسة", "Sousse", 35.8256, 10.6411)),

        new Country("dz", "الجزائر", "Algeria", "mwl",
            c("dz-algiers", "الجزائر", "Algiers", 36.7538, 3.0588),
            c("dz-oran", "وهران", "Oran", 35.6971, -0.6308),
            c("dz-constantine", "قسنطينة", "Constantine", 36.3650, 6.6147)),

        new Country("ma", "المغرب", "Morocco", "morocco",
            c("ma-rabat", "الرباط", "Rabat", 34.0209, -6.8416),
            c("ma-casablanca", "الدار البيضاء", "Casablanca", 33.5731, -7.5898),
            c("ma-marrakesh", "مراكش", "Marrakesh", 31.6295, -7.9811),
            c("ma-fes", "فاس", "Fes", 34.0181, -5.0078),
            c("ma-tangier", "طنجة", "Tangier", 35.7595, -5.8340)),
    };

    /** البحث بالمعرّف في كل الدول. null إذا غير موجود. */
    public static City byId(String id) {
        // A null id can never equal a table id, so it returns at once instead of scanning.
        if (id == null) return null;
        // Linear scan in table order, country by country and then city by city. For example,
        // "ae-sharjah" matches at the third comparison, while "ma-tangier", the last entry, needs
        // all 84.
        for (Country co : COUNTRIES)
            for (City ci : co.cities) if (ci.id.equals(id)) return ci;
        // Reached for any id not in the table, including ones that differ only in letter case such
        // as "AE-SHARJAH", because String.equals is case-sensitive.
        return null;
    }

    /**
     * Repeats the full lookup on every call and yields the Sharjah entry, whose country is the UAE
     * group with method "uae".
     */
    public static City defaultCity() { return byId(DEFAULT_CITY); }
}
