package androidx.databinding;

/**
 * Marker type the data-binding compiler would generate. The app declares no binding adapters that
 * need instance methods, so it has no members.
 */
public interface DataBindingComponent {
}
