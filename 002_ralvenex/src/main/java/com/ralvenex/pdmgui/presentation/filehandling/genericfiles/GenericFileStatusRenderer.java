/*
 * Table cell renderer that draws a GenericFile's job state either as a shared progress bar or as a
 * status icon from an ImageRenderer. The constructor maps DownloadStatus values to icon resources
 * and registers COMPLETE and IDLE without an icon. getTableCellRendererComponent shows the bar for
 * a DOWNLOADING job with non-negative progress, an icon with a text label for download and delete
 * jobs, and a bare icon otherwise.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.presentation.ImageRenderer;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GenericFileStatusRenderer extends DefaultTableCellRenderer {
	private Logger logger = Logger.getLogger(this.getClass().getName());
	private static final long serialVersionUID = -7474282464036647632L;

	private static final String PENDING_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadPending.gif";
	private static final String SCHEDULED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadScheduled.png";
	private static final String STARTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadStarted.gif";
	private static final String FAILED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadFailed.gif";

	private ImageRenderer imageRenderer;
	private JProgressBar progressBar;
	private DeviceGenericFilesTableModel model;

	public GenericFileStatusRenderer(DeviceGenericFilesTableModel model) {
		super();
		this.model = model;

		// One bar serves every cell; Swing paints a renderer component immediately after
		// configuring it, so setting its value on each call is enough. The 0–100 range makes
		// progress a percentage, and the painted string shows that percentage.
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setBorderPainted(false);
		progressBar.setStringPainted(true);

		imageRenderer = new ImageRenderer();
		// COMPLETE and IDLE use the one-argument add, so no icon image is supplied for them.
		imageRenderer.add(DownloadStatus.COMPLETE);
		imageRenderer.add(DownloadStatus.IDLE);
		// Statuses share three icons: SCHEDULED and FAILURE_RETRY use the scheduled icon,
		// REQUEST_SENT, ACCEPTED and PENDING use the pending icon, and the aborting, cancelling,
		// cancelled and FAILURE_* statuses use the failed icon.
		imageRenderer.add(DownloadStatus.SCHEDULED, new ImageIcon(this
				.getClass().getResource(SCHEDULED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_RETRY, new ImageIcon(this
				.getClass().getResource(SCHEDULED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.DOWNLOADING, new ImageIcon(this
				.getClass().getResource(STARTED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.REQUEST_SENT, new ImageIcon(this
				.getClass().getResource(PENDING_ICON_PATH)));
		imageRenderer.add(DownloadStatus.ACCEPTED, new ImageIcon(this.getClass()
				.getResource(PENDING_ICON_PATH)));
		imageRenderer.add(DownloadStatus.PENDING, new ImageIcon(this.getClass()
				.getResource(PENDING_ICON_PATH)));
		imageRenderer.add(DownloadStatus.ABORTING, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.CANCELLING, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.CANCELLED, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_REJECTED, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_TRANSPORT, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_TIMEOUT, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_ABORTED, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_DEVICE, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_BUSY, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));
		imageRenderer.add(DownloadStatus.FAILURE_STOPPED, new ImageIcon(this
				.getClass().getResource(FAILED_ICON_PATH)));

		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		
		// The cell value must be a GenericFile. Any other type throws ClassCastException, and a
		// null value throws NullPointerException in the log call below.
		GenericFile theFile = (GenericFile) value;
		Component component = null;
		String titleText = null;

		logger.fine("GenericFileStatusRenderer - File name = "
				+ theFile.getFilename() + ". Job type = "
				+ theFile.GetJobType() + ". Status = "
				+ theFile.GetJobStatus() + ". Progress = "
				+ theFile.GetJobProgress());

		// Check if the status is DOWNLOADING with a known progress, and if so,
		// show a progress bar
		if (theFile.GetJobStatus() == DownloadStatus.DOWNLOADING
				&& theFile.GetJobProgress() >= 0) {
			// Example: a DOWNLOADING job at progress 42 shows the bar at 42 with its percentage
			// text, while a negative progress falls through to the icon branches.
			progressBar.setValue(theFile.GetJobProgress());
			component = progressBar;
		}
		// If the type is download or delete return a component with matching
		// icon and description
		else if ((theFile.GetJobType() == DownloadType.GENERICFILE_DOWNLOAD)
				|| (theFile.GetJobType() == DownloadType.GENERICFILE_DELETE)) {
			if (theFile.GetJobStatus() == DownloadStatus.DOWNLOADING) {
				// A downloading job is labelled with its status alone; any other status gets the
				// job type's text, a space, and then the status text.
				titleText = theFile.GetJobStatus().toString();
			} else {
				titleText = theFile.GetJobType().toString() + " "
						+ theFile.GetJobStatus().toString();
			}

			// This overload takes the label text; the else branch below uses the overload without
			// text, so other job types show only the icon.
			component = imageRenderer.getTableCellRendererComponent(table,
					theFile.GetJobStatus(), isSelected, hasFocus, row, col,
					titleText);
		} else {
			// Other job types: icon without description
			component = imageRenderer.getTableCellRendererComponent(table,
					theFile.GetJobStatus(), isSelected, hasFocus, row, col);
		}

		return component;
	}
}
