/*
 * Provides a search bar whose text field and column chooser drive a column filter on the given
 * table. Each caret movement in the field and each column choice calls doFind, which passes the
 * chosen column index and the text to the table and then recolours the field. The colour shows
 * whether the text is empty, rows match or nothing matches, and it is refreshed again after model
 * changes. A button, the Escape key and clear() empty the search.
 */
package com.ralvenex.gui;

import com.ralvenex.pdmgui.presentation.PdmMainTable;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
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

public class FilterPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private PdmMainTable<?> table;
    /**
     * Filled at the end of build with field, chooser and button in that order; callers obtain it
     * through the getter.
     */
    private FocusTraversal focusTraversal;
    private JComboBox columnBox;
    private JTextField patternField;

    public FilterPanel(PdmMainTable<?> table) {
        this.table = table;
        build();
    }

    /**
     * Build the GUI
     */
    private void build() {
        this.setLayout(new GridBagLayout());

        JLabel newLabel = new JLabel();
        newLabel.setText(Translator.translate(TranslationId.FILTER_PNL_SEARCH_FOR));
        // Through setLabelFor below, the label's mnemonic moves focus to the pattern field.
        newLabel.setDisplayedMnemonic(KeyEvent.VK_A);
        this.add(newLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 8, 5, 0), 0, 0));

        patternField = new JTextField();
        patternField.setDocument(new PdmTextFieldLimiter(50l));
        // With fill NONE the field shows at its preferred size, so both sizes fix the width at 150
        // while keeping the default height.
        patternField.setPreferredSize(new Dimension(150, patternField.getPreferredSize().height));
        patternField.setMinimumSize(new Dimension(150, patternField.getPreferredSize().height));
        newLabel.setLabelFor(patternField);
        patternField.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
            }

            // Escape empties the field; consuming the event keeps later handlers from acting on
            // the key.
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    patternField.setText("");
                    e.consume();
                }
            }
        });
        // Caret moves come with each typed or deleted character, so the filter is reapplied while
        // typing; plain cursor moves reapply the same filter.
        patternField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                doFind();
            }
        });
        this.add(patternField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        this.add(new JLabel(Translator.translate(TranslationId.FILTER_PNL_IN)),
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 0), 0, 0));

        // invokeLater delays the recolouring until this model event has been delivered to every
        // listener, so the row count is read after the table has handled the change.
        table.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updatePatternField();
                    }
                });
            }
        });

        columnBox = new JComboBox();
        // Entries follow the table's column order, so the selected index is the column index that
        // doFind passes on; the names are read once here.
        for (int i = 0; i < table.getColumnCount(); i++) {
            columnBox.addItem(table.getColumnName(i));
        }
        columnBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doFind();
            }
        });
        this.add(columnBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        JButton showAllButton = new JButton(Translator.translate(TranslationId.FILTER_PNL_SHOW_ALL));
        showAllButton.setMnemonic(KeyEvent.VK_W);
        showAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.clearColumnFilter();
                patternField.setText("");
            }
        });
        // Grid column 4 stays empty; weightx 1 gives this cell all spare width while the button
        // keeps to the left.
        this.add(showAllButton, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 5, 8), 0, 0));

        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(patternField);
        focusTraversal.addNextComponent(columnBox);
        focusTraversal.addNextComponent(showAllButton);
    }

    /**
     * Clear the column filter and the search field.
     */
    public void clear() {
        table.clearColumnFilter();
        patternField.setText("");
    }

    /**
     * Perform find operation
     */
    private void doFind() {
        table.setColumnFilter(columnBox.getSelectedIndex(), patternField.getText());
        updatePatternField();
    }

    private void updatePatternField() {
        // White for empty text, green while at least one row remains, red when the filter leaves
        // no rows.
        if (patternField.getText().length() > 0) {
            if (table.getRowCount() > 0) {
                patternField.setBackground(new Color(120, 216, 168));
            } else {
                patternField.setBackground(new Color(255, 102, 102));
            }
        } else {
            patternField.setBackground(Color.WHITE);
        }
    }

    /**
     * Put cursor in search field.
     */
    public void setFocusInSearchField() {
        patternField.requestFocusInWindow();
    }

    public FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }
}
