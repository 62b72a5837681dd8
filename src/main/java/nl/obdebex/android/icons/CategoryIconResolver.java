/*
 * Maps a category key to the drawable resource id of its icon through a string switch, shared
 * through the single INSTANCE. Several keys share one drawable, and unknown or null keys give
 * null.
 */
package nl.obdebex.android.icons;

import nl.obdebex.android.R;

public final class CategoryIconResolver {
    public static final CategoryIconResolver INSTANCE = new CategoryIconResolver();

    private CategoryIconResolver() {
    }

    /**
     * Matching is exact and case-sensitive, so "Voertuigen" falls to the default and returns null;
     * the boxed result lets null mean no icon.
     */
    public final Integer getCategoryIcon(String category) {
        // Null is checked first because a switch on a null String throws a NullPointerException.
        if (category == null) {
            return null;
        }
        // Shared icons: "grondwerk" and "voertuigen" both give cat_voertuigen, "werkplaats" and
        // "werktuigen" both give cat_werktuigen, and "voorkomen" and "persoonlijk" both give
        // cat_persoonlijk.
        switch (category) {
            case "grondwerk":
                return R.drawable.cat_voertuigen;
            case "werkzaamhedenAlgemeen":
                return R.drawable.cat_werkzaamheden_algemeen;
            case "overig":
                return R.drawable.cat_overig;
            case "bedrijfAlgemeen":
                return R.drawable.cat_bedrijf_algemeen;
            case "kinderen":
                return R.drawable.cat_kinderen;
            case "persoonlijk":
                return R.drawable.cat_persoonlijk;
            case "toolboxMeeting":
                return R.drawable.cat_toolbox_meeting;
            case "gevaarlijkeStoffen":
                return R.drawable.cat_gevaarlijke_stoffen;
            case "voorkomen":
                return R.drawable.cat_persoonlijk;
            case "werkplaats":
                return R.drawable.cat_werktuigen;
            case "werktuigen":
                return R.drawable.cat_werktuigen;
            case "voertuigen":
                return R.drawable.cat_voertuigen;
            case "werkplekinspectie":
                return R.drawable.cat_werkplekinspectie;
            case "personeelEnArbeid":
                return R.drawable.cat_personeel_en_arbeid;
            case "weersomstandigheden":
                return R.drawable.cat_weeromstandigheden;
            case "loonwerk":
                return R.drawable.cat_loonwerk;
            default:
                return null;
        }
    }
}
