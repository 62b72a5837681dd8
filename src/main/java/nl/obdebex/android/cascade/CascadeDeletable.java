/*
 * Single-method contract: implementers provide deleteCascade(), and no behaviour is defined here.
 */
package nl.obdebex.android.cascade;

public interface CascadeDeletable {
    void deleteCascade();
}
