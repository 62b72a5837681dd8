package nl.obdebex.android.icons;

import nl.obdebex.android.R;

public final class OrganizationIconResolver {
    public static final OrganizationIconResolver INSTANCE = new OrganizationIconResolver();

    private OrganizationIconResolver() {
    }

    /**
     * Returns the icon for a known organization key, or null for null or any other value. The
     * match is exact and case-sensitive.
     */
    public final Integer getOrganizationIcon(String organization) {
        if (organization == null) {
            return null;
        }
        // The hash only narrows the choice; equals() still decides, so a colliding string with a
        // different value falls through to null.
        switch (organization.hashCode()) {
            case -1349281665:
                if (organization.equals("cumela")) {
                    return R.drawable.cumela_icon;
                }
                break;
            case 949441387:
                if (organization.equals("colland")) {
                    return R.drawable.colland_icon;
                }
                break;
        }
        
        return null;
    }
}
