/*
 * Presents a non-modal Swing dialog for finding device simulators on the network, connecting them
 * to an address and sending them commands. Simulators enter the shared simulators set either from
 * an IP range scan or from UDP announcements caught by a background listener thread. The main
 * table is refilled from that set through updateTableModel, which keeps the selected rows. Every
 * selection change runs updateFromSelection, which enables buttons and popup items only when all
 * selected simulators are connected (or, for Connect, all disconnected) and fills the details
 * table with the devices of a single selected simulator. Button and popup handlers act on every
 * selected simulator and then refresh the table, whose renderer marks a failed last command in
 * red; components are created lazily by getPanel, and closing the dialog disconnects connected
 * simulators.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.simulator.Simulator;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTable;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.pdmgui.presentation.filehandling.ImportWaitDialog;
import com.ralvenex.util.external.SimulatedDevice;
import com.ralvenex.util.ipaddress.IpAddress;
import com.ralvenex.util.ipaddress.IpAddressRange;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Almost every component field stays null until the dialog framework calls getPanel, which runs
 * build once; code reached from the constructor must therefore not touch them.
 */
public class SimulatorRemoteControlDialog extends PdmDialog
{
   private static final long serialVersionUID = -716881800010109643L;

   /**
    * Rows are SimulatorPresentation objects taken from the simulators set, and the selection in
    * this table is what every action and enable rule works on.
    */
   private PdmTable<Simulator> mainTable;
   /**
    * Holds the devices of the one selected connected simulator, and is emptied for any other
    * selection.
    */
   private PdmTable<SimulatedDevice> detailsTable;
   private PdmTableScrollPane detailsTableScrollPane;
   private JTextField textFieldIpRange;
   /**
    * Read and parsed again on each Connect click, so editing it affects only later connects.
    */
   private JTextField textFieldDhIpAddress;
   private JTextField textFieldAdvancedCommand;
   private JButton buttonScan;
   private JButton buttonServiceDiscovery;
   private SimulatorTableModel mainTableModel;
   private SimulatedDevicesTableModel detailsTableModel;
   private JPanel panelBasic;
   private JPanel panelAdvanced;
   private JButton buttonConnect;
   private JButton buttonDisconnect;
   private JButton buttonLoginPortable;
   private JButton buttonLogoutPortable;
   private JButton buttonCodeAccess;
   private JPopupMenu popupMenu;

   private JPanel panel;
   private FocusTraversal focusTraversal;
   /**
    * Source of truth for the main table: scan and service discovery add to it, and each refill
    * converts it to an array in the set's iteration order.
    */
   private HashSet<SimulatorPresentation> simulators;
   private JMenuItem popupItemSendCommand;
   private JMenuItem popupItemRefresh;
   private JMenuItem popupItemClear;
   private JMenuItem popupItemCreate;
   private JMenuItem popupItemLoginAll;
   private JMenuItem popupItemLogoutAll;
   private JButton buttonSendCommand;

   /**
    * The false argument makes the dialog non-modal, so it can stay open beside its parent; the
    * device id counter is reset before any simulator objects are made here.
    */
   public SimulatorRemoteControlDialog(Component parent)
   {
      super(parent, "Simulator remote control", false);

      Simulator.resetDeviceIdCounter();
      simulators = new HashSet<SimulatorPresentation>();
   }

   /**
    * Standalone entry point with no parent component.
    */
   public static void main(String[] args)
   {
      new SimulatorRemoteControlDialog(null).showDialog();
   }

   /**
    * The order matters: updateFromSelection at the end touches the popup items, the connect
    * buttons, the basic buttons, the command field and the main table, so the menu and all panels
    * must be created before it runs.
    */
   private void build()
   {
      panel = new JPanel(new GridBagLayout());

      createMenu();

      ButtonActionListener buttonActionListener = new ButtonActionListener();
      panelBasic = createBasicPanel(buttonActionListener);
      panelAdvanced = createAdvancedPanel(buttonActionListener);

      // Rows are stacked with RELATIVE gridy; only the table panel has weights of 1, so it alone
      // grows when the dialog is resized.
      panel.add(createTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      panel.add(createTablePanel(buttonActionListener), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
      panel.add(panelBasic, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
            new Insets(4, 4, 4, 4), 0, 0));
      panel.add(panelAdvanced, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
            new Insets(4, 4, 4, 4), 0, 0));

      // set focus order
      focusTraversal = new FocusTraversal();
      // Tab order runs top to bottom through the settings, the table, then the connect and basic
      // buttons; the Service Discovery button and the advanced command field are not in this
      // sequence.
      focusTraversal.addNextComponent(textFieldDhIpAddress);
      focusTraversal.addNextComponent(textFieldIpRange);
      focusTraversal.addNextComponent(buttonScan);
      focusTraversal.addNextComponent(mainTable);
      focusTraversal.addNextComponent(buttonConnect);
      focusTraversal.addNextComponent(buttonDisconnect);
      focusTraversal.addNextComponent(buttonLoginPortable);
      focusTraversal.addNextComponent(buttonLogoutPortable);
      focusTraversal.addNextComponent(buttonCodeAccess);

      // Only a Close button is offered, since doApply does nothing and hasValidInput always
      // returns true.
      addDialogButton(DialogButton.CLOSE);

      // With no row selected both selection checks return false, so every selection-bound action
      // starts disabled.
      updateFromSelection();
   }

   /**
    * All items share one PopupMenuListener that tells them apart by event source, which is why
    * each item is kept in a field; updateFromSelection also enables them through these fields.
    */
   private void createMenu()
   {
      popupMenu = new JPopupMenu();
      PopupMenuListener popupMenuListener = new PopupMenuListener();

      popupItemCreate = new JMenuItem("Create");
      popupItemCreate.addActionListener(popupMenuListener);
      popupMenu.add(popupItemCreate);
      popupItemLoginAll = new JMenuItem("Login all");
      popupItemLoginAll.addActionListener(popupMenuListener);
      popupMenu.add(popupItemLoginAll);
      popupItemLogoutAll = new JMenuItem("Logout all");
      popupItemLogoutAll.addActionListener(popupMenuListener);
      popupMenu.add(popupItemLogoutAll);
      popupItemRefresh = new JMenuItem("Refresh");
      popupItemRefresh.addActionListener(popupMenuListener);
      popupMenu.add(popupItemRefresh);
      popupItemClear = new JMenuItem("Clear");
      popupItemClear.addActionListener(popupMenuListener);
      popupMenu.add(popupItemClear);
      popupMenu.add(new JSeparator());
      popupItemSendCommand = new JMenuItem("Send command");
      popupItemSendCommand.addActionListener(popupMenuListener);
      popupMenu.add(popupItemSendCommand);
   }

   private JPanel createTopPanel()
   {
      JPanel result = new JPanel(new GridBagLayout());

      // Both fields default to the local host; the range default uses a /32 prefix, which covers
      // that single address.
      textFieldDhIpAddress = new JTextField(20);
      textFieldDhIpAddress.setText("127.0.0.1");
      // A caret listener fires on every edit and caret move, so the tip is updated as the user
      // types.
      textFieldDhIpAddress.addCaretListener(new TextFieldIpAddressCaretListener());
      textFieldIpRange = new JTextField(20);
      textFieldIpRange.setText("127.0.0.1/32");
      textFieldIpRange.addCaretListener(new TextFieldIpRangeCaretListener());
      textFieldIpRange.addKeyListener(new TextFieldIpRangeKeyListener());
      buttonScan = new JButton("Scan");
      buttonScan.addActionListener(new ButtonScanActionListener());
      // Only the initial state is set from the text length; afterwards the range caret listener
      // enables Scan only while the text parses as a range.
      buttonScan.setEnabled(textFieldIpRange.getText().length() > 0);
      buttonServiceDiscovery = new JButton("Enable Service Discovery");
      buttonServiceDiscovery.addActionListener(new ButtonServiceDiscoveryActionListener());

      result.add(new JLabel("DH address:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
      result.add(textFieldDhIpAddress, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      result.add(new JLabel("Enter IP range:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
      result.add(textFieldIpRange, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      result.add(buttonScan, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      result.add(buttonServiceDiscovery, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

      result.setBorder(BorderFactory.createTitledBorder("Settings"));

      return result;
   }

   /**
    * Puts the simulator list above the device details in a vertical split, with Connect and
    * Disconnect below both.
    */
   private JPanel createTablePanel(ButtonActionListener buttonActionListener)
   {
      JPanel result = new JPanel(new GridBagLayout());

      mainTableModel = new SimulatorTableModel();
      mainTableModel.addTableModelListener(new SimulatorTableModelListener());
      mainTable = new PdmTable<Simulator>(mainTableModel);
      mainTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
      mainTable.addKeyListener(new TableKeyListener());
      mainTable.addMouseListener(new TableMouseListener());
      // Colours the first column black when the simulator's last command succeeded and red
      // otherwise. The cast holds because rows come only from the simulators set, which holds
      // SimulatorPresentation objects.
      DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
      {
         private static final long serialVersionUID = -4846270472182773112L;

         @Override
         public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
         {
            // The superclass call sets text, font and selection colours first; only the foreground
            // is replaced afterwards, including on selected rows.
            super.getTableCellRendererComponent(table, value, selected, focus, row, column);

            SimulatorPresentation object = (SimulatorPresentation) mainTable.getObjectAtRow(row);
            if (object.wasLastCommandSuccess())
            {
               setForeground(Color.BLACK);
            }
            else
            {
               setForeground(Color.RED);
            }

            return this;
         }
      };
      // Installed on column 0 only, so the remaining columns keep the default colours.
      mainTable.getColumn(mainTableModel.getColumnName(0)).setCellRenderer(renderer);

      buttonConnect = new JButton("Connect to simulators");
      buttonDisconnect = new JButton("Disconnect from simulators");
      buttonConnect.addActionListener(buttonActionListener);
      buttonDisconnect.addActionListener(buttonActionListener);

      // The scroll bar is always shown, so the width stays the same when rows are added.
      JScrollPane tableScrollPane = new PdmTableScrollPane(mainTable);
      tableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      tableScrollPane.setPreferredSize(new Dimension(200, 400));
      mainTable.setMinimumSize(new Dimension(200, 400));

      detailsTableModel = new SimulatedDevicesTableModel();
      detailsTable = new PdmTable<SimulatedDevice>(detailsTableModel);
      detailsTableScrollPane = new PdmTableScrollPane(detailsTable);
      detailsTableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      detailsTableScrollPane.setPreferredSize(new Dimension(200, 200));
      detailsTable.setMinimumSize(new Dimension(200, 200));

      JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScrollPane, detailsTableScrollPane);
      // When the split grows, the simulator list gets 75 percent of the extra height and the
      // details table 25 percent.
      splitPane.setResizeWeight(.75);

      result.add(splitPane, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
      result.add(buttonConnect,
            new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4,
                  4, 4, 4), 0, 0));
      result.add(buttonDisconnect, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

      result.setBorder(BorderFactory.createTitledBorder("Discovered simulators"));
      return result;
   }

   /**
    * All three buttons share the listener and are enabled only while every selected simulator is
    * connected.
    */
   private JPanel createBasicPanel(ButtonActionListener buttonActionListener)
   {
      JPanel result = new JPanel(new GridBagLayout());

      buttonLoginPortable = new JButton("Login all devices");
      buttonLogoutPortable = new JButton("Logout all devices");
      // Unlike the login and logout buttons, this one does not act once but starts the background
      // cycle in doCustomCommand.
      buttonCodeAccess = new JButton("I have access to the source code and can do what I want!");
      buttonLoginPortable.addActionListener(buttonActionListener);
      buttonLogoutPortable.addActionListener(buttonActionListener);
      buttonCodeAccess.addActionListener(buttonActionListener);

      result.add(buttonLoginPortable, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
      result.add(buttonLogoutPortable, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
      result.add(buttonCodeAccess, new GridBagConstraints(GridBagConstraints.RELATIVE, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

      result.setBorder(BorderFactory.createTitledBorder("Basic actions"));

      return result;
   }

   private JPanel createAdvancedPanel(ButtonActionListener buttonActionListener)
   {
      JPanel result = new JPanel(new GridBagLayout());

      textFieldAdvancedCommand = new JTextField(20);
      textFieldAdvancedCommand.addKeyListener(new TextFieldAdvancedCommand());
      // Send is enabled only while the field is non-empty and every selected simulator is online;
      // updateFromSelection applies the same rule when the selection changes instead of the text.
      textFieldAdvancedCommand.addCaretListener(new CaretListener()
      {
         @Override
         public void caretUpdate(CaretEvent e)
         {
            buttonSendCommand
                  .setEnabled(textFieldAdvancedCommand.getText().length() > 0 && onlyOnlineSelected());
         }
      });
      buttonSendCommand = new JButton("Send");
      buttonSendCommand.addActionListener(buttonActionListener);
      // Starts disabled because the field starts empty.
      buttonSendCommand.setEnabled(false);

      result.add(new JLabel("Command:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
      result.add(textFieldAdvancedCommand, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      result.add(buttonSendCommand, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

      result.setBorder(BorderFactory.createTitledBorder("Advanced actions"));

      return result;
   }

   /**
    * Single place where the enable state follows the selection. Example: with two rows selected,
    * one connected and one not, allOnline and allOffline are both false, so Connect, Disconnect
    * and every action stay disabled; an empty selection gives the same result.
    */
   private void updateFromSelection()
   {
      boolean allOnline = onlyOnlineSelected();
      boolean allOffline = onlyOfflineSelected();

      buttonConnect.setEnabled(allOffline);
      buttonDisconnect.setEnabled(allOnline);

      buttonSendCommand.setEnabled(textFieldAdvancedCommand.getText().length() > 0 && allOnline);

      buttonLoginPortable.setEnabled(allOnline);
      buttonLogoutPortable.setEnabled(allOnline);
      buttonCodeAccess.setEnabled(allOnline);

      popupItemClear.setEnabled(allOnline);
      popupItemCreate.setEnabled(allOnline);
      popupItemLogoutAll.setEnabled(allOnline);
      popupItemLoginAll.setEnabled(allOnline);
      popupItemRefresh.setEnabled(allOnline);
      popupItemSendCommand.setEnabled(allOnline);

      // Devices are listed only for exactly one selected, connected simulator; multiple or offline
      // selections clear the details table.
      if (mainTable.getSelectedRowCount() == 1 && allOnline)
      {
         // Index 0 exists because exactly one row is selected here.
         Simulator simulator = getSelectedSimulators()[0];
         detailsTableModel.setItems(simulator.getDevices());
      }
      else
      {
         detailsTableModel.setItems(new SimulatedDevice[0]);
      }
   }

   /**
    * An empty selection returns false so that "all of none" never counts as online; the loop stops
    * at the first disconnected simulator.
    */
   private boolean onlyOnlineSelected()
   {
      Simulator[] selectedSimulators = getSelectedSimulators();
      if (selectedSimulators.length == 0)
      {
         return false;
      }

      boolean result = true;

      for (Simulator simulator : selectedSimulators)
      {
         if (!simulator.isConnected())
         {
            result = false;
            break;
         }
      }

      return result;
   }

   /**
    * Mirror of onlyOnlineSelected: false on empty selection, and the loop stops at the first
    * connected simulator.
    */
   private boolean onlyOfflineSelected()
   {
      Simulator[] selectedSimulators = getSelectedSimulators();
      if (selectedSimulators.length == 0)
      {
         return false;
      }

      boolean result = true;

      for (Simulator simulator : selectedSimulators)
      {
         if (simulator.isConnected())
         {
            result = false;
            break;
         }
      }

      return result;
   }

   /**
    * The array is sized by the selected row count and filled in the order getSelectedRows returns,
    * mapping each row to its object through the table.
    */
   private Simulator[] getSelectedSimulators()
   {
      Simulator[] result = new Simulator[mainTable.getSelectedRowCount()];
      int index = 0;
      for (int row : mainTable.getSelectedRows())
      {
         result[index++] = mainTable.getObjectAtRow(row);
      }
      return result;
   }

   /**
    * The selected simulator objects are captured before the model is refilled and looked up again
    * afterwards, so the user's selection survives the refill. Objects no longer found (row below
    * 0) are skipped. Each reselected row fires the selection listener and so updateFromSelection.
    */
   private void updateTableModel()
   {
      int[] selectedRows = mainTable.getSelectedRows();
      Simulator[] selectedSimulators = new Simulator[selectedRows.length];
      int index = 0;
      for (int i : selectedRows)
      {
         selectedSimulators[index++] = mainTable.getObjectAtRow(i);
      }

      // Refilling from the set also makes the renderer and the enable rules see each simulator's
      // current state.
      mainTableModel.setItems(simulators.toArray(new SimulatorPresentation[0]));

      for (Simulator simulator : selectedSimulators)
      {
         int rowForObject = mainTable.getRowForObject(simulator);
         if (rowForObject >= 0)
         {
            mainTable.addRowSelectionInterval(rowForObject, rowForObject);
         }
      }
   }

   /**
    * Actions take effect on the simulators at once, so there is nothing to apply.
    */
   @Override
   protected void doApply()
   {
   }

   /**
    * Closing the dialog disconnects every connected simulator.
    */
   @Override
   protected void doClose()
   {
      for (SimulatorPresentation simulator : simulators)
      {
         // Only simulators that report a connection are disconnected; the others are left alone.
         if (simulator.isConnected())
            simulator.disconnect();
      }
   }

   @Override
   protected FocusTraversal getFocusTraversal()
   {
      return focusTraversal;
   }

   /**
    * The first call builds the content; later calls return the same panel.
    */
   @Override
   protected JPanel getPanel()
   {
      if (panel == null)
      {
         build();
      }
      return panel;
   }

   @Override
   protected boolean hasValidInput()
   {
      return true;
   }

   /**
    * Fires for every selection change, including the reselection done in updateTableModel.
    */
   private class TableSelectionListener implements ListSelectionListener
   {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
         updateFromSelection();
      }
   }

   /**
    * Handles the connect, basic and send buttons, telling them apart by event source; the
    * selection is read once at the start of each click.
    */
   private class ButtonActionListener implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         Simulator[] selectedSimulators = getSelectedSimulators();
         if (e.getSource() == buttonConnect)
         {
            for (Simulator simulator : selectedSimulators)
            {
               try
               {
                  // The DH address is parsed once per simulator; a NumberFormatException skips
                  // that simulator silently and the loop moves on. The table is refreshed only
                  // after a connect that returns true.
                  if (simulator.connect(IpAddress.parseAddress(textFieldDhIpAddress.getText())))
                  {
                     updateTableModel();
                  }
               }
               catch (NumberFormatException ex)
               {
                  // nothing to do
               }
            }
         }
         else if (e.getSource() == buttonDisconnect)
         {
            // Each disconnect is followed by a refresh, so the row state and enabled buttons
            // update per simulator.
            for (Simulator simulator : selectedSimulators)
            {
               simulator.disconnect();
               updateTableModel();
            }
         }
         else if (e.getSource() == buttonLoginPortable)
         {
            // Login and logout do not refresh the table, so row colours keep the previous command
            // result.
            for (Simulator simulator : selectedSimulators)
            {
               simulator.loginAllPortables();
            }
         }
         else if (e.getSource() == buttonLogoutPortable)
         {
            for (Simulator simulator : selectedSimulators)
            {
               simulator.logoutAllPortables();
            }
         }
         else if (e.getSource() == buttonCodeAccess)
         {
            doCustomCommand();
         }
         else if (e.getSource() == buttonSendCommand)
         {
            // The same field text goes to every selected simulator, with one refresh after all, so
            // any failed command shows red through the renderer.
            for (Simulator simulator : selectedSimulators)
            {
               simulator.sendCommand(textFieldAdvancedCommand.getText());
            }
            updateTableModel();
         }
      }

   }

   // Endlessly logs all portables of the selected simulators in and out, showing progress in a wait dialog
   private void doCustomCommand()
   {
      // The selection is copied once, so later selection changes in the table do not affect the
      // running cycle; this local array shadows the simulators field.
      final Simulator[] simulators = getSelectedSimulators();

      // The dialog is shown from its own thread and the work runs on a second thread, leaving the
      // event thread free while the cycle runs.
      final ImportWaitDialog dialog = new ImportWaitDialog(null);
      // Shared by the loop thread: increased at the start of each cycle and read for every title
      // of that cycle.
      final MutableIntegerMonitor iteration = new MutableIntegerMonitor();

      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            dialog.showDialog();
         }
      }, "FunnyIncorrectDialogThread").start();

      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // noinspection InfiniteLoopStatement
            while (true)
            {
               // Each cycle is login, 60 second sleep, logout, 10 second sleep, so one cycle takes
               // at least 70 seconds plus the command time. An interrupt only ends a sleep early,
               // and any other Exception is printed before the next cycle begins.
               try
               {
                  iteration.increase();
                  dialog.setTitle("Login all - Iteration: " + iteration.get());
                  for (Simulator simulator : simulators)
                  {
                     simulator.loginAllPortables();
                  }
                  dialog.setTitle("Sleep 60 - Iteration: " + iteration.get());
                  try
                  {
                     // 60000 milliseconds is the 60 seconds named in the title above.
                     Thread.sleep(60000);
                  }
                  catch (InterruptedException ex)
                  {
                     // nothing to do
                  }
                  dialog.setTitle("Logout all - Iteration: " + iteration.get());
                  for (Simulator simulator : simulators)
                  {
                     simulator.logoutAllPortables();
                  }
                  dialog.setTitle("Sleep 10 - Iteration: " + iteration.get());
                  try
                  {
                     Thread.sleep(10000);
                  }
                  catch (InterruptedException e)
                  {
                     e.printStackTrace();
                  }
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         }
      }, "NiftyCommandThread").start();
   }

   /**
    * Scans the typed range in a wait dialog, turns each reported address string into a
    * SimulatorPresentation and refills the model directly rather than through updateTableModel, so
    * the current selection is not restored.
    */
   private class ButtonScanActionListener implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // The constructor throws NumberFormatException for text it cannot parse; the Scan button
         // and Enter key are only active while the caret listener has parsed the text.
         IpAddressRange ipAddressRange = new IpAddressRange(textFieldIpRange.getText());
         ScanningWaitDialog waitDialog = new ScanningWaitDialog(panel, ipAddressRange);
         waitDialog.showDialog();

         for (String item : waitDialog.getSimulators())
         {
            if (!simulators.contains(item))
            {
               simulators.add(new SimulatorPresentation(IpAddress.parseAddress(item)));
            }
         }

         mainTableModel.setItems(simulators.toArray(new SimulatorPresentation[0]));
      }
   }

   /**
    * Shows a tip while the DH address text does not parse; it does not disable anything, since
    * Connect parses the text again itself.
    */
   private class TextFieldIpAddressCaretListener implements CaretListener
   {
      private BalloonTip balloonTip;

      @Override
      public void caretUpdate(CaretEvent e)
      {
         JTextField textField = (JTextField) e.getSource();
         try
         {
            // The object is built only to validate the text; a NumberFormatException marks it
            // invalid.
            new IpAddress(textField.getText());
            if (balloonTip != null)
            {
               balloonTip.setVisible(false);
            }
         }
         catch (NumberFormatException nfe)
         {
            // The tip is created on the first failure and then only shown or hidden, so one
            // instance serves the whole life of the field.
            if (balloonTip == null)
            {
               balloonTip = BalloonTip.createRoundedBalloonTip(textField, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE, Color.BLACK, new Color(255,
                     255, 225), 10, 15, 20, 7, 7, true);
               balloonTip.setText("Enter a valid IP address");
            }
            else if (!balloonTip.isVisible())
            {
               balloonTip.setVisible(true);
            }
         }
      }
   }

   /**
    * Same tip pattern as the address field, and additionally keeps Scan enabled exactly while the
    * text parses as a range.
    */
   private class TextFieldIpRangeCaretListener implements CaretListener
   {
      private BalloonTip balloonTip;

      @Override
      public void caretUpdate(CaretEvent e)
      {
         JTextField textField = (JTextField) e.getSource();
         try
         {
            new IpAddressRange(textField.getText());
            if (balloonTip != null)
            {
               balloonTip.setVisible(false);
            }
            buttonScan.setEnabled(true);
         }
         catch (NumberFormatException nfe)
         {
            buttonScan.setEnabled(false);

            if (balloonTip == null)
            {
               balloonTip = BalloonTip.createRoundedBalloonTip(textField, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE, Color.BLACK, new Color(255,
                     255, 225), 10, 15, 20, 7, 7, true);
               balloonTip.setText("Enter a valid IP address range on the format x.x.x.x/20-32");
            }
            else if (!balloonTip.isVisible())
            {
               balloonTip.setVisible(true);
            }
         }
      }
   }

   /**
    * Toggle: a click with no thread starts a new listener, the next click stops and drops it, and
    * the button text names the action the next click will take.
    */
   private class ButtonServiceDiscoveryActionListener implements ActionListener
   {
      private ServiceDiscoveryListenerThread thread = null;

      @Override
      public void actionPerformed(ActionEvent e)
      {
         // A new listener thread is made on each start, because a Java Thread cannot be started
         // twice.
         if (thread == null)
         {
            // start thread

            thread = new ServiceDiscoveryListenerThread(new ServiceDiscoveryListener()
            {
               @Override
               public void serviceDiscoveryReceived(final IpAddress ipAddress)
               {
                  // The callback runs on the listener thread, so the set and table are touched
                  // only on the event dispatch thread through invokeLater. Only simulators not
                  // already contained in the set are added, and updateTableModel keeps the
                  // selection.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        SimulatorPresentation simulator = new SimulatorPresentation(ipAddress);
                        if (!simulators.contains(simulator))
                        {
                           simulators.add(simulator);
                           updateTableModel();
                        }
                     }
                  });
               }

               @Override
               public void serviceDiscoveryFailed(Exception ex)
               {
                  // Failures are only printed: after a receive error the listener keeps running,
                  // after a bind error it has already ended.
                  if (ex != null)
                  {
                     ex.printStackTrace();
                  }
               }
            });

            thread.start();

            buttonServiceDiscovery.setText("Disable Service Discovery");
         }
         else
         {
            // stop thread

            thread.stop();
            // Clearing the field lets the next click create a fresh listener.
            thread = null;

            buttonServiceDiscovery.setText("Enable Service Discovery");
         }
      }
   }

   /**
    * Both callbacks are invoked on the listener's background thread, not on the event dispatch
    * thread.
    */
   private static interface ServiceDiscoveryListener
   {
      void serviceDiscoveryReceived(IpAddress ipAddress);

      void serviceDiscoveryFailed(Exception ex);
   }

   /**
    * Owns its own Thread and exposes start and stop; run and socket are volatile because the event
    * thread writes them while the listener thread reads them.
    */
   private class ServiceDiscoveryListenerThread implements Runnable
   {
      private ServiceDiscoveryListener listener;
      private Thread thread;
      private volatile boolean run;
      private volatile DatagramSocket socket;

      public ServiceDiscoveryListenerThread(ServiceDiscoveryListener listener)
      {
         this.listener = listener;
         thread = new Thread(this, "ServiceDiscoveryListenerThread");
      }

      /**
       * The flag is set before the thread starts so the loop sees true on its first check.
       */
      public synchronized void start()
      {
         run = true;
         thread.start();
      }

      /**
       * Clearing the flag ends the loop, and closing the socket wakes a blocked receive.
       */
      public synchronized void stop()
      {
         // If stop comes before run has opened the socket, run still opens it, finds the flag
         // false, skips the loop and closes it.
         run = false;
         this.notify();
         if (socket != null)
         {
            socket.close();
         }
      }

      @Override
      public void run()
      {
         try
         {
            // Binds UDP port 3217; if that fails the failure is reported once and the thread ends
            // without retrying.
            socket = new DatagramSocket(3217);
         }
         catch (IOException e)
         {
            listener.serviceDiscoveryFailed(e);
            return;
         }

         while (run)
         {
            // A fresh 23-byte buffer per packet: longer datagrams are cut to 23 bytes and shorter
            // ones leave zero bytes at the end, which then take part in the comparison.
            byte[] buf = new byte[23];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try
            {
               // After stop closes the socket, receive throws; the flag check below and in the
               // catch keeps that from being reported.
               socket.receive(packet);
               // A datagram that arrives after a stop is dropped instead of reported.
               if (!run)
               {
                  continue;
               }
            }
            catch (IOException ex)
            {
               // A receive error while still running is reported and listening continues; after a
               // stop the loop ends at its next check.
               if (run)
               {
                  listener.serviceDiscoveryFailed(ex);
               }
               continue;
            }

            // verify signature
            byte[] signature = new byte[] { 'A', 'S', 'D', 'P', 1, 7, 2, '!', 6, 'r', 'e', 'm', 'o', 't', 'e', '"', 6, 'd', 'e', 'v', 's', 'i', 'm' };
            // The buffer and signature have the same length, so every received byte is compared;
            // any mismatch drops the packet without a report.
            boolean match = true;
            for (int i = 0; i < signature.length; i++)
            {
               if (buf[i] != signature[i])
               {
                  match = false;
                  break;
               }
            }
            if (match)
            {
               // The simulator's address is taken from the datagram's source, not from its
               // payload.
               String hostAddress = packet.getAddress().getHostAddress();
               listener.serviceDiscoveryReceived(IpAddress.parseAddress(hostAddress));
            }
         }

         // Closing an already closed DatagramSocket has no effect, so this is harmless after stop.
         socket.close();
      }
   }

   private class SimulatorTableModelListener implements TableModelListener
   {
      @Override
      public void tableChanged(TableModelEvent e)
      {
      }
   }

   /**
    * Enter in the range field presses Scan only while Scan is enabled, so it follows the same
    * validity rule.
    */
   private class TextFieldIpRangeKeyListener implements KeyListener
   {
      @Override
      public void keyPressed(KeyEvent event)
      {
         if (event.getKeyCode() == KeyEvent.VK_ENTER && buttonScan.isEnabled())
         {
            buttonScan.doClick();
         }
      }

      @Override
      public void keyReleased(KeyEvent e)
      {
      }

      @Override
      public void keyTyped(KeyEvent e)
      {
      }
   }

   /**
    * Gives the main table a context menu whose actions apply to the row under the pointer or to
    * the existing multi-selection.
    */
   private class TableMouseListener extends MouseAdapter
   {
      @Override
      public void mousePressed(MouseEvent event)
      {
         // rowAtPoint returns -1 below the last row, and the check then leaves the selection
         // unchanged.
         int row = mainTable.rowAtPoint(event.getPoint());
         // Select the clicked row unless there is a multiple selection.
         if (row >= 0 && mainTable.getSelectedRowCount() <= 1)
         {
            // With zero or one row selected, the clicked row becomes the only selection before the
            // menu appears, so the menu acts on that row.
            mainTable.setRowSelectionInterval(row, row);
         }
         maybeShowPopup(event);
      }

      /**
       * Popup triggers are checked on press, click and release because platforms differ in which
       * of these mouse events is the trigger.
       */
      @Override
      public void mouseClicked(MouseEvent event)
      {
         // Popup triggers are checked on press, click and release because platforms differ in which
         // mouse event is the trigger.
         maybeShowPopup(event);
      }

      @Override
      public void mouseReleased(MouseEvent event)
      {
         maybeShowPopup(event);
      }

      private void maybeShowPopup(MouseEvent event)
      {
         if (event.isPopupTrigger())
         {
            // The menu opens at the pointer, in coordinates of the component that received the
            // event.
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
         }
      }
   }

   /**
    * Every item acts on the current selection and ends with updateTableModel; a cancelled input
    * dialog returns early and skips that refresh.
    */
   private class PopupMenuListener implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent event)
      {
         if (event.getSource() == popupItemCreate)
         {
            Simulator.DeviceType[] deviceTypes = Simulator.DeviceType.values();
            // Offers every DeviceType value as a choice; the result is null when the user cancels.
            Simulator.DeviceType deviceType = (Simulator.DeviceType) JOptionPane.showInputDialog(panel, "Choose device type:", "Create device",
                  JOptionPane.PLAIN_MESSAGE, null, deviceTypes, null);
            if (deviceType == null)
            {
               return;
            }
            Simulator[] simulators = getSelectedSimulators();
            for (Simulator simulator : simulators)
            {
               simulator.createDevice(deviceType);
               // Each create or clear is followed by a refresh of the same simulator before the
               // table is refilled.
               simulator.refresh();
            }
         }
         else if (event.getSource() == popupItemLoginAll)
         {
            Simulator[] simulators = getSelectedSimulators();
            for (Simulator simulator : simulators)
            {
               simulator.loginAllPortables();
            }
         }
         else if (event.getSource() == popupItemLogoutAll)
         {
            Simulator[] simulators = getSelectedSimulators();
            for (Simulator simulator : simulators)
            {
               simulator.logoutAllPortables();
            }
         }
         else if (event.getSource() == popupItemClear)
         {
            Simulator[] simulators = getSelectedSimulators();
            for (Simulator simulator : simulators)
            {
               simulator.clear();
               simulator.refresh();
            }
         }
         else if (event.getSource() == popupItemRefresh)
         {
            Simulator[] simulators = getSelectedSimulators();
            for (Simulator simulator : simulators)
            {
               simulator.refresh();
            }
         }
         else if (event.getSource() == popupItemSendCommand)
         {
            String customCommand = JOptionPane.showInputDialog(panel, "Enter command:", "Custom command", JOptionPane.PLAIN_MESSAGE);
            // Null means cancel; an empty string is also rejected, so nothing is sent.
            if (customCommand == null || customCommand.isEmpty())
            {
               return;
            }
            Simulator[] simulators = getSelectedSimulators();
            for (Simulator simulator : simulators)
            {
               simulator.sendCommand(customCommand);
            }
         }
         // Reached by every branch that did not return early.
         updateTableModel();
      }
   }

   private final class TableKeyListener implements KeyListener
   {
      @Override
      public void keyTyped(KeyEvent event)
      {
      }

      @Override
      public void keyPressed(KeyEvent event)
      {
      }

      @Override
      public void keyReleased(KeyEvent event)
      {
         switch (event.getKeyCode())
         {
            case KeyEvent.VK_CONTEXT_MENU : {
               // The key event carries no pointer position, so the menu opens at the top-left of
               // the first selected cell.
               Point point = mainTable.getCellRect(mainTable.getSelectedRow(), mainTable.getSelectedColumn(), false).getLocation();
               popupMenu.show(event.getComponent(), point.x, point.y);
               break;
            }
            default :
               break;
         }
      }
   }

   private class TextFieldAdvancedCommand implements KeyListener
   {
      @Override
      public void keyTyped(KeyEvent e)
      {
      }

      @Override
      public void keyPressed(KeyEvent e)
      {
         // Enter sends only while Send is enabled, so it obeys the same non-empty and all-online
         // rule as the button.
         if (e.getKeyCode() == KeyEvent.VK_ENTER && buttonSendCommand.isEnabled())
         {
            buttonSendCommand.doClick();
         }
      }

      @Override
      public void keyReleased(KeyEvent e)
      {
      }
   }
}
