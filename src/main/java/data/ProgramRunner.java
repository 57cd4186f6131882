/*
 * Thread that runs program.loadRegisters() apart from the thread that starts it.
 */
package data;

import app.menu.MainMenu;

public class ProgramRunner extends Thread
{
	MainMenu program;
	
	public ProgramRunner(MainMenu m)
	{
		program = m;
	}
	
	public void run()
	{	
		program.loadRegisters();
	}
}
