/*
 * Builds the error dialog shown when imported call numbers have an invalid format, plus a second
 * dialog listing the per-number messages. The constructor stores the message list and wires both
 * button listeners. After that, showNumberDetailsDialog shows an option dialog whose only options
 * are those two buttons. OK closes the option pane by setting its value. Details opens a
 * read-only, scrollable text area built from the list, and leaves the first dialog open.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * This dialog appears when import storage pool file contains call numbers
 * with invalid format
 *
 */
public class ImportInvalidNumbersDialog
{
    /**
     * Created once per instance and passed as a custom option to JOptionPane.showOptionDialog, so
     * its listener, not JOptionPane itself, has to close the pane.
     */
    private JButton detailButton = new JButton(Translator.translate(TranslationId.VSIM_PNL_IMPORT_NUM_FORM_DET));
    private JButton okButton = new JButton(Translator.translate(TranslationId.VSIM_PNL_IMPORT_NUM_FORMAT_OK));

    // Contains error messages for all imported vsims
    private List<String> details = new ArrayList<String>();


    /**
     * Replaces the default empty list with the caller's list, which must be non-null before
     * Details is clicked. This component becomes the parent of the details dialog, which can
     * differ from the parent given to showNumberDetailsDialog.
     */
    public ImportInvalidNumbersDialog(Component component, List<String> details)
    {
        this.details = details;

        setupButtonListeners(component);
    }

    private void setupButtonListeners(final Component parentComp)
    {
        okButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent event)
            {
                Object source = event.getSource();
                // The button sits inside the JOptionPane that showOptionDialog created, so walking
                // up its parents finds that pane. Setting the pane's value is what makes
                // JOptionPane hide its dialog.
                JOptionPane optionPane = getOptionPane((JComponent)source);
                optionPane.setValue(JOptionPane.OK_OPTION);
            }
        });

        detailButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Ten rows by ten columns sets the preferred size of the visible area; longer
                // lists scroll inside the JScrollPane.
                JTextArea textField = new JTextArea(10, 10);
                textField.setBorder(new EmptyBorder(new Insets(0, 5, 0, 0)));

                textField.setEditable(false);
                textField.setText(getNumberDetailsMessage());
                // Moves the caret to the start so the scroll pane opens at the first message
                // rather than the end of the text.
                textField.setCaretPosition(0);
                JScrollPane scrollPane = new JScrollPane(textField);
                scrollPane.setBorder(new EmptyBorder(new Insets(10, 0, 0, 0)));

                // The message array shows the translated heading above the scroll pane in one
                // information dialog.
                JOptionPane.showMessageDialog(parentComp,
                    new Object[]
                    {Translator.translate(TranslationId.VSIM_PNL_IMPORT_NUM_FORM_MSG), scrollPane},
                    Translator.translate(TranslationId.VSIM_PNL_IMPORT_NUM_FORM_DET), JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }


    public void showNumberDetailsDialog(Component parentComp)
    {
        // The custom dialog
        Object[] options =
        {okButton, detailButton};

        // detailButton is passed as the initial value, so it is the option selected when the
        // dialog opens. The return value is ignored because the buttons' own listeners do the
        // work.
        JOptionPane.showOptionDialog(parentComp, Translator.translate(TranslationId.VSIM_PNL_IMPORT_NUM_FORM_ERROR),
            Translator.translate(TranslationId.VSIM_PNL_SAVE_CONT_ERROR_TITLE), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
            options, options[1]);
    }

    private String getNumberDetailsMessage()
    {
        StringBuilder stringBuilder = new StringBuilder();

        // Ends every entry with a newline, so two messages give "a\nb\n". An empty list gives an
        // empty string.
        for (String str : details)
        {
            stringBuilder.append(str);
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();

    }

    /* find the optionpane that contains the specified component */
    private JOptionPane getOptionPane(JComponent c)
    {
        // Recurses up the parent chain until it reaches a JOptionPane. The component must actually
        // be inside one, because the walk has no other stopping point.
        Object option = null;
        if (c instanceof JOptionPane)
            option = (JOptionPane) c;
        else
            option = getOptionPane((JComponent) c.getParent());
        return (JOptionPane) option;
    }
}
