package com.ralvenex.pdmgui.presentation.parameters;

import static com.ralvenex.util.translation.TranslationId.*;
import static com.ralvenex.util.translation.Translator.translate;

import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for a parameter version cell.
 * 
 * If the version is a hash, display 'OK' if a definition file exists or 'NOK' if not
 * (the hash itself if no definition manager is set).
 * 
 * If it is a normal parameter version, display the version and display an error if no definition file or an
 * acceptable compatibility definition exists.
 * If an acceptable compatibility definition exists, show its version in the tooltip.
 */
public class ParameterVersionRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 2515573724729720182L;
    /**
     * A null manager turns off all definition lookups; cells then show the raw version in black.
     */
    private DefinitionManager definitionManager = null;

    public ParameterVersionRenderer () {
    	definitionManager = null;
    }
    
    public ParameterVersionRenderer (DefinitionManager theDefinitionManager) {
    	this.definitionManager = theDefinitionManager;
    }
    
    @Override
    public Component getTableCellRendererComponent (JTable table,
                                                    Object value,
                                                    boolean isSelected,
                                                    boolean hasFocus,
                                                    int row,
                                                    int column) {
        
    	// The cell value must be the row's HasParameters object itself, not a version string, or
    	// this cast fails.
    	HasParameters obj = (HasParameters) value;
    	String parameterVersion = obj.getParameterVersion();
        if (ParameterVersion.isHash(parameterVersion)) {
            
        	// Without a manager the hash cannot be checked, so the hash itself is shown.
        	if ( definitionManager == null ) {
        		setText (parameterVersion);
                setToolTipText (null);
                setForeground (Color.BLACK);
        	} else {
	        	if ( definitionManager.hasDefinition ( obj.getDeviceType(), parameterVersion) ) {
	                setText (translate (PARM_VERREND_OK));
	                setToolTipText (translate (PARM_VERREND_COMPATI_OK_HASH));
	                setForeground (Color.BLACK);
	            } else {
	                setText (translate (PARM_VERREND_NOK));
	                setToolTipText (translate (PARM_VERREND_COMPATI_ERR_HASH));
	                setForeground (Color.RED);
	            }
        	}
        } else {
            setText (parameterVersion);

            if ( definitionManager == null ) {
            	setToolTipText (null);
                setForeground (Color.BLACK);
            } else {
	            // An exact definition wins over a compatible one. The dark red (160, 0, 0) marks
	            // "usable through a compatible definition"; bright red marks "no definition at
	            // all".
	            DefinitionFile defFile = definitionManager.getCompatibleDefinition (obj.getDeviceType(), parameterVersion);
	            if (definitionManager.hasDefinition ( obj.getDeviceType(), parameterVersion)) {
	                setToolTipText ( null );
	                setForeground (Color.BLACK);
	            } else {
	                if (defFile != null) {
	                  String compatibleVersion = translate (PARM_VERREND_COMPATIBILITY_VER);
	                  setToolTipText ( compatibleVersion + " " + defFile.getParameterVersion () );
	                  setForeground (new Color (160, 0, 0));
	                } else {
	                    setToolTipText (translate (PARM_VERREND_COMPATIBILITY_ERR));
	                    setForeground (Color.RED);
	                }                  
	            }
            }
        }
        
        return this;
    }
}
