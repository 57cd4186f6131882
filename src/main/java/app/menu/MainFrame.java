/*
 * Builds the main window and owns nearly all application-wide state in static fields: settings,
 * the data model and its request processor, the dialogs, the worker threads and the stopping and
 * updating flags. Other classes reach this state through static getters and setters, so each
 * dialog used here must be registered through its setter before the Connected, Cycling or reset
 * paths run. Ticking Connected validates the data and settings, then starts either a socket thread
 * through setConnection or a serial worker through PortConnector. Ticking Cycling starts a
 * CycleThread. enterRunState and updateRunState lock and unlock the editing controls around these
 * runs.
 */
package app.menu;

import app.modbus.ModbusDataAccess;
import app.net.ClientThread;
import app.net.ServerThread;
import app.serial.ModbusPollThread;
import app.serial.SerialPortConnector;
import app.ui.MessageDialogs;
import data.CycleThread;
import data.Settings;
import app.event.ConsistencyException;
import io.transport.SerialTransport;
import modbus.protocol.AddressSpaceSet;
import modbus.protocol.Flags;
import modbus.protocol.ModbusBaseProcessor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MainFrame extends JFrame {

	private static MainMenu menuBar;
	private static JScrollPane scrollPane;
	private static RegisterTable registerTable;
	private static RegisterTableModel tableModel;
	private static JCheckBox connectedBox;
	private static JCheckBox cyclingBox;
	private static HelpDialog helpDialog;
	/**
	 * "Slave" selects the server thread in setConnection; any other value selects the client
	 * thread.
	 */
	private String mode;
	private MainFrame frame = this;
	private String errorTitle;
	/**
	 * Set to true just before a slave or serial worker is interrupted; within this file it is
	 * cleared only by the constructor.
	 */
	private static boolean stopping;
	/**
	 * True while a connection run is active. enterRunState then also locks the settings controls,
	 * and updateRunState does nothing while it is set.
	 */
	private static boolean updating;
	private static SerialPortConnector serialConnection;
	private static ModbusPollThread serialWorker;
	private static ServerThread slaveThread;
	private static ClientThread masterThread;
	private static Settings settings;
	private static AddRegistersDialog addRegistersDialog;
	private static DeleteRegisterDialog deleteRegisterDialog;
	private static AddressMappingDialog addressMappingDialog;
	private static SettingsDialog settingsDialog;
	private static BigValuesDialog bigValuesDialog;
	private static InterfaceDialog interfaceDialog;
	private static SocketSettingsDialog socketSettingsDialog;
	private static AboutDialog aboutDialog;
	private static RegisterEditor registerEditor;
	private static SerialSettingsDialog serialSettingsDialog;
	private static boolean registered;

	private static String appName;

	static ModbusDataAccess dataModel;
	static ModbusBaseProcessor modbusSlave;
	static SerialTransport serialTransport;
	static TraceLog traceLog;
	/**
	 * Static, so the class is looked up once and reused by any later frame.
	 */
	static Class modSlaveSimClass;


	public MainFrame(String mode) {

		// Must be set before HelpDialog and TraceLog are built below, since both read getAppName
		// for their titles.
		appName = "ModSlaveSim";
		setTitle(appName + " - Modbus Slave Simulator - Example Software");
		errorTitle = MessageDialogs.getErrorTitle();
		stopping = false;
		updating = false;
		this.mode = mode;

		settings = new Settings();
		Flags flags = new Flags();
		AddressSpaceSet spaces = new AddressSpaceSet();
		dataModel = new ModbusDataAccess(flags, spaces);
		modbusSlave = new ModbusBaseProcessor(dataModel, settings.getSlaveId());

		traceLog = new TraceLog(this);

		// A missing class surfaces as NoClassDefFoundError from classForName, which aborts
		// construction.
		modSlaveSimClass = (modSlaveSimClass == null) ? classForName("modslavesim.ModSlaveSim") : modSlaveSimClass;

		helpDialog = new HelpDialog(this, modSlaveSimClass);

		// Set main window size and position

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int screenWidth = (int)screenSize.getWidth();
		int screenHeight = (int)screenSize.getHeight();
		// Example: on a 1920x1080 screen the window becomes 1200x675, placed at (360, 202) after
		// integer division, which centres it.
		double frameWidth  = screenWidth / 1.6;
		double frameHeight = screenHeight / 1.6;

		setSize((int) frameWidth, (int) frameHeight);
		setLocation((screenWidth - (int) frameWidth) / 2,
				(screenHeight - (int) frameHeight) / 2);

		connectedBox = new JCheckBox("Connected");
		connectedBox.setToolTipText("Start or Stop connection with Modbus Master");
		cyclingBox = new JCheckBox("Cycling");
		cyclingBox.setToolTipText("Start or Stop cycling through registers");
		
		menuBar = new MainMenu(this);
		setJMenuBar(menuBar);
		tableModel = new RegisterTableModel(this);
		registerTable = new RegisterTable(tableModel, this);
		scrollPane = new JScrollPane (registerTable);

		// Add control buttons and table to main window
		Container contentPane = getContentPane();
		contentPane.setLayout(new BoxLayout
			(contentPane, BoxLayout.Y_AXIS));
		JPanel checkboxPanel = new JPanel();
		// Capping the checkbox row at 30 pixels makes the BoxLayout give all extra height to the
		// table.
		checkboxPanel.setMaximumSize
			(new Dimension (Integer.MAX_VALUE,30));
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BoxLayout
			(tablePanel, BoxLayout.Y_AXIS));
		checkboxPanel.add(connectedBox);
		checkboxPanel.add(cyclingBox);
		tablePanel.add(scrollPane);
		contentPane.add(checkboxPanel);
		contentPane.add(tablePanel);

		// Define listener and action for Connected box
		connectedBox.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ev) {

					try {
						// If the register data is inconsistent, the box is unticked and nothing
						// else changes.
						dataModel.validateAll();
					} catch (ConsistencyException e) {
						MessageDialogs.showMessage
							(frame, e.getMessage(),
							appName + ": Error");
						connectedBox.setSelected(false);
						return;
					}

					// While updating matches the box state, the request already matches the
					// current state and is ignored. The test client never sets updating, so
					// the check is for the slave only.
					if (mode.equals("Slave") && updating ==
						connectedBox.isSelected()) {
						return;
					}

					
					
					if (settings.getInterfaceType().equals("Socket")) {

						// Each failed check flips the box back to its state before the click. The
						// false argument validates the socket settings without closing that
						// dialog; a negative result means invalid.
						if (socketSettingsDialog.validateAndClose(
							false) < 0) {
							connectedBox.setSelected(
								!connectedBox.
									isSelected());
							return;
						}

						if(settingsDialog.validateAll() < 0){
							connectedBox.setSelected(!connectedBox.isSelected());
							return;
						}


						setConnection(connectedBox.
							isSelected());

					} else {	// Serial connection type

						// Serial settings are saved first, so the general check below and
						// PortConnector see the values now in the dialog.
						serialSettingsDialog.saveAndClose(false);

						if (settingsDialog.validateAll() < 0) {
							// The conditional equals the negated state, as on the socket path.
							connectedBox.setSelected(connectedBox.
								isSelected()
								? false : true);
							return;
						}
				
						new PortConnector(frame).
							toggleConnection(connectedBox.isSelected());
					}
				}
			}
		);

		// Define listener and action for Cycling box
		cyclingBox.addActionListener(
			new ActionListener() {
				// Kept in the listener between clicks so that unticking can interrupt the thread
				// started by the previous tick.
				CycleThread cycleThread;

				public void actionPerformed(ActionEvent ev) {

					if (cyclingBox.isSelected()) {

						if (settingsDialog.validateAll() < 0) {
							cyclingBox.setSelected(cyclingBox.
								isSelected()
								? false : true);
							return;
						}

						// Controls are locked before the thread starts, so editing is already off
						// while cycling runs.
						enterRunState();

						cycleThread = new CycleThread(frame);
						cycleThread.setDaemon(true);
						cycleThread.start();
					} else {
						// After the interrupt, updateRunState unlocks controls, unless a
						// connection run still has updating set.
						cycleThread.interrupt();
						updateRunState();
					}
				}
			}
		);
	}

	public static String getAppName() {

		return appName;
	}

	public static boolean isStopping() {

		return stopping;
	}

	public static void setStopping(boolean setting) {

		stopping = setting;
	}

	static void setAddRegistersDialog(AddRegistersDialog setting) {

		addRegistersDialog = setting;
	}

	static void setDeleteRegisterDialog(DeleteRegisterDialog setting) {

		deleteRegisterDialog = setting;
	}

	static void setAddressMappingDialog(AddressMappingDialog setting) {

		addressMappingDialog = setting;
	}

	static void setSettingsDialog(SettingsDialog setting) {

		settingsDialog = setting;
	}

	static void setBigValuesDialog(BigValuesDialog setting) {

		bigValuesDialog = setting;
	}

	static void setInterfaceDialog(InterfaceDialog setting) {

		interfaceDialog = setting;
	}

	static void setSerialSettingsDialog(SerialSettingsDialog setting) {

		serialSettingsDialog = setting;
	}

	static void setSocketSettingsDialog(SocketSettingsDialog setting) {

		socketSettingsDialog = setting;
	}

	static void setAboutDialog(AboutDialog setting) {

		aboutDialog = setting;
	}

	static void setRegisterEditor(RegisterEditor setting) {

		registerEditor = setting;
	}

	static AddRegistersDialog getAddRegistersDialog() {

		return addRegistersDialog;
	}

	static DeleteRegisterDialog getDeleteRegisterDialog() {

		return deleteRegisterDialog;
	}

	static AddressMappingDialog getAddressMappingDialog() {

		return addressMappingDialog;
	}

	static SettingsDialog getSettingsDialog() {

		return settingsDialog;
	}

	static BigValuesDialog getBigValuesDialog() {

		return bigValuesDialog;
	}

	static InterfaceDialog getInterfaceDialog() {

		return interfaceDialog;
	}

	static SerialSettingsDialog getSerialSettingsDialog() {

		return serialSettingsDialog;
	}

	static SocketSettingsDialog getSocketSettingsDialog() {

		return socketSettingsDialog;
	}

	static AboutDialog getAboutDialog() {

		return aboutDialog;
	}

	static RegisterEditor getRegisterEditor() {

		return registerEditor;
	}

	public static HelpDialog getHelpDialog() {

		return helpDialog;
	}

	public static RegisterTable getRegisterTable() {

		return registerTable;
	}

	public static ModbusDataAccess getDataModel() {

		return dataModel;
	}

	public static ModbusBaseProcessor getModbusSlave() {

		return modbusSlave;
	}

	public static SerialTransport getSerialTransport() {

		return serialTransport;
	}

	public static void setSerialTransport(SerialTransport transport) {

		serialTransport = transport;
	}

	public static TraceLog getTraceLog() {

		return traceLog;
	}

	public static boolean isRegistered() {

		return registered;
	}

	public static void setRegistered(boolean enable) {

		registered = enable;
	}

	public static RegisterTableModel getTableModel() {

		return tableModel;
	}

	public static SerialPortConnector getSerialConnection() {

		return serialConnection;
	}

	public static void setSerialConnection(SerialPortConnector newport) {

		serialConnection = newport;
	}

	public static void setSerialWorker(ModbusPollThread worker) {

		serialWorker = worker;
	}

	public static ModbusPollThread getSerialWorker() {

		return serialWorker;
	}

	public static void setConnected(boolean value) {

		connectedBox.setSelected(value);
	}

	public static boolean isUpdating() {

		return updating;
	}

	public static void setUpdating(boolean updateState) {

		updating = updateState;
	}

	public static boolean isCycling() {

		return cyclingBox.isSelected();
	}

	public static void setCycling(boolean cyclingState) {

		cyclingBox.setSelected(cyclingState);
	}

	public static Settings getSettings() {

		return settings;
	}

	public static void setSettings(Settings values) {

		settings = values;
	}

	/**
	 * Fires a full data-changed event, so every row of the table is redrawn.
	 */
	public static void refreshTable(boolean usePrevious) {

		tableModel.fireTableDataChanged();
	}

	/**
	 * With a connection run active this returns at once. If cycling is still ticked, only the
	 * settings-related controls are unlocked and editing stays locked; otherwise every control
	 * that enterRunState locked is unlocked. The serial settings dialog is null-checked because it
	 * may never have been registered.
	 */
	public static void updateRunState() {

		if (updating) {
			return;
		}

		if (cyclingBox.isSelected()) {
			menuBar.setLoadSettingsEnabled(true);
			interfaceDialog.reset();
			socketSettingsDialog.updateEnabled();
			if (serialSettingsDialog != null) {
				serialSettingsDialog.updateEnabled();
			}
			return;
		}

		menuBar.setEditMenuEnabled("Edit", true);
		addRegistersDialog.stop();
		deleteRegisterDialog.updateEnabled();
		registerEditor.updateEnabled();
		bigValuesDialog.setFieldsEnabled();
		addressMappingDialog.setFieldsEnabled();
		menuBar.setLoadRegistersEnabled(true);
		menuBar.setLoadSettingsEnabled(true);
		interfaceDialog.reset();
		socketSettingsDialog.updateEnabled();
		if (serialSettingsDialog != null) {
			serialSettingsDialog.updateEnabled();
		}
	}

	/**
	 * Locks register editing and register loading and hides the address mapping dialog. Callers
	 * starting a connection set updating first, so the settings controls are locked too; a cycling
	 * start leaves them usable.
	 */
	public static void enterRunState() {
	

		// Disable relevant controls on entering running state

		menuBar.setEditMenuEnabled("Edit", false);
		addRegistersDialog.stop();
		deleteRegisterDialog.updateEnabled();
		registerEditor.updateEnabled();
		bigValuesDialog.setFieldsEnabled();
		addressMappingDialog.setFieldsEnabled();
		addressMappingDialog.setVisible(false);
		menuBar.setLoadRegistersEnabled(false);

		// When entered while connecting rather than from the
		// cycling control, disable further controls

		if (updating) {
			menuBar.setLoadSettingsEnabled(false);
			interfaceDialog.reset();
			socketSettingsDialog.updateEnabled();
			if (serialSettingsDialog != null) {
				serialSettingsDialog.updateEnabled();
			}
		}
	}

	/**
	 * Socket path only. For "Slave", updating is set before enterRunState so that the settings
	 * controls are locked as well, and the thread runs as a daemon so it does not keep the program
	 * alive. The client thread starts without entering the run state. Disconnecting a slave sets
	 * stopping and interrupts it; the client reference is dropped at once.
	 */
	synchronized void setConnection(boolean connecting) {

		if (connecting) {
			if (this.mode.equals("Slave")) {
				slaveThread = new ServerThread
					(this.mode, this);
				setUpdating(true);
				enterRunState();
				slaveThread.setDaemon(true);
				slaveThread.start();
			} else {
				masterThread = new ClientThread
					(this.mode, this);
				masterThread.setDaemon(true);
				masterThread.start();
			}
		} else {
			if (this.mode.equals("Slave")) {
				stopping = true;
				slaveThread.interrupt();
			} else {
				masterThread.interrupt();
				masterThread = null;
			}
		}
	}

	/**
	 * Only drops the references; it does not interrupt or stop the threads.
	 */
	public static void clearConnections() {

		serialConnection = null;
		serialWorker = null;
		slaveThread = null;
		masterThread = null;

		return;
	}

	/**
	 * The first line holds up to 20 characters and every later line up to 50, with breaks falling
	 * mid-word. Example: 75 characters become 20, a newline, 50, a newline, then 5. Text of 20
	 * characters or fewer is returned unchanged.
	 */
	static String wrapLines(String text) {

		String wrappedText = "";
		int wrapLength = 20;

		while (text.length() > wrapLength) {
			wrappedText += text.substring(0, wrapLength);
			wrappedText += "\n";
			text = text.substring(wrapLength);
			wrapLength = 50;
		}

		return wrappedText += text;
	}

	/**
	 * Builds a fresh address-space set from the settings and runs both checks before touching the
	 * data model. If checkStore or validate throws ConsistencyException, the model keeps its old
	 * flags and address spaces.
	 */
	static void applySettings()	throws ConsistencyException {

		Settings config = settings;
		AddressSpaceSet store = new AddressSpaceSet();

		store.getCoils().setCount(config.getCoilSize());
		store.getCoils().setBase(config.getCoilBase());
		store.getDiscreteInputs().setCount
			(config.getDiscreteSize());
		store.getDiscreteInputs().setBase
			(config.getDiscreteBase());
		store.getInputRegisters().setCount
			(config.getInputSize());
		store.getInputRegisters().setBase
			(config.getInputBase());
		store.getHoldingRegisters().setCount
			(config.getHoldingSize());
		store.getHoldingRegisters().setBase
			(config.getHoldingBase());
		store.setSwapBytes(config.isSwapBytes());

		dataModel.checkStore(store);

		Flags flags
			= new Flags(config.isLittleEndian(),
				config.isWordRegisters(),
				config.isWordCount());

		dataModel.validate(flags);

		dataModel.setFlags(flags);
		dataModel.setAddressSpaces(store);
		
		return;
	}

	/**
	 * Reloads every settings-related dialog from the current settings, so all of them except the
	 * serial one must be registered.
	 */
	static void resetDisplay() {

		settingsDialog.loadSettings();
		addressMappingDialog.loadFields();
		bigValuesDialog.loadFields();
		interfaceDialog.refreshDisplay();
		if (serialSettingsDialog != null) {
			serialSettingsDialog.loadSettings();
		}
		socketSettingsDialog.loadFields();

		return;
	}

	// Loads the named class, turning a missing class into an error

	static Class classForName(String className) {

		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
