/*
 * Shows the latest user-notify status in every status bar panel this class hands out. The
 * constructor subscribes to the LogManager, and each Log of user-notify type is passed through
 * updateStatus to every panel made so far by GetPanel. A panel shows a busy icon while the log's
 * status is running. Its text is the log's first data field mapped to a translated StatusInfo
 * label, followed by the second field. A panel created after a log arrives stays blank until the
 * next matching log.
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

/**
 * This class handles status bar entries for all windows of main frame displayed.
 *
 */
public class MainStatusPanel {
    /**
     * One status bar strip, with a busy icon in grid column 2 and a blue text label in column 3,
     * both on row 1.
     */
    private class CommonStatusPanel extends JPanel {
        private static final long serialVersionUID = 5053899556169347096L;
        private static final String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy_small.gif";
        private JLabel statusIcon, statusText;
        EnumStringHelper enumStringHelper = new EnumStringHelper();

        private CommonStatusPanel() {
            setLayout(new GridBagLayout());
            statusIcon = new JLabel();
            add(statusIcon, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,4,0,0), 0, 0));
            statusText = new JLabel();
            // Opaque so the label paints its own background behind the blue text.
            statusText.setOpaque(true);
            statusText.setForeground(Color.BLUE);
            // Weight 1.0 gives the text column all extra width while the icon column keeps its own
            // size. Fill NONE keeps the label at its preferred size, anchored left with a 4 pixel
            // gap.
            add(statusText, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,4,0,0), 0, 0));
        }

        /**
         * The icon is loaded from the classpath for each running log and cleared otherwise, so it
         * reflects only the most recent log.
         */
        private void updateStatus(Log newLog)
        {
            if(newLog.isStatusRunning()) {
                statusIcon.setIcon(new ImageIcon(getClass().getResource(BUSY_ICON_PATH)));
            } else {
                statusIcon.setIcon(null);
            }
            // Prefixing ENUM_ turns a code such as STATUS_INFO_PCL_PAGER_LOST into the constant
            // name ENUM_STATUS_INFO_PCL_PAGER_LOST. An unmatched code, including a null field
            // which becomes ENUM_null, yields an empty label.
            String statusString = enumStringHelper.getString("ENUM_"+newLog.getLogData1());
            String logData2 = newLog.getLogData2();
            // The second field is appended with no separator, so any spacing must come from the
            // texts themselves.
            statusText.setText(statusString+logData2);
        }


        public class EnumStringHelper {
            /**
             * Looks up the StatusInfo constant by its exact, case-sensitive name and returns its
             * display text, or an empty string when valueOf rejects the name.
             */
            public String getString(String code)
            {
                try {
                StatusInfo status = StatusInfo.valueOf(code);
                return status.toString();
                } catch(IllegalArgumentException ex) {
                    return ""; // unknown status code
                }
            }
        }
    }

    /**
     * Each constant's text is translated once, when the enum is first initialized, and later
     * lookups return that stored string.
     */
    private enum StatusInfo
    {
        /**
         * Blank entry, so a log can clear the label part of the text while its second data field
         * is still shown.
         */
        ENUM_STATUS_INFO_PCL_EMPTY_TEXT ("") ,

        ENUM_STATUS_INFO_PCL_COM_PORT_INIT( Translator.translate(TranslationId.STATUS_INFO_PCL_COM_PORT_INIT)),
        ENUM_STATUS_INFO_PCL_COM_PORT_FAILED( Translator.translate(TranslationId.STATUS_INFO_PCL_COM_PORT_FLD)),
        ENUM_STATUS_INFO_PCL_COM_PORT_CLOSED( Translator.translate(TranslationId.STATUS_INFO_PCL_COM_PORT_CLSD)),

        ENUM_STATUS_INFO_PCL_CU_UNIT_SEARCH( Translator.translate(TranslationId.STATUS_INFO_PCL_CU_UNIT_SEARCH)),
        ENUM_STATUS_INFO_PCL_CU_UNIT_CONNECTED( Translator.translate(TranslationId.STATUS_INFO_PCL_CU_UNIT_CNCTD)),
        ENUM_STATUS_INFO_PCL_CU_UNIT_NOT_FOUND( Translator.translate(TranslationId.STATUS_INF_PCL_CU_UNT_NOT_FND)),

        ENUM_STATUS_INFO_PCL_CU_PARAMETER_READ( Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PARAM_READ)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_READ_SUCCESS( Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PRM_RD_SUC)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_READ_FAILED( Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PRM_RD_FLD)),

        ENUM_STATUS_INFO_PCL_CU_PARAMETER_WRITE( Translator.translate(TranslationId.STATUS_INFO_PCL_CU_PRM_WRITE)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_WRITE_SUCCESS( Translator.translate(TranslationId.STATUS_INF_PCL_CU_PRM_WRT_SUC)),
        ENUM_STATUS_INFO_PCL_CU_PARAMETER_WRITE_FAILED( Translator.translate(TranslationId.STATUS_INF_PCL_CU_PRM_WRT_FLD)),

        ENUM_STATUS_INFO_PCL_PAGER_SEARCH( Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_SEARCH)),
        ENUM_STATUS_INFO_PCL_PAGER_FOUND( Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_FOUND)),
        ENUM_STATUS_INFO_PCL_PAGER_FOUND_NOT_MATCHING_SETTINGS( Translator.translate(TranslationId.STATUS_INF_PCL_PGR_WRNG_STNGS)),

        ENUM_STATUS_INFO_PCL_PAGER_LOST( Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_LOST)),
        ENUM_STATUS_INFO_PCL_PAGER_REMOVED( Translator.translate(TranslationId.STATUS_INFO_PCL_PAGER_REMOVED)),


        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ( Translator.translate(TranslationId.STATUS_INFO_PCL_PGR_PRM_READ)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_ABORT( Translator.translate(TranslationId.STATUS_INFO_PCL_PGR_PRM_ABORT)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ_RETRYING( Translator.translate(TranslationId.STAT_INFO_PCL_PGR_PRM_RD_RETR)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ_SUCCESS( Translator.translate(TranslationId.STATUS_INF_PCL_PGR_PRM_RD_SUC)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_READ_FAILED( Translator.translate(TranslationId.STATUS_INF_PCL_PGR_PRM_RD_FLD)),

        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE( Translator.translate(TranslationId.STATUS_INFO_PCL_PGR_PRM_WRITE)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_RETRYING( Translator.translate(TranslationId.STAT_INF_PCL_PER_PRM_WRT_RETR)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_SUCCESS( Translator.translate(TranslationId.STAT_INFO_PCL_PGR_PRM_WRT_SUC)),
        ENUM_STATUS_INFO_PCL_PAGER_BEEP_CODE_PARAMETER_ILLEGAL( Translator.translate(TranslationId.STAT_INFO_PCL_PGR_BP_CODE_ERR)),
        ENUM_STATUS_INFO_PCL_PAGER_PARAMETER_WRITE_FAILED( Translator.translate(TranslationId.STAT_INFO_PCL_PGR_PRM_WRT_FLD));

        private String displayString;
        StatusInfo(String displayString){ this.displayString = displayString; }
        /**
         * Returns the display text rather than the constant name, and that text is what
         * EnumStringHelper hands to the panel.
         */
        public String toString(){ return displayString; }
    }

    /**
     * Every panel handed out by GetPanel, and each one receives every update.
     */
    private ArrayList<CommonStatusPanel> commonStatusPanels;
    private LogManager logManager;

    public MainStatusPanel(LogManager logManager)
    {
        this.logManager = logManager;
        commonStatusPanels = new ArrayList<CommonStatusPanel>();
        // Only Log arguments of user-notify type reach the panels, and other notifications are
        // ignored.
        logManager.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject model, Object arg,
                    Object auxArg) {
                if(arg instanceof Log) {
                    Log newLog = (Log)arg;
                    if(newLog.isLogTypeUserNotify()) {
                        updateStatus(newLog);
                    }
                }
            }});
    }


    /**
     * Creates and registers a new panel on each call, so calling it once per window gives each
     * window its own strip, kept in step with the others.
     */
    public JPanel GetPanel()
    {
        CommonStatusPanel newCommonStatusPanel = new CommonStatusPanel();
        commonStatusPanels.add(newCommonStatusPanel);
        return newCommonStatusPanel;
    }


    /**
     * Pushes one log to every registered panel, in the order the panels were created.
     */
    private void updateStatus(Log newLog)
    {
        for(CommonStatusPanel comSP : commonStatusPanels) {
            comSP.updateStatus(newLog);
        }
    }
}
