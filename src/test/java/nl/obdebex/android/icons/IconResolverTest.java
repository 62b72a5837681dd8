/*
 * Plain JUnit checks, run without Robolectric, of two Kotlin object resolvers that turn string
 * keys into drawable resource IDs and give null for keys they don't know.
 */
package nl.obdebex.android.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import nl.obdebex.android.R;
import org.junit.Test;

public class IconResolverTest {
    @Test
    public void categoryKeysMapToTheirIcons() {
        CategoryIconResolver resolver = CategoryIconResolver.INSTANCE;
        // Integer.valueOf boxes the expected ID, because the resolver returns a nullable Integer.
        assertEquals(Integer.valueOf(R.drawable.cat_voertuigen), resolver.getCategoryIcon("grondwerk"));
        assertEquals(Integer.valueOf(R.drawable.cat_weeromstandigheden), resolver.getCategoryIcon("weersomstandigheden"));
        assertNull(resolver.getCategoryIcon("onbekend"));
        // Both an unknown key and null give null instead of throwing.
        assertNull(resolver.getCategoryIcon(null));
    }

    @Test
    public void organizationKeysMapToTheirIcons() {
        OrganizationIconResolver resolver = OrganizationIconResolver.INSTANCE;
        assertEquals(Integer.valueOf(R.drawable.cumela_icon), resolver.getOrganizationIcon("cumela"));
        assertEquals(Integer.valueOf(R.drawable.colland_icon), resolver.getOrganizationIcon("colland"));
        // The lookup is case sensitive: the capitalised key gives null.
        assertNull(resolver.getOrganizationIcon("Cumela"));
    }
}
