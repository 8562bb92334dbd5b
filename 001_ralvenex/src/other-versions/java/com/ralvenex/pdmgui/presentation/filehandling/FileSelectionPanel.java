/*
 * Abstract Swing panel that lets the user choose a file from a combo box of already imported items
 * or, when the SYSPDM setting is set, type a download URL instead. Subclasses supply the combo
 * items through getFiles and start an import through getImportTransaction. The Import button
 * starts a transaction and attaches a listener that shows a wait dialog while the transaction is
 * still working. When the transaction finishes, the listener refreshes the combo and selects the
 * new file. The two radio buttons share one group, and their action listener keeps the combo and
 * URL field enabled only for the chosen mode.
 */
package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ImportableFile;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Description:<br> This class creates a generic panel, which contains a combo box where a list of imported files are
 * presented, a radio button for choosing this combo box, a radio button for entering a download URL, a text field
 * containing this URL, a button for creating a file import dialog and a text field that shows which device types
 * are supported by the file(s). However, the URL function is only visible when the SYSPDM setting is set.
 */
public abstract class FileSelectionPanel<T> extends JPanel
{
	private static final long serialVersionUID = -6064421138025096110L;

	/**
	 * Both labels are translated once, when the class loads, so every panel shows the text of the
	 * language active at that moment.
	 */
	private static final String DEVICE_TYPE = Translator.translate( TranslationId.FILE_SEL_PNL_DEVICE_TYPE );
	private static final String IMPORTED = Translator.translate( TranslationId.FILE_SEL_PNL_IMPORTED );
	// Files panel components
	private JTextField deviceTypeField;
	private JRadioButton importedFilesRadioBtn; // Selects the list of imported files
	private JComboBox importedFilesCombo; // Contains a list of the imported files, which can be selected
	private JButton importButton; // Opens a dialog for importing files
	/**
	 * Replaced on every Import click, so it always refers to the most recent import.
	 */
	protected Transaction<File[]> importTransaction;
	// Download panel components
	private JRadioButton urlRadioButton;
	private JTextField urlTextField;
	private Device[] devices;
	private FocusTraversal focusTraversal;

	/**
	 * Creates a new file selection panel, which contains a list of selectable files.
	 * 
	 * @param devices
	 *        The models for which files can be imported.
	 */
	public FileSelectionPanel( Device[] devices )
	{
		// Must be assigned before build runs, because build fills the device-type field from this
		// array through getDeviceTypes.
		this.devices = devices;
		build();
	}

	/**
	 * Items shown in the combo, read again by updateFiles after each import. After a single-file
	 * import the listener casts each item to ImportableFile, and setSelectedItem matches items by
	 * their toString.
	 */
	protected abstract T[] getFiles();

	/**
	 * Called on each Import click; a listener is attached to the result straight away, so it must
	 * not return null.
	 */
	protected abstract Transaction<File[]> getImportTransaction();

	private void build()
	{
		focusTraversal = new FocusTraversal();
		setLayout( new GridBagLayout() );

		// Device types text field
		add( new JLabel( DEVICE_TYPE ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
		    GridBagConstraints.NONE, new Insets( 8, 8, 0, 0 ), 0, 0 ) );

		deviceTypeField = new JTextField( getDeviceTypes(), 50 );
		deviceTypeField.setEditable( false );
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the field spans to the end of the
		// first row.
		add( deviceTypeField, new GridBagConstraints( 1, 0, 0, 1, 1, 0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets( 8, 5, 0, 8 ), 0, 0 ) );

		add( new JLabel( IMPORTED ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
		    GridBagConstraints.NONE, new Insets( 10, 8, 0, 0 ), 0, 0 ) );

		RadioButtonListener btnListener = new RadioButtonListener();
		ButtonGroup btnGroup = new ButtonGroup();
		// Import files components
		importedFilesRadioBtn = new JRadioButton( Translator.translate( TranslationId.FILE_SEL_PNL_AVAILABLE_FILES ) );
		importedFilesRadioBtn.setIconTextGap( 10 );
		importedFilesRadioBtn.setMnemonic( KeyEvent.VK_A );
		importedFilesRadioBtn.setSelected( true );
		importedFilesRadioBtn.setHorizontalTextPosition( JRadioButton.RIGHT );
		importedFilesRadioBtn.addActionListener( btnListener );

		add( importedFilesRadioBtn, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
		    GridBagConstraints.NONE, new Insets( 10, 5, 0, 0 ), 0, 0 ) );

		importedFilesCombo = new JComboBox<T>();
		importedFilesCombo.setMinimumSize( new Dimension( 100, 20 ) );

		add( importedFilesCombo, new GridBagConstraints( 2, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets( 10, 5, 0, 8 ), 0, 0 ) );

		importButton = new JButton( Translator.translate( TranslationId.FILE_SEL_PNL_IMPORT ) );
		importButton.setMnemonic( KeyEvent.VK_I );
		add( importButton, new GridBagConstraints( 3, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets( 10, 5, 0, 8 ), 0, 0 ) );
		importButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				importTransaction = getImportTransaction();
				// Each click gets its own listener, and creating it starts the thread that may
				// show the wait dialog.
				importTransaction.addListener( new ImportListenerThread() );
			}
		});

		// Download file components
		urlRadioButton = new JRadioButton( Translator.translate( TranslationId.FILE_SEL_PNL_ENTER_URL ) );
		urlRadioButton.setIconTextGap( 10 );
		urlRadioButton.setMnemonic( KeyEvent.VK_E );
		urlRadioButton.setHorizontalTextPosition( JRadioButton.RIGHT );
		urlRadioButton.addActionListener( btnListener );

		btnGroup.add( importedFilesRadioBtn );
		btnGroup.add( urlRadioButton );

		urlTextField = new JTextField( 15 );
		urlTextField.setDocument( new PdmTextFieldLimiter( 255 ) );
		urlTextField.setFont( new Font( "Arial", Font.PLAIN, 11 ) );
		urlTextField.addKeyListener( new SwTextFieldListener() );
		// The URL components are always created so the URL getters and listeners work, but they
		// are only placed in the layout when SYSPDM is set.
		if( Config.isSet( SystemSetting.SYSPDM ) )
		{
			add( urlRadioButton, new GridBagConstraints( 1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
			    GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );

			add( urlTextField, new GridBagConstraints( 2, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
			    GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 8 ), 0, 0 ) );
		}
		focusTraversal.addNextComponent( importedFilesRadioBtn );
		focusTraversal.addNextComponent( importedFilesCombo );
		focusTraversal.addNextComponent( importButton );
		focusTraversal.addNextComponent( urlRadioButton );
		// The imported-files radio button is added again so the focus order wraps back to the
		// start.
		focusTraversal.addNextComponent( importedFilesRadioBtn );
	}

	public void setSelectedItem( String fileName, boolean isUrl )
	{
		// URL mode is used only when both isUrl and SYSPDM hold. For example, isUrl true without
		// SYSPDM still searches the combo. setSelected fires no action event, so the enabled
		// states are set here directly. If no combo item matches, the current combo selection
		// stays as it was.
		if( !( isUrl && Config.isSet( SystemSetting.SYSPDM ) ) )
		{
			importedFilesRadioBtn.setSelected( true );
			urlTextField.setEnabled( false );
			// Select the file with the given filename
			for( int i = 0; i < importedFilesCombo.getItemCount(); i++ )
			{
				if( importedFilesCombo.getItemAt( i ).toString().equals( fileName ) )
				{
					importedFilesCombo.setSelectedIndex( i );
					return;
				}
			}
		}
		else
		{
			urlRadioButton.setSelected( true );
			urlTextField.setText( fileName );
			importedFilesCombo.setEnabled( false );
		}
	}

	public boolean isUrlButtonSelected()
	{
		return urlRadioButton.isSelected();
	}

	public boolean isImportedFilesButtonSelected()
	{
		return importedFilesRadioBtn.isSelected();
	}

	public String getUrl()
	{
		return urlTextField.getText();
	}

	public T getSelectedItem()
	{
		// Unchecked cast of the combo selection; null when nothing is selected.
		return (T)importedFilesCombo.getSelectedItem();
	}

	public FocusTraversal getFocusTraversal()
	{
		return focusTraversal;
	}

	// ///////////////////////////////////////////// PRIVATE METHODS ///////////////////////////////////////////////

	private String getDeviceTypes()
	{
		// The set removes duplicate types, so devices of types A, A and B give "A, B". A HashSet
		// does not fix the order, so this may also come out as "B, A".
		Set<String> deviceTypes = new HashSet<String>();

		if( devices == null )
		{
			// A null device array leaves the device-type field empty.
			return "";
		}
		for( Device curDev: devices )
		{
			deviceTypes.add( curDev.getDeviceType() );
		}

		StringBuffer sb = new StringBuffer();
		Iterator<String> it = deviceTypes.iterator();
		while( it.hasNext() )
		{
			sb.append( it.next() );
			if( it.hasNext() )
			{
				sb.append( ", " );
			}
		}
		return sb.toString();
	}

	protected void updateFiles()
	{
		// The selection is read before removeAllItems clears it.
		Object selectedFile = importedFilesCombo.getSelectedItem();
		importedFilesCombo.removeAllItems();
		for( Object file : getFiles() )
		{
			importedFilesCombo.addItem( file );
			if( selectedFile != null )
			{
				if( selectedFile.equals( file ))
				{
					// The old selection is swapped for the equal object from the new list, so the
					// combo selects an instance it actually holds.
					selectedFile = file;
				}
			}
		}
		// An uneditable JComboBox ignores an object it does not contain. In that case the first
		// added item, which the model selected automatically, stays selected.
		importedFilesCombo.setSelectedItem( selectedFile );
		
		boolean hasItems = importedFilesCombo.getItemCount() != 0;
		// The radio button stays selected only if the list is non-empty. An empty list therefore
		// also disables the combo on the next line.
		importedFilesRadioBtn.setSelected( hasItems && importedFilesRadioBtn.isSelected());
		importedFilesRadioBtn.setEnabled( hasItems );
		importedFilesCombo.setEnabled( hasItems && importedFilesRadioBtn.isSelected() );
	}

	private final class SwTextFieldListener implements KeyListener
	{
		public void keyPressed( KeyEvent event )
		{
			if( !urlRadioButton.isSelected() )
		    {
	            // doClick fires the action listeners, so RadioButtonListener enables the URL field
	            // and disables the combo.
	            urlRadioButton.doClick();
		    }
		}

		public void keyReleased( KeyEvent event )
		{
		}

		public void keyTyped( KeyEvent event )
		{
		}

	}

	private class RadioButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed( ActionEvent e )
		{
			updateRadioButtonSelection();
		}

		private void updateRadioButtonSelection()
		{
			urlTextField.setEnabled( urlRadioButton.isSelected() );
			// The combo is enabled only in imported-files mode and only when it has items.
			importedFilesCombo.setEnabled( importedFilesRadioBtn.isSelected() && importedFilesCombo.getItemCount() != 0 );
		}

	}

	/**
	 * Attached to the import transaction. It shows a wait dialog while the transaction is working,
	 * then closes it, reports errors and refreshes the combo.
	 */
	private class ImportListenerThread implements ModelObjectListener
	{
		PdmDialog dialog;
		/**
		 * This field is written and read only on the event thread.
		 */
		Transaction.Status status = Transaction.Status.WORKING;

		public ImportListenerThread()
		{
			// The thread only posts the dialog-creating task to the event thread, so the
			// constructor returns at once.
			Thread t = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					// If the import has already finished before the event thread runs this, no
					// wait dialog is shown.
					SwingUtilities.invokeLater( new Runnable()
					{
						@Override
						public void run()
						{
							if( status == Transaction.Status.WORKING )
							{
								dialog = new ImportWaitDialog( FileSelectionPanel.this );
								dialog.showDialog();
							}
						}
					} );
				}
			}, "ImportWaitThread" );
			t.start();
		}

		@Override
		public void modelObjectChanged( ModelObject sender, Object sndrData, Object rcvrData )
		{
			if( sender instanceof Transaction )
			{
				Transaction<?> trans = (Transaction<?>)sender;
				// The stored status lets a still-pending dialog task skip creating the dialog once
				// the import has finished.
				status = trans.getStatus();
				switch( status )
				{
					// ERROR and TIMEOUT show a message and then fall through to the same cleanup
					// as DONE.
					case ERROR:
					case TIMEOUT:
						String errMsg = Translator.translate( TranslationId.FILE_SEL_PNL_IMPORT_ERROR );
						JOptionPane.showMessageDialog( FileSelectionPanel.this, errMsg );
						//$FALL-THROUGH$
					case DONE:
						// The dialog may be null here, because it was never created.
						if( dialog != null )
						{
							dialog.closeDialog();
						}
						// Removing the listener means any later notifications from this
						// transaction are ignored.
						trans.removeListener( this );
						// The combo is refreshed before auto-selection so that it already contains
						// the newly imported file.
						updateFiles();

						Transaction<File[]> fileTrans = (Transaction<File[]>)trans;
						// Auto-selection happens only for exactly one file. A cancelled file
						// dialog leaves the data null, so only the refresh runs. Importing "a.def"
						// selects the item whose getFilename returns "a.def".
						if( fileTrans.getData() != null && fileTrans.getData().length == 1 )
						{
							// Automatically select the newly imported file
							if( importedFilesCombo.isEnabled() )
							{
								for( int i = 0; i < importedFilesCombo.getItemCount(); i++ )
								{
									if( ( (ImportableFile)importedFilesCombo.getItemAt( i ) ).getFilename().equals(
									    fileTrans.getData()[0].getName() ) )
									{
										importedFilesCombo.setSelectedIndex( i );
										break;
									}
								}
							}
						}
					break;
					// Other statuses, such as WORKING, change nothing, and the listener stays
					// attached.
					default:
					break;
				}
			}
		}
	}
}
