/*
 * Depth-first search below a start directory for the first directory named like the wanted parent,
 * ignoring case, returning the first entry inside it named like the wanted child, or null.
 */
package com.wellanix.libs.appmonster.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class DirFinder {
	private String mWantedParent,mWantedChild;
	/**
	 * Setting this true makes find return null at its next check, even deep in recursion.
	 */
	public boolean mAbort=false;
	
	public DirFinder(String pWantedParent, String pWantedChild){
		mWantedParent=pWantedParent;
		mWantedChild=pWantedChild;
		Statistic.log("dir_finder", pWantedChild);
	}
	
	public File find(File pStart){
		File lReturn=null;
		if(mAbort){
			return null;
		}else{
			File[] lDirs=pStart.listFiles(new FileFilter() {
				public boolean accept(File pFile) {
					return pFile.isDirectory();
				}
				});
			// listFiles gives null for an unreadable or non-directory path, so that branch is
			// skipped.
			if(lDirs!=null){
				for(File lD:lDirs){
					if(mAbort){
						return null;
					}else{
						if(lD.getName().toLowerCase().equals(mWantedParent.toLowerCase())){
							File[] lChilds=lD.listFiles(new FilenameFilter() {
								public boolean accept(File pDir, String pFilename) {
									// pDir is the listed parent, so the matched entry itself may
									// be a file.
									if(pDir.isDirectory()&&pFilename.toLowerCase().equals(mWantedChild.toLowerCase())){
										return true;
									}else{
										return false;
									}
								}
							});
							if(lChilds!=null && lChilds.length>0){
								lReturn=lChilds[0];
								break;
							}
						}else{
							// A matching parent without the child is not descended into; other
							// directories are.
							lReturn=find(lD);
							if(lReturn!=null)break;
						}
					}
				}
			}
		}
		return lReturn;
	}
}
