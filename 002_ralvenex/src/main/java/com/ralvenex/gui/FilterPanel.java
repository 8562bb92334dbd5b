package com.ralvenex.gui;

import com.ralvenex.pdmgui.presentation.PdmTable;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

@SuppressWarnings("unchecked")
public class FilterPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/** Tabelle, die gefiltert wird. */
	private PdmTable<?> table;
	
	/** Fokus-Traversal zum Setzen des Fokus. */
	private FocusTraversal focusTraversal;
	
	/** ComboBox zur Auswahl der Spalte, in der nach Elementen gesucht wird. */  		    
	private JComboBox columnBox;
	
	/** Spalten, die in {@link FilterPanel#columnBox} nicht angezeigt werden. */
	private Set<Integer> excludedColumns = null;
	
	/**
	 * Mapping von Selektion im {@link FilterPanel#columnBox} zu Spalten des {@link FilterPanel#table}s.
	 * 
	 * Beachte: Wenn Spalten aus {@link FilterPanel#excludedColumns} vor einem not excluded Ausgewählten Index in 
	 * {@link FilterPanel#table} positioniert sind, so entspricht die Selektion aus {@link FilterPanel#columnBox} nicht
	 * mehr der Spalte in {@link FilterPanel#table}.  
	 */
	private Map<Integer, Integer> selectionToModelIndex;
	
	/** TextField, in dem der Suchbegriff eingetragen wird. */
	private JTextField patternField;

	private JTextField currentCell;	
	
	/**
	 * Without an exclusion set, every model column is offered in the column box.
	 */
	public FilterPanel(PdmTable<?> table) {
		this.table = table;
		build();
	}
	
	/**
	 * The given model column indices are left out of the column box, so box positions and model
	 * indices differ; selectionToModelIndex maps between them.
	 */
	public FilterPanel(PdmTable<?> table, Set<Integer> excludedColumns) {
		this.table = table;
		this.excludedColumns = excludedColumns;
		build();
	}
	
	private void build() {		
		setLayout(new GridBagLayout());

		// Labels
		JLabel searchForLabel = new JLabel();
		searchForLabel.setText(Translator.translate(TranslationId.FILTER_PNL_SEARCH_FOR));
		searchForLabel.setDisplayedMnemonic(KeyEvent.VK_A); // ALT-A
		add(searchForLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 8, 5, 0), 0, 0));
		
		// Filter PatternField
		patternField = new JTextField();
		// The document caps the pattern at 50 characters, so filters never see longer input.
		patternField.setDocument(new PdmTextFieldLimiter(50));	// 50 Zeichen maximal.
		// Width is fixed at 150 while the height keeps the look-and-feel default; preferred and
		// minimum size both need setting, or GridBagLayout may collapse the field when space runs
		// short.
		patternField.setPreferredSize(new Dimension(150, (int) patternField.getPreferredSize().getHeight()));
		patternField.setMinimumSize(new Dimension(150, (int) patternField.getPreferredSize().getHeight()));
		searchForLabel.setLabelFor(patternField);
		patternField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
			}
			// Escape clears the pattern; the resulting caret update re-runs doFind, so clearing
			// the text also lifts the filter.
			public void keyPressed(KeyEvent keyEvent) {
				if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
					patternField.setText("");
					keyEvent.consume();
				}
			}
		});		patternField.addCaretListener(new CaretListener() {
			// Caret updates fire on every insert and delete, so filtering is live while typing;
			// they also fire on plain caret moves, which repeat the same filter.
			public void caretUpdate(CaretEvent e) {
				FilterPanel.this.doFind();
			}
		});
		add(patternField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));			

        // in Label
		JLabel inLabel = new JLabel(Translator.translate(TranslationId.FILTER_PNL_IN));
		add(inLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		
		// Reagiere auf Bearbeitung der Tabelle, um Suchmuster ggf. einzufärben
		table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Wir warten, bis das letzte TableModelEvent abgearbeitet wurde, bis
				// das Suchmuster hinsichtlich Nicht-Auffindens eingefärbt wird.
				SwingUtilities.invokeLater(new Runnable() {
					// Deferred so the colour is decided after the table has handled all pending
					// model events; checking at once could read a stale row count.
					public void run() {
						updatePatternField();
					}
				});
			}
		});		
		
		// Spalten in denen gesucht werden kann
		selectionToModelIndex = new HashMap<Integer, Integer>(); 
        columnBox = new JComboBox();
		int columnCount = table.getModel().getColumnCount();
        int idx = 0;
        for (int i = 0; i < columnCount; i++) {
        	// The loop index is never negative, so this branch never skips anything.
        	if (i == -1)	// Ausgeblendete Spalten mit Index -1 nicht anzeigen und berücksichtigen
        		continue;
        	else if (excludedColumns != null && excludedColumns.contains(new Integer(i)) == true) // Ausgeschlossene Spalten
        																						   // nicht berücksichtigen
        		continue;
        	String header = table.getModel().getColumnName(i);
            columnBox.addItem(header);
            // idx only counts shown columns: with columns 0 and 1 excluded, box entry 0 maps to
            // model column 2.
            selectionToModelIndex.put(idx++, i);
        }
        // The stored selection is keyed by the table's class name, so all tables of one class
        // share it.
        String sKey = table.getClass().getCanonicalName() + ".selectedFilterColumn";
        // The stored value is a box position, not a model column; if the exclusion set or column
        // count has changed, it may point to another column or lie out of range, in which case
        // it is ignored.
        int selection = UserSettings.getInstance().getInteger(sKey, columnBox.getSelectedIndex());
        if (selection >= -1 && selection < columnBox.getItemCount())
        	columnBox.setSelectedIndex(selection);
        // The listener is added after the stored selection is applied, so building the panel
        // triggers no filtering.
        columnBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FilterPanel.this.doFind();
			}
        });
        add(columnBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        // Button "Show All"
        JButton showAllButton = new JButton(Translator.translate(TranslationId.FILTER_PNL_SHOW_ALL));
        showAllButton.setMnemonic(KeyEvent.VK_W);
        showAllButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		table.clearColumnFilter();
        		patternField.setText("");
        	}
        });
        add(showAllButton, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 8), 0, 0));

        currentCell = new JTextField();
        // currentCell has zero preferred, minimum and maximum width, so it takes only space that
        // weight 1.0 hands out in the layout.
        currentCell.setPreferredSize(new Dimension(0, (int) patternField.getPreferredSize().getHeight()));
        currentCell.setMinimumSize(new Dimension(0, (int) patternField.getPreferredSize().getHeight()));
        currentCell.setMaximumSize(new Dimension(0, (int) patternField.getPreferredSize().getHeight()));
        currentCell.setEditable(false);
        add(currentCell, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 8), 0, 0));
		
		// Fokus umschalten
		focusTraversal = new FocusTraversal();
		// Traversal order is pattern field, column box, then Show All button; currentCell is not
		// included.
		focusTraversal.addNextComponent(patternField);
		focusTraversal.addNextComponent(columnBox);
		focusTraversal.addNextComponent(showAllButton);
	}

	/**
	 * Alle Filter in der {@link PdmTable} entfernen.
	 */
	public void clear() {
		table.clearColumnFilter();
		patternField.setText("");
	}

	/**
	 * Falls back to the raw box position when it has no mapping, e.g. -1 when nothing is selected.
	 */
	private int getSelectedColumnIndex() {
		int selectionIdx = columnBox.getSelectedIndex();
		Integer columnIdx = selectionToModelIndex.get(new Integer(selectionIdx));
		return columnIdx != null ? columnIdx : selectionIdx;
	}	
	
	private void doFind() {
		String sKey = table.getClass().getCanonicalName() + ".selectedFilterColumn";
		// Each search stores the current box position, so the next panel for this table class
		// starts with it.
		UserSettings.getInstance().setInteger(sKey, columnBox.getSelectedIndex());
		// The pattern is passed unchanged; an empty string goes to setColumnFilter just like any
		// other pattern.
		table.setColumnFilter(getSelectedColumnIndex(), patternField.getText());
		updatePatternField();
	}
	
	/**
	 * Färbe das Suchmuster ein, wenn keine Filterung möglich war.  
	 */
	private void updatePatternField() {
		// Green means rows remain, red means the filter left none; the row count is taken after
		// filtering.
		if (patternField.getText().length() > 0) { // Suche aktiv
			if (table.getRowCount() > 0) { // Suche erfolgreich
				patternField.setBackground(new Color(120, 216, 168)); // grün
			}
			else { // Keine Eintraege in der gesuchten Spalte vorhanden
				patternField.setBackground(new Color(255, 102, 102)); // rot
			}
		}
		else {	// Suche nicht aktiv   
			patternField.setBackground(Color.WHITE);
		}
	}
	
	public void setFocusInSearchField() {
		patternField.requestFocusInWindow();
	}

	/**
	 * @return Den {@link FocusTraversal} dieses {@link FilterPanel}s.
	 */
	public FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	public void setCurrentCellValue(String value) {
		currentCell.setText(value);
	}
}
