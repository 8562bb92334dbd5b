/*
 * Table model that shows sites as two string columns, site id and description, with translated
 * headers. Rows come from the site manager passed to the superclass, and a listener registered on
 * that manager links the table to the manager's changes.
 */
package com.ralvenex.pdmgui.presentation.sites;

import com.ralvenex.pdmgui.model.PdmManagerListener;
import com.ralvenex.pdmgui.model.sites.Site;
import com.ralvenex.pdmgui.model.sites.SiteManager;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class SiteTableModel extends PdmTableModel<Site> {
    private static final long serialVersionUID = -3146449623943676615L;

    /**
     * Headers are translated once, when the class loads, so a later translation change does not
     * alter them.
     */
    private static String[] COLUMN_NAMES = {
        Translator.translate(TranslationId.SITE_TBL_MODEL_NAME),
        Translator.translate(TranslationId.SITE_TBL_MODEL_DESCRIPTION)
    };
    
    public SiteTableModel(SiteManager siteManager) {
    	super(siteManager);
    	siteManager.addListener(new PdmManagerListener<Site>(this, siteManager));
    }

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
        Site site = getObjectAtRow(rowIndex);
        // Column 0 is the site id and column 1 the description; any other index yields an empty
        // string.
        switch (columnIndex) {
        case 0:
            return site.getSiteId();

        case 1:
            return site.getDescription();
        }
        return "";
    }
	
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }
    

    @Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}
}
