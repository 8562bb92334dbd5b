/*
 * Modal dialog that shows a template's parameters URL as a QR code image, which the user can copy
 * to the clipboard. getPanel builds the layout the first time it is called, and build adds a
 * componentShown listener that runs Init, so loading starts only once the dialog is on screen.
 * Init checks that the template's device type has the QRCode capability and reads its maxChars
 * limit, then getQR asks the TemplateManager for an asynchronous Transaction. When the transaction
 * is DONE, its text is drawn as a 300x300 ZXing QR image and kept in bufferedImage for the copy
 * button. Each failure path shows a message and closes the dialog, but only while the dialog is
 * visible.
 */
package com.ralvenex.pdmgui.presentation.parameters.qrcode;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.CopyImageToClipboard;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class represents the QRCode tool dialog box.
 */
public class QRCodeDialog extends PdmDialog
{
	private static Logger logger = Logger.getLogger(QRCodeDialog.class.getName());

	private static final long   serialVersionUID = -7405781058937232042L;
	/**
	 * Static, so it is translated once when the class loads, not once per dialog.
	 */
	private static final String TITLE            = Translator.translate(TranslationId.QR_CODE_DLG_TITLE);

	/**
	 * These three collaborators are set only by the constructor; Init and getQR dereference them
	 * without null checks.
	 */
	private Template             template;
	private TemplateManager      templateManager;
	private DefinitionManager    definitionManager;
	
	private JPanel               panel;
	private JLabel               labelQRCodeImage;
	private JLabel               labelTemplateName;
	private JButton              buttonCopyToClipboard;
	private JButton              buttonClose;
	
	/**
	 * Stays 0 until Init parses the definition attribute; showQR rejects any text longer than this
	 * value.
	 */
	int      maxChars     = 0;	
	/**
	 * Holds the last image that rendered successfully; stays null if createQRImage fails, which
	 * the copy handler checks for.
	 */
	private BufferedImage  bufferedImage = null;
	
	/**
	 * Makes Init run once, even though componentShown can fire again if the dialog is shown again.
	 */
	private boolean              isInitialized = false;
	private FocusTraversal       focusTraversal;
	
	/**
	 * QR Code Dialog class constructor
	 * 
	 * @param parent
	 *            The parent component that called the dialog.
	 */
	public QRCodeDialog(Component parent, Template template, TemplateManager templateManager, DefinitionManager definitionManager)
	{
		super(parent, TITLE, true);
		this.template = template;
		this.templateManager = templateManager;
		this.definitionManager = definitionManager;		
	}
	
	/**
	 * The flag is set before the checks, so a failed capability or maxChars check is not retried
	 * on a later showing.
	 */
	private void Init()
	{
		if(isInitialized)
			return;

		isInitialized = true;

		// Check if the definition file supports the QR Code tool or if expected attribute not found :
		if(!definitionManager.getDeviceTypeHasCapability(template.getDeviceType(), DefinitionCapability.DefinitionCapabilityType.QRCode)) {
			showDefError();
			return;
		}
		try {
			// A non-numeric attribute value throws NumberFormatException, which is handled the
			// same way as a missing capability.
			maxChars = Integer.parseInt(definitionManager.getDeviceTypeCapabilityAttribute(template.getDeviceType(), DefinitionCapability.DefinitionCapabilityType.QRCode, DefinitionCapability.DefinitionCapabilityAttribute.maxChars));
		} catch(NumberFormatException e) {
			showDefError();
			return;
		}

		// Reached only when both definition checks pass, so maxChars holds a parsed limit before
		// any QR text arrives.
		getQR();
	}
	
	/**
	 * This method will build the dialog box layout.
	 */
	private void build()
	{
		GridBagLayout layout = new GridBagLayout();
		panel = new JPanel(layout);
		panel.setLayout(layout);
		
		labelTemplateName = new JLabel();
		panel.add(labelTemplateName, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));		
		
		labelQRCodeImage = new JLabel();
		// Fixed at 300x300 to match the size that showQR passes to createQRImage, so the image
		// fills the bordered label.
		labelQRCodeImage.setPreferredSize(new Dimension(300,300));
		labelQRCodeImage.setBorder(BorderFactory.createEtchedBorder());		
		// Occupies grid rows 1 and 2 across both columns; the two buttons sit in row 3 beneath it.
		panel.add(labelQRCodeImage, new GridBagConstraints(0, 1, 2, 2, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NORTH, new Insets(8, 8, 0, 8), 0, 0));		

		ButtonListener btnListener = new ButtonListener();		
		
		// The 'Copy to clipboard' button copies the QR code image to the clipboard.
		buttonCopyToClipboard = new JButton(Translator.translate(TranslationId.QR_CODE_BTN_COPY_TO_CLIPBOARD));
		buttonCopyToClipboard.addActionListener(btnListener);
		buttonCopyToClipboard.setEnabled(false); // by default the button is not enabled
	    
		// The 'Close' button will close the QR Code dialog box.
		buttonClose = new JButton(Translator.translate(TranslationId.QR_CODE_BTN_CLOSE));
		buttonClose.addActionListener(btnListener);
		registerDialogButton(DialogButton.CLOSE, buttonClose);

		panel.add(buttonCopyToClipboard, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));
		panel.add(buttonClose, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 8, 0, 8), 0, 0));

		// Keyboard focus order runs from the top of the layout down to the buttons, with initial
		// focus on the image label.
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(labelTemplateName);
		focusTraversal.addNextComponent(labelQRCodeImage);
		focusTraversal.addNextComponent(buttonCopyToClipboard);
		focusTraversal.addNextComponent(buttonClose);		
		setInitialFocusComponent(labelQRCodeImage);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Loading is tied to the dialog becoming visible; the isVisible checks in the
				// error methods depend on this.
				Init();
			}			
		});		
		setResizable(false);
	}

    /**
     * Encodes the text into a size-by-size BitMatrix with no encoding hints, then renders it with
     * the default black-on-white config; returns null after logging if encoding throws
     * WriterException.
     */
    private BufferedImage createQRImage(String qrCodeText, int size) {
        // Default image configuration
        MatrixToImageConfig config = new MatrixToImageConfig();
        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        BitMatrix bitMatrix = null;
		try {
			bitMatrix = qrCodeWriter.encode(qrCodeText, BarcodeFormat.QR_CODE, size, size, null);
		} catch (WriterException e) {
			logger.log(Level.SEVERE, "Failed to create QR code");
			return null;
		}

        // Render the QR code matrix as an image
        return MatrixToImageWriter.toBufferedImage(bitMatrix, config);
    }	
	
	/**
	 * This class is used to process all button press actions.  
	 */
	private class ButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The source is compared by reference against the two buttons this dialog created in
			// build.
			if(e.getSource() == buttonCopyToClipboard)
			{
				// The button can be enabled while bufferedImage is still null, because showQR
				// enables it even when rendering fails.
				if(bufferedImage != null)
					new CopyImageToClipboard().CopyImage(bufferedImage);
			}
			else if(e.getSource() == buttonClose)
			{
				closeDialog();
			}
		}
	}
	
    private void showDefError()
    {
    	String message = null;
    	// If the dialog is not visible, no message appears and closeDialog is not called. The same
    	// pattern is used in the three error methods below.
    	if ( isVisible() )
    	{
    		message = Translator.translate(TranslationId.QR_CODE_DLG_DEF_FILE_ERROR);
    		String title   = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_ERR_TITLE);
    		JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
    		closeDialog();
    	}
    }	
	
    private void showMaxCharsError()
    {
    	String message = null;
    	if ( isVisible() )
    	{
    		message = Translator.translate(TranslationId.QR_CODE_DLG_DEF_FILE_MAXCHARS);
    		String title   = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_ERR_TITLE);
    		JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
    		closeDialog();
    	}
    }
	
    private void showLoadError()
    {
    	String message = null;
    	if ( isVisible() )
    	{
    		message = Translator.translate(TranslationId.QR_CODE_DLG_LOAD_ERROR);
    		String title   = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_ERR_TITLE);
    		JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
    		closeDialog();
    	}
    }	    
        
    private void showTimeoutError()
    {
    	String message = null;
    	if ( isVisible() )
    	{
    		message = Translator.translate(TranslationId.QR_CODE_DLG_TIMEOUT_ERROR);
    		String title   = Translator.translate(TranslationId.EDIT_PARM_DLG_PARM_TIME_TITLE);
    		JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
    		closeDialog();
    	}
    }
    
    /**
     * For example, with maxChars 200, a 250-character URL shows the max-chars error and closes the
     * dialog, while a 150-character URL is rendered.
     */
    private void showQR(String qrText)
    {
		// Restrict QR code size as defined in the definition file	
    	if (qrText.length() > maxChars) {
    		showMaxCharsError();
    		return;
    	}
    	
    	bufferedImage = createQRImage(qrText, 300);
    	if (bufferedImage != null) {
    		labelQRCodeImage.setIcon(new ImageIcon(bufferedImage));
    	}
    	
		// The template name label is filled only on the success path, so it stays empty on every
		// error path.
		if (template != null)
			labelTemplateName.setText(Translator.translate(TranslationId.QR_CODE_DLG_TEMPLATE) + " " + template.getName());
		
		// Enabled only after a DONE result has passed the length check.
		buttonCopyToClipboard.setEnabled(true);
    }
    
    private void getQR() {
    	// The request runs asynchronously; results arrive only through the listener added below.
    	Transaction transaction = templateManager.getParametersURL(template);
    	
    	// The listener runs on every change of the transaction, but only the DONE, ERROR and
    	// TIMEOUT statuses lead to any action.
    	transaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject source, Object oldValue, Object newValue) 
			{
    			switch(transaction.getStatus()) {
				case DONE:		
					// Assumes the transaction data is a String; a different type would make this
					// cast throw.
					showQR((String)transaction.getData());
					// Repacks the dialog because the name label and the image have just changed
					// and the dialog should resize to fit them.
					repack();		
					break;
				case ERROR:
		    		showLoadError();
					break;
				case TIMEOUT:
		    		showTimeoutError();
					break;
				default:
					break;
    			}				
			}
 		});
    } 
    
    
	/**
	 * Left empty: the dialog has nothing to apply.
	 */
	@Override
	protected void doApply() {
		
	}

	@Override
	protected void doClose() {

	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		// Null until getPanel has triggered build.
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {
		// The layout is built on first request only, and later calls return the same panel.
		if(panel == null)
			build();

		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		// Always true, because the dialog has no user input to validate.
		return true;
	}
}
