/*
 * A serializable holder of one release's version, description and release URL, filled in through
 * setters; being Serializable lets it be carried as an Intent extra.
 */
package com.talvitia;

import java.io.Serializable;

/**
 * A new version announced by checkversion; travels in the newVersion broadcast.
 */
public class VersionInfo implements Serializable {
	private String version;
	private String description;
	private String releaseUrl;

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReleaseUrl() {
		return releaseUrl;
	}

	public void setReleaseUrl(String releaseUrl) {
		this.releaseUrl = releaseUrl;
	}
}
