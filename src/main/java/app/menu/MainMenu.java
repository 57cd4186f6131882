/*
 * Builds the application's menu bar and runs its file operations. The Edit, Settings, View and
 * Help items open dialogs that are created here and stored through MainFrame's static setters, so
 * later code reaches them through MainFrame. The File items save and load registers and settings
 * with Java object serialization. Register loading starts on a separate daemon thread;
 * loadRegisters backs up the current registers to a temporary file, reads the chosen file, and
 * then restores the backup or checks consistency. Work that may run off the event dispatch thread
 * reaches Swing through small Runnable tasks, and ConfigException carries failures, with the
 * message "EOF" marking a normal end of stream.
 */
package app.menu;

import app.event.ConsistencyException;
import app.registration.Registration;
import app.ui.ConfigException;
import app.ui.ConversionException;
import app.ui.MessageDialog;
import app.ui.MessageDialogs;
import app.ui.ValidationException;
import data.Data;
import data.ProgramRunner;
import data.Register;
import data.Settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MainMenu extends JMenuBar {
	/**
	 * These items are fields so that setEditMenuEnabled can enable or disable all three together.
	 */
	JMenuItem    deleteItem, addItem, deleteAllItem;
	/**
	 * These items are fields so that the load items can be enabled and disabled from outside this
	 * class.
	 */
	JMenuItem 	loadSettingsItem, loadRegistersItem;
	File selectedFile;
	/**
	 * Holds this menu bar. Inside the anonymous listeners `this` is the listener, so they use this
	 * field as the parent of their messages.
	 */
	MainMenu owner;
	/**
	 * Each chooser has its own title and remembers its own folder, so settings and register files
	 * are browsed separately.
	 */
	JFileChooser settingsChooser, registersChooser;
	/**
	 * One progress dialog is shared by every load step. ProgressTask changes its text and
	 * visibility, and ErrorTask uses it as the parent of error messages raised off the event
	 * thread.
	 */
	MessageDialog progressFrame;
	final JFrame parent;
	
	/**
	 * The build methods create the dialogs and register them with MainFrame. The MainFrame getters
	 * for those dialogs return them only after this constructor has run.
	 */
	MainMenu (JFrame parent) {
		JMenu fileMenu, editMenu, settingsMenu, viewMenu, helpMenu;
		String title;
		

		this.parent=parent;// constructs menus and their items
		
		owner=this;
		selectedFile=null;
		title = MainFrame.getAppName()+": Loading Registers ";
		progressFrame = new MessageDialog(parent, "",title);
		

		fileMenu = new JMenu("File");
		editMenu = new JMenu("Edit");
		settingsMenu = new JMenu("Settings");
		viewMenu = new JMenu("View");
		helpMenu = new JMenu("Help");
		
	
		buildFileMenu(fileMenu);
		buildEditMenu(editMenu);
		buildSettingsMenu(settingsMenu);
		buildViewMenu(viewMenu);
		buildHelpMenu(helpMenu);
		
		// Menus appear on the bar in the order they are added.
		add(fileMenu);
		add(editMenu);
		add(settingsMenu);
		add(viewMenu);
		add(helpMenu);
	}
	
	/**
	 * The listeners fetch each dialog through MainFrame when clicked, not through a captured
	 * reference, so they use whatever dialog MainFrame holds at that moment.
	 */
	private void buildEditMenu (JMenu menu) {
		
		addItem=new JMenuItem("Add slave registers");
		addItem.setToolTipText("Add slave registers (Modbus Types: Holding/Input, Coil/Discrete)");
		deleteItem=new JMenuItem("Delete a slave register");
		deleteItem.setToolTipText("Delete a slave register");
		deleteAllItem=new JMenuItem("Delete All");
		deleteAllItem.setToolTipText("Delete all registers");
		
		MainFrame.setAddRegistersDialog(new AddRegistersDialog(parent));
		MainFrame.setDeleteRegisterDialog(new DeleteRegisterDialog(parent));
		
		addItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame. getAddRegistersDialog().setVisible(true);
			}
		});
		deleteItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String errorTitle,message;
				
				// With no registers, a message is shown in place of the delete dialog.
				if (Data.size() == 0) {
					message="      No register to delete";
					errorTitle=MainFrame.getAppName()+": Delete a Register";
					MessageDialogs.showMessage(owner,message,errorTitle);
				}
				else
					MainFrame.getDeleteRegisterDialog().setVisible(true);
			}
		});
		deleteAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String title,question;
				
				title=MainFrame.getAppName()+": Delete All Registers";
				if (Data.size() == 0)
					MessageDialogs.showMessage(owner,
					 "      No registers to delete              .", title);
					
				else {
					question="Are you sure you want to delete all registers?";
					// Only YES clears the registers. Any other answer leaves them unchanged.
					if ((MessageDialogs.showConfirm(parent,question,title)) == JOptionPane.YES_OPTION) {
						Data.clearRegisters();
						// After clearing, the delete dialog is hidden, and the editor's selection
						// is set to null, so the editor is not left holding a register that has
						// been removed.
						MainFrame.getDeleteRegisterDialog().setVisible(false);
						if (MainFrame.getRegisterEditor().isVisible()) {
							MainFrame.getRegisterEditor().setSelectedRegister(null);
							MainFrame.getRegisterEditor().setVisible(false);
						}
					}
				}
			}
		});
		menu.add(addItem);
		menu.add(deleteItem);
		menu.add(deleteAllItem);
	}
	
	private void buildSettingsMenu (JMenu menu) {
		JMenuItem general , serial,addressMapping,bigValues,socket,interfaceItem;		
		
		general=new JMenuItem("General");
		general.setToolTipText("Set slave id, cycle time,tracing");
		addressMapping=new JMenuItem("Address Mapping");
		addressMapping.setToolTipText("Set non-zero base address, set Coils/Discrete Inputs");
		bigValues=new JMenuItem("32/64-bit Values");
		bigValues.setToolTipText("Settings for devices that use values bigger than 16-bits");
		interfaceItem=new JMenuItem("Interface to Master");
		interfaceItem.setToolTipText("Set serial or socket interface");
		serial=new JMenuItem("Serial");
		serial.setToolTipText("Settings for packet type & serial interface");
		socket=new JMenuItem("Socket");
		socket.setToolTipText("Settings for packet type & socket interface");		
		
		// Each dialog is created once here. Every listener below loads the dialog's fields from
		// the current settings before showing it, so the dialog opens with current values and not
		// with edits left from an earlier visit.
		MainFrame.setAddressMappingDialog(new AddressMappingDialog(parent));
		MainFrame.setSettingsDialog(new SettingsDialog(parent));
		MainFrame.setBigValuesDialog(new BigValuesDialog(parent));
		MainFrame.setInterfaceDialog(new InterfaceDialog(parent));
		MainFrame.setSocketSettingsDialog(new SocketSettingsDialog(parent));
		MainFrame.setSerialSettingsDialog(new SerialSettingsDialog(parent));
		
		addressMapping.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.getAddressMappingDialog().loadFields();
				MainFrame.getAddressMappingDialog().setVisible(true);
			}
		});

		
		general.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.getSettingsDialog().loadSettings();
				MainFrame.getSettingsDialog().setVisible(true);
			}
		});

		bigValues.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.getBigValuesDialog().loadFields();
				MainFrame.getBigValuesDialog().setVisible(true);								
			}
		});
		
		interfaceItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.getInterfaceDialog().loadFields();
				// refreshControls runs after loadFields, so it works on the values that were just
				// loaded.
				MainFrame.getInterfaceDialog().refreshControls();
				MainFrame.getInterfaceDialog().setVisible(true);								
			}
		});
		
		socket.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.getSocketSettingsDialog().loadFields();
				MainFrame.getSocketSettingsDialog().setVisible(true);
			}
		});
		
		serial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.getSerialSettingsDialog().loadSettings();
				MainFrame.getSerialSettingsDialog().setVisible(true);
			}
		});
		
		menu.add(general);
		menu.add(addressMapping);
		menu.add(bigValues);
		menu.add(interfaceItem);
		menu.add(socket);
		menu.add(serial);
	}
	private void buildFileMenu(JMenu menu) {
		JMenuItem saveRegistersItem,saveSettingsItem,exitItem;
		String  title_settings,title_registers;
		
		loadRegistersItem=new JMenuItem("Load registers");
		loadRegistersItem.setToolTipText("Load registers from configuration file");
		loadSettingsItem=new JMenuItem("Load settings");
		loadSettingsItem.setToolTipText("Load settings from configuration file");
		saveRegistersItem=new JMenuItem("Save Registers");
		saveRegistersItem.setToolTipText("Save registers to configuration file");
		saveSettingsItem=new JMenuItem("Save Settings");
		saveSettingsItem.setToolTipText("Save settings to configuration file");
		exitItem=new JMenuItem("Exit");
		exitItem.setToolTipText("Exit from program");
		title_settings=MainFrame.getAppName()+": Loading/Saving Settings";
		title_registers= MainFrame.getAppName()+": Loading/Saving Registers";
		// Two choosers are built here and given their titles before any listener can use them.
		settingsChooser=new JFileChooser();
		registersChooser=new JFileChooser();
		configureChooser(title_settings,settingsChooser);
		configureChooser(title_registers,registersChooser);
		
		loadSettingsItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String	title;
				
				title=MainFrame.getAppName()+": Loading Settings from File";
				// This runs on the event thread, so loadFromFile's off-thread branches do nothing.
				// The chooser opens directly and no progress dialog is shown.
				loadFromFile(MainFrame.getSettings(),title,settingsChooser);
			}
		});
		loadRegistersItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				ProgramRunner runner;
				
				// The load runs on its own thread, which is given this menu bar. As a daemon it
				// does not keep the JVM alive after the other threads end.
				runner=new ProgramRunner(owner);
				runner.setDaemon(true);
				runner.start();
			}
		});
		
		saveRegistersItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String title;
				Register regs;
				
				// The new Register serves only as a type marker: saveToFile checks it with
				// instanceof and then writes every register held by Data.
				regs= new Register();
				title=MainFrame.getAppName()+": Saving Registers to File";
				saveToFile(regs,title,registersChooser);
			}
		});
		saveSettingsItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String title;
				Settings settings;
				
				// Saving stops if the general or socket settings fail validation. The serial
				// settings dialog is optional, and its validation result does not stop the save.
				if (MainFrame.getSettingsDialog().validateAll() < 0)
					return;
				
				if (MainFrame.getSocketSettingsDialog().validateAndClose(false) < 0)
					return;
				
				if (MainFrame.getSerialSettingsDialog() != null)
					MainFrame.getSerialSettingsDialog().saveAndClose(false);
				settings=MainFrame.getSettings();
				title=MainFrame.getAppName()+": Saving Settings to File";
				
				saveToFile(settings,title,settingsChooser);
			}
		});
		
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String title_registers, title;
				Register regs;
				
				title_registers=MainFrame.getAppName()+": Saving Registers to File";
				// The save prompt appears only when Data reports unsaved changes. After any answer
				// or save result, System.exit runs.
				if (Data.isModified()) {
					
					regs= new Register();
					title=MainFrame.getAppName()+": Saving Registers";
					String question="Do you want to save registers to a file?";
					if ((MessageDialogs.showConfirm(parent,question,title))== JOptionPane.YES_OPTION)
						saveToFile(regs,title_registers,registersChooser);
				}
				
				System.exit(0);
			}
		});
		
		menu.add(loadRegistersItem);
		menu.add(loadSettingsItem);
		menu.add(saveRegistersItem);
		menu.add(saveSettingsItem);
		menu.add(exitItem);
		
	}
	/**
	 * synchronized makes loads run one at a time when they start from separate threads. If the
	 * backup fails, nothing is loaded. After a load, the result decides the next step: a failure
	 * restores the backup, and success (or a cancelled chooser, which also returns true) runs the
	 * consistency check, which may restore the backup too.
	 */
	public synchronized void loadRegisters(){
		File tempFile;
		boolean loaded;
		Register regs;
		String title;
		
		title=MainFrame.getAppName()+": Loading Registers from File";
		regs=new Register();
		tempFile=null;
		try {
			// If the temporary file cannot be created, the method returns with no message and no
			// load.
			tempFile=File.createTempFile("oldregs","tmp");
		}catch (IOException e) {
			return;
		}
		try {
			backupRegisters(tempFile);
		}catch (ConversionException e) {
			tempFile.delete();
			showProgress(progressFrame,"",false);
			return;
		}
		// This returns false only for a ConfigException other than "EOF".
		loaded=loadFromFile(regs,title,registersChooser);
		if (loaded == false)
			restoreOldRegisters(tempFile);
		else
			checkConsistency(tempFile);
		tempFile.delete();
		
		showProgress(progressFrame,"",false);
	}
	
	/**
	 * Posts the change asynchronously, and only when called off the event thread. On the event
	 * thread the call does nothing, so loads started there show no progress.
	 */
	void showProgress(MessageDialog frame, String message, boolean visible) {
		
		if (SwingUtilities.isEventDispatchThread() == false)
			SwingUtilities.invokeLater(new ProgressTask(frame,message,visible));
	}
	
	/**
	 * Blocks until the dialog has been updated on the event thread. An interrupt is ignored. An
	 * exception thrown inside the task is rethrown here as a RuntimeException that carries its
	 * message.
	 */
	void showProgressAndWait(MessageDialog frame, String message, boolean visible) {
		String errorMessage;
		
		if (SwingUtilities.isEventDispatchThread() == false) {
			try {
				SwingUtilities.invokeAndWait(new ProgressTask(frame,message,visible));
			} catch (InterruptedException ie) {
			} catch(InvocationTargetException e) {
				errorMessage="Target exception";
				if (e.getTargetException() != null) {
					e.getTargetException().printStackTrace();
					errorMessage=e.getTargetException().getMessage();
				}
				throw new RuntimeException(errorMessage);
			}
		}
	}
	/**
	 * On the event thread the message is shown directly, with the menu bar as parent. Otherwise it
	 * is shown through ErrorTask with the progress dialog as parent, and the caller waits until
	 * that task has finished.
	 */
	void showFileError(File file,String title, String type) {
		
		if (SwingUtilities.isEventDispatchThread())
			showErrorMessage(file,title,type);
		else {
			try {
				SwingUtilities.invokeAndWait(new ErrorTask(file,title,type,progressFrame));
			} catch (InterruptedException ie) {
			} catch(InvocationTargetException e) {
				String errorMessage="Target exception";
				if (e.getTargetException() != null) {
					e.getTargetException().printStackTrace();
					errorMessage=e.getTargetException().getMessage();
				}
				throw new RuntimeException(errorMessage);
			}
			
		}
	}
	void setLoadRegistersEnabled(boolean b) {
		loadRegistersItem.setEnabled(b);
	}
	void setLoadSettingsEnabled(boolean b) {
		loadSettingsItem.setEnabled(b);
	}
	
	private void buildHelpMenu (JMenu menu) {
		JMenuItem troubleshooting, howtos, manual ,examples,about,register;
		
		troubleshooting=new JMenuItem("Troubleshooting");
		howtos=new JMenuItem("HOWTOs");
		manual=new JMenuItem("Manual");
		examples=new JMenuItem("Simulation Examples");
		about=new JMenuItem("About");
		
		register=new JMenuItem("Register");
		MainFrame.setAboutDialog(new AboutDialog(parent));
		
		// When the program is already registered, the Register item starts disabled.
		if (MainFrame.isRegistered() == true)
			register.setEnabled(false);
		
		register.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				// Only when this check succeeds is the program marked registered, the item
				// disabled and the About text reloaded.
				if (Registration.checkRegistered(27)) {
					MainFrame.setRegistered(true);
					register.setEnabled(false);
					MainFrame.getAboutDialog().reloadText();
				}
			}
		});
		
		troubleshooting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				// Each help item opens a page, named by file, in the shared help dialog.
				MainFrame.getHelpDialog().showPage("faq.html");
			}
		});
		howtos.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				MainFrame.getHelpDialog().showPage("howto.html");
			}
		});
		examples.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				MainFrame.getHelpDialog().showPage("examples.html");
			}
		});
		manual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				MainFrame.getHelpDialog().showPage("modslavesim.html");
			}
		});
		
		
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				MainFrame.getAboutDialog().setVisible(true);
			}
		});
		
		menu.add(manual);
		menu.add(howtos);
		menu.add(troubleshooting);
		menu.add(examples);
		menu.add(register);
		menu.add(about);
	}
	private void buildViewMenu (JMenu menu) {
		JMenuItem view;
		
		view=new JMenuItem("View Tracing");
		
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.getTraceLog().show();
			}
		});
		menu.add(view);
	}
	private void configureChooser(String title, JFileChooser chooser) {
		chooser.setDialogTitle(title);
		chooser.setCurrentDirectory(chooser.getCurrentDirectory());
		// With single selection, getSelectedFile is the chooser's only result.
		chooser.setMultiSelectionEnabled(false);
	}
	/**
	 * Returns the chosen file, or null when the user cancels. A load requested off the event
	 * thread runs ChooserTask through invokeAndWait and reads its result afterwards; an interrupt
	 * also returns null. Otherwise the chooser opens on the calling thread.
	 */
	private File chooseFile(JFileChooser chooser,boolean save)  {
		ChooserTask runnable;
		
		if (save == false) {
			if (SwingUtilities.isEventDispatchThread() == false) {
				try {
					runnable=new ChooserTask(chooser);
					SwingUtilities.invokeAndWait(runnable);
					if (runnable.getCancelled() == true)
						return(null);
					else
						return(runnable.getSelectedFile());
				} catch (InterruptedException ie) {
					return(null);
				} catch(InvocationTargetException e) {
					String errorMessage="Target exception";
					if (e.getTargetException() != null) {
						e.getTargetException().printStackTrace();
						errorMessage=e.getTargetException().getMessage();
					}
					throw new RuntimeException(errorMessage);
				}
			}
			chooser.setApproveButtonText("Load");
		}
		else
			chooser.setApproveButtonText("Save");
		
		// showOpenDialog is used for both load and save; only the approve button text set above
		// differs.
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return(null);
		else
			return(chooser.getSelectedFile());
	}
	/**
	 * Opens a file for deserialization. The filter accepts classes under the data, app, java and
	 * javax packages, and "!*" rejects the rest. It is set before any readObject call, which is
	 * where the filter applies. When opening fails, the raw file stream is closed, the error is
	 * shown, and the ConfigException message is "Error", so the load counts as failed.
	 */
	private ObjectInputStream openInputStream(File file, String title) throws ConfigException {
		ObjectInputStream in;
		FileInputStream fileIn;
		
		in =null;
		fileIn=null;
		try {
			fileIn = new FileInputStream(file);
			in = new ObjectInputStream(fileIn);
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"data.**;app.**;java.**;javax.**;!*"));
		} catch (IOException e) {
			try {
				if (fileIn != null)
					fileIn.close();
			} catch (IOException ioe) {}
			showFileError(file,title,"Can't open file: ");
			throw new ConfigException("Error");
		}
		return(in);
	}
	private ObjectOutputStream openOutputStream(File file, String title) throws ConfigException {
		ObjectOutputStream out;
		
		out=null;
		try {
			// FileOutputStream creates the file or truncates an existing one, and
			// ObjectOutputStream writes its stream header at once.
			out = new ObjectOutputStream(new FileOutputStream(file));
		} catch (IOException e) {
			showFileError(file,title,"Can't open file: ");
			throw new ConfigException("");
		}
		return(out);
	}
	/**
	 * Returns true after a success, a cancelled chooser, or an "EOF" end of stream, and false
	 * after any other ConfigException. Example: an empty register file throws "EOF" before
	 * anything changes and gives true. A file whose third object cannot be read gives false.
	 */
	private boolean loadFromFile(Object objectToLoad,String title,JFileChooser chooser) {
		ObjectInputStream in;
		File file;
		boolean done;
		RegisterEditor runner;
		
		in=null;
		done=true;
		showProgressAndWait(progressFrame,"Please select a file",true);
		file=chooseFile(chooser,false);
		if (file == null)
			return(true);
		// The register editor is closed before registers are read, so it does not keep showing one
		// that may be replaced.
		if ((objectToLoad instanceof Register) &&
				((runner = MainFrame.getRegisterEditor()) != null))
			runner.close();
		
		try {
			in = openInputStream(file,title);
			if (objectToLoad instanceof Settings)
				readEntry(file, title, in,objectToLoad);
			else if (objectToLoad instanceof Register) {
				// readRegisters exits only by throwing. A successful merge ends with an "EOF"
				// ConfigException that the catch below treats as success.
				readRegisters(file, title, in,false);
				MainFrame.refreshTable(true);
			}
		} catch (ConfigException ce) {
			done=false;
			if (ce.getMessage().equals("EOF"))
				done=true;
		} finally {
			// closeStream ignores a null stream, which is the case when opening failed.
			closeStream(in,true);
		}
		return(done);
	}
	/**
	 * Replaces the current registers with those in the backup file. Passing true to readRegisters
	 * hides its progress messages, because this method shows its own.
	 */
	void restoreOldRegisters(File oldFile) {
		ObjectInputStream in;
		String title;
		
		in=null;
		showProgress(progressFrame,"Restoring old registers  ...",true);
		title=MainFrame.getAppName()+": Restoring  Registers from temporary file";
		// Clearing first means the backup is merged into an empty register list, not into the set
		// just loaded.
		Data.clearRegisters();
		try {
			in = openInputStream(oldFile,title);
			readRegisters(oldFile,title,in,true);
		} catch (ConfigException ce) {
			closeStream(in,true);
			if (ce.getMessage().equals("EOF"))
				return;
		}
	}
	/**
	 * Reads Register objects until the stream ends, and merges them into Data only when the stream
	 * ends normally with at least one object read. Example: five objects and then end of file give
	 * five registers merged and then "EOF" rethrown. A corrupt third object throws F1, F2 or F3
	 * after two reads, and nothing is merged.
	 */
	private void readRegisters(File file, String title, ObjectInputStream in, boolean restoring)
	throws ConfigException {
		Register regs,regArray[];
		List<Register> regsList;
		int count;
		String message;
		
		message="";
		// regs serves only as a type marker for readEntry, which returns the object it has just
		// read.
		regs=new Register();
		regsList=new ArrayList<>();
		if (restoring == false)
			showProgress(progressFrame,"Loading registers ...",true);
		try {
			count=0;
			while (true) {
				regsList.add((Register)readEntry(file,title,in,regs));
				++count;
			}
		} catch (ConfigException ce) {
			if (ce.getMessage().equals("EOF") == false) {
				
				if (restoring == false)
					showProgress(progressFrame,"Restoring old registers ...",true);
				
				throw ce;
			}
			else if (regsList.isEmpty()) throw ce;
			else {
				// The list is copied into an array because Data.mergeRegisters takes one.
				regArray=new Register[regsList.size()];
				for (int i =0;i< regsList.size(); ++i)
					regArray[i]=(Register) regsList.get(i);
				
				if (restoring == false)
					showProgress(progressFrame,"Merging old and new registers ...",true);
				
				// A merge failure throws a ConfigException with an empty message, which replaces
				// "EOF", so the caller sees a failed load.
				mergeRegisters(file,title,regArray); 			// throws config exception
				throw ce;
			}
		}
	}
	/**
	 * Settings are read as a single object, copied onto the live object passed in, and applied;
	 * that path returns null. A Register read returns the object read. The error codes are F1 for
	 * an unknown class, F2 for an object of the wrong class, and F3 for any other IOException,
	 * including a class rejected by the input filter.
	 */
	private Object readEntry(File file, String title, ObjectInputStream in, Object obj)
	throws ConfigException {
		Settings loadedSettings,previousSettings;
		String message;
		Register regs;
		
		message="";
		if (obj instanceof Settings) {
			// a copy of the current settings, restored if the new ones fail to apply
			previousSettings=((Settings)obj).copySettings(new Settings());
			loadedSettings=null;
			try {
				loadedSettings=(Settings)in.readObject();
			} catch (EOFException e) {
				throw new ConfigException("EOF");
			} catch (ClassNotFoundException e) {
				// reportFormatError always throws, so loadedSettings is never null past these handlers.
				reportFormatError(e,"F1: ",file,title);
			} catch (ClassCastException e) {
				reportFormatError(e,"F2: ",file,title);
			} catch (IOException e) {
				reportFormatError(e,"F3: ",file,title);
			}
			// A serial-interface settings file is rejected when there is no serial settings dialog,
			// before any setting is changed.
			if (loadedSettings.getInterfaceType().equals("Serial") && MainFrame.getSerialSettingsDialog()==null) {
				message="Settings file contains Serial interface option: \n"+
						"cannot load when no Serial Comms package installed.";
				MessageDialogs.showMessage(parent,message,MessageDialogs.getErrorTitle());
				throw new ConfigException("");
			}
			// Values are copied into the existing settings object so that code holding a reference
			// to it sees the new values.
			loadedSettings.copySettings((Settings)obj); 	// use new settings
			try {
				MainFrame.applySettings();
				MainFrame.resetDisplay();
			}catch (ConsistencyException ce) {
				// If applying the settings fails, the saved copy is written back into the live
				// object before the error is reported.
				previousSettings.copySettings((Settings)obj);
				MessageDialogs.showMessage(parent,ce.getMessage(),MessageDialogs.getErrorTitle());
				throw new ConfigException("");
			}
		}
		else if (obj instanceof Register) {
			try {
				// A file object that is not a Register fails this cast and is reported as F2.
				regs= (Register)in.readObject();
				obj=regs;
			} catch (EOFException e) {
				throw new ConfigException("EOF");
			} catch (ClassNotFoundException e) {
				reportFormatError(e,"F1: ",file,title);
			} catch (ClassCastException e) {
				reportFormatError(e,"F2: ",file,title);
			} catch (IOException e) {
				reportFormatError(e,"F3: ",file,title);
			}
			return((Register)obj);
		}
		return(null);
	}
	/**
	 * The exception is not rethrown. Its message is "", so callers treat the result as a failure
	 * and not as "EOF".
	 */
	private void reportFormatError( Exception e, String preamble, File file, String title) throws ConfigException {
		
		showFileError(file,title,preamble+"Incorrect file format: ");
		throw new ConfigException("");
	}
	private void mergeRegisters(File file, String title, Register mergeArray[]) throws ConfigException {
		
		try {
			// Data rejects invalid registers with ValidationException, which is reported as format
			// error F4.
			Data.mergeRegisters(mergeArray,true);
		} catch (ValidationException ve) {
			showFileError(file,title,"F4: Incorrect file format: ");
			throw new ConfigException("");
		}
	}
	/**
	 * Adds a single parsed register. Its error is shown through showErrorMessage, on the caller's
	 * own thread.
	 */
	private void applyRegister(File file, String title, Register regs) throws ConfigException {
		String message;
		
		message= "";
		try {
			Data.addRegister(regs,true);
		} catch (ValidationException ve) {
			showErrorMessage(file,title,"F4: Incorrect file format: ");
			throw new ConfigException("");
		}
	}
	/**
	 * Writes every current register to the temporary file. Any failure to open, write or flush
	 * becomes a ConversionException, thrown only after the stream is closed. With zero registers
	 * the file holds only the stream header; reading it back gives "EOF" with an empty list, so a
	 * restore leaves no registers.
	 */
	void backupRegisters(File tempFile) throws ConversionException {
		ObjectOutputStream out;
		String title;
		boolean throwIn=false;
		
		out=null;
		title=MessageDialogs.getErrorTitle();
		try {
			out = openOutputStream(tempFile,title);
			// The progress message is shown only after the file has opened.
			showProgress(progressFrame,"Saving old registers ...",true);
			writeRegisters(tempFile,title,out); 		// can throw config exception
			out.flush();
		} catch (ConfigException ce) {
			throwIn=true;
		} catch (IOException ioe) {
			showFileError(tempFile,title,"Error writing to temporary file: ");
			throwIn=true;
		} finally {
			closeStream(out,false);
			if (throwIn)
				throw new ConversionException("");
		}
	}
	/**
	 * Open and write errors are reported to the user, not thrown. A cancelled chooser does
	 * nothing. Registers written without error are no longer marked as modified.
	 */
	private void saveToFile(Object registerOrSettings,String title,JFileChooser chooser) {
		ObjectOutputStream out;
		File file;
		
		out=null;
		if ((file=chooseFile(chooser,true)) == null)
			return;
		try {
			out = openOutputStream(file,title);
			if (registerOrSettings instanceof Settings)
				writeObject(file, title, out, (Settings) registerOrSettings);
			else
				writeRegisters(file, title, out);
			// The flush comes before the modified flag is cleared, so buffered data has been
			// written before the registers count as saved.
			out.flush();
			// only registers that reached the file count as saved
			if (registerOrSettings instanceof Register)
				Data.setModified(false);
		} catch(IOException e) {
			showErrorMessage(file,title,"Error writing to file: ");
		} catch (ConfigException ce) {
		} finally {
			closeStream(out,false);
		}
	}
	/**
	 * Writes the registers one object each, in index order, with no count written first. Readers
	 * stop at end of stream. An empty register list writes nothing after the header.
	 */
	void writeRegisters(File file,String title, ObjectOutputStream out) throws ConfigException {
		Register regs=null;
		
		try {
			for (int i =0 ;i < Data.size();++i) {
				regs=Data.getRegister(i);
				writeObject(file,title,out,regs);
			}
		} catch (ConfigException ce) {
			throw ce;
		}
	}
	void writeObject(File file, String title, ObjectOutputStream out, Object obj) throws ConfigException {
		
		try {
			out.writeObject(obj);
		} catch (IOException e) {
			showFileError(file,title,"Error writing to file: ");
			throw new ConfigException("");
		}
	}
	/**
	 * Only the name "Edit" has an effect; any other name is ignored.
	 */
	void  setEditMenuEnabled(String menuName,boolean status) {
		if (menuName.equals("Edit")) {
			addItem.setEnabled(status);
			deleteItem.setEnabled(status);
			deleteAllItem.setEnabled(status);
		}
	}
	/**
	 * Splits text into a first line of 20 characters and further lines of 50. Example: a
	 * 75-character path becomes 20 characters, a newline, 50 characters, a newline and the last 5.
	 * Text of 20 characters or fewer comes back unchanged.
	 */
	private String wrapText (String text) {
		final int seg1=20,seg2=50;
		int segLength;
		String wrappedText,remaining;
		
		segLength=seg1;
		wrappedText="";
		remaining=text;
		while (remaining.length() > segLength) {
			wrappedText+=remaining.substring(0,segLength);
			wrappedText+="\n";
			remaining=remaining.substring(segLength);
			segLength=seg2;
		}
		wrappedText+=remaining; 						// last segment
		return(wrappedText);
	}
	
	
	/**
	 * The message is the error type followed by the wrapped file path. It is shown on the caller's
	 * thread with the menu bar as parent.
	 */
	void showErrorMessage(File file,String title, String type) {
		String displayText;
		
		displayText=wrapText(file.toString());
		displayText=type+displayText;
		MessageDialogs.showMessage(owner,displayText,title);
	}
	/**
	 * The flag picks the cast. A null stream is skipped, and errors on close are ignored.
	 */
	void closeStream(Object obj, boolean input) {
		
		try {
			if (obj != null) {
				if (input)
					((ObjectInputStream)obj).close();
				else
					((ObjectOutputStream)obj).close();
			}
		} catch (IOException ioe) {}
	}
	/**
	 * If validation throws, the user is asked whether to continue, and a NO answer restores the
	 * backup from file. Off the event thread the question goes through ConsistencyTask. Any result
	 * other than NO keeps the loaded registers; that includes -1, which remains if the wait is
	 * interrupted.
	 */
	void checkConsistency(File file) {
		String message;
		int result;
		ConsistencyTask task;
		
		result=-1;
		showProgress(progressFrame,"Checking consistency of registers ...",true);
		try {
			MainFrame.getDataModel().validateAll();
		}
		catch(ConsistencyException ce) {
			message=ce.getMessage()+". Continue?";
			if(SwingUtilities.isEventDispatchThread() == false) {
				task=new ConsistencyTask(MessageDialogs.getErrorTitle(), message, parent);
				try {
					SwingUtilities.invokeAndWait(task);
					result=task.getResult();
				} catch (InterruptedException ie) {
				} catch (InvocationTargetException e) {
					String errorMessage;
					
					errorMessage="Target exception";
					if (e.getTargetException() != null) {
						e.getTargetException().printStackTrace();
						errorMessage=e.getTargetException().getMessage();
					}
					throw new RuntimeException(errorMessage);
				}
			} else
				result=MessageDialogs.showWarningConfirm(parent,message, MessageDialogs.getErrorTitle());
			if (result == JOptionPane.NO_OPTION)
				restoreOldRegisters(file);
		}
		
	}
	/**
	 * Reads the fixed file byte by byte. Each line ends at byte 10 or at the end of the file and
	 * is split at ':' into seven fields, the last taking the rest of the line. Reading stops at
	 * the first line that parseRegisterLine rejects. The registers are backed up first, for a
	 * restore after the consistency check. Only an IOException or a failed backup returns false.
	 */
	public boolean importTestRegisters() {
		FileInputStream in;
		OutputStreamWriter out;
		
		in=null;
		try {
			// This writer wraps System.out and is only flushed.
			out = new OutputStreamWriter(System.out);
			
			File file = new File("/home/user/slavesim/testRegisters.vim");
			// The backup is taken before any line is parsed, so checkConsistency can restore it.
			File tempFile = File.createTempFile("oldregs","tmp");
			backupRegisters(tempFile);
			in = new FileInputStream(file);
			
			String[] fields = new String [7];
			String[] test = new String[7];
			int i, j = 0;
			
			Register regs = new Register();
			while (true) {
				test = new String[7];
				// fields missing from the line are empty
				Arrays.fill(test, "");
				// Reaching end of file at the start of a line ends the import.
				if ((i = in.read()) == -1)
					break;
				// Each line's fields are set on a fresh Register.
				regs = new Register();
				j = 0;
				while (i != 10) {
					test[j] = "";
					// Collects the bytes of one field, each byte becoming one char. A ':' ends the
					// field except in field 6, which keeps it, so j never passes 6 and the
					// seven-slot array holds. Example: "a:b:c:d:e:f:g:h" gives fields a through f
					// and then "g:h".
					while ((i != ':' || j == 6) && i != 10 && i != -1) {
						test[j] = test[j] + (char)i;
						i = in.read();
					}
					if (i == 10 || i == -1)
						break;
					else {
						j++;
						// Skips the ':' that separates fields.
						i = in.read();
					}
				}
				// On a rejected line the import stops: lines already added stay, and neither the
				// table refresh nor the consistency check runs.
				if (parseRegisterLine(file,test,regs) < 0) {
					in.close();
					tempFile.delete();
					return(true);
				}
			}
			try {
				// flushed, not closed: closing would close System.out
				out.flush();
				in.close();
			} catch (IOException ioe) {
			}
			// The table is refreshed before the check, so a NO answer in the check then restores
			// the backup over the imported registers.
			MainFrame.refreshTable(true);
			checkConsistency(tempFile);
			tempFile.delete();
			return(true);
		} catch (IOException ioe){
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			return(false);
		} catch (ConversionException ce) {
			return(false);
		}
	}
	/**
	 * Fields are parsed in the order 0, 1, 3, 4, 5, 6 and then 2, so the value is parsed after the
	 * type, radix and the other fields are set on regs. The return value of the field 2 parse is
	 * not checked. The register is then added to Data, and a failure there gives -1.
	 */
	int parseRegisterLine(File file, String[] fields, Register regs) {
		
		for (int i = 0; i < 7; i++) {
			if (i == 2) continue;
			if (parseField(fields[i],i,regs) < 0)
				return(-1);
		}
		parseField(fields[2],2,regs);
		
		try {
			applyRegister(file,MessageDialogs.getErrorTitle(),regs);
		} catch (ConfigException ce) {
			return(-1);
		}
		return(0);
	}
	/**
	 * Handles one field by its index. The type must be int16, int32, float32 or float64, and the
	 * radix must be 10, 2, 8 or 16. Writable is true only for the exact text "true", so "TRUE"
	 * gives false.
	 */
	int parseField(String s,int j,Register regs) {
		
		if (j == 0) {
			if (MainFrame.getAddRegistersDialog().parseAddress(s,regs,MessageDialogs.getErrorTitle()) < 0)
				return(-1);
		} else if (j == 1) {
			regs.setLabel(s);
		} else if (j == 2) {
			if (MainFrame.getAddRegistersDialog().parseValue(s,regs,MessageDialogs.getErrorTitle()) < 0)
				return(-1);
		} else if ( j == 3) {
			if (s.equals("int16") || s.equals("int32") ||
					s.equals("float32") || s.equals("float64"))
				regs.setType(s);
			else {
				MessageDialogs.showMessage(owner,"Invalid type",MessageDialogs.getErrorTitle());
				return(-1);
			}
		} else if (j == 4) {
			if (s.equals("10") || s.equals("2") || s.equals("8") || s.equals("16"))
				regs.setRadix(s);
			else {
				MessageDialogs.showMessage(owner,"Invalid radix",MessageDialogs.getErrorTitle());
				return(-1);
			}
		} else if (j == 5) {
			if (s.equals("true"))
				regs.setWritable(true);
			else
				regs.setWritable(false);
		} else if (j == 6) {
			// a failure here does not reject the line
			MainFrame.getAddRegistersDialog().parseInitialValue(s,regs,MessageDialogs.getErrorTitle());
		}
		return(0);
	}
	/**
	 * Runs the load chooser on the event thread. Its fields are read after invokeAndWait returns,
	 * which follows the end of run, so the caller sees the values written here.
	 */
	class ChooserTask implements Runnable {
		JFileChooser chooser;
		File selectedFile;
		boolean cancelled;
		
		ChooserTask(JFileChooser chooser) {
			this.chooser=chooser;
			selectedFile=null;
			cancelled=false;
		}
		
		public void run() {
			chooser.setApproveButtonText("Load");
			if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
				cancelled=true;
			if (cancelled == false)
				selectedFile=chooser.getSelectedFile();
		}
		boolean getCancelled() {
			return(cancelled);
		}
		File getSelectedFile() {
			return(selectedFile);
		}
	}
	class ConsistencyTask implements Runnable {
		String title, message;
		JFrame owner;
		/**
		 * Stays -1 until run stores the answer.
		 */
		int result;
		
		ConsistencyTask(String title, String message, JFrame owner) {
			this.title=title;
			this.message=message;
			this.owner=owner;
			result=-1;
		}
		
		public void run() {
			result=MessageDialogs.showWarningConfirm(owner, message,title);
		}
		
		public int getResult() {
			return(result);
		}
	}
	class ProgressTask implements Runnable {
		String message;
		MessageDialog frame;
		boolean visible;
		
		ProgressTask(MessageDialog frame,String message, boolean visible) {
			this.message=message;
			this.frame=frame;
			this.visible=visible;
		}
		
		public void run() {
			// The text changes only when showing; hiding keeps the last message.
			if (visible == true)
				frame.setMessage(message);
			frame.setVisible(visible);
		}
	}
	class ErrorTask implements Runnable {
		File file;
		String title,type;
		MessageDialog frame;
		
		ErrorTask(File file,String title,String type,MessageDialog frame) {
			this.file=file;
			this.title=title;
			this.type=type;
			this.frame=frame;
		}
		
		public void run() {
			String displayText;
			
			displayText=wrapText(file.toString());
			displayText=type+displayText;
			// The progress dialog passed in is the parent, unlike showErrorMessage, which uses the
			// menu bar.
			MessageDialogs.showMessage(frame,displayText,title);
		}
	}
}
