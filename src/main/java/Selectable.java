/**
 * Common selection interface.
 */
public interface Selectable {
    /**
     * Implementations share this contract for selection, sizing, removal, focus and enabling.
     */
    void setSelection(int selection);
    void setSize(int width, int height);
    void setBounds(int x, int y, int width, int height);
    void removeAt(int index);
    boolean isFocusable(int selection);
    void setEnabled(boolean enabled);
}
