/*
 * Event carrying its source and an int register number for PacketListener callbacks.
 */
package app.event;

public class IntEvent extends BaseEvent {
	private int reg;

	public IntEvent(Object source, int reg) {
		super(source);
		this.reg = reg;
	}

	public int getRegister() {
		return reg;
	}
}
