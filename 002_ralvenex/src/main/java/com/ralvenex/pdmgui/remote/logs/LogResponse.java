/*
 * Turns every log element in a response into a Log record. Names of children under fl go into a
 * flag set, and each other child's name and value go into xmlData. The getters read one field each
 * by its short tag name and pass Tools.isNull a fallback: "0" for the log type and an empty string
 * for the rest. They expect Log objects taken from getLogs after parseXml has run.
 */
package com.ralvenex.pdmgui.remote.logs;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;
import com.ralvenex.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogResponse extends AbstractResponse {
	public class Log {
		/**
		 * Keyed by child element name, so a child <ts> is stored under "ts"; if a name repeats,
		 * only the last value is kept.
		 */
		public HashMap<String, String> xmlData;

		/**
		 * Log Record Flags
		 */
		private HashSet<String> flags;

		/**
		 * Only flags is created here; parseXml assigns xmlData right after construction.
		 */
		public Log() {
			flags = new HashSet<String>();
		}
	}

	private List<Log> logs;

	public LogResponse(Element src) {
		super(src);
	}

	public String getLogId(Log log) {
		return Tools.isNull(log.xmlData.get("id"), "");
	}

	public String getLogType(Log log) {
		return Tools.isNull(log.xmlData.get("lt"), "0");
	}

	public String getTimeStamp(Log log) {
		return Tools.isNull(log.xmlData.get("ts"), "");
	}

	public String getDeviceId(Log log) {
		return Tools.isNull(log.xmlData.get("did"), "");
	}

	public String getNumber(Log log) {
		return Tools.isNull(log.xmlData.get("nr"), "");
	}

	public String getAppName(Log log) {
		return Tools.isNull(log.xmlData.get("an"), "");
	}

	public String getAppVersion(Log log) {
		return Tools.isNull(log.xmlData.get("av"), "");
	}

	public String getLogLevel(Log log) {
		return Tools.isNull(log.xmlData.get("ll"), "");
	}

	/**
	 * The flags come back in HashSet iteration order rather than document order, and a flag
	 * repeated inside fl appears once.
	 */
	public String[] getFlags(Log log) {
		return log.flags.toArray(new String[log.flags.size()]);
	}

	public String getEventCode(Log log) {
		return Tools.isNull(log.xmlData.get("ec"), "");
	}

	public String getEventStatus(Log log) {
		return Tools.isNull(log.xmlData.get("es"), "");
	}

	public String getLogSpecificData1(Log log) {
		return Tools.isNull(log.xmlData.get("d1"), "");
	}

	public String getLogSpecificData2(Log log) {
		return Tools.isNull(log.xmlData.get("d2"), "");
	}

	@Override
	public void parseXml(Element src) {
		// getElementsByTagName searches all descendants, so log elements at any depth are
		// collected in document order.
		NodeList logList = src.getElementsByTagName("log");

		// The list is replaced on each parse, so calling parseXml again discards the earlier logs.
		this.logs = new ArrayList<Log>();
		for (int i = 0; i < logList.getLength(); i++) {
			Log log = new Log();
			log.xmlData = new HashMap<String, String>();

			NodeList fields = logList.item(i).getChildNodes();
			for (int j = 0; j < fields.getLength(); j++) {
				Node node = fields.item(j);
				// Inside fl, each child's element name is itself the flag, so <fl><x/></fl> adds
				// flag x; what the flag elements contain is ignored.
				if (node.getNodeName().equals("fl")) {
					NodeList flags = node.getChildNodes();
					for (int f = 0; f < flags.getLength(); f++) {
						Node child = flags.item(f);
						log.flags.add(child.getNodeName());
					}
				} else {
					log.xmlData.put(node.getNodeName(),
							DomUtils.getNodeValue(node));
				}
			}

			this.logs.add(log);
		}
	}

	public List<LogResponse.Log> getLogs() {
		return logs;
	}

}
