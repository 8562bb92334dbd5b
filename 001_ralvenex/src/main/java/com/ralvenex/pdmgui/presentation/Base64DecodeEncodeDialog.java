/*
 * Shows a resizable dialog with one text area whose content is replaced in place by Base64 or URL
 * encode and decode buttons. The panel is built lazily on the first getPanel call, and the four
 * buttons go into the dialog's button panel beside a Close button. Apply and close do nothing, and
 * input is always valid because nothing is applied.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.util.Base64;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Base64DecodeEncodeDialog extends PdmDialog {

	private static final long serialVersionUID = -902135134841620896L;
	
	private JPanel panel;
	private FocusTraversal focusTraversal;

	public Base64DecodeEncodeDialog(Component parentComponent) {
		super(parentComponent, "Encode/Decode", false);
	}

	private void build() {
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Enter text to encode/decode "));
		
		// A single area serves as both input and output, and it is final so the button listeners
		// can capture it.
		final JTextArea textArea = new JTextArea();
		textArea.setLineWrap(true);
		// Wraps at any character, not at word breaks, so long encoded strings with no spaces still
		// fit the width.
		textArea.setWrapStyleWord(false);
		final JScrollPane scrollPane = new JScrollPane(textArea); 
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(100,200));
		panel.add(scrollPane, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(2,2,2,2),0,0));
		
		JButton base64EncodeButton = new JButton("Base64 Encode");
		base64EncodeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click transforms the current text, so two clicks encode twice; Encode
				// followed by Decode gives back the original text.
				textArea.setText(Base64.encodeString(textArea.getText()));
			}
		});
		
		JButton base64DecodeButton = new JButton("Base64 Decode");
		base64DecodeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				textArea.setText(Base64.decodeToString(textArea.getText()));
			}
		});
		
		JButton urlEncode = new JButton("URL Encode");
		urlEncode.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Uses UTF-8; spaces become '+' and other reserved characters become %XX
					// escapes. If the encoding exception is caught, the text stays unchanged.
					textArea.setText(URLEncoder.encode(textArea.getText(), "utf-8"));
				} catch (UnsupportedEncodingException e1) {}
			}
		});
		
		JButton urlDecode = new JButton("URL Decode");
		urlDecode.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Turns '+' into a space and reads %XX escapes as UTF-8 bytes.
					textArea.setText(URLDecoder.decode(textArea.getText(), "utf-8"));
				} catch (UnsupportedEncodingException e1) {}
			}
		});
		
		// Buttons appear in the order they are added here, before the Close button added below.
		addCustomComponentToButtonPanel(base64EncodeButton);
		addCustomComponentToButtonPanel(base64DecodeButton);
		addCustomComponentToButtonPanel(urlEncode);
		addCustomComponentToButtonPanel(urlDecode);
		
		addDialogButton(DialogButton.CLOSE);
		setResizable(true);
	}

	@Override
	protected JPanel getPanel() {
		if (panel == null) {
			build();
		}
		return panel;
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		// Created on first use and left empty.
		if (focusTraversal == null) {
			focusTraversal = new FocusTraversal();
		}
		return focusTraversal;
	}

	@Override
	protected void doApply() {
	}

	@Override
	protected boolean hasValidInput() {
		return true;
	}

	@Override
	protected void doClose() {
	}

}
