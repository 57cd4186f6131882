/*
 * Keeps the program's registers in one static list sorted by address, using the instance compare
 * method as the Comparator for both sorting and binary search. Lookups by address rely on that
 * order, so each insert path re-sorts or merges in order. Add, merge, insert and remove set the
 * modified flag and ask the main table model to refresh rows. Also holds the tick time and elapsed
 * time that the cycle thread updates and expressions read.
 */
package data;

import app.menu.MainFrame;
import app.ui.ValidationException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class Data implements Comparator, Serializable
{
	/**
	 * Holds Register objects in ascending address order; Collections.binarySearch gives undefined
	 * results if that order is broken.
	 */
	private static ArrayList registers = new ArrayList();
	
	static double lastTickTime;
	static double elapsedTime;
	
	/**
	 * Set by add, merge, insert and remove, and by cycleRegisters whenever an expression runs; the
	 * cycle thread reads it to decide whether to refresh the table.
	 */
	private static boolean modified = false;
		
	public static int[] getAddresses()
	{
		ListIterator it = registers.listIterator();
		// One entry per register in list order, so the addresses come out ascending.
		int addresses[] = new int[registers.size()];
		int i = 0;

		while(it.hasNext())
		{
			addresses[i++] = ((Register)it.next()).getAddress();
		}

		return addresses;
	}
	
	public static int[] getSizes()
	{
		ListIterator it = registers.listIterator();
		int sizes[] = new int[registers.size()];
		int i = 0;
		
		while(it.hasNext())
		{
			String type = ((Register)it.next()).getType();

			// Maps each type code to its byte width; an unknown code aborts the whole call with
			// IllegalArgumentException.
			if(type.equals("int16"))
				sizes[i++] = 2;
			else if(type.equals("int32"))
				sizes[i++] = 4;
			else if(type.equals("float32"))
				sizes[i++] = 4;
			else if(type.equals("float64"))
				sizes[i++] = 8;
			else
				throw new IllegalArgumentException("Unknown type: "+type);
		}

		return sizes;
	}
		
	public static void setModified(boolean b)
	{
		modified = b;
	}
	
	public static boolean isModified()
	{
		return modified;
	}	
	
	public static synchronized Register getRegister(int n)
	{
		return (Register)registers.get(n);
	}
	
	public static synchronized int size()
	{
		return registers.size();
	}
	
	public static int indexOfAddress(int i)
		throws ValidationException
	{
		// A throwaway Data serves as the Comparator, and a Register carrying only the address
		// serves as the search key.
		Data dummy = new Data();
		Register r = new Register();
		r.setAddress(i);
		int pos = Collections.binarySearch(registers, r, dummy);
		// A negative binarySearch result means no register has that address.
		if(pos >= 0)
			return pos;
		else
			throw new ValidationException("No register at address ["+i+"]");
	}
	
	public static Register getRegisterAt(int n)
	{
		try
		{
			// An out-of-range index propagates as IndexOutOfBoundsException.
			return (Register)registers.get(n);
		} catch(IndexOutOfBoundsException e) { throw e; } 
           
	}
	
	public static Register getRegisterByAddress(int address)
		throws ValidationException
	{
		Data dummy = new Data();
		Register r = new Register();
		r.setAddress(address);
		int pos;
		
		if((pos = Collections.binarySearch(registers, r, dummy)) >= 0)
			return (Register)registers.get(pos);

		else
			throw new ValidationException("No register at address ["+address+"]");
	}
	
	public static Register findRegisterByName(String s)
		throws ValidationException
	{	
		ListIterator it = registers.listIterator();
		
		Register r;
		
		// Linear scan by label, so the first match in address order is returned.
		while(it.hasNext())
			if((r = (Register)it.next()).getLabel().equals(s))
				return r;

		throw new ValidationException("No Register called ["+s+"]");
	}

	public int compare(Object r1, Object r2)
		throws ClassCastException
	{
		// Orders by address only, so two registers with the same address compare equal whatever
		// their other fields.
		if((r1 instanceof Register) && (r2 instanceof Register))
		{
			int key1 = ((Register)r1).getAddress();
			int key2 = ((Register)r2).getAddress();
			
			if(key1 == key2)
				return 0;
			
			else if(key1 < key2)
				return -1;
			
			else 
				return 1;

		} else
		{
			throw new  ClassCastException();
		}
	}	

	public static void addRegister(Register r, boolean replace) throws
		ValidationException
	{
		try
		{
			Data dummy = null;
			
			try
			{
				// The Comparator is created reflectively, and any failure becomes a
				// RuntimeException carrying the original message.
				dummy = (Data)Class.forName("data.Data").newInstance();	
			} catch(Exception e)
			{
				throw new RuntimeException(e.getMessage());
			}	

			int pos;
			
			// An existing register at the same address is removed when replace is set; otherwise
			// the call fails before the list changes.
			if((pos = Collections.binarySearch(registers, r, dummy)) >= 0)
			{
				if(replace)
					registers.remove(pos);
				
				else
					throw new ValidationException(
						"Data:Address duplicated");
			}
                        
			// Appending then sorting restores address order. With addresses 10 and 20 present,
			// adding 15 gives 10, 20, 15 and then 10, 15, 20.
			registers.add(r);	
			Collections.sort(registers, dummy);

			ListIterator it = registers.listIterator();
			Register newRegister;
			int index;
		
			// Finds the new register's row, index 1 in that example, so only that row is
			// refreshed.
			while(it.hasNext())
			{
				index = it.nextIndex();
				newRegister = (Register)it.next();
				if(newRegister.getAddress() == r.getAddress())
				{
					MainFrame.getTableModel().refreshAll(true,
						index,index);
					break;
				}
	
			}

			modified = true;

		} catch(ValidationException e) { throw e; }	
	}
	
	// Merges the sorted array into the sorted register list;
	// on equal addresses the register from the array is kept.
	public static void mergeRegisters(Register array[], boolean replace)
		throws ValidationException
	{
		ArrayList newRegs = new ArrayList();
		int a = 0;
		int r = 0;

		// Two-pointer merge: existing addresses 1, 3, 5 with an array of 3, 4 give 1, then 3 from
		// the array, then 4, then 5.
		while(a < array.length && r < registers.size())
		{
			if((((Register)registers.get(r)).getAddress()) ==
				array[a].getAddress())
			{
				newRegs.add(array[a++]);
				r++;
			
			} else if((((Register)registers.get(r)).getAddress()) < array[a].getAddress())
				newRegs.add((Register)registers.get(r++));
				
			else if((((Register)registers.get(r)).getAddress()) > array[a].getAddress())
				newRegs.add(array[a++]);
		}
		
		// Once one side is exhausted only the other can have entries left, and those are already
		// in order.
		if(r < registers.size())
		{
			// append the rest:
			for(; r < registers.size(); r++)
				newRegs.add((Register)registers.get(r));
		
		} else if(a < array.length)
		
			for(; a < array.length; a++)
				newRegs.add(array[a]);
					
		// The merged list replaces the old list object, and the whole table is refreshed.
		setRegisters(newRegs);
		
		MainFrame.getTableModel().refreshAll(true,0,0);
		modified = true;					
	}
	
	static synchronized void setRegisters(ArrayList regs)
	{
		registers = regs;
	}

	public static void addRegisters(Register r[])
		throws ValidationException
	{
		Data dummy = null;
			
		try { dummy = (Data)Class.forName("data.Data").newInstance(); }
		catch(Exception e)        
		{ throw new RuntimeException(e.getMessage()); } 
		
		int pos;
		
		// Each new address is checked against the current list before any is added, so a clash
		// leaves the list unchanged.
		for(int i = 0; i < r.length; i++)		
			if((pos = Collections.binarySearch(registers, r[i], dummy)) >= 0)

				throw new ValidationException("Data:Address duplicated");

		insertRegisters(r, dummy);	
	}
	
	public static void insertRegisters(Register r[], Data dummy)
		throws ValidationException
	{		
		// Does no duplicate check of its own; appending then sorting keeps address order.
		for(int i = 0; i < r.length; i++)		
			registers.add(r[i]);
		
		Collections.sort(registers, dummy);
		
		MainFrame.getTableModel().refreshAll(true,0,0);
	
		modified = true;
		
	}
	
	public static void removeRegister(int address)
	{ 
		ListIterator it = registers.listIterator();
		Register r;
		int index = 0;
		
		while(it.hasNext())
			if((r = (Register)it.next()).getAddress() == address)
			{
				// After remove, nextIndex is the removed element's former index: removing index 2
				// leaves nextIndex at 2, the row passed to the refresh. An absent address changes
				// nothing.
				it.remove();
				index = it.nextIndex();
				modified = true;
				MainFrame.getTableModel().refreshAll(false,
					index,index);
				break;
			}

	}
	
	public static synchronized void clearRegisters()
	{
		registers.clear();
		MainFrame.getTableModel().refreshAll(false,0,0);
	}
	
	public static void cycleRegisters()
	{
		Register reg = null;
		ListIterator it = registers.listIterator();
		
		if(registers.size() == 0)
			return;
		
		try {
			// Registers are evaluated in address order, and the first failure skips the rest of
			// this cycle.
			while(it.hasNext())
			{		
				reg = (Register)it.next();
			
				if(reg.hasExpression())
				{
					reg.evaluate();
					modified = true;
				}
			}
			
		} catch(RuntimeException e) 
		{
			String s;
			// reg is the register that threw, so its address names the failing statement, e.g. 'No
			// register at this address:40' or a message prefixed with 'In Statement for register
			// [40]:'.
			if("No register at this address:".equals(e.getMessage()))
			{
				s = e.getMessage()+reg.getAddress();
				throw new RuntimeException(s);
			} else
			{
				s = "In Statement for register ["+reg.getAddress()+
				"]:\n "+e.getMessage();
			
				throw new RuntimeException(s);
			}
		}
	}
	
	public static void updateRegisters()
	{
		// Copies each current value into previousValue before the cycle's evaluations run.
		ListIterator it = registers.listIterator();
		
		if(registers.size() == 0)
			return;
			
		while(it.hasNext())
			((Register)it.next()).updatePreviousValue();
	}

	public static void updateTime(boolean firstCycle)
	{
		// On the first cycle only the tick time is reset:
		
		if(firstCycle == false)
			elapsedTime = 
			(System.currentTimeMillis() - lastTickTime) / 1000.0;
	
		// lastTickTime holds milliseconds since the epoch as a double.
		lastTickTime = System.currentTimeMillis();
	}
	
	public static double getLastTickTime()
	{
		return lastTickTime;
	}
	
	public static double getElapsedTime()
	{
		return elapsedTime;
	}
	
	public static void setElapsedTime(double d)
	{
		elapsedTime = d;
	}
}
