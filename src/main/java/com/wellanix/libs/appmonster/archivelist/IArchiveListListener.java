/*
 * Callbacks through which ArchiveList reports loaded archives, absence, changes and readiness.
 */
package com.wellanix.libs.appmonster.archivelist;

public interface IArchiveListListener {

	void onArchiveGenerated(DataArchive item);

	void onArchiveNotFound();

	void onDataChanged();

	void onReady();

}
