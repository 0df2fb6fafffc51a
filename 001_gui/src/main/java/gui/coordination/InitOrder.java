package gui.coordination;

/**
 * An event sent when the system requires a reset
 *
 */
public class InitOrder {

	/**
	 * Has no state; its type alone is the event.
	 */
	public InitOrder() {

	}
}
