/*
 * Shows user-notification logs as a status line: the constructor subscribes to the LogManager, and
 * each log flagged for user notification is passed to every status panel handed out so far.
 * GetPanel creates a new panel on each call and keeps it in a list, so several views can show the
 * same status at once; nothing in this class removes them. Each panel shows a busy icon while the
 * log reports a running status, and text built from a translated status name plus the log's second
 * data field.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.logs.Log;
import com.ralvenex.pdmgui.model.logs.LogManager;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MainStatusPanel {
	
	public MainStatusPanel(LogManager manager) {
        logManager = manager;
        commonStatusPanels = new ArrayList<CommonStatusPanel>();
        
        // The listener ignores changes whose first argument is not a Log, and Logs not marked for
        // user notification.
        logManager.addListener(new ModelObjectListener() {
			
			@Override
			public void modelObjectChanged(ModelObject object, Object arg1, Object arg2) {
				if (arg1 instanceof Log) {
					Log log = (Log)arg1;
					if (log.isLogTypeUserNotify()) {
						updateStatus(log);
					}
				}
			}
		});
	}
	
    /**
     * A panel created here only receives logs that arrive after this call; earlier statuses are
     * not replayed.
     */
    public JPanel GetPanel() {
        CommonStatusPanel commonStatusPanel = new CommonStatusPanel();
        commonStatusPanels.add(commonStatusPanel);
        
        return commonStatusPanel;
    }

    private void updateStatus(Log log) {
        for (CommonStatusPanel commonStatusPanel : commonStatusPanels) {
            commonStatusPanel.updateStatus(log);
        }
    }

	private ArrayList<CommonStatusPanel> commonStatusPanels;

	private LogManager logManager;

    /**
     * Each constant holds the translated text of the TranslationId with the same name minus ENUM_;
     * the translation is done once, when the enum class is first initialised, so later translation
     * changes do not reach these strings.
     */
    private enum StatusInfo {
    	/**
    	 * Its text is empty, so a log naming this status shows only its parameter text.
    	 */
    	ENUM_STATUS_INFO_PCL_EMPTY_TEXT("") ,
        ENUM_STATUS_INFO_PCL_COM_PORT_INIT(Translator.translate(TranslationId.STATUS_INFO_PCL_COM_PORT_INIT)),
        ENUM_STATUS_INFO_PCL_COM_PORT_FAILED(Translator.translate(TranslationId.STATUS_INFO_PCL_COM_PORT_FAILED)),
        ENUM_STATUS_INFO_PCL_COM_PORT_CLOSED(Translator.translate(TranslationId.STATUS_INFO_PCL_COM_PORT_CLOSED)),
        ENUM_STATUS_INFO_PCL_CU_UNIT_SEARCH(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_UNIT_SEARCH)),
        ENUM_STATUS_INFO_PCL_CU_UNIT_CONNECTED(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_UNIT_CONNECTED)),
        ENUM_STATUS_INFO_PCL_CU_UNIT_NOT_FOUND(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_UNIT_NOT_FOUND)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_READ(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PARAMETER_READ)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_READ_SUCCESS(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PARAMETER_READ_SUCCESS)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_READ_FAILED(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PARAMETER_READ_FAILED)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_WRITE(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PARAMETER_WRITE)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_WRITE_SUCCESS(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PARAMETER_WRITE_SUCCESS)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_WRITE_FAILED(Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PARAMETER_WRITE_FAILED)),
        ENUM_STATUS_INFO_PCL_PAGER_SEARCH(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_SEARCH)),
        ENUM_STATUS_INFO_PCL_PAGER_FOUND(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_FOUND)),
        ENUM_STATUS_INFO_PCL_PAGER_FOUND_NOT_MATCHING_SETTINGS(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_FOUND_NOT_MATCHING_SETTINGS)),
        ENUM_STATUS_INFO_PCL_PAGER_LOST(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_LOST)),
        ENUM_STATUS_INFO_PCL_PAGER_REMOVED(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_REMOVED)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_READ)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_ABORT(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_ABORT)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ_RETRYING(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_READ_RETRYING)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ_SUCCESS(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_READ_SUCCESS)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ_FAILED(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_READ_FAILED)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_WRITE)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_RETRYING(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_RETRYING)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_SUCCESS(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_SUCCESS)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_FAILED(Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_FAILED)); 
       
        private String displayString;
		
        private StatusInfo(String displayString) {
            this.displayString = displayString;
        }
		
        public String toString(){
            return displayString;
        }
    }

    private class CommonStatusPanel extends JPanel {
        private static final long serialVersionUID = 5053899556169347096L;
		
        private static final String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy_small.gif";
        private JLabel statusIcon;
        private JLabel statusText;

        private CommonStatusPanel() {
            
        	this.setLayout(new GridBagLayout());
            
            statusIcon = new JLabel();
            // The icon and text sit side by side in one row; only the text column has horizontal
            // weight, so extra width goes to the text.
            this.add(statusIcon, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,4,0,0), 0, 0));
            statusText = new JLabel();
            statusText.setOpaque(true);
            statusText.setForeground(Color.BLUE);
            this.add(statusText, new GridBagConstraints(3, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,4,0,0), 0, 0));     
        }
        private void updateStatus(Log log) {
            if (log.isStatusRunning()) {
                // A new icon is loaded from the classpath on each running update; the busy image
                // is cleared once a log arrives that is not running.
                statusIcon.setIcon(new ImageIcon(getClass().getResource(BUSY_ICON_PATH)));
            } else {
                statusIcon.setIcon(null);
            }
            // The first data value is prefixed with ENUM_ to form a constant name: a value of
            // STATUS_INFO_PCL_PAGER_LOST selects ENUM_STATUS_INFO_PCL_PAGER_LOST and its
            // translated text, which is then followed directly by the second data value with no
            // separator.
            String stringStatusEnum = enumStringHelper.getString("ENUM_" + log.getLogData1());
            String stringInfoParams = log.getLogData2();
            statusText.setText(stringStatusEnum + stringInfoParams);
        }

        /**
         * Each panel holds its own helper; it keeps no state, so any instance gives the same
         * results.
         */
        EnumStringHelper enumStringHelper = new EnumStringHelper();
		
        public class EnumStringHelper{

            /**
             * Unknown names make valueOf throw IllegalArgumentException, which is caught so the
             * status part of the text is empty rather than the update failing.
             */
            public String getString(String statusInfo){
                String displayString = "";
				
                try{
                	displayString = StatusInfo.valueOf(statusInfo).toString();
                }catch(IllegalArgumentException e){
                	return displayString;
                }
				
                return displayString;
            }
        }
	}
}
