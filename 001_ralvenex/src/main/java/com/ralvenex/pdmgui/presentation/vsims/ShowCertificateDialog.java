package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Dialog that shows the certificate information
 */
public class ShowCertificateDialog extends CertificateInformationDialog
{
   private static final long serialVersionUID = -7548662629379775391L;
   /** Dialog layout panel */
   private JPanel panel;

   /**
    * Class constructor
    * 
    * @param dialogOwner component for dialog to be placed in front of
    * @param certificateParser parser for parsing certificate content to human readable form
    */
   public ShowCertificateDialog(Component dialogOwner, CertificateParser certificateParser)
   {
      super(dialogOwner, Translator.translate(TranslationId.SHOW_CERT_DLG_TITLE), certificateParser);
   }

   /**
    * Build the dialog panel
    */
   private void build()
   {
      // The panel is created empty; the content is presumably added by
      // CertificateInformationDialog, since this class adds only the Close button.
      panel = new JPanel(new GridBagLayout());
      panel.setBackground(Color.WHITE);
      
      // Add the close button to the dialog
      addDialogButton(PdmDialog.DialogButton.CLOSE);
   }

   /*
    * (non-Javadoc)
    * @see com.ralvenex.pdmgui.presentation.PdmDialog#getPanel()
    */
   @Override
   protected JPanel getPanel()
   {
      // The panel is built on the first request only, so the Close button is added once.
      if (panel == null)
      {
         build();
      }
      
      return panel;
   }
}
