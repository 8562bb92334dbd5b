package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.parameters.v2.CallNumberDataType;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmNumberFieldLimiter;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Panel containing the validator for Vsim prefix and call number
 * 
 */
public class VsimIdValidatorPanel extends JPanel
{
   private static final long serialVersionUID = 7158285171637594382L;
   /** Text field for prefix */
   private JTextField prefixTextField;
   /** Text field for call number body */
   private JTextField bodyTextField;
   /** Label describing text field */
   private JLabel prefixLabel;
   /** Handles focus traversal operations */
   private FocusTraversal focusTraversal;
   /** Used to check that the vsim does not already exist */
   private VsimManager vsimManager;
   /** The definition file that defines the vsim */
   private DefinitionFile definitionFile;

   private ArrayList<CaretListener> caretListeners;

   /**
    * Class constructor
    * 
    * @param vsimManager
    * @param definitionFile
    */
   public VsimIdValidatorPanel(VsimManager vsimManager, DefinitionFile definitionFile)
   {
      this.vsimManager = vsimManager;
      this.definitionFile = definitionFile;
      caretListeners = new ArrayList<CaretListener>();

      // Build the panel
      build();

      // Set information in the components
      init();
   }

   /**
    * Build panel
    */
   private void build()
   {
      // Prefix and call number text fields and labels describing them.
      int rowCount = 0;
      setLayout(new GridBagLayout());
      prefixLabel = new JLabel(Translator.translate(TranslationId.VSIM_ID_VALI_PNL_NEW_PREFIX));
      add(prefixLabel, new GridBagConstraints(0, ++rowCount, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 24), 0, 0));
      prefixTextField = new JTextField(20);
      add(prefixTextField, new GridBagConstraints(1, rowCount, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 0, 0), 0, 0));
      JLabel callNumLabel = new JLabel(Translator.translate(TranslationId.VSIM_ID_VALI_PNL_NEW_NUMBER));
      add(callNumLabel, new GridBagConstraints(0, ++rowCount, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 24), 0, 0));
      bodyTextField = new JTextField(20);
      add(bodyTextField, new GridBagConstraints(1, rowCount, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 0), 0, 0));

      // Setup the focus traversal and focus requests
      focusTraversal = new FocusTraversal();
      focusTraversal.addNextComponent(prefixTextField);
      focusTraversal.addNextComponent(bodyTextField);
   }

   /**
    * Initialize components
    */
   private void init()
   {
      // These defaults are replaced right away by the definition's limits; a prefix limit of 0
      // means the definition has no prefix.
      long prefixMaxLength = Integer.MAX_VALUE;
      long bodyMaxLength = Integer.MAX_VALUE;
      int prefixRadix = 10;
      int bodyRadix = 10;

      prefixMaxLength = definitionFile.getPrefixMaxLength();
      bodyMaxLength = definitionFile.getBodyMaxLength();

      if (definitionFile.getCallNumberPrefixDataType() == CallNumberDataType.hexArray)
      {
         prefixRadix = 16;
      }
      if (definitionFile.getCallNumberBodyDataType() == CallNumberDataType.hexArray)
      {
         bodyRadix = 16;
      }

      // Each field's own type chooses its limiter kind, and the radix is taken from each field's
      // own type.
      if (definitionFile.getCallNumberPrefixDataType() == CallNumberDataType.string)
      {
         prefixTextField.setDocument(new PdmTextFieldLimiter(prefixMaxLength));
      }
      else
      {
         prefixTextField.setDocument(new PdmNumberFieldLimiter(prefixMaxLength, prefixRadix));
      }
      if (definitionFile.getCallNumberBodyDataType() == CallNumberDataType.string)
      {
         bodyTextField.setDocument(new PdmTextFieldLimiter(bodyMaxLength));
      }
      else
      {
         bodyTextField.setDocument(new PdmNumberFieldLimiter(bodyMaxLength, bodyRadix));
      }

      VsimIdValidator validator = new VsimIdValidator(this,definitionFile);

      // Get the last used prefix
      String lastUsedPrefix = UserSettings
         .getInstance()
         .getString("com.ralvenex.pdmgui.presentation.vsims.add.lastUsedPrefix", "");
      // With no prefix the field is hidden and gets no validator, so an empty prefix is what gets
      // passed to isValidNumber and canCreate.
      if(prefixMaxLength > 0)
      {
         prefixTextField.setText(lastUsedPrefix);
         prefixTextField.addCaretListener(validator);
         prefixTextField.addFocusListener(validator);
      }
      else
      {
         // Panel is not enabled if not present in definition
         prefixTextField.setEnabled(false);
         prefixTextField.setVisible(false);
         prefixLabel.setVisible(false);
      }

      // Add focus to the prefix field (if prefix has a
      // last used value add the focus to the number field)
      if(prefixMaxLength == 0 || lastUsedPrefix.length() > 0)
      {
         bodyTextField.requestFocusInWindow();
      }
      else
      {
         prefixTextField.requestFocusInWindow();
      }

      bodyTextField.addCaretListener(validator);
      bodyTextField.addFocusListener(validator);
   }

   /**
    * @return the call number prefix
    */
   public String getPrefix()
   {
      return prefixTextField.getText();
   }

   /**
    * @return the call number body
    */
   public String getBody()
   {
      return bodyTextField.getText();
   }

   /*
    * (non-Javadoc)
    * @see java.awt.Component#requestFocusInWindow()
    */
   @Override
   public boolean requestFocusInWindow()
   {
      // The same focus rule as in init applies, but it checks the current prefix text instead of
      // the last used value.
      if (definitionFile.getPrefixMaxLength() > 0 && prefixTextField.getText().length() == 0)
      {
         return prefixTextField.requestFocusInWindow();
      }
      else
      {
         return bodyTextField.requestFocusInWindow();
      }
   }

   /**
    * Add a caret listener to get validator events.
    * 
    * @param caretListener listener
    */
   public void addCaretListener(CaretListener caretListener)
   {
      synchronized(caretListeners)
      {
         caretListeners.add(caretListener);
      }
   }

   /**
    * Remove a caret listener.
    * 
    * @param caretListener listener
    */
   public void removeCaretListener(CaretListener caretListener)
   {
      synchronized(caretListeners)
      {
         caretListeners.remove(caretListener);
      }
   }

   /**
    * @return the defined focus traversal for this panel
    */
   public FocusTraversal getFocusTraversal()
   {
      return focusTraversal;
   }

   /**
    * @return true if the content in this panel is valid
    */
   public boolean hasValidInput()
   {
      boolean hasValidInput = true;

      if(bodyTextField.getText().length() == 0)
      {
         hasValidInput = false;
      }

      // A single check covers both fields and their combined length; an empty body is already
      // rejected by the check above.
      if(!definitionFile.isValidNumber(prefixTextField.getText(), bodyTextField.getText()))
      {
         hasValidInput = false;
      }

      // Check if a Vsim with the same prefix + call number already
      // exists within the system.
      if(!vsimManager.canCreate(prefixTextField.getText() + bodyTextField.getText(),
         definitionFile.getDeviceType()))
      {
         hasValidInput = false;
      }

      return hasValidInput;
   }

   /**
    * The purpose of this class is to validate the text fields on focus gained and caret update event
    * and show a balloon with a tip if the field contains an invalid number
    */
   private class VsimIdValidator extends VsimIdBalloonValidator implements CaretListener, FocusListener
   {
      VsimIdValidator(Container container, DefinitionFile definitionFile)
      {
         super(definitionFile);
      }

      private void validateTextFields(Object source)
      {
         boolean panelValid =
            definitionFile.isValidNumber(prefixTextField.getText(), bodyTextField.getText());
         boolean prefixValid = definitionFile.isValidPrefix(prefixTextField.getText());
         boolean bodyValid = definitionFile.isValidBody(bodyTextField.getText());

         // Check if the Vsim already exists.
         boolean vsimDoesNotExists =
            vsimManager.canCreate(prefixTextField.getText() + bodyTextField.getText(), definitionFile
               .getDeviceType());

         // Check what text field(s) caused the event trigger then check if there is a problem with
         // that field(s)
         // Events that affects several fields will trigger both text fields to initiate validation
         // But the priority of displaying balloons should be first the "active" text field, then the
         // other field regarding length problems and lastly if all is correct regarding lengths check
         // if the call number already exists.
         if(!prefixValid && source == prefixTextField)
         {
            showBalloon(prefixTextField, getPrefixHelp());
         }
         else if(!bodyValid && source == bodyTextField)
         {
            showBalloon(bodyTextField, getBodyHelp());
         }
         else if(!panelValid && prefixValid && bodyValid)
         {
            // The source is cast to Component, so the validator may only be registered on
            // components.
            showBalloon((Component)source, getTotalHelp());
         }
         else if(!vsimDoesNotExists)
         {
            showBalloon((Component)source, Translator.translate(TranslationId.VSIM_ID_VALI_PNL_ALREADY_EXIST));
         }
         else
         {
            closeBalloon();
         }
      }

      /*
       * (non-Javadoc)
       * @see
       * javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
       */
      @Override
      public void caretUpdate(CaretEvent e)
      {
         validateTextFields(e.getSource());

         synchronized(caretListeners)
         {
            for(CaretListener caretListener : caretListeners)
            {
               // Outside listeners get an event whose source is this panel, not the text field,
               // and whose positions are meaningless, so they should re-check hasValidInput rather
               // than read the caret.
               caretListener.caretUpdate(new ValidatorCaretEvent(VsimIdValidatorPanel.this));
            }
         }
      }

      /*
       * (non-Javadoc)
       * @see
       * java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
       */
      @Override
      public void focusGained(FocusEvent e)
      {
         // Validating when focus arrives makes the balloon follow the field the user moves to.
         validateTextFields(e.getSource());
      }

      /*
       * (non-Javadoc)
       * @see
       * java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
       */
      @Override
      public void focusLost(FocusEvent e)
      {
      }

   }

   /**
    * Non functional caret event to be able to fire a caret event to all
    * caret listeners registered in this panel.
    */
   private class ValidatorCaretEvent extends CaretEvent
   {
      private static final long serialVersionUID = 1684909363664248565L;

      public ValidatorCaretEvent(Object source)
      {
         super(source);
      }

      @Override
      @Deprecated
      public int getDot()
      {
         return 0;
      }

      @Override
      @Deprecated
      public int getMark()
      {
         return 0;
      }
   }
}
