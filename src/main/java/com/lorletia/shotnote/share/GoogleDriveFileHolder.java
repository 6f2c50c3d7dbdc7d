package com.lorletia.shotnote.share;

/**
 * The id and name of a Drive file as a DriveServiceHelper request returns them. The id stays null
 * when a search finds no file.
 */
public class GoogleDriveFileHolder {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
