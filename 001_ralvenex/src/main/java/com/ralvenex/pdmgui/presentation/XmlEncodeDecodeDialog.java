/*
 * Shows a scrolling, line-wrapped text area whose Encode and Decode buttons replace its whole
 * content with Tools.xmlEncode or Tools.xmlDecode of the current text. The panel is built on the
 * first getPanel call, and the two buttons go into the button panel next to a single Close button.
 * The apply and close hooks do nothing and input is always valid.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.util.Tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class XmlEncodeDecodeDialog extends PdmDialog {

	private static final long serialVersionUID = 7601257318357106440L;

	private JPanel panel;
	
	private FocusTraversal focusTraversal;
	
	public XmlEncodeDecodeDialog(Component dialogParent) {
		super(dialogParent, "XML Encode/Decode", false);
	}	

	private void build() {
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Enter text to encode/decode "));

		final JTextArea textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(false);
		
		JScrollPane scroll = new JScrollPane(textArea);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The preferred size only sets the starting size; with weights of 1 and BOTH fill, the
		// scroll pane grows with the resizable dialog.
		scroll.setPreferredSize(new Dimension(100, 200));
		panel.add(scroll, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		
		JButton encode = new JButton("Encode");
		encode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click applies the transform to whatever the area holds now, including the
				// output of an earlier click.
				textArea.setText(Tools.xmlEncode(textArea.getText()));
			}
		});
		
		JButton decode = new JButton("Decode");
		decode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textArea.setText(Tools.xmlDecode(textArea.getText()));
			}
		});

		addCustomComponentToButtonPanel(encode);
		addCustomComponentToButtonPanel(decode);

		addDialogButton(DialogButton.CLOSE);		
		setResizable(true);
	}
	
	@Override
	protected void doApply() {
		// Intentionally empty
	}

	@Override
	protected void doClose() {
		// Intentionally empty
	}

	/**
	 * Created on demand and left empty, since nothing is added to it.
	 */
	@Override
	protected FocusTraversal getFocusTraversal() {
		if (focusTraversal == null) {
			focusTraversal = new FocusTraversal();
		}
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		if (panel == null) {
			build();
		}
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		return true;
	}
}
