/*
 * Maps the two known organization keys, "cumela" and "colland", to their icon drawables.
 */
package nl.obdebex.android.icons;

import nl.obdebex.android.R;

public final class OrganizationIconResolver {
    public static final OrganizationIconResolver INSTANCE = new OrganizationIconResolver();

    private OrganizationIconResolver() {
    }

    public final Integer getOrganizationIcon(String organization) {
        if (organization == null) {
            return null;
        }
        // Any other key, and null, falls through to the null result.
        switch (organization) {
            case "cumela":
                return R.drawable.cumela_icon;
            case "colland":
                return R.drawable.colland_icon;
        }
        return null;
    }
}
