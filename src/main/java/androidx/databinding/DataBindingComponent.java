package androidx.databinding;

/**
 * The component interface the data-binding build step would generate, written by hand: this app
 * declares no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
