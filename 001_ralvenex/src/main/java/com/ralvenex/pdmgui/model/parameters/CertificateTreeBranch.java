/*
 * Holds parsed certificate definitions in two ordered lists, root certificates and client
 * certificates, which a builder fills through the add methods. Readers get fresh arrays of either
 * list, or of both joined with roots first. setCertificateValues later pushes loaded values into
 * the stored certificates by symbolic name.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.parameters.v2.Certificate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Stores certificate parameter definitions as an organised tree structure.
 * The top level contains certificates which are root certificates, followed by
 * relevant client certificates
 */
public class CertificateTreeBranch implements Serializable {

	private static final long serialVersionUID = -1570648093468477335L;

	/**
	 * Kept apart from the client list so that getCertificates can put roots first and find can
	 * search them first.
	 */
	private ArrayList<Certificate> rootCertificates = new ArrayList<Certificate>();

	private ArrayList<Certificate> clientCertificates = new ArrayList<Certificate>();

	public void addRootCertificate(Certificate certificate) {
		rootCertificates.add(certificate);
	}

	public void addClientCertificate(Certificate certificate) {
		clientCertificates.add(certificate);
	}

	public Certificate[] getRootCertificates() {
		return rootCertificates.toArray(new Certificate[rootCertificates.size()]);
	}

	public Certificate[] getClientCertificates() {
		return clientCertificates.toArray(new Certificate[clientCertificates.size()]);
	}

	public Certificate[] getCertificates() {
		Certificate[] certs = new Certificate[rootCertificates.size()
				+ clientCertificates.size()];
		Certificate[] roots = getRootCertificates();
		Certificate[] clients = getClientCertificates();
		// Roots fill the front and clients start at index roots.length, so 2 roots and 1 client
		// give [root0, root1, client0].
		System.arraycopy(roots, 0, certs, 0, roots.length);
		System.arraycopy(clients, 0, certs, roots.length, clients.length);
		return certs;
	}

	public void setCertificateValues(Map<String, String> certificates) {
		for (String certificateName : certificates.keySet()) {
			// Map entries whose name matches no stored certificate are skipped without error.
			Certificate cert = find(certificateName);
			if (cert != null) {
				cert.setCertificate(certificates.get(certificateName));
			}
		}
	}

	/**
	 * Returns the first certificate with an equal symbolic name, searching roots before clients,
	 * so a root wins if both lists share a name; returns null when nothing matches.
	 */
	private Certificate find(String certificateName) {
		for (Certificate certificate : rootCertificates) {
			if (certificate.getSymbolicName().equals(certificateName)) {
				return certificate;
			}
		}
		for (Certificate certificate : clientCertificates) {
			if (certificate.getSymbolicName().equals(certificateName)) {
				return certificate;
			}
		}
		return null;
	}
}
