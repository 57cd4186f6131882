/*
 * Background loop that, once per configured cycle time, updates tick timing, snapshots each
 * register's previous value, evaluates register expressions and refreshes the table when data
 * changed. A RuntimeException from a cycle is shown as an error dialog on the Swing event thread
 * and ends the loop.
 */
package data;

import app.menu.MainFrame;
import app.serial.ShowErrorRunnable;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class CycleThread extends Thread
{
	JFrame frame;
	String errorTitle;
	
	public CycleThread(JFrame f)
	{
		frame = f;		
		errorTitle = MainFrame.getAppName()+": Runtime Error";		
	}
	
	public void run()
	{
		boolean firstCycle = true;
		
        // Seeding elapsed time with the nominal cycle time gives expressions a value on the first
        // cycle, when updateTime only records the tick.
        Data.setElapsedTime(MainFrame.getSettings().getCycleTime());		
		
		// interrupted() tests and clears the running thread's flag. Re-interrupting in the catch
		// blocks makes this check end the loop.
		while(!this.interrupted())
		{					 		
			try
			{
				// Cycle time is in seconds, so 0.5 sleeps 500 ms.
				Thread.sleep((long)(MainFrame.getSettings().getCycleTime()*1000));
				
				if(firstCycle)
				{
					Data.updateTime(firstCycle);
					firstCycle = false;
				
				} else
					Data.updateTime(firstCycle);
												
				// Previous values are snapshotted before any expression runs, so
				// SpecialRegisterExpression, which reads getPreviousValue, sees last cycle's
				// values whatever the evaluation order.
				Data.updateRegisters();
				Data.cycleRegisters();

				// Only refresh if there were changes:
				if(Data.isModified())
					MainFrame.refreshTable(false);

			} catch(RuntimeException e)
			{
											
				String s = e.getMessage() == null ? "" : e.getMessage();
				
				// The prefix is 23 characters long, so 'No register at address [12]' leaves '[12]'
				// for the message.
				if(s.startsWith("No register at address"))
					s = "Stopped cycling at Register "+
						s.substring(23)+":\n"+
						"The expression contains non-existent registers";
											
				SwingUtilities.invokeLater(new ShowErrorRunnable(s,
					errorTitle, frame, false));				
				this.currentThread().interrupt();
									
			} catch(InterruptedException e)
			{
				this.currentThread().interrupt();
			}
		}
	}	
}
