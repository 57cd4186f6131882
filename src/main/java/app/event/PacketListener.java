/*
 * Listener that receives IntEvent callbacks for register reads, register writes and generic int
 * events.
 */
package app.event;

public interface PacketListener extends Listener {
	public void onReadRegister(IntEvent ev);

	public void onWriteRegister(IntEvent ev);
	
	public void onIntEvent(IntEvent ev);
}
