/*
 * Builds a one-row Swing bar for ImageJ: a fixed-width label, a command panel and a toolbox
 * button, which the PlugIn entry point run(String) docks at the top of the ImageJ main window. The
 * constructor creates eight bar actions and registers them by name in a static table, and
 * createCollapsibleGUI looks them up to fill a popup menu that opens on the label. Choosing a
 * popup item makes its action save the old bar number, store its own number in increment and fire
 * an incrementId change; the pane hears that change and disables its ToolBox label. The
 * constructor also starts a background thread that only sleeps until stop is called.
 */
package ij2x.plugin;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.plugin.PlugIn;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

// A collapsible GUI panel with a command bar and a toolbox button

public class CollapsiblePane extends JPanel
		implements PlugIn, PropertyChangeListener, ActionListener,
		MouseListener, MouseMotionListener, Runnable {

	/**
	 * Shared by all instances and loaded once, when the class is first used; getResourceString
	 * reads the popup labels and action commands from it.
	 */
	protected static ResourceBundle resources;

	static {
		// A missing bundle ends the whole Java process through System.exit, so ImageJ closes with
		// it, not just this plugin.
		try {
			resources = ResourceBundle
					.getBundle("ij2x.plugin.frame.resources.CollapsiblePane", Locale.getDefault());
		} catch (MissingResourceException mre) {
			System.err.println("resources/MonoEditor.properties not found");
			System.exit(1);
		}
	}

	protected ImagePlus imp;
	protected boolean systemLF;
	protected Icon icon;
	protected BevelBorder bb;
	protected Border grayBorder;
	protected Border lightGrayBorder;
	protected JPanel[] commandPanel;
	protected JButton leftButton;
	protected JButton rightButton;
	protected JButton parentButton;
	/**
	 * Static, so every instance shares the toolbox button built by the latest createCollapsibleGUI
	 * call; actionPerformed compares event sources against it.
	 */
	public static JButton toolboxButton;
	protected BorderLayout layout;
	private String imageDir;
	/**
	 * Indexed by the type argument of createButton: 0 selects ".gif" and 1 selects ".png".
	 */
	private static String[] fileType = { ".gif", ".png" };
	/**
	 * Rows are icon sets and columns are normal, rollover and pressed names; only rows 0, 1 and 4
	 * are passed to createButton.
	 */
	private String[][] imgName;
	private String[] barName;
	private String[] barNames;
	/**
	 * Static directory prefix for icon paths. It is set from the preferences in
	 * createCollapsibleGUI, and createIcon sets it to "images/" when it is null.
	 */
	private static String dir;
	/**
	 * Number of the bar that is currently selected (1 to 8). It starts at 8, and each bar action
	 * overwrites it.
	 */
	private int increment;
	/**
	 * Value last sent as the new value of an incrementId event, and used as the old value of the
	 * next one; it is 0 before the first event.
	 */
	private int oldInc;
	private int currentInc;
	private int length;
	protected ImageJ ij;
	private boolean running;
	private boolean iscollapsed;
	private boolean iscollapsed1;
	private boolean iscollapsed2;
	private Thread timer;
	private JPanel collapsiblePane;
	private JLabel nextCollapsLabel;
	private JLabel parentCollapsLabel;
	private int offset;
	private int offsetHeight;
	private boolean direction;
	private boolean olddirection;
	private JPopupMenu pm;

	// resolve the key to the correct action
	private static Hashtable<Object, Action> barTable;
	/**
	 * Static, like barTable, so each new instance replaces the table that getAction reads.
	 */
	private static Action latestAction;
	public static final String imageSuffix = "Image";
	public static final String labelSuffix = "Label";
	public static final String actionSuffix = "Action";

	public static final String commandAction = "command";
	public static final String lutAction = "lut";
	public static final String stackAction = "stack";
	public static final String mathAction = "math";
	public static final String imagetypeAction = "imagetype";
	public static final String transAction = "trans";
	public static final String adjustAction = "adjust";
	public static final String movieAction = "movie";

	private boolean isCommandAction;
	private boolean isLutAction;
	private boolean isStackAction;
	private boolean isMathAction;
	private boolean isImagetypeAction;
	private boolean isTransAction;
	private boolean isAdjustAction;
	private boolean isMovieAction;
	private Action[] allBarActions;

	/**
	 * The order of steps matters: the enable flags must be set before the action constructors copy
	 * them, and barTable must exist before createCollapsibleGUI builds the popup menu.
	 */
	public CollapsiblePane() {
		grayBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.gray, Color.lightGray);
		lightGrayBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.lightGray);

		imageDir = "stIcon";

		increment = 8;
		oldInc = 0;

		running = false;
		offset = 80;

		isCommandAction = false;
		isLutAction = false;
		isStackAction = false;
		isMathAction = false;
		isImagetypeAction = false;
		isTransAction = false;
		isAdjustAction = false;
		isMovieAction = false;

		// Enable every bar but the current one before the actions read the flags.
		setEnabledMenuItem(increment);
		allBarActions = new Action[] { new CommandAction(), new LutAction(),
				new StackAction(), new MathAction(), new ImagetypeAction(),
				new TransAction(), new AdjustAction(), new MovieAction() };
		// Keyed by each action's NAME, which is its command constant (for example "lut"), so
		// getAction(cmd) finds the action straight from the popup key.
		barTable = new Hashtable<Object, Action>();
		for (int i = 0; i < allBarActions.length; i++) {
			barTable.put(allBarActions[i].getValue(Action.NAME), allBarActions[i]);
		}
		this.ij = IJ.getInstance();
		// Starts the idle thread at construction, so every instance runs one thread until stop is
		// called.
		this.start();
	}

	public void run(String arg) {
		this.ij = IJ.getInstance();
		// The ImageJ main window is assumed to be open: IJ.getInstance() supplies it, and pack()
		// resizes the window to fit the new top row.
		ij.add(createCollapsibleGUI(), BorderLayout.NORTH);
		ij.pack();
	}

	public JPanel createCollapsibleGUI() {
		collapsiblePane = new JPanel();
		nextCollapsLabel = new JLabel("", SwingConstants.CENTER);
		parentCollapsLabel = new JLabel("", SwingConstants.CENTER);

		parentCollapsLabel.addMouseListener(this);
		pm = new JPopupMenu();
		// Needs barTable, which the constructor fills; each item is linked to the action with the
		// same key.
		addPopupMenu(pm);
		collapsiblePane.addMouseMotionListener(this);
		// image directory is taken from the preferences
		dir = Prefs.getString(imageDir);
		imgName = new String[5][3];

		imgName[0][0] = "play";
		imgName[0][1] = "play_ro";
		imgName[0][2] = "stop";

		imgName[1][0] = "play_left";
		imgName[1][1] = "play_left_ro";
		imgName[1][2] = "stop_left";

		imgName[2][0] = "stop";
		imgName[2][1] = "stop";
		imgName[2][2] = "stop";

		imgName[3][0] = "stop_left";
		imgName[3][1] = "stop_left";
		imgName[3][2] = "stop_left";

		imgName[4][0] = "s_toolbar";
		imgName[4][1] = "s_toolbar_ro";
		imgName[4][2] = "s_toolbar_press";

		barName = new String[1];
		barName[0] = "Command Bar";

		commandPanel = new JPanel[8];
		length = commandPanel.length;
		
		commandPanel[0] = new ControlBarPanel();
		commandPanel[0] = ((ControlBarPanel)commandPanel[0]).createControlBar();
		
		// The left and right buttons use PNG icons (type 1) and the toolbox uses GIF (type 0).
		// Only the toolbox button is added to the pane, but leftButton must exist before its
		// height is read below.
		leftButton = createButton(leftButton, "Next: LUT Bar", imgName[0], 1);
		rightButton = createButton(rightButton, "Next: Movie Bar", imgName[1],
				1);

		toolboxButton = createButton(toolboxButton, "Tool Box", imgName[4], 0);

		this.addPropertyChangeListener(this); // listen to this panel's own property changes
		collapsiblePane.setLayout(new GridBagLayout());

		nextCollapsLabel.setText("ToolBox");
		nextCollapsLabel.setEnabled(false);

		// The label takes its height from the button's preferred height and its width from offset
		// (80, or 90 on macOS). Setting the minimum, maximum and preferred size to the same value
		// keeps GridBagLayout from resizing it.
		offsetHeight = (int) leftButton.getPreferredSize().getHeight();

		if (IJ.isMacintosh())
			offset = 90;

		parentCollapsLabel.setMinimumSize(new Dimension(offset, offsetHeight));
		parentCollapsLabel.setMaximumSize(new Dimension(offset, offsetHeight));
		parentCollapsLabel.setPreferredSize(new Dimension(offset, offsetHeight));
		parentCollapsLabel.setText("Command Bar");
		parentCollapsLabel.setToolTipText("Command Bar");

		// Columns run left to right: label (0), command panel (1), toolbox button (2). Only the
		// label has horizontal weight (0.5), so spare width goes to the label's cell and the label
		// itself stays anchored WEST.
		collapsiblePane.add(parentCollapsLabel, new GridBagConstraints(0, 0, 1, 1,
				0.5, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		collapsiblePane.add(commandPanel[0], new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		collapsiblePane.add(toolboxButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		return collapsiblePane;
	}

	// create buttons and set available images in this method
	private JButton createButton(JButton button, String tooltip,
			String[] iconName, int type) {
		// The incoming reference is replaced by a new button, so callers must keep the returned
		// button.
		button = new JButton();

		button.setText("");
		button.setToolTipText(tooltip);
		button.addActionListener(this);
		button.addMouseMotionListener(this);

		setIcon(button, iconName, type);
		setBorderlessButton(button);
		return button;
	}

	void setBorderlessButton(JButton button) {
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
	}

	// creates an ImageIcon if the path is valid
	private Icon createIcon(String key, int type) {
		Icon icon = null;
		String fileName = key + getFileType(type);
		if (getImageDir() == null) {
			dir = "images/";
		}
		String path = getImageDir() + fileName;

		try {
			URL url = getClass().getResource(path);

			Image image = Toolkit.getDefaultToolkit().createImage(url);
			if (url != null) {
				icon = new ImageIcon(image);
			}
		} catch (Exception ex) {
		}

		return icon;

	}

	// assign the normal, rollover and pressed icons
	void setIcon(JButton button, String[] iconName, int type) {
		for (int i = 0; i < iconName.length; i++) {
			if (i == 0) {
				button.setIcon(createIcon(iconName[i], type));
			} else if (i == 1) {
				button.setRolloverIcon(createIcon(iconName[i], type));
			} else if (i == 2) {
				button.setPressedIcon(createIcon(iconName[i], type));
			}
		}
	}

	private String getFileType(int type) {
		return fileType[type];
	}

	private String getImageDir() {
		return dir;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		imp = WindowManager.getCurrentImage();
		parentButton = (JButton) e.getSource();

		if (parentButton.equals(toolboxButton)) {
			IJ.getInstance().toFront();
			return;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		nextCollapsLabel.setEnabled(false);

	}

	/**
	 * Items appear in this fixed order; each one is enabled or disabled to match its action's
	 * state when it is created.
	 */
	void addPopupMenu(JPopupMenu pm) {
		addPopupItem(commandAction, pm);
		addPopupItem(lutAction, pm);
		addPopupItem(stackAction, pm);
		addPopupItem(mathAction, pm);
		addPopupItem(imagetypeAction, pm);
		addPopupItem(transAction, pm);
		addPopupItem(adjustAction, pm);
		addPopupItem(movieAction, pm);

	}

	/**
	 * The label text comes from "<cmd>Label" and the action command from "<cmd>Action" in the
	 * bundle; when the action key is missing, the plain key is used instead. With no matching
	 * action in barTable, the item is added disabled.
	 */
	void addPopupItem(String cmd, JPopupMenu pm) {
		String astr = getResourceString(cmd + actionSuffix);
		String lstr = getResourceString(cmd + labelSuffix);
		JMenuItem mi = new JMenuItem(lstr);
		if (astr == null) {
			astr = cmd;
		}

		mi.setActionCommand(astr);
		Action a = getAction(cmd);
		if (a != null) {
			mi.addActionListener(a);
			a.addPropertyChangeListener(this);
			mi.setEnabled(a.isEnabled());
		} else {
			mi.setEnabled(false);
		}

		pm.add(mi);

	}

	/**
	 * Builds a listener that copies an action's NAME and "enabled" changes onto the given button,
	 * so the button's text and state follow the action.
	 */
	protected PropertyChangeListener createActionChangeListener(AbstractButton b) {
		return new ActionChangedListener(b);
	}

	private class ActionChangedListener implements PropertyChangeListener {
		AbstractButton menuItem;

		ActionChangedListener(AbstractButton mi) {
			super();
			this.menuItem = mi;
		}

		public void propertyChange(PropertyChangeEvent e) {
			String propertyName = e.getPropertyName();
			// The text follows the action's name.
			if (propertyName.equals(Action.NAME)) {
				menuItem.setText((String) e.getNewValue());
			} else if (propertyName.equals("enabled")) {
				menuItem.setEnabled((Boolean) e.getNewValue());
			}
		}
	}

	public Action[] getActions() {
		return allBarActions;
	}

	protected Action getAction(String cmd) {
		return barTable.get(cmd);
	}

	/**
	 * Returns null instead of throwing when the key is absent, so callers can fall back.
	 */
	protected String getResourceString(String nm) {
		String str;
		try {
			str = resources.getString(nm);
		} catch (MissingResourceException mre) {
			str = null;
		}
		return str;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		if (e.isPopupTrigger() || e.isMetaDown()) {
			pm.show(e.getComponent(), x, y);
		}

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	class TransAction extends AbstractAction {
		TransAction() {
			super(transAction);
			setEnabled(isTransAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 5;
			// This runs in AbstractAction, so the action itself fires the event to its listeners.
			// No event is sent when the old and new values are equal, for example when Trans is
			// chosen twice in a row.
			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	/**
	 * Example: an argument of 8 first sets every flag to true, then clears isCommandAction and
	 * passes false to this panel's own setEnabled. Values outside 1 to 8 leave all flags true.
	 */
	void setEnabledMenuItem(int increment) {
		resetEnabledMenuItem();
		switch (increment) {

		case 1:
			isStackAction = false;
			setEnabled(isStackAction);
			break;
		case 2:
			isMathAction = false;
			setEnabled(isMathAction);
			break;
		case 3:
			isImagetypeAction = false;
			setEnabled(isImagetypeAction);
			break;
		case 4:
			isTransAction = false;
			setEnabled(isTransAction);
			break;
		case 5:
			isAdjustAction = false;
			setEnabled(isAdjustAction);
			break;
		case 6:
			isMovieAction = false;
			setEnabled(isMovieAction);
			break;
		case 7:
			isLutAction = false;
			setEnabled(isLutAction);
			break;
		case 8:
			isCommandAction = false;
			setEnabled(isCommandAction);
			break;
		default:
			break;
		}

	}

	void resetEnabledMenuItem() {
		isStackAction = true;
		isMathAction = true;
		isImagetypeAction = true;
		isTransAction = true;
		isAdjustAction = true;
		isMovieAction = true;
		isLutAction = true;
		isCommandAction = true;

	}

	/**
	 * Choosing Command sets increment to 8, which is also the value the constructor starts with.
	 */
	class CommandAction extends AbstractAction {
		CommandAction() {
			super(commandAction);
			setEnabled(isCommandAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 8;

			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	class LutAction extends AbstractAction {
		LutAction() {
			super(lutAction);
			setEnabled(isLutAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 1;
			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	class StackAction extends AbstractAction {
		StackAction() {
			super(stackAction);
			setEnabled(isStackAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 2;
			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	class MathAction extends AbstractAction {
		MathAction() {
			super(mathAction);
			setEnabled(isMathAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 3;
			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	class ImagetypeAction extends AbstractAction {
		ImagetypeAction() {
			super(imagetypeAction);
			setEnabled(isImagetypeAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 4;
			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	class AdjustAction extends AbstractAction {
		AdjustAction() {
			super(adjustAction);
			setEnabled(isAdjustAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 6;
			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	class MovieAction extends AbstractAction {
		MovieAction() {
			super(movieAction);
			setEnabled(isMovieAction);
		}

		public void actionPerformed(ActionEvent e) {
			currentInc = increment;
			increment = 7;
			firePropertyChange("incrementId", oldInc, increment);
			oldInc = increment;
		}
	}

	/**
	 * A Thread can be started only once, so calling this again while timer still holds a started
	 * thread throws IllegalThreadStateException.
	 */
	public void start() {
		running = true;
		if (timer == null)
			timer = new Thread(this);

		timer.start();
	}

	// End the idle loop, drop the timer thread reference and wake up waiting threads.
	public synchronized void stop() {
		running = false;
		timer = null;
		notify();
	}

	// Idle loop while running
	public void run() {

		// After stop clears running, the loop ends when the current 2.5-second sleep finishes, so
		// the thread can outlive stop by up to that long.
		while (running) {
			try {
				Thread.sleep(2500);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		timer = null;
	}

}
