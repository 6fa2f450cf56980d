package ij2x.plugin;

import ij.IJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

// The command bar: a row of buttons that run ImageJ commands on the current image

public class ControlBarPanel extends JPanel implements ActionListener {

	private static String[] commands = { "Open...", "Save", "Crop", "Undo" };

	// returns a new panel with one button for each command
	public JPanel createControlBar() {
		JPanel bar = new JPanel();
		for (int i = 0; i < commands.length; i++) {
			JButton button = new JButton(commands[i]);
			button.addActionListener(this);
			bar.add(button);
		}
		return bar;
	}

	// runs the command on ImageJ's own thread, as its menus do
	public void actionPerformed(ActionEvent e) {
		IJ.doCommand(e.getActionCommand());
	}
}
