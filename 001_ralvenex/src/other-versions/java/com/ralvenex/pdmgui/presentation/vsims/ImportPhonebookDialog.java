package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.util.Tools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for copying contacts from one Vsim to another
 */
public class ImportPhonebookDialog extends PdmDialog
{
   private static final long serialVersionUID = -7124676657075936603L;
   /** Vsim manager */
   private VsimManager vsimManager;
   /** Used to find compatible definitions */
   private DefinitionManager definitionManager;
   /** Main panel */
   private JPanel panel;
   /** Handles focus traversal operations */
   private FocusTraversal focusTraversal;
   /** Table listing the vsims */
   private VsimTable table;
   /** The vsim that the contacts will be copied to */
   private Vsim targetVsim;

   /**
    * Class constructor that creates and displays the dialog.
    * 
    * @param dialogOwner component for dialog to be placed in front of
    * @param targetVsim the vsim that the contacts will be copied to
    * @param vsimManager vsim manager object
    * @param definitionManager used for checking for a valid definition
    */
   public ImportPhonebookDialog(Component dialogOwner, Vsim targetVsim, VsimManager vsimManager,
                                DefinitionManager definitionManager)
   {
      // The dialog is modal, and initDialog builds the panel through getPanel, so the fields it
      // uses must be assigned before that call.
      super(dialogOwner, "Import phonebook", true, true);
      this.targetVsim = targetVsim;
      this.vsimManager = vsimManager;
      this.definitionManager = definitionManager;
      initDialog();
   }

   /**
    * Build the dialog panel
    */
   private void build()
   {
      // Create the panel containing all fields and set the layout.
      panel = new JPanel(new GridBagLayout());
      
      panel.setBorder(BorderFactory.createTitledBorder("Select phonebook"));

      // Create a table listing all Vsims
      table = new VsimTable(new VsimManagerCapabilityFilter(targetVsim, vsimManager,
         definitionManager, DefinitionCapability.DefinitionCapabilityType.personalPhonebook));
      // The table shows only other Vsims that are stored in the database and whose compatible
      // definition supports a personal phonebook.
      PdmTableScrollPane scrollpane = new PdmTableScrollPane(table);
      //Dont let the table expand unnecesarry
      scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      panel.add(scrollpane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
         GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

      // Setup the focus traversal and focus requests
      focusTraversal = new FocusTraversal();
      
      table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
         @Override
         public void valueChanged(ListSelectionEvent arg0)
         {
            // OK is enabled only while exactly one row is selected, matching the check in doApply.
            enableDialogButton(DialogButton.OK, hasValidInput());
         }
      });
      
      table.addKeyListener(new KeyListener()
      {
         @Override
         public void keyTyped(KeyEvent arg0)
         {
         }
         
         @Override
         public void keyReleased(KeyEvent arg0)
         {
         }
         
         @Override
         public void keyPressed(KeyEvent arg0)
         {
            switch(arg0.getKeyCode())
            {
            case KeyEvent.VK_ENTER:
               // The event is consumed so the table does not also move the selection to the next
               // row when Enter starts the import.
               arg0.consume();
               doApply();
               break;
            }
         }
      });
      
      table.addMouseListener(new MouseListener()
      {
         @Override
         public void mouseReleased(MouseEvent arg0)
         {
         }
         
         @Override
         public void mousePressed(MouseEvent arg0)
         {
         }
         
         @Override
         public void mouseExited(MouseEvent arg0)
         {
         }
         
         @Override
         public void mouseEntered(MouseEvent arg0)
         {
         }
         
         @Override
         public void mouseClicked(MouseEvent arg0)
         {
            // A double click with the left button applies the selection, as Enter does; single
            // clicks only select a row.
            if(arg0.getButton() == MouseEvent.BUTTON1)
            {
               if(arg0.getClickCount() > 1)
               {
                  doApply();
               }
            }
         }
      });
      
      // Sort on default columns
      table.getTableSorter().sort();
      
      // Add the ok and cancel buttons to the dialog
      addDialogButton(DialogButton.OK, false);
      addDialogButton(DialogButton.CANCEL);
   }

   /*
    * (non-Javadoc)
    * @see com.ralvenex.pdmgui.presentation.PdmDialog#doApply()
    */
   @Override
   protected void doApply()
   {
      //Make sure there is valid input
      if(!hasValidInput())
      {
         // This guard also covers Enter and double click, which call doApply directly without
         // going through the OK button's enabled state.
         return;
      }
      
      // Get the vsim selected to copy contacts from.
      Vsim Vsim = (Vsim)table.getSelectedItems().get(0);
      // getSelectedItems is indexed at 0 only after hasValidInput has confirmed exactly one
      // selected row.
      if (Vsim == null)
      {
         return;
      }
      
      // Import the phonebook from the selected Vsim to the target Vsim
      Tools.handleTransaction(vsimManager.importContactsFromVsim(targetVsim, Vsim), panel,
                              "An error occured while copying contacts.");
      // The dialog is closed after handleTransaction whatever the result, so an error is reported
      // over the panel and the dialog still closes.
      closeDialog();
   }

   /*
    * (non-Javadoc)
    * @see com.ralvenex.pdmgui.presentation.PdmDialog#doClose()
    */
   @Override
   protected void doClose()
   {
   }

   /*
    * (non-Javadoc)
    * @see com.ralvenex.pdmgui.presentation.PdmDialog#getFocusTraversal()
    */
   @Override
   protected FocusTraversal getFocusTraversal()
   {
      return focusTraversal;
   }

   /*
    * (non-Javadoc)
    * @see com.ralvenex.pdmgui.presentation.PdmDialog#getPanel()
    */
   @Override
   protected JPanel getPanel()
   {
      // The panel is built lazily on the first request, so build runs once and the table,
      // listeners and buttons are created only once.
      if (panel == null)
      {
         build();
      }

      return panel;
   }
   
   @Override
   protected boolean hasValidInput()
   {
      // Both no selection and more than one selected row count as invalid.
      if(table.getSelectedRowCount() == 1)
      {
         return true;
      }else
      {
         return false;
      }
   }
   
   /**
    * This class is used to filter the Vsim manager to only
    * display Vsims with the filter capability.
    */
   private static class VsimManagerCapabilityFilter extends PdmManager<Vsim>
   {
      /** The Vsim manager to filter */
      private final PdmManager<Vsim> pdmManager;
      /** Used to find all definitions that are compatible with a Vsim */
      private final DefinitionManager definitionManager;
      /** The capability to filter on */
      private final DefinitionCapability.DefinitionCapabilityType capability;
      /** The vsim that is selected and may not be added ro the filtered list */
      private final Vsim selectedVsim;

      /**
       * Class constructor
       * 
       * @param selectedVsim the selected vsim that will not be added to the filtered list
       * @param pdmManager the Vsim manager to filter
       * @param definitionManager used to find compatible definitions
       * @param capability the capability to filter on
       */
      public VsimManagerCapabilityFilter(Vsim selectedVsim, PdmManager<Vsim> pdmManager,
                                         DefinitionManager definitionManager,
                                         DefinitionCapability.DefinitionCapabilityType capability)
      {
         this.pdmManager = pdmManager;
         this.definitionManager = definitionManager;
         this.capability = capability;
         this.selectedVsim = selectedVsim;
         // The listener is added to the wrapped manager and never removed, so this filter follows
         // its changes for as long as that manager holds it.
         pdmManager.addListener(new FilteredManagerListener());
      }

      /**
       * @return the Vsims of the filtered manager that pass the filter
       */
      @Override
      public Vsim[] getItems()
      {
         ArrayList<Vsim> items = new ArrayList<Vsim>();

         for (Vsim Vsim : pdmManager.getItems())
         {
            if (isFiltered(Vsim))
            {
               items.add(Vsim);
            }
         }

         // The array is rebuilt on every call, so the filter holds no cached list and always
         // matches the current contents of the wrapped manager.
         return items.toArray(new Vsim[items.size()]);
      }

      /**
       * Check if the specified Vsim should be filtered.
       * 
       * @param Vsim the Vsim
       * @return true if it should be filtered
       */
      private boolean isFiltered(Vsim Vsim)
      {
         //Filter out the selected vsim
         if(Vsim.equals(selectedVsim))
         {
            // Despite its name, isFiltered returns true for Vsims that should be kept and false
            // for those to leave out; here the target Vsim is left out so it cannot import from
            // itself.
            return false;
         }
         //Filter out vsims not in the Db
         if(!Vsim.isInDb())
         {
            return false;
         }
         //Filter out from compatible definition check
         DefinitionFile definition = definitionManager.getCompatibleDefinition(Vsim
            .getDeviceType(), Vsim.getParameterVersion());
         // A Vsim with no compatible definition is left out in the same way as one whose
         // definition lacks the capability.
         if (definition == null || !definition.hasCapability(capability))
         {
            return false;
         }
         else
         {
            return true;
         }
      }

      /**
       * Listener class called when the Vsim manager emits any events.
       */
      private class FilteredManagerListener implements ModelObjectListener
      {
         /*
          * (non-Javadoc)
          * @see com.ralvenex.pdmgui.model.ModelObjectListener#modelObjectChanged(com.ralvenex.pdmgui.model.ModelObject,
          *      java.lang.Object, java.lang.Object)
          */
         @Override
         public void modelObjectChanged(ModelObject sender, Object indexValue, Object newValue)
         {
            // A non-null index is treated as the Vsim that changed; the change is passed on only
            // if that Vsim is still shown after filtering.
            if (indexValue != null)
            {
               if (isFiltered((Vsim)indexValue))
               {
                  fireModelObjectChanged(indexValue, newValue);
               }
            }
            else
            {
               // A null index means a general change, which is always passed on so the table
               // reloads everything.
               fireModelObjectChanged();
            }
         }
      }
   }
}
