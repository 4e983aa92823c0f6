/**
 * Holds one object reference, set by the constructor, in a package-visible field.
 */
public class EventSlot {
    Object target;

    public EventSlot(Object target) {
        this.target = target;
    }
}
