package com.wellavio.cloud.notes.selfchat;

/**
 * Callbacks that let sync code drive the folder list's refresh spinner and reloads.
 */
public interface RefreshUiInterface {
	public void startRefresh();
	public void stopRefresh();
	public void onDownloadFoldr();
	public void onDownloadFile();
}
